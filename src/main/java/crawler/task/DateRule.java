/*
 * Contract for one date check given a schedule, time zone, date and chain.
 */
package crawler.task;

import java.util.Date;
import java.util.TimeZone;

public interface DateRule {

    boolean matches(ScheduleItem task, TimeZone timeZone, Date currentDate, DateRuleChain chain);
}
