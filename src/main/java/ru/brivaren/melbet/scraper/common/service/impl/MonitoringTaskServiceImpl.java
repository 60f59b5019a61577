/*
 * Keeps live tasks in Redis and spreads them over worker hosts. saveTask writes a task hash and
 * queues its id in the unassigned set, and deleteTask marks the id deleted and removes it from the
 * hash, the queue and every host. bringOrder runs one balancing pass. It pulls tasks off dead
 * hosts and a chosen victim, applies due unassignments, hands queued tasks to the least loaded
 * live hosts, moves due reassignments to another host and then moves the victim to the death list.
 * Assignments live in per-host task sets plus two sorted sets of task::host pairs, each scored by
 * its due time in seconds.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;

import static redis.clients.jedis.params.sortedset.ZAddParams.zAddParams;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.DEATH_LIST;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.DUE_TO_REASSIGN_ZSET;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.DUE_TO_UNASSIGN_ZSET;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.HOSTS_SET;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.TIME_TO_KEEP_DELETED;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.TIME_TO_REASSIGN;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.TIME_TO_UNASSIGN;
import static ru.brivaren.melbet.scraper.common.util.RedisConstants.UNASSIGNED_LIVE_SET;
import static ru.brivaren.melbet.scraper.common.util.ScraperUtils.chooseVictim;
import static ru.brivaren.melbet.scraper.common.util.ScraperUtils.getAliveHosts;
import static ru.brivaren.melbet.scraper.common.util.ScraperUtils.getAllHosts;
import static ru.brivaren.melbet.scraper.common.util.ScraperUtils.getRedisSeconds;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.deletedTaskKey;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.hostTasksSETKey;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.taskHMAPKey;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.taskHostPair;

@AllArgsConstructor
public class MonitoringTaskServiceImpl implements MonitoringTaskService {

    private final JedisPool jedisPool;
    private final ObjectMapper objectMapper;
    /**
     * Blocks concurrent bringOrder runs within this instance only; other processes working on the
     * same Redis data are not held off by it.
     */
    private final AtomicBoolean bringOrderEntered = new AtomicBoolean(false);

    @Override
    public void saveTask(Task task) {
        String taskId = task.getId();
        try (Jedis jedis = jedisPool.getResource()) {
            // While the deleted marker lives, a late save after deleteTask does not bring the task
            // back. The marker is watched, so a deleteTask between the check and exec aborts the
            // save.
            jedis.watch(deletedTaskKey(taskId));
            if (!jedis.exists(deletedTaskKey(taskId))) {
                Transaction multi = jedis.multi();
                // Jackson drops id and null fields, writes isActive as a string and writes js
                // under the key jsinjection.
                @SuppressWarnings("unchecked")
                Map<String, String> map = objectMapper.convertValue(task, Map.class);
                multi.hmset(taskHMAPKey(taskId), map);
                multi.sadd(UNASSIGNED_LIVE_SET, taskId);
                // If the watched marker changed after WATCH, Redis discards the whole transaction
                // and the save is lost without notice.
                multi.exec();
            }
        }
    }

    /** Помечает таск удалённым на время, чтобы saveTask его снова не добавил,
     *  и снимает его со всех хостов. */
    @Override
    public void deleteTask(String taskId) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Hosts are read before MULTI because commands inside a transaction return only queued
            // replies; every known host is cleared, not just the live ones.
            Set<String> hosts = getAllHosts(jedis);
            Transaction multi = jedis.multi();
            // The marker lasts TIME_TO_KEEP_DELETED, and saveTask refuses this id until it
            // expires.
            multi.setex(deletedTaskKey(taskId), (int) TIME_TO_KEEP_DELETED.getSeconds(), "-");
            multi.del(taskHMAPKey(taskId));
            multi.srem(UNASSIGNED_LIVE_SET, taskId);
            hosts.forEach(host -> unassignFromHost(multi, taskId, host));
            multi.exec();
        }
    }

    /**
     * Снимает таски с неживых хостов и с выбранной жертвы, выполняет просроченные деассайны,
     * раздаёт неназначенные таски наименее загруженным живым хостам, выполняет просроченные
     * переассайны и отправляет жертву в deathlist.
     */
    @Override
    public boolean bringOrder() {
        // не допускаем параллельного выполнения
        if (bringOrderEntered.compareAndSet(false, true)) {
            try (Jedis jedis = jedisPool.getResource()) {
                Set<String> hosts = getAllHosts(jedis);
                long currentTime = getRedisSeconds(jedis);
                Set<String> aliveHosts = getAliveHosts(jedis, hosts, currentTime);

                // выбираем жертву и считаем выведенными из работы неживые хосты вместе с ней
                Set<String> victim = chooseVictim(aliveHosts, currentTime);
                // Example: hosts {a,b,c}, alive {a,b} and victim {b} give decommissioned {b,c};
                // their tasks go back to the queue and only a receives work.
                HashSet<String> decommissionedHosts = new HashSet<>(hosts);
                decommissionedHosts.removeAll(aliveHosts);
                decommissionedHosts.addAll(victim);

                // Tasks are requeued before assignment, so this same pass can hand them to live
                // hosts.
                unassignTasksFromDecommissionedWorkers(jedis, decommissionedHosts);
                performDueUnassignments(jedis);

                // заассайнить таски
                aliveHosts = new HashSet<>(aliveHosts);
                // The victim is excluded so it gets no new tasks in the pass that retires it.
                aliveHosts.removeAll(victim);
                // With no live hosts left, queued tasks stay in the unassigned set and due
                // reassignments wait for a later pass.
                if (!aliveHosts.isEmpty()) {
                    Map<String, Set<String>> hostLoad = getHostsLoad(jedis, aliveHosts);
                    assignTheUnassignedTasks(jedis, hostLoad);
                    performDueReassignments(jedis, hostLoad);
                }
                // This runs last, after the victim's tasks have been requeued and placed
                // elsewhere.
                putOnDeathList(jedis, victim);
                return true;
            } finally {
                // The flag is cleared in finally, so a Redis exception cannot leave bringOrder
                // locked out for good.
                bringOrderEntered.set(false);
            }
        }
        return false;
    }

    private void putOnDeathList(Jedis jedis, Set<String> victims) {
        // SREM and SADD need at least one member, so an empty victim set skips the transaction.
        if (!victims.isEmpty()) {
            Transaction multi = jedis.multi();
            multi.srem(HOSTS_SET, victims.toArray(new String[0]));
            multi.sadd(DEATH_LIST, victims.toArray(new String[0]));
            multi.exec();
        }
    }

    // Раздаёт неназначенные таски по одному наименее загруженному хосту;
    // таски, которые уже есть у какого-либо хоста, просто выбрасываются из очереди.
    void assignTheUnassignedTasks(Jedis jedis, Map<String, Set<String>> hostLoad) {
        // Each round picks the least loaded host, with ties falling to map order; loads a=2 and
        // b=0 give b two tasks before the hosts alternate. The loop ends when no host or no queued
        // task remains.
        while (true) {
            String host = hostLoad.entrySet().stream()
                    .min(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).orElse(null);
            if (host == null) break;
            // SPOP removes the id, so a task skipped as a duplicate leaves the queue for good.
            String task = jedis.spop(UNASSIGNED_LIVE_SET);
            if (task == null) break;
            if (hostLoad.values().stream().anyMatch(s -> s.contains(task))) {
                continue;
            }

            assignTaskToHost(jedis, task, host);
            // Updating the local load keeps the next minimum choice right without rereading Redis.
            hostLoad.computeIfAbsent(host, k -> new HashSet<>()).add(task);
        }
    }

    /**  Собирает таски, назначенные каждому из живых хостов.
     * */
    Map<String, Set<String>> getHostsLoad(Jedis jedis, Set<String> liveHosts) {
        Map<String, Set<String>> hostLoad = new HashMap<>();
        for (String host : liveHosts) {
            // Each set is copied into a mutable HashSet so the assignment steps can count new
            // tasks locally.
            hostLoad.put(host, new HashSet<>(jedis.smembers(hostTasksSETKey(host))));
        }
        return hostLoad;
    }

    /**  Назначает таск хосту и планирует его переассайн через TIME_TO_REASSIGN.
     * */
    void assignTaskToHost(Jedis jedis, String taskId, String host) {
        // Example: a clock of 1000 and a TIME_TO_REASSIGN of 600 seconds give a due time of 1600.
        long t = getRedisSeconds(jedis) + TIME_TO_REASSIGN.getSeconds();
        Transaction multi = jedis.multi();
        multi.sadd(hostTasksSETKey(host), taskId);
        // NX keeps any existing due time for this pair instead of pushing it later.
        multi.zadd(DUE_TO_REASSIGN_ZSET, t, taskHostPair(taskId, host), zAddParams().nx());
        multi.exec();
    }

    /**  Снимает таск с хоста и убирает запланированные для этой пары переассайн и деассайн.
     * */
    void unassignFromHost(Transaction multi, String taskId, String host) {
        // These commands are only queued on the caller's transaction; nothing changes until the
        // caller runs exec.
        multi.srem(hostTasksSETKey(host), taskId);
        multi.zrem(DUE_TO_REASSIGN_ZSET, taskHostPair(taskId, host));
        multi.zrem(DUE_TO_UNASSIGN_ZSET, taskHostPair(taskId, host));
    }

    void performDueReassignments(Jedis jedis, Map<String, Set<String>> hostLoad) {
        long now = getRedisSeconds(jedis);
        // Pairs due at or before now, each stored as task::host.
        Set<String> pairsToReassign = jedis.zrangeByScore(DUE_TO_REASSIGN_ZSET, 0, now);
        for (String pair : pairsToReassign) {
            String[] taskHost = pair.split("::");
            String task = taskHost[0];
            String host = taskHost[1];

            // The host no longer holds the task, because it was unassigned or deleted, so the
            // stale schedule is simply dropped.
            if (!jedis.sismember(hostTasksSETKey(host), task)) {
                jedis.zrem(DUE_TO_REASSIGN_ZSET, pair);
                continue;
            }

            // Picks the least loaded host other than the current one; the old host's load is not
            // reduced here, so it still counts the task.
            String newHost = hostLoad.entrySet().stream()
                    .filter(e -> !e.getKey().equals(host))
                    .min(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).orElse(null);
            if (newHost == null) {
                // Only the current host is available, so the pass stops and the remaining due
                // pairs stay for a later run.
                break;
            } else {
                assignTaskToHost(jedis, task, newHost);
                hostLoad.computeIfAbsent(newHost, k -> new HashSet<>()).add(task);
                // со старого хоста таск снимется позже, через TIME_TO_UNASSIGN
                long t = getRedisSeconds(jedis) + TIME_TO_UNASSIGN.getSeconds();
                Transaction multi = jedis.multi();
                // The old pair moves from the reassign set to the unassign set, and until it comes
                // due both hosts hold the task.
                multi.zadd(DUE_TO_UNASSIGN_ZSET, t, pair, zAddParams().nx());
                multi.zrem(DUE_TO_REASSIGN_ZSET, pair);
                multi.exec();
            }
        }
    }

    void performDueUnassignments(Jedis jedis) {
        long now = getRedisSeconds(jedis);
        // Pairs whose unassign time has passed; the old host is released here, one transaction per
        // pair.
        Set<String> pairsToUnassign = jedis.zrangeByScore(DUE_TO_UNASSIGN_ZSET, 0, now);
        for (String pair : pairsToUnassign) {
            String[] taskHost = pair.split("::");
            // Entries without the :: separator are skipped and stay in the set.
            if (taskHost.length > 1) {
                Transaction multi = jedis.multi();
                // unassignFromHost also removes the pair from the unassign set, so it is not
                // processed again.
                unassignFromHost(multi, taskHost[0], taskHost[1]);
                multi.exec();
            }
        }
    }

    // Снимает все таски с выведенных из работы хостов и возвращает их в очередь неназначенных.
    void unassignTasksFromDecommissionedWorkers(Jedis jedis, Set<String> decommissionedHosts) {
        // Each host's removals and the requeue of its tasks share one transaction, so they apply
        // together.
        decommissionedHosts.forEach(host -> {
            Set<String> taskIds = jedis.smembers(hostTasksSETKey(host));
            if (!taskIds.isEmpty()) {
                Transaction multi = jedis.multi();
                for (String taskId : taskIds) {
                    unassignFromHost(multi, taskId, host);
                }
                multi.sadd(UNASSIGNED_LIVE_SET, taskIds.toArray(new String[0]));
                multi.exec();
            }
        });
    }
}
