package ru.brivaren.melbet.scraper.common.service;

import java.time.Duration;

/**
 * Holds only static Redis key names and timeouts; the final class and private constructor mean it
 * is never subclassed or instantiated.
 */
public final class RedisConstants {

    // The set of currently monitor tasks with their state (host id->task id)
    public static final String MONITORING_TASKS_SET = "live";
    // The set of worker hosts with their heartbeat (task list)
    public static final String HOSTS_SET = "hosts";
    // The field in the tasks host set specifying the heartbeat state of the host
    public static final String HEARTBEAT_VAL = "heartbeat";
    // The set of tasks that need to be assigned to some worker host
    public static final String UNASSIGNED_LIVE_SET = "live.unassigned";
    // The zset that stores the scheduled future reassign tasks (task id -> start time to detect deletion)
    public static final String DUE_TO_REASSIGN_ZSET = "duetoreassign";
    // The zset that stores the scheduled future unassign tasks (task id -> start time to detect deletion)
    public static final String DUE_TO_UNASSIGN_ZSET = "duetounassign";
    // The hmap that stores the task properties (logs, start time)
    public static final String TASK_HMAP = "task";
    // The timeout from the task start after which it will be reassigned (if enabled for task)
    public static final Duration TIME_TO_REASSIGN = Duration.ofHours(2);
    // The max delay after which the worker host that does not set the heartbeat of assigned task is marked as failed and reassigned
    public static final Duration MAX_HEARTBEAT_DELAY = Duration.ofMinutes(2);
    // The timeout from the task start after which it will be unassigned (if enabled for task)
    public static final Duration TIME_TO_UNASSIGN = Duration.ofMinutes(1);
    /**
     * One day, the longest duration here: twelve times the two-hour reassign timeout and 1440
     * times the one-minute unassign timeout.
     */
    public static final Duration TIME_TO_EXPIRE_TASK = Duration.ofDays(1);

    /**
     * Throwing makes even a reflective call to this constructor fail.
     */
    private RedisConstants() {
        // Not intended for instantiation
        throw new AssertionError();
    }

}
