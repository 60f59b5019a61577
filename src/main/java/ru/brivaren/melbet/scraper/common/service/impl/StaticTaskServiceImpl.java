/*
 * Stores one-off tasks in Redis. delegateSingleTask writes the task hash and adds its id to
 * STATIC_TASKS_SET, and rejectSingleTask removes both, each in a single transaction.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;

import static ru.brivaren.melbet.scraper.common.util.RedisConstants.STATIC_TASKS_SET;
import static ru.brivaren.melbet.scraper.common.util.TaskUtils.taskHMAPKey;

@AllArgsConstructor
@Service
public class StaticTaskServiceImpl implements StaticTaskService {

    private final JedisPool jedisPool;
    private final ObjectMapper objectMapper;

    @Override
    public void delegateSingleTask(Task task) {
        try (Jedis jedis = jedisPool.getResource()) {
            Transaction multi = jedis.multi();
            @SuppressWarnings("unchecked")
            Map<String, String> map = objectMapper.convertValue(task, Map.class);
            multi.hmset(taskHMAPKey(task.getId()), map);
            multi.sadd(STATIC_TASKS_SET, task.getId());
            multi.exec();
        }
    }

    @Override
    public void rejectSingleTask(String taskId) {
        try (Jedis jedis = jedisPool.getResource()) {
            // No deleted marker is kept, so delegating the same id again after a rejection stores
            // it anew; rejecting an unknown id changes nothing.
            Transaction multi = jedis.multi();
            multi.srem(STATIC_TASKS_SET, taskId);
            multi.del(taskHMAPKey(taskId));
            multi.exec();
        }
    }

}
