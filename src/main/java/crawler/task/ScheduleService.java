/*
 * Contract for a site's schedules and crawl tasks: listing, running, creating, updating and
 * deleting schedules, reading cron settings, and starting or stopping crawl logs and crawl
 * schedules.
 */
package crawler.task;

import java.util.Map;

public interface ScheduleService {

    String listSchedules(Long siteId);

    boolean runSchedule(Long siteId, Long scheduleId);

    Long createSchedule(ScheduleEntity schedule);

    boolean updateSchedule(ScheduleEntity schedule);

    boolean deleteSchedule(Long scheduleId);

    void clearAll();

    Map<String, String> getCronSettings(Long siteId);

    boolean startTask(Long logId);

    boolean stopTask(Long logId);

    boolean stopCrawlSchedules(Long siteId);

    boolean startCrawlSchedules(Long siteId);
}
