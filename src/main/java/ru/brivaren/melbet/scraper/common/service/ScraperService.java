/*
 * Reports the scrapers found through heartbeat keys, either all of them or only the live ones.
 */
package ru.brivaren.melbet.scraper.common.service;

import java.util.Set;

import ru.brivaren.melbet.scraper.common.domain.Scraper;

public interface ScraperService {
    Set<Scraper> getMonitoringScrapers();
    Set<Scraper> getAliveMonitoringScrapers();
}
