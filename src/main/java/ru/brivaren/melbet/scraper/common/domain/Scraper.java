/*
 * Carries a scraper's id and its alive flag as a plain mutable bean whose accessors Lombok
 * generates.
 */
package ru.brivaren.melbet.scraper.common.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A scraper found through its heartbeat key; alive while its heartbeat is recent enough.
 */
@Getter
@Setter
public class Scraper {

    private String id;

    private boolean alive;

}
