/*
 * Checks that ScraperServiceImpl lists monitoring scrapers from heartbeat:live: keys and marks
 * each one alive by its heartbeat age. It also checks that the alive-only query filters on that
 * flag.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.brivaren.melbet.scraper.common.RedisTest;
import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.service.ScraperService;

class ScraperServiceImplTest extends RedisTest {

    @Autowired
    private ScraperService scraperService;

    @Test
    void findsScrapersByHeartbeatKeys() {
        long now = Instant.now().getEpochSecond();
        jedis.set("heartbeat:live:fresh", String.valueOf(now - 10));
        jedis.set("heartbeat:live:stale", String.valueOf(now - 121));
        // A one-off heartbeat key has a different prefix, so it is not a monitoring scraper.
        jedis.set("heartbeat:oneoff:other", String.valueOf(now));

        Map<String, Boolean> found = scraperService.getMonitoringScrapers().stream()
                .collect(Collectors.toMap(Scraper::getId, Scraper::isAlive));
        // The stale scraper, 121 seconds old, is still listed but with alive false.
        assertThat(found).isEqualTo(Map.of("fresh", true, "stale", false));

        // Only the fresh scraper passes the alive filter.
        assertThat(scraperService.getAliveMonitoringScrapers()).extracting(Scraper::getId).containsExactly("fresh");
    }
}
