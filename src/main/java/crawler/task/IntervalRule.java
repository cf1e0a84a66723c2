package crawler.task;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "every N minutes|mins|hours [from HH:mm to HH:mm]": due when N has passed since the last run.
 */
public class IntervalRule extends TimeSupport {
    private static final Pattern INTERVAL_PATTERN =
        Pattern.compile("^every (\\d+) (hours|minutes|mins)(?: from (\\d{2}:\\d{2}) to (\\d{2}:\\d{2}))?$");

    @Override
    public boolean matches(ScheduleItem task, TimeZone timeZone, Date currentDate, DateRuleChain chain) {
        Matcher matcher = INTERVAL_PATTERN.matcher(task.getUrl());
        if (!matcher.find()) {
            return chain.next(task, timeZone, currentDate);
        }
        if (matcher.group(3) != null && !isBetween(setTimeOfDay(currentDate, matcher.group(3)),
                setTimeOfDay(currentDate, matcher.group(4)), currentDate)) {
            return false;
        }
        // one second less: the ticks come once a minute and jitter by some milliseconds
        int seconds = unitToSeconds(Integer.parseInt(matcher.group(1)), matcher.group(2)) - 1;
        if (!isExpired(timeZone, task.getDate(), currentDate, seconds)) {
            return false;
        }
        GregorianCalendar time = new GregorianCalendar();
        time.set(Calendar.MILLISECOND, 0);
        task.setDate(time.getTime());
        task.setEnabled(false);
        return true;
    }
}
