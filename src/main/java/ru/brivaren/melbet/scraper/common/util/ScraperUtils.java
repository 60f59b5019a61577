/*
 * Reads the host set and per-host heartbeat values from Redis to find live hosts, and picks one
 * long-running host to retire. Host ages come from a trailing "-digits" timestamp in the host
 * name. Heartbeats and birthdays are compared as seconds against a caller-supplied current time.
 */
package ru.brivaren.melbet.scraper.common.util;

import static ru.brivaren.melbet.scraper.common.util.RedisConstants.MAX_HEARTBEAT_DELAY;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.TIME_TO_DECOMMISSION_WORKER;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.hostHeartbeatKey;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;

public final class ScraperUtils {
	private ScraperUtils() {
		throw new AssertionError();
	}

	public static Set<String> getAllHosts(Jedis jedis) {
		return jedis.smembers(RedisConstants.HOSTS_SET);
	}

	/**
	 * Issues one GET per host; the timestamp must be in seconds, on the same clock as the stored
	 * heartbeats.
	 */
	public static Set<String> getAliveHosts(Jedis jedis, Set<String> hosts, long timestamp) {
		return hosts.stream()
				.filter(host -> isHostAlive(jedis, host, timestamp))
				.collect(Collectors.toSet());
	}

	public static long getRedisSeconds(Jedis jedis) {
		// Redis TIME returns [seconds, microseconds], so index 0 holds whole Unix seconds.
		return Long.parseLong(jedis.time().get(0));
	}

	private static boolean isHostAlive(Jedis jedis, String host, long timestamp) {
		String hbString = jedis.get(hostHeartbeatKey(host));
		if (hbString == null)
			return false;

		try {
			long hb = Long.parseLong(hbString);
			// With timestamp 1000, a heartbeat of 900 gives 100 ≤ 120 and is alive, while 870
			// gives 130 and is dead. A heartbeat later than the timestamp gives a negative gap and
			// still counts as alive.
			return timestamp - hb <= MAX_HEARTBEAT_DELAY.getSeconds();
		} catch (NumberFormatException e) {
			// A non-numeric heartbeat is treated the same as a missing one.
			return false;
		}
	}

	/**
	 * Picks the oldest host that has outlived the decommission period, provided more than one host exists.
	 */
	public static Set<String> chooseVictim(Set<String> hosts, long currentTime) {
		// A lone host is never retired, so at least one remains.
		if (hosts.size() <= 1)
			return Collections.emptySet();
		String victim = null;
		long victimBirthday = Long.MAX_VALUE;
		// With currentTime 100000, the cutoff is 100000 − 28800 = 71200, so "w-70000" qualifies.
		long maxBirthday = currentTime - TIME_TO_DECOMMISSION_WORKER.toSeconds();
		for (String host : hosts) {
			long birthday = extractHostBirthday(host);

			// Names without a numeric suffix yield Long.MAX_VALUE and never qualify. Because the
			// comparison is strict, equal birthdays keep the first host seen.
			if (birthday < maxBirthday && birthday < victimBirthday) {
				victim = host;
				victimBirthday = birthday;
			}
		}

		if (victim == null)
			return Collections.emptySet();
		else
			return Collections.singleton(victim);

	}

	/**
	 * Anchored at the end, so "a-1-23" yields 23.
	 */
	private static final Pattern HOST_BIRTHDAY_PATTERN = Pattern.compile("-(\\d+)$");

	public static long extractHostBirthday(String host) {
		Matcher matcher = HOST_BIRTHDAY_PATTERN.matcher(host);
		if (!matcher.find())
			return Long.MAX_VALUE;

		return Long.parseLong(matcher.group(1));
	}

}
