/*
 * Stores tasks and assigns their ids either to a shared single-task set or to per-scraper
 * monitoring sets, then releases or rejects them.
 */
package ru.brivaren.melbet.scraper.common.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.domain.Task;

public interface TaskService {

    void delegateSingleTask(Task task);

    void delegateMonitoringTask(Task task, String scraperId);

    void saveTask(Task task);

    void freeScrapersFromMonitoringTasks(List<Scraper> scrapers);

    void freeScrapersFromMonitoringTask(Set<Scraper> scrapers, String taskId);

    /**
     * Maps each given scraper to the task ids currently in its monitoring set.
     */
    Map<Scraper, Set<String>> getCurrentMonitoringTaskIds(Collection<Scraper> scrapers);

    void rejectSingleTask(String taskId);

}
