/*
 * Adds one finished task's counts to four per-site counters in the counter store, keyed by the
 * site id as a decimal string.
 */
package crawler.task;

/**
 * Per-site fetch statistics, summed over finished crawl tasks (counters keyed by site id).
 */
public final class SiteStatistics {
	public static final String URL_FETCHED = "SITE_URL_FETCHED";
	public static final String DATA_COUNT = "SITE_DATA_COUNT";
	public static final String URL_EXCEPTION = "SITE_URL_EXCEPTION";
	public static final String RULES_ERROR = "SITE_RULES_ERROR";

	private final AppContext context;

	public SiteStatistics(AppContext context) {
		this.context = context;
	}

	public void updateSiteStats(Long siteId, Integer urlFetched, Integer dataCount, Integer urlException, Integer rulesError) {
		// With no site id, nothing is counted.
		if (siteId == null) {
			return;
		}
		String key = String.valueOf(siteId);
		CounterStore store = context.getCounterStore();
		// A null count adds 0; all four increments run on every call, and each is a separate store
		// call.
		store.increment(urlFetched == null ? 0 : urlFetched, URL_FETCHED, key);
		store.increment(dataCount == null ? 0 : dataCount, DATA_COUNT, key);
		store.increment(urlException == null ? 0 : urlException, URL_EXCEPTION, key);
		store.increment(rulesError == null ? 0 : rulesError, RULES_ERROR, key);
	}
}
