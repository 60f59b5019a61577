/*
 * Holds the Redis key names and the timing limits used for task assignment and host liveness, with
 * a private constructor so no instance exists. TaskUtils combines these names with task and host
 * ids to form full keys, and ScraperUtils checks heartbeats and host ages against the durations,
 * all counted in seconds.
 */
package ru.brivaren.melbet.scraper.common.util;

import java.time.Duration;

public final class RedisConstants {

	/**
	 * Throwing here also blocks creation through reflection.
	 */
	private RedisConstants() {
		throw new AssertionError();
	}

	public static final String TASK_HMAP = "task";
	public static final String STATIC_TASKS_SET = "oneoff";
	public static final String MONITORING_TASKS_SET = "live";
	public static final String HOSTS_SET = "hosts";
	public static final String HEARTBEAT_VAL = "heartbeat";
	/**
	 * Resolves to "live.unassigned".
	 */
	public static final String UNASSIGNED_LIVE_SET = MONITORING_TASKS_SET + ".unassigned";
	public static final String DUE_TO_REASSIGN_ZSET = "duetoreassign";
	public static final String DUE_TO_UNASSIGN_ZSET = "duetounassign";
	public static final String DELETED_TASK_PREFIX = "deletedtask";

	public static final Duration TIME_TO_REASSIGN = Duration.ofHours(2);
	/**
	 * Compared in seconds against a host's last heartbeat timestamp to decide whether the host is
	 * alive.
	 */
	public static final Duration MAX_HEARTBEAT_DELAY = Duration.ofMinutes(2);
	public static final Duration TIME_TO_UNASSIGN = Duration.ofMinutes(1);
	public static final Duration TIME_TO_KEEP_DELETED = Duration.ofMinutes(1);
	public static final Duration TIME_TO_EXPIRE_TASK = Duration.ofDays(1);
	/**
	 * A host whose name-embedded birthday is older than this becomes a candidate for retirement.
	 */
	public static final Duration TIME_TO_DECOMMISSION_WORKER = Duration.ofHours(8);
	public static final String DEATH_LIST = "deathlist";

}
