package crawler.task;

/**
 * Outcome written with a crawl log line.
 */
public enum CrawlStatus {
	/**
	 * The only constant; code that switches on it has just this case.
	 */
	FAILURE
}
