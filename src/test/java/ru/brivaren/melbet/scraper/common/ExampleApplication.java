/*
 * Boots a Spring context that builds the monitoring service on a raw JedisPool, and the task and
 * scraper services on Spring's StringRedisTemplate, then drives them once against the same Redis
 * keys. main registers two worker hosts with fresh heartbeats and queues three live tasks. It then
 * lets bringOrder assign those tasks and prints each alive scraper's task ids. Finally it queues a
 * one-off task and prints the one-off set. The static task factory is reused by the tests.
 */
package ru.brivaren.melbet.scraper.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.common.configuration.ScraperRedisProperties;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.ScraperService;
import ru.brivaren.melbet.scraper.common.service.TaskService;
import ru.brivaren.melbet.scraper.common.service.impl.MonitoringTaskServiceImpl;
import ru.brivaren.melbet.scraper.common.service.impl.ScraperServiceImpl;
import ru.brivaren.melbet.scraper.common.service.impl.TaskServiceImpl;
import ru.brivaren.melbet.scraper.common.util.RedisConstants;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

/**
 * Plays the Spring Boot application that uses this library: it wires both versions of the task
 * services on one Redis and runs them once.
 */
@SpringBootApplication
@EnableConfigurationProperties(ScraperRedisProperties.class)
public class ExampleApplication {

    /**
     * close runs on shutdown to release the pool's connections; host and port come from the
     * spring.redis settings, so both Redis clients reach one server.
     */
    @Bean(destroyMethod = "close")
    public JedisPool jedisPool(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        return new JedisPool(host, port);
    }

    @Bean
    public MonitoringTaskService monitoringTaskService(JedisPool jedisPool, ObjectMapper objectMapper) {
        return new MonitoringTaskServiceImpl(jedisPool, objectMapper);
    }

    /**
     * The ObjectMapper and StringRedisTemplate passed here come from Spring Boot's
     * auto-configuration, not from this class.
     */
    @Bean
    public TaskService taskService(ScraperRedisProperties properties, ObjectMapper objectMapper,
                                   StringRedisTemplate redisTemplate) {
        return new TaskServiceImpl(properties, objectMapper, redisTemplate);
    }

    @Bean
    public ScraperService scraperService(StringRedisTemplate redisTemplate, ScraperRedisProperties properties) {
        return new ScraperServiceImpl(redisTemplate, properties);
    }

    public static void main(String[] args) {
        // Try-with-resources closes in reverse order, so the borrowed Jedis goes back to the pool
        // before the context closes the pool itself.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
             Jedis jedis = context.getBean(JedisPool.class).getResource()) {
            // Two worker hosts, as the workers announce themselves.
            for (String host : List.of("worker-a", "worker-b")) {
                // A host needs both membership in the hosts set and a heartbeat key to be counted
                // alive.
                jedis.sadd(RedisConstants.HOSTS_SET, host);
                // The heartbeat uses the seconds read through this connection by getRedisSeconds,
                // so its age starts near zero when bringOrder checks it against the two-minute
                // limit.
                jedis.set(TaskUtils.hostHeartbeatKey(host), String.valueOf(ScraperUtils.getRedisSeconds(jedis)));
            }
            MonitoringTaskService monitoringTaskService = context.getBean(MonitoringTaskService.class);
            for (String id : List.of("live-1", "live-2", "live-3")) {
                monitoringTaskService.saveTask(task(id, TaskType.LIVE_OVERVIEW));
            }
            // Newly saved tasks wait in the unassigned queue until this call spreads them over the
            // alive hosts, here two tasks to one host and one to the other.
            monitoringTaskService.bringOrder();

            TaskService taskService = context.getBean(TaskService.class);
            // Both service versions use the same per-host task sets, so this prints the assignment
            // bringOrder just made.
            taskService.getCurrentMonitoringTaskIds(context.getBean(ScraperService.class).getAliveMonitoringScrapers())
                    .forEach((scraper, taskIds) -> System.out.println("scraper " + scraper.getId() + ": " + taskIds));

            taskService.delegateSingleTask(task("single-1", TaskType.PRE_CATEGORIES));
            System.out.println("oneoff: " + jedis.smembers(RedisConstants.STATIC_TASKS_SET));
        }
    }

    /**
     * Builds a task whose example.org URL ends in its id, which the tests assert on; the sport id
     * is fixed at 1.
     */
    public static Task task(String id, TaskType taskType) {
        Task task = new Task();
        task.setId(id);
        task.setUrl("https://example.org/" + id);
        task.setSportId("1");
        task.setTaskType(taskType);
        return task;
    }
}
