package crawler.task;

import java.util.Map;

public interface ScheduleService {

    String listSchedules(Long siteId);

    boolean logScheduleRun(Long siteId, Long scheduleId);

    Long createSchedule(ScheduleEntity schedule);

    boolean updateSchedule(ScheduleEntity schedule);

    boolean isTaskRunning(Long taskId);

    void clearAll();

    Map<String, String> getScheduleStatus(Long taskId);

    boolean isCrawlLogQueued(Long logId);

    boolean removeFromQueue(Long taskId);

    boolean cancelTask(Long schudleId);

    boolean resetTask(Long scheduleId);
}
