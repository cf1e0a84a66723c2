/*
 * Time helpers for schedule rules. They convert an interval with a unit into seconds, optionally
 * adding an offset in minutes, and set a date's clock time from "HH:mm" text. They also test
 * whether a last run is older than a timeout, check strict betweenness, and name today's weekday
 * in the default zone.
 */
package crawler.task;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class TimeSupport implements DateRule {

    /**
     * "hours" multiplies by 3600 and "minutes" or "mins" by 60. Any other unit, including null or
     * empty, is taken as seconds. For example, 2 hours gives 7200.
     */
    protected int unitToSeconds(int maxInterval, String intervalUnit) {

        if (intervalUnit == null || "".equals(intervalUnit)) {
            return maxInterval;
        }

        if (intervalUnit.equals("hours")) {
            return maxInterval * 60 * 60;
        } else if (intervalUnit.equals("minutes") || intervalUnit.equals("mins")) {
            return maxInterval * 60;
        }

        return maxInterval;
    }

    /**
     * The offset is in minutes and is added after the conversion. For example, 2 "mins" with
     * offset 3 gives 120 + 180 = 300 seconds.
     */
    protected int addOffsetMinutes(int maxInterval, String intervalUnit, int offset) {

        if (intervalUnit == null || "".equals(intervalUnit)) {
            return maxInterval + offset * 60;
        }

        if (intervalUnit.equals("hours")) {
            return maxInterval * 60 * 60 + offset * 60;
        } else if (intervalUnit.equals("minutes") || intervalUnit.equals("mins")) {
            return maxInterval * 60 + offset * 60;
        }

        return maxInterval + offset * 60;
    }

    protected Date setTimeOfDay(Date date, String timeofday) {

        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // Expects "HH:mm": characters 0 to 1 are the hour and 3 to 4 the minutes, and the
        // separator is not checked. "07:30" sets 07:30:00. Shorter text throws. Milliseconds are
        // kept from the date.
        int hour = Integer.parseInt(timeofday.substring(0, 2));
        int min = Integer.parseInt(timeofday.substring(3, 5));

        now.set(Calendar.HOUR_OF_DAY, hour);
        // (notice that the "hour" parameter must be in 24 hours format)
        now.set(Calendar.MINUTE, min);
        now.set(Calendar.SECOND, 0);
        return now.getTime();
    }

    protected boolean isExpired(TimeZone timeZone, Date lastRunDate, Date serverTime, int timeOutSeconds) {

        if (lastRunDate == null) {
            return true;
        }

        GregorianCalendar now = new GregorianCalendar();
        now.setTime(serverTime);
        // The threshold is serverTime minus the timeout. With serverTime 12:00 and 600 seconds it
        // is 11:50, so a last run at 11:50 is expired and one at 11:51 is not.
        now.add(Calendar.SECOND, -timeOutSeconds);

        GregorianCalendar exec = new GregorianCalendar();
        exec.setTime(lastRunDate);

        // The last run's fields are read in timeZone. They are then reassembled in the default
        // zone, so its wall-clock time in that zone is what gets compared.
        exec.setTimeZone(timeZone);

        Calendar lastRun = Calendar.getInstance();
        lastRun.set(exec.get(Calendar.YEAR), exec.get(Calendar.MONTH), exec.get(Calendar.DATE),
                exec.get(Calendar.HOUR_OF_DAY), exec.get(Calendar.MINUTE), exec.get(Calendar.SECOND));

        Date threshold = now.getTime();

        if (lastRun.getTime().compareTo(threshold) <= 0) {
            return true;
        }
        return false;
    }

    protected boolean isBetween(Date start, Date end, Date check) {
        // Both bounds are exclusive: a check equal to start or end gives false.
        if (check.after(start) && check.before(end)) {
            return true;
        }
        return false;
    }

    protected String currentWeekdayName() {
        Calendar cal = Calendar.getInstance();
        // Index 0 is a placeholder because DAY_OF_WEEK runs from 1 (Sunday) to 7.
        String[] days = new String[] { "", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
        String weekday = days[cal.get(Calendar.DAY_OF_WEEK)];
        return weekday;
    }

}
