package crawler.task;

import java.util.Date;
import java.util.TimeZone;

public interface DateRule {

    boolean matches(TaskInfo2 task, TimeZone timeZone, Date currentDate, DateRuleChain chain);
}
