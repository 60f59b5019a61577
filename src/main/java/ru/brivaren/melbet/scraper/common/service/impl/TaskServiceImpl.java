/*
 * Keeps each task as a Redis hash at taskHash:taskId, built by converting the task into a map with
 * Jackson. Assignments are tracked as id sets: one shared single-task set, and a monitoring set
 * per scraper at monitoringTaskSetPrefix:scraperId. Delegating a single task, freeing a task from
 * scrapers and rejecting a single task run their writes inside MULTI/EXEC through inTransaction,
 * so each set change is applied together with its hash write or delete. Monitoring delegation and
 * bulk freeing send plain commands.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

import ru.brivaren.melbet.scraper.common.configuration.ScraperRedisProperties;
import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.TaskService;

public class TaskServiceImpl implements TaskService {

    private final ScraperRedisProperties scraperRedisProperties;
    private final ObjectMapper objectMapper;
    private final StringRedisTemplate redisTemplate;

    /**
     * Example: a taskHash of "tasks" and an id of "42" give the key "tasks:42".
     */
    private String taskKey(String taskId) {
        return String.format("%s:%s", scraperRedisProperties.getTaskHash(), taskId);
    }

    private String monitoringSetKey(String scraperId) {
        return String.format("%s:%s", scraperRedisProperties.getMonitoringTaskSetPrefix(), scraperId);
    }

    private String singleTaskSetKey() {
        return scraperRedisProperties.getSingleTaskSet();
    }

    /**
     * SessionCallback keeps one connection bound for the template during the callback, so multi,
     * the queued commands and exec all reach the same connection. Commands issued inside the
     * operation are only queued, which means their return values there are not real results. The
     * list returned by exec is discarded.
     */
    private void inTransaction(Runnable operation) {
        redisTemplate.execute(new SessionCallback<List<Object>>() {
            @Override
            public <K, V> List<Object> execute(RedisOperations<K, V> operations) throws DataAccessException {
                redisTemplate.multi();
                operation.run();
                return redisTemplate.exec();
            }
        });
    }

    @Override
    public void delegateSingleTask(Task task) {
        inTransaction(() -> {
            // The hash write and the set add are queued in the same transaction.
            saveTask(task);
            redisTemplate.opsForSet().add(singleTaskSetKey(), task.getId());
        });
    }

    @Override
    public void delegateMonitoringTask(Task task, String scraperId) {
        // Adds only the id to the scraper's set, outside any transaction; this call does not write
        // the task hash.
        redisTemplate.opsForSet()
                .add(monitoringSetKey(scraperId), task.getId());
    }

    @Override
    public void saveTask(Task task) {
        // Task properties become map entries. putAll replaces the fields named in the map and
        // leaves any other existing fields of the hash in place.
        Map m = objectMapper.convertValue(task, Map.class);
        redisTemplate.opsForHash().putAll(taskKey(task.getId()), m);
    }

    @Override
    public void freeScrapersFromMonitoringTasks(List<Scraper> scrapers) {
        // Drops each scraper's whole monitoring set, one command per scraper and without a
        // transaction. The task hashes are not removed.
        scrapers.forEach(s ->
                redisTemplate.delete(monitoringSetKey(s.getId())));
    }

    @Override
    public Map<Scraper, Set<String>> getCurrentMonitoringTaskIds(Collection<Scraper> scrapers) {
        Map<Scraper, Set<String>> result = new HashMap<>();

        for (Scraper scraper : scrapers) {
            // A missing set key comes back as an empty set.
            Set<String> taskIds = redisTemplate.opsForSet().members(monitoringSetKey(scraper.getId()));
            // Both null and empty results become the same immutable empty set.
            if (taskIds == null || taskIds.isEmpty()) {
                result.put(scraper, Collections.emptySet());
            } else {
                result.put(scraper, taskIds);
            }
        }

        return result;
    }

    @Override
    public void freeScrapersFromMonitoringTask(Set<Scraper> scrapers, String taskId) {
        inTransaction(() ->{
            for (Scraper s : scrapers) {
                // Removing an id that the set does not contain has no effect.
                redisTemplate.opsForSet().remove(monitoringSetKey(s.getId()), taskId);
            }
            // The task hash is deleted in the same EXEC as the set removals.
            redisTemplate.delete(taskKey(taskId));
        });
    }

    @Override
    public void rejectSingleTask(String taskId) {
        inTransaction(() -> {
            // The set removal and the hash delete are applied together.
            redisTemplate.opsForSet().remove(singleTaskSetKey(), taskId);
            redisTemplate.delete(taskKey(taskId));
        });
    }

    public TaskServiceImpl(ScraperRedisProperties scraperRedisProperties, ObjectMapper objectMapper, StringRedisTemplate redisTemplate) {
        this.scraperRedisProperties = scraperRedisProperties;
        this.objectMapper = objectMapper;
        this.redisTemplate = redisTemplate;
    }
}
