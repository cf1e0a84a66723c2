package crawler.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One entry of a CacheMap as read at a moment; a CacheMap.replace succeeds only while this slot is still current.
 */
public final class CacheSlot {
	private final Object value;
	/**
	 * Copy-on-write lets listeners be added while fireChange runs; one added during a round is
	 * called only in later rounds.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public CacheSlot(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Package-private so only CacheMap.replace fires it.
	 */
	void fireChange(String key, Object newValue) {
		for (ChangeListener listener : listeners) {
			// A listener that throws stops the remaining ones, and the exception reaches replace's
			// caller after the value is stored.
			listener.onChange(key, newValue);
		}
	}

	public interface ChangeListener {
		void onChange(String key, Object value);
	}
}
