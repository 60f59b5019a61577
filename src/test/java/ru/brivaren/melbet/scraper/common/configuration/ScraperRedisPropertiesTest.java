/*
 * Checks that ScraperRedisProperties binds all five scraper.redis settings at startup, and that
 * the context refuses to start when any of them is blank or absent. Each case starts its own
 * minimal context.
 */
package ru.brivaren.melbet.scraper.common.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ScraperRedisPropertiesTest {

    /**
     * The complete valid set; each failure case below alters exactly one entry.
     */
    private static final String[] SETTINGS = {
            "scraper.redis.single-task-set=single",
            "scraper.redis.monitoring-task-set-prefix=mon",
            "scraper.redis.heart-beat-value-prefix=beat",
            "scraper.redis.task-hash=hash",
            "scraper.redis.max-heart-beat-interval=90s"};

    /**
     * Registers only the properties binding, so a failed start can come from binding or validation
     * alone.
     */
    @EnableConfigurationProperties(ScraperRedisProperties.class)
    static class Caller {
    }

    private ApplicationContextRunner start(String... settings) {
        return new ApplicationContextRunner().withUserConfiguration(Caller.class).withPropertyValues(settings);
    }

    @Test
    void bindsAtStart() {
        start(SETTINGS).run(context -> {
            ScraperRedisProperties properties = context.getBean(ScraperRedisProperties.class);
            assertThat(properties.getSingleTaskSet()).isEqualTo("single");
            assertThat(properties.getMonitoringTaskSetPrefix()).isEqualTo("mon");
            assertThat(properties.getHeartBeatValuePrefix()).isEqualTo("beat");
            assertThat(properties.getTaskHash()).isEqualTo("hash");
            // Spring's binder converts the text 90s to a Duration of 90 seconds.
            assertThat(properties.getMaxHeartBeatInterval()).isEqualTo(Duration.ofSeconds(90));
        });
    }

    @Test
    void blankOrMissingSettingStopsTheStart() {
        start(SETTINGS).withPropertyValues("scraper.redis.task-hash= ")
                .run(context -> assertThat(context).hasFailed());
        // Each setting left out in turn.
        for (int i = 0; i < SETTINGS.length; i++) {
            String[] settings = Arrays.copyOf(SETTINGS, SETTINGS.length);
            // Swapping in an unrelated key keeps the array length and drops just setting i; for
            // example, i = 3 leaves task-hash unset.
            settings[i] = "unrelated=x";
            start(settings).run(context -> assertThat(context).hasFailed());
        }
    }
}
