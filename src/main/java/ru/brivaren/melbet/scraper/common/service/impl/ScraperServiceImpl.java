/*
 * Finds scrapers by listing the Redis heartbeat keys and taking each scraper id from the key
 * suffix. Each key's value is read as epoch seconds and compared with the configured maximum
 * interval to set the scraper's alive flag. getAliveMonitoringScrapers filters that result, so
 * every call queries Redis again.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.StringRedisTemplate;

import ru.brivaren.melbet.scraper.common.configuration.ScraperRedisProperties;
import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.service.ScraperService;

public class ScraperServiceImpl implements ScraperService {

    private final StringRedisTemplate redisTemplate;
    private final ScraperRedisProperties scraperRedisProperties;

    @Override
    public Set<Scraper> getMonitoringScrapers() {
        String heartBeatValuePrefix = scraperRedisProperties.getHeartBeatValuePrefix();
        String monitoringTaskSetPrefix = scraperRedisProperties.getMonitoringTaskSetPrefix();

        // Runs KEYS with a glob pattern; the pattern's last segment matches any scraper id.
        Set<String> scraperHeartBeatKeys = redisTemplate
                .keys(heartBeatValuePrefix + ":" + monitoringTaskSetPrefix + ":*");

        Set<Scraper> scrapers = new HashSet<>();

        for (String heartBeatKey : scraperHeartBeatKeys) {
            Scraper scraper = new Scraper();

            // TODO Парсинг ключей так себе, как вариант продумать вайтелистинг разрешённых scraper'ов из конфигурационного файла
            scraper.setId(heartBeatKey.replace(heartBeatValuePrefix + ":" + monitoringTaskSetPrefix + ":", ""));
            // The stored value is read as whole epoch seconds. A value that is missing or not
            // numeric makes Long.valueOf throw NumberFormatException.
            String timestampInSecs = redisTemplate.opsForValue().get(heartBeatKey);
            Duration durationAfterLastHeartBeat =
                    Duration.ofSeconds(Instant.now().getEpochSecond() - Long.valueOf(timestampInSecs));
            Duration maxHeartBeatInterval = scraperRedisProperties.getMaxHeartBeatInterval();
            // Example with a 30s maximum: a heartbeat 10s ago gives 10 - 30 = -20s, which is
            // negative, so the scraper is alive. A heartbeat exactly 30s ago gives zero, which is
            // not negative, so the scraper is marked dead.
            scraper.setAlive(durationAfterLastHeartBeat.minus(maxHeartBeatInterval).isNegative());
            scrapers.add(scraper);
        }

        return scrapers;
    }

    @Override
    public Set<Scraper> getAliveMonitoringScrapers() {
        // Delegates to the full scan and keeps only the scrapers whose alive flag is set.
        return getMonitoringScrapers().stream()
                .filter(Scraper::isAlive)
                .collect(Collectors.toSet());
    }

    public ScraperServiceImpl(StringRedisTemplate redisTemplate, ScraperRedisProperties scraperRedisProperties) {
        this.redisTemplate = redisTemplate;
        this.scraperRedisProperties = scraperRedisProperties;
    }
}
