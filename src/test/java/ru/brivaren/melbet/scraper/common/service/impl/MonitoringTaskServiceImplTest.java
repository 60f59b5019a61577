/*
 * Drives MonitoringTaskServiceImpl against real Redis and reads its keys directly. Those keys are
 * the task hashes, the live.unassigned queue, per-host live sets, the duetoreassign and
 * duetounassign sorted sets with members task::host, deleted-task markers, and the hosts and
 * deathlist sets. Hosts are faked by writing the hosts set and heartbeat keys the way workers do,
 * with ages counted on Redis time so bringOrder sees exactly the intended age.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.brivaren.melbet.scraper.common.ExampleApplication.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.common.RedisTest;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;

class MonitoringTaskServiceImplTest extends RedisTest {

    @Autowired
    private MonitoringTaskService monitoringTaskService;

    /** A worker host as the workers announce it, with its last heartbeat the given seconds ago. */
    private void host(String name, long heartbeatAge) {
        jedis.sadd("hosts", name);
        // Subtracting from the Redis-reported seconds makes heartbeatAge the age bringOrder
        // measures; for example, 121 puts the heartbeat one second past the two-minute limit.
        jedis.set("heartbeat:live:" + name, String.valueOf(ScraperUtils.getRedisSeconds(jedis) - heartbeatAge));
    }

    private void save(String... taskIds) {
        for (String taskId : taskIds) {
            monitoringTaskService.saveTask(task(taskId, TaskType.LIVE_OVERVIEW));
        }
    }

    @Test
    void savesAndDeletesTask() {
        save("t1");
        assertThat(jedis.hget("task:t1", "url")).isEqualTo("https://example.org/t1");
        assertThat(jedis.smembers("live.unassigned")).containsExactly("t1");

        host("h1", 0);
        jedis.sadd("live:h1", "t1");
        // Scheduled entries are keyed task::host, so deleting t1 must clear its entries for every
        // host.
        jedis.zadd("duetoreassign", 1, "t1::h1");
        jedis.zadd("duetounassign", 1, "t1::h1");
        monitoringTaskService.deleteTask("t1");
        assertThat(jedis.exists("deletedtask:t1")).isTrue();
        for (String key : new String[] {"task:t1", "live.unassigned", "live:h1", "duetoreassign", "duetounassign"}) {
            assertThat(jedis.exists(key)).as(key).isFalse();
        }

        // The deletedtask:t1 marker left by deleteTask turns a later save of the same id into a
        // no-op.
        save("t1");
        assertThat(jedis.exists("task:t1")).isFalse();
        assertThat(jedis.exists("live.unassigned")).isFalse();
    }

    @Test
    void deleteBetweenTheDeletedCheckAndTheSaveWins() {
        String redisHost = jedis.getClient().getHost();
        int redisPort = jedis.getClient().getPort();
        // A save whose connection lets deleteTask run right after the deleted-marker check.
        MonitoringTaskService racingSave = new MonitoringTaskServiceImpl(new JedisPool(redisHost, redisPort) {
            @Override
            public Jedis getResource() {
                return new Jedis(redisHost, redisPort) {
                    @Override
                    public Boolean exists(String key) {
                        Boolean exists = super.exists(key);
                        monitoringTaskService.deleteTask("t1");
                        return exists;
                    }
                };
            }
        }, new ObjectMapper());

        racingSave.saveTask(task("t1", TaskType.LIVE_OVERVIEW));
        // The save must not bring the task back: the marker stays, and neither the hash nor the
        // queue appears.
        assertThat(jedis.exists("deletedtask:t1")).isTrue();
        assertThat(jedis.exists("task:t1")).isFalse();
        assertThat(jedis.exists("live.unassigned")).isFalse();
    }

    /**
     * Load starts at a = 1 and b = 0; the three queued tasks bring both hosts to two, whichever
     * way ties fall.
     */
    @Test
    void bringOrderGivesQueuedTasksToLeastLoadedHosts() {
        host("a", 0);
        host("b", 0);
        jedis.sadd("live:a", "t0");
        save("t1", "t2", "t3");

        assertThat(monitoringTaskService.bringOrder()).isTrue();
        assertThat(jedis.scard("live:a")).isEqualTo(2);
        assertThat(jedis.scard("live:b")).isEqualTo(2);
        assertThat(jedis.exists("live.unassigned")).isFalse();
        // Each fresh assignment is scheduled for reassignment 7200 seconds later; the five-second
        // window absorbs the time since bringOrder ran.
        long twoHoursAhead = ScraperUtils.getRedisSeconds(jedis) + 7200;
        assertThat(jedis.zcard("duetoreassign")).isEqualTo(3);
        assertThat(jedis.zrangeByScore("duetoreassign", twoHoursAhead - 5, twoHoursAhead)).hasSize(3);
    }

    @Test
    void bringOrderMovesTasksOffDeadHostsOrKeepsThemQueued() {
        // 121 seconds is one past the limit, so the host is dead; its task returns to the queue
        // because no alive host exists to take it.
        host("dead", 121);
        jedis.sadd("live:dead", "t1");
        monitoringTaskService.bringOrder();
        assertThat(jedis.exists("live:dead")).isFalse();
        assertThat(jedis.smembers("live.unassigned")).containsExactly("t1");

        // 120 seconds still counts as alive, so the limit is inclusive, and the queued task moves
        // to this host.
        host("alive", 120);
        monitoringTaskService.bringOrder();
        assertThat(jedis.smembers("live:alive")).containsExactly("t1");
        assertThat(jedis.exists("live.unassigned")).isFalse();
    }

    @Test
    void bringOrderRetiresOldestHost() {
        long now = ScraperUtils.getRedisSeconds(jedis);
        // Host names end in their start time in epoch seconds: old started nine hours ago, young
        // one hour ago.
        String old = "w-" + (now - 9 * 3600);
        String young = "w-" + (now - 3600);
        host(old, 0);
        host(young, 0);
        jedis.sadd("live:" + old, "t1");

        // Past eight hours the oldest host is retired: it is removed from hosts, put on deathlist,
        // and its tasks go to the remaining host.
        monitoringTaskService.bringOrder();
        assertThat(jedis.exists("live:" + old)).isFalse();
        assertThat(jedis.smembers("live:" + young)).containsExactly("t1");
        assertThat(jedis.smembers("hosts")).containsExactly(young);
        assertThat(jedis.smembers("deathlist")).containsExactly(old);
    }

    @Test
    void bringOrderReassignsThenUnassignsWhenDue() {
        host("a", 0);
        host("b", 0);
        jedis.sadd("live:a", "t1");
        // One second in the past, so the entry is already due on the next bringOrder.
        long past = ScraperUtils.getRedisSeconds(jedis) - 1;
        jedis.zadd("duetoreassign", past, "t1::a");

        // A due reassignment first copies the task to another host and schedules the old host's
        // copy for removal, so the task stays covered in between.
        monitoringTaskService.bringOrder();
        assertThat(jedis.smembers("live:a")).containsExactly("t1");
        assertThat(jedis.smembers("live:b")).containsExactly("t1");
        assertThat(jedis.zrange("duetoreassign", 0, -1)).containsExactly("t1::b");
        assertThat(jedis.zrange("duetounassign", 0, -1)).containsExactly("t1::a");

        jedis.zadd("duetounassign", past, "t1::a");
        // Once the unassignment is due, the old copy is dropped and the emptied sorted set
        // disappears.
        monitoringTaskService.bringOrder();
        assertThat(jedis.exists("live:a")).isFalse();
        assertThat(jedis.smembers("live:b")).containsExactly("t1");
        assertThat(jedis.exists("duetounassign")).isFalse();
    }
}
