/*
 * Date rule in a chain that fires tasks whose url reads "every <days> HH:MM". A url that does not
 * match is handed to the next rule. A matching url fires only when the weekday fits and the
 * delay-adjusted current hour and minute equal the given time. On a match, the task gets a new
 * date and is disabled.
 */
package crawler.task;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailyTimeRule extends TimeSupport implements DateRule {
    private static final String everyPattern = "^every (\\b.+\\b) (\\d+:\\d+)$";

    @Override
    public boolean matches(ScheduleItem taskInfo, TimeZone timeZone, Date currentDate, DateRuleChain next) {
        Matcher matcher =
            Pattern.compile(everyPattern, Pattern.DOTALL).matcher(taskInfo.getUrl());
        if (!matcher.find()) {
            return next.next(taskInfo, timeZone, currentDate);
        }
        String everyWeekday = matcher.group(1).toLowerCase();
        String timeStr = matcher.group(2);
        String[] timeParts = timeStr.split(":");
        int hour = Integer.parseInt(timeParts[0]);
        int min = Integer.parseInt(timeParts[1]);

        // "day" accepts every weekday; otherwise the current weekday name only needs to appear
        // somewhere in the lowercased text, so a list of several days works.
        if (!everyWeekday.equals("day") && everyWeekday.indexOf(currentWeekdayName()) == -1) {
            return false;
        }
        Calendar currentDateCalendar = Calendar.getInstance();
        currentDateCalendar.setTime(currentDate);
        // The delay moves the checked time back: with a delay of 5 and a rule of 9:30, a current
        // time of 9:35 is tested as 9:30 and matches.
        if (taskInfo.getDelayMinutes() > 0) {
            currentDateCalendar.add(Calendar.MINUTE, -taskInfo.getDelayMinutes());
        }
        // A time mismatch returns false and does not consult the next rule.
        if (hour != currentDateCalendar.get(Calendar.HOUR_OF_DAY) ||
            min != currentDateCalendar.get(Calendar.MINUTE)) {
            return false;
        }
        // The stored date is the real current time in the default zone, with milliseconds zeroed,
        // not currentDate.
        GregorianCalendar newDate = new GregorianCalendar();
        newDate.set(Calendar.MILLISECOND, 0);
        taskInfo.setDate(newDate.getTime());
        taskInfo.setEnabled(false);
        return true;
    }

}
