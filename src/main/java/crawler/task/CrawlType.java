package crawler.task;

/**
 * Kind of crawl a log line or a crawl request belongs to.
 */
public enum CrawlType {
	/**
	 * The only constant; any other kind has to be added here first.
	 */
	DATA_CRAWL
}
