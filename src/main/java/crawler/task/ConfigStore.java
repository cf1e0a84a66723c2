/*
 * Two-level store built from concurrent maps, where the String-typed methods are thin wrappers
 * over put and get. Putting null removes the field instead of storing it, so a present field is
 * never null and absent and null read the same.
 */
package crawler.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory settings store: key (a namespace or a namespace-qualified key) → field → value.
 */
public final class ConfigStore {
	private final Map<String, Map<String, Object>> entries = new ConcurrentHashMap<String, Map<String, Object>>();

	public void put(String key, String field, Object value) {
		if (value == null) {
			removeValue(key, field);
			return;
		}
		// computeIfAbsent is atomic on ConcurrentHashMap, so two threads making the first put for
		// a key share one inner map; inner maps are only dropped by clearAll, even once empty.
		entries.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>()).put(field, value);
	}

	public Object get(String key, String field) {
		Map<String, Object> fields = entries.get(key);
		return fields == null ? null : fields.get(field);
	}

	public void setValue(String namespace, String key, String value) {
		put(namespace, key, value);
	}

	public String getValue(String namespace, String key) {
		Object value = get(namespace, key);
		// Non-String values come back as their toString.
		return value == null ? null : value.toString();
	}

	public void setValues(String namespace, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			put(namespace, e.getKey(), e.getValue());
		}
	}

	public boolean hasValue(String namespace, String key) {
		return get(namespace, key) != null;
	}

	/**
	 * True only when the field existed and was removed; false for an unknown namespace.
	 */
	public boolean removeValue(String namespace, String key) {
		Map<String, Object> fields = entries.get(namespace);
		return fields != null && fields.remove(key) != null;
	}

	public void clearAll(String namespace) {
		entries.remove(namespace);
	}

	/**
	 * An unknown namespace counts as empty.
	 */
	public boolean isEmpty(String namespace) {
		Map<String, Object> fields = entries.get(namespace);
		return fields == null || fields.isEmpty();
	}
}
