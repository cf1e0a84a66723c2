/*
 * One schedule run, with its id, task name and run time; it has no setters, and the CRAWL handler
 * builds it to pass to recordRun for logging.
 */
package crawler.task;

import java.util.Date;

/**
 * One run of a schedule.
 */
public class ScheduleRecord {
    private Long scheduleId;
    private String taskName;
    private Date runDate;

    public ScheduleRecord(Long scheduleId, String taskName, Date runDate) {
        this.scheduleId = scheduleId;
        this.taskName = taskName;
        this.runDate = runDate;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public String getTaskName() {
        return taskName;
    }

    public Date getRunDate() {
        return runDate;
    }
}
