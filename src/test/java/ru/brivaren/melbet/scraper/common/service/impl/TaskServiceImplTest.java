/*
 * Exercises TaskServiceImpl. One-off tasks go to a task hash plus the oneoff set, and monitoring
 * tasks are saved as hashes and assigned to scrapers through per-scraper live sets. Freeing
 * scrapers removes those assignments.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.brivaren.melbet.scraper.common.ExampleApplication.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.brivaren.melbet.scraper.common.RedisTest;
import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.TaskService;

class TaskServiceImplTest extends RedisTest {

    @Autowired
    private TaskService taskService;

    /**
     * Only the id matters for the per-scraper keys; alive is left false.
     */
    private static Scraper scraper(String id) {
        Scraper scraper = new Scraper();
        scraper.setId(id);
        return scraper;
    }

    @Test
    void queuesAndRejectsSingleTask() {
        Task task = task("s1", TaskType.PRE_OVERVIEW);
        task.setIsActive(false);
        task.setJs("scroll()");
        taskService.delegateSingleTask(task);

        // Every field is stored as a string, and the js value is written under the field name
        // jsinjection.
        assertThat(jedis.hgetAll("task:s1")).isEqualTo(Map.of("url", "https://example.org/s1", "sportId", "1",
                "taskType", "PRE_OVERVIEW", "isActive", "false", "jsinjection", "scroll()"));
        assertThat(jedis.smembers("oneoff")).containsExactly("s1");

        taskService.rejectSingleTask("s1");
        assertThat(jedis.exists("task:s1")).isFalse();
        assertThat(jedis.exists("oneoff")).isFalse();
    }

    @Test
    void keepsTasksPerScraper() {
        Task first = task("m1", TaskType.LIVE_DETAIL);
        first.setJs("scroll()");
        taskService.saveTask(first);
        Task changed = task("m1", TaskType.LIVE_DETAIL);
        changed.setUrl("https://example.org/changed");
        // The second save omits js, yet the earlier jsinjection survives, so a save overwrites the
        // fields it carries and leaves the others as they were.
        taskService.saveTask(changed);
        assertThat(jedis.hget("task:m1", "url")).isEqualTo("https://example.org/changed");
        assertThat(jedis.hget("task:m1", "jsinjection")).isEqualTo("scroll()");
        taskService.saveTask(task("m2", TaskType.LIVE_DETAIL));

        Scraper a = scraper("a");
        Scraper b = scraper("b");
        Scraper idle = scraper("idle");
        taskService.delegateMonitoringTask(first, "a");
        taskService.delegateMonitoringTask(task("m2", TaskType.LIVE_DETAIL), "a");
        taskService.delegateMonitoringTask(first, "b");
        // A scraper with no assignments still appears, mapped to an empty set.
        assertThat(taskService.getCurrentMonitoringTaskIds(List.of(a, b, idle)))
                .isEqualTo(Map.of(a, Set.of("m1", "m2"), b, Set.of("m1"), idle, Set.of()));

        // Freeing both holders of m1 also deletes its task hash, and the set emptied for b
        // disappears.
        taskService.freeScrapersFromMonitoringTask(Set.of(a, b), "m1");
        assertThat(jedis.smembers("live:a")).containsExactly("m2");
        assertThat(jedis.exists("live:b")).isFalse();
        assertThat(jedis.exists("task:m1")).isFalse();

        // Freeing all of a's tasks drops its set but keeps the m2 hash, unlike freeing by task
        // above.
        taskService.freeScrapersFromMonitoringTasks(List.of(a));
        assertThat(jedis.exists("live:a")).isFalse();
        assertThat(jedis.exists("task:m2")).isTrue();
    }
}
