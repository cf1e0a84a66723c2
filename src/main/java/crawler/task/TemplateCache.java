/*
 * Keeps template text by resource path in a concurrent map that threads can share. A null template
 * is never stored, so containsTemplate stays false for it and getTemplate returns null.
 */
package crawler.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Text templates (pages, RSS) by resource path.
 */
public final class TemplateCache {
	private final Map<String, String> templates = new ConcurrentHashMap<String, String>();

	public boolean containsTemplate(String path) {
		return templates.containsKey(path);
	}

	public String getTemplate(String path) {
		return templates.get(path);
	}

	public void putTemplate(String path, String template) {
		if (template != null) {
			templates.put(path, template);
		}
	}

	public void clear() {
		templates.clear();
	}
}
