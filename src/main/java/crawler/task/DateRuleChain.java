package crawler.task;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Passes a schedule to its rules in order; past the last rule the schedule is not due.
 */
public final class DateRuleChain {
    private final List<DateRule> rules;
    /**
     * Advances on every next call and is never reset, so a chain serves one evaluation.
     */
    private int index = 0;

    public DateRuleChain(List<DateRule> rules) {
        this.rules = rules;
    }

    public boolean next(ScheduleItem task, TimeZone timeZone, Date currentDate) {
        // Past the last rule, or with no rules at all, the schedule is not due.
        if (index >= rules.size()) {
            return false;
        }
        return rules.get(index++).matches(task, timeZone, currentDate, this);
    }
}
