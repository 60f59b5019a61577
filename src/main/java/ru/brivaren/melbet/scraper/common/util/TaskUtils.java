/*
 * Builds Redis key strings by joining RedisConstants prefixes to task or host ids with colons. For
 * example, taskHMAPKey("42") gives "task:42". Each builder formats its arguments with no
 * validation, so ids that contain colons pass through unchanged.
 */
package ru.brivaren.melbet.scraper.common.util;

import static ru.brivaren.melbet.scraper.common.util.RedisConstants.DELETED_TASK_PREFIX;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.HEARTBEAT_VAL;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.MONITORING_TASKS_SET;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.TASK_HMAP;

public final class TaskUtils {
	private TaskUtils() {
		throw new AssertionError();
	}

	public static String taskHMAPKey(String taskId) {
		return String.format("%s:%s", TASK_HMAP, taskId);
	}

	public static String deletedTaskKey(String taskId) {
		return String.format("%s:%s", DELETED_TASK_PREFIX, taskId);
	}

	public static String hostTasksSETKey(String host) {
		return String.format("%s:%s", MONITORING_TASKS_SET, host);
	}

	/**
	 * The double colon separates the two parts, for example "t1::h1".
	 */
	public static String taskHostPair(String task, String host) {
		return String.format("%s::%s", task, host);
	}

	/**
	 * Produces "heartbeat:live:h1", which differs from the "live:h1" task-set key for the same
	 * host.
	 */
	public static String hostHeartbeatKey(String host) {
		return String.format("%s:%s:%s", HEARTBEAT_VAL, MONITORING_TASKS_SET, host);
	}
}
