package crawler.task;

import java.util.Date;

public final class DateUtil {

	private DateUtil() {
	}

	/** True when the given number of minutes has passed since last. */
	public static boolean isExpired(Date last, int minutes) {
		// A null last counts as expired; the long literal keeps minutes * 60000 from int overflow.
		return last == null || last.getTime() + minutes * 60000L <= System.currentTimeMillis();
	}
}
