/*
 * Two scraper kinds; each TaskType names the one it runs on.
 */
package ru.brivaren.melbet.scraper.common.domain;

public enum ScraperType {
    STATIC, DYNAMIC
}
