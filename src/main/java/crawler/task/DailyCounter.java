/*
 * Adds signed amounts to concurrent in-memory integers keyed by category, today's date and site
 * id. Nothing here reads the values back or resets them.
 */
package crawler.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory counters by category, day (yyyy-MM-dd, today when counting) and site id.
 */
public final class DailyCounter {
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

	public void increment(int n, String category, Long siteId) {
		// Example: category "crawl" and site 7 give "crawl#" + today + "#7". A null siteId becomes
		// the text "null".
		String key = category + "#" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "#" + siteId;
		counters.computeIfAbsent(key, k -> new AtomicInteger()).addAndGet(n);
	}
}
