/*
 * Binds the settings under the "scraper.redis" prefix into a bean that names the Redis keys and
 * the heartbeat timeout used by the scraper and task services. Spring fills it through the
 * setters, and @Validated makes startup fail when a key name is blank or the interval is missing.
 */
package ru.brivaren.melbet.scraper.common.configuration;

import java.time.Duration;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties("scraper.redis")
public class ScraperRedisProperties {

    /**
     * Key of the single Redis set holding the ids of delegated single tasks.
     */
    @NotBlank
    private String singleTaskSet;
    /**
     * Joined with ":" and a scraper id to form that scraper's monitoring set key; it is also the
     * middle segment of heartbeat keys.
     */
    @NotBlank
    private String monitoringTaskSetPrefix;
    /**
     * First segment of heartbeat keys, which take the form
     * heartBeatValuePrefix:monitoringTaskSetPrefix:scraperId.
     */
    @NotBlank
    private String heartBeatValuePrefix;
    /**
     * Prefix of each task's hash key, taskHash:taskId.
     */
    @NotBlank
    private String taskHash;
    /**
     * A scraper counts as alive only while its last heartbeat is strictly less than this long ago.
     */
    @NotNull
    private Duration maxHeartBeatInterval;

    public String getSingleTaskSet() {
        return singleTaskSet;
    }

    public String getMonitoringTaskSetPrefix() {
        return monitoringTaskSetPrefix;
    }

    public String getHeartBeatValuePrefix() {
        return heartBeatValuePrefix;
    }

    public String getTaskHash() {
        return taskHash;
    }

    public Duration getMaxHeartBeatInterval() {
        return maxHeartBeatInterval;
    }

    public void setSingleTaskSet(String singleTaskSet) {
        this.singleTaskSet = singleTaskSet;
    }

    public void setMonitoringTaskSetPrefix(String monitoringTaskSetPrefix) {
        this.monitoringTaskSetPrefix = monitoringTaskSetPrefix;
    }

    public void setHeartBeatValuePrefix(String heartBeatValuePrefix) {
        this.heartBeatValuePrefix = heartBeatValuePrefix;
    }

    public void setTaskHash(String taskHash) {
        this.taskHash = taskHash;
    }

    public void setMaxHeartBeatInterval(Duration maxHeartBeatInterval) {
        this.maxHeartBeatInterval = maxHeartBeatInterval;
    }
}
