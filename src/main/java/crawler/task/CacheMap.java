package crawler.task;

/**
 * Entries of one namespace of the ConfigStore, each held in a CacheSlot so that replace can compare and set.
 */
public final class CacheMap {
	private final ConfigStore store;
	private final String namespace;

	public CacheMap(ConfigStore store, String namespace) {
		this.store = store;
		this.namespace = namespace;
	}

	/** The current entry of the key, null when absent. */
	public CacheSlot getSlot(String key) {
		// Throws ClassCastException if something other than a CacheSlot was stored under this
		// namespace.
		return (CacheSlot) store.get(namespace, key);
	}

	public Object get(String key) {
		CacheSlot slot = getSlot(key);
		return slot == null ? null : slot.getValue();
	}

	public void put(String key, Object value) {
		// Writes lock the shared store, so all CacheMaps on one store write one at a time. Reads
		// take no lock.
		synchronized (store) {
			// A plain put replaces the slot without telling the old slot's listeners. A null value
			// still counts as present.
			store.put(namespace, key, new CacheSlot(value));
		}
	}

	/** Stores the value only when the entry is still the expected one; then the expected slot's listeners are told. */
	public boolean replace(String key, CacheSlot expected, Object value) {
		synchronized (store) {
			// Compared by identity: a slot read before any later put or replace never matches
			// again, even if the value is equal.
			if (expected == null || getSlot(key) != expected) {
				return false;
			}
			store.put(namespace, key, new CacheSlot(value));
		}
		// Listeners run on the caller's thread after the lock is released. The new slot starts
		// with no listeners.
		expected.fireChange(key, value);
		return true;
	}

	public int count(String key) {
		return getSlot(key) == null ? 0 : 1;
	}

	public boolean remove(String key) {
		synchronized (store) {
			return store.removeValue(namespace, key);
		}
	}
}
