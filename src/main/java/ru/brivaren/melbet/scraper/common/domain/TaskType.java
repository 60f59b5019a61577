/*
 * Task kinds, each with the scraper kind it runs on and the kind it spawns; the chains run
 * CATEGORIES, then OVERVIEW, then DETAIL, and DETAIL spawns nothing.
 */
package ru.brivaren.melbet.scraper.common.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum TaskType {

    /**
     * Constants are declared from DETAIL upward, because a constant may only refer to constants
     * declared before it.
     */
    PRE_DETAIL(ScraperType.STATIC, null),
    PRE_OVERVIEW(ScraperType.STATIC, PRE_DETAIL),
    PRE_CATEGORIES(ScraperType.STATIC, PRE_OVERVIEW),

    LIVE_DETAIL(ScraperType.DYNAMIC, null),
    LIVE_OVERVIEW(ScraperType.DYNAMIC, LIVE_DETAIL),
    LIVE_CATEGORIES(ScraperType.DYNAMIC, LIVE_OVERVIEW);

    private final ScraperType scraperType;
    private final TaskType generatedType;

}
