/*
 * Tests ScraperUtils' host retirement and liveness rules with a fixed now instead of Redis time.
 */
package ru.brivaren.melbet.scraper.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.brivaren.melbet.scraper.common.RedisTest;

class ScraperUtilsTest extends RedisTest {

    @Test
    void chooseVictimPicksOldestHostPastEightHours() {
        long now = 100000;
        long eightHours = 8 * 3600;
        // A sole host is never chosen, even though w-1 is far past eight hours.
        assertThat(ScraperUtils.chooseVictim(Set.of("w-1"), now)).isEmpty();
        // Exactly eight hours old is not enough; the age must exceed that.
        assertThat(ScraperUtils.chooseVictim(Set.of("w-" + (now - eightHours), "w-" + now), now)).isEmpty();
        // Of two hosts past eight hours, the lower start time, w-10, is chosen.
        assertThat(ScraperUtils.chooseVictim(Set.of("w-10", "w-20", "w-" + now), now)).containsExactly("w-10");
        // worker has no numeric start time, so only the zero-age host is left and nothing is
        // chosen.
        assertThat(ScraperUtils.chooseVictim(Set.of("worker", "w-" + now), now)).isEmpty();
    }

    @Test
    void hostIsAliveWhileHeartbeatIsAtMostTwoMinutesOld() {
        long now = 100000;
        jedis.set("heartbeat:live:on-time", String.valueOf(now - 120));
        jedis.set("heartbeat:live:late", String.valueOf(now - 121));
        jedis.set("heartbeat:live:garbled", "soon");
        // garbled has an unparsable heartbeat and silent has none; both count as dead.
        assertThat(ScraperUtils.getAliveHosts(jedis, Set.of("on-time", "late", "garbled", "silent"), now))
                .containsExactly("on-time");
    }
}
