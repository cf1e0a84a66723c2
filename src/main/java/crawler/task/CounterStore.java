package crawler.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory counters by category and key; the key null is the category total, which only
 * increment(n, category) changes. A counter never counted is 0.
 */
public final class CounterStore {
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

	private static String toKey(String category, String key) {
		// ("fetch", "x") becomes "fetch#x" and ("fetch", null) becomes "fetch". Category "a" with
		// key "b" and category "a#b" with no key share one counter.
		return key == null ? category : category + "#" + key;
	}

	public Integer getCount(String category, String key) {
		AtomicInteger counter = counters.get(toKey(category, key));
		// A counter that was never incremented reads as 0, never null.
		return counter == null ? 0 : counter.get();
	}

	public void increment(int n, String category) {
		// Only this overload changes the total; increments with a key do not add to it.
		increment(n, category, null);
	}

	public void increment(int n, String category, String key) {
		// A negative n decrements. Past Integer.MAX_VALUE, addAndGet wraps around to negative
		// values.
		counters.computeIfAbsent(toKey(category, key), k -> new AtomicInteger()).addAndGet(n);
	}
}
