package crawler.task;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recently fetched pages by URL (the last 200): a page fetched with such a referer sends its cookies, and a
 * fetch that is not forced may reuse it.
 */
public final class RefererCache {
	private static final int MAX_PAGES = 200;

	/**
	 * Access order (true) with removeEldestEntry keeps the 200 most recently used pages; get also
	 * refreshes an entry.
	 */
	private final Map<String, FetchRequest> pages = new LinkedHashMap<String, FetchRequest>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, FetchRequest> eldest) {
			return size() > MAX_PAGES;
		}
	};

	/**
	 * A null URL or page is ignored rather than stored.
	 */
	public synchronized void put(String url, FetchRequest page) {
		if (url != null && page != null) {
			pages.put(url, page);
		}
	}

	public synchronized FetchRequest get(String url) {
		return url == null ? null : pages.get(url);
	}
}
