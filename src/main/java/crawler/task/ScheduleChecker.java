/*
 * Decides whether a schedule item is due: an item without a URL never is, and any other goes
 * through a chain of minute, interval and daily-time rules, built afresh on each call.
 */
package crawler.task;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public final class ScheduleChecker {

    public boolean isDue(ScheduleItem task, TimeZone timeZone, Date currentDate) {
        if (task.getUrl() == null) {
            return false;
        }
        DateRuleChain chain = new DateRuleChain(Arrays.<DateRule>asList(
                new MinuteDateMatcher(), new IntervalRule(), new DailyTimeRule()));
        return chain.next(task, timeZone, currentDate);
    }
}
