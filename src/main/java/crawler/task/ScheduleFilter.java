package crawler.task;

import java.util.List;

/**
 * Filters the schedule items in place; no criterion is defined, so all are kept.
 */
public class ScheduleFilter {

    /**
     * Keeps every item; a criterion added here changes which schedules get cached and run.
     */
    public void filter(List<ScheduleItem> scheduleItems) {
    }
}
