package ru.brivaren.melbet.scraper.common.service;

import ru.brivaren.melbet.scraper.common.domain.Task;

/** Кладёт одноразовые таски в Redis и удаляет их оттуда.
 * */
public interface StaticTaskService {

    /**
     * Stores the task hash and adds the task id to the "oneoff" set.
     */
    void delegateSingleTask(Task task);

    void rejectSingleTask(String taskId);
}
