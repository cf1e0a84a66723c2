/*
 * Concurrent map of objects by id that supports removing one entry or all. evict answers false for
 * a null id or an absent entry.
 */
package crawler.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded entities (plugin configurations) by id.
 */
public final class EntityCache {
	private final Map<Long, Object> entities = new ConcurrentHashMap<Long, Object>();

	public boolean evict(Long id) {
		return id != null && entities.remove(id) != null;
	}

	public void clear() {
		entities.clear();
	}
}
