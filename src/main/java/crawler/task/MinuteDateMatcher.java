/*
 * Acts as one link of a DateRule chain for one-off schedules: a task whose URL is exactly a
 * "yyyy-MM-dd HH:mm" timestamp is handled here, and any other task goes to chain.next. It matches
 * when the given date, truncated to the minute and shifted back by the task delay, equals that
 * timestamp; the task is then stamped with the current time and disabled.
 */
package crawler.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分钟级别执行规则, 只执行一次
 */
public class MinuteDateMatcher extends TimeSupport implements DateRule {

    private static final String MINUTE_PATTERN = "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})$";

    private static final SimpleDateFormat MINUTE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public boolean matches(ScheduleItem task, TimeZone tz, Date date, DateRuleChain chain) {
        Matcher m = Pattern.compile(MINUTE_PATTERN, Pattern.DOTALL).matcher(task.getUrl());
        boolean result = false;
        //not match
        if (!m.find()) {
            //pass
            result = chain.next(task, tz, date);
            return result;
        }

        String datePart = m.group(1);
        Date minutePart = null;
        try {
            // Parsing and the Calendar below both use the JVM default time zone.
            minutePart = MINUTE_FORMAT.parse(datePart);
        } catch (ParseException e) {
            throw new BusinessException(e);
        }

        //set the second to 0 for it will be ignore
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Delay 5 with date 10:35:42 gives 10:30:00, matching a URL ending "10:30"; non-positive
        // delays are ignored.
        if (task.getDelayMinutes() > 0) {
            c.add(Calendar.MINUTE, -task.getDelayMinutes());
        }

        if (minutePart.compareTo(c.getTime()) == 0) {
            result = true;
            //after execute, can't run again
            GregorianCalendar time = new GregorianCalendar();
            // Only milliseconds are cleared; seconds keep their current value.
            time.set(Calendar.MILLISECOND, 0);
            task.setDate(time.getTime());
            //update to disable
            task.setEnabled(false);

        }


        return result;
    }

}
