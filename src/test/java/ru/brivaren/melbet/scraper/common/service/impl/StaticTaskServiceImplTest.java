/*
 * Checks that StaticTaskService stores a single task as a hash and queues its id in the oneoff
 * set, and that rejecting the task removes both.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.brivaren.melbet.scraper.common.ExampleApplication.task;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.brivaren.melbet.scraper.common.RedisTest;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;

class StaticTaskServiceImplTest extends RedisTest {

    @Autowired
    private StaticTaskService staticTaskService;

    @Test
    void queuesAndRejectsSingleTask() {
        staticTaskService.delegateSingleTask(task("s1", TaskType.PRE_CATEGORIES));
        // The enum is stored by its name.
        assertThat(jedis.hget("task:s1", "taskType")).isEqualTo("PRE_CATEGORIES");
        assertThat(jedis.smembers("oneoff")).containsExactly("s1");

        staticTaskService.rejectSingleTask("s1");
        assertThat(jedis.exists("task:s1")).isFalse();
        // The id was the set's only member, so removing it deletes the key itself.
        assertThat(jedis.exists("oneoff")).isFalse();
    }
}
