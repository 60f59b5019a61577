package ru.brivaren.melbet.scraper.common.service;

import ru.brivaren.melbet.scraper.common.domain.Task;

/**
 * Live tasks are kept in Redis and spread over the alive hosts until they are deleted.
 */
public interface MonitoringTaskService {

    /**  Сохранение нового live-таска в Redis.
     *   В redis попадает как HMAP, из которого можно узнать, чем именно этот таск должен заниматься.
     * */
    void saveTask(Task task);

    /**  Процедура удаления таска - из всех соответствующих таска объектов Redis.
     * */
    void deleteTask(String taskId);

    /** Распределение тасков между живыми хостами.
     *
     *  Возвращает false, если процедура уже выполняется и повторный вход не был выполнен. */
    boolean bringOrder();

}
