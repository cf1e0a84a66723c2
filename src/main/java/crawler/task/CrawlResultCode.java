package crawler.task;

/**
 * Result codes of one crawled URL (HTTP-like values).
 */
public final class CrawlResultCode {
	/**
	 * Boxed Integers: compare them with equals, since == on values above 127 may compare two
	 * different objects.
	 */
	public static final Integer SUCCESS = 200;
	public static final Integer NO_CONTENT = 204;
	public static final Integer NO_DATA = 404;
	public static final Integer EXCEPTION = 500;

	private CrawlResultCode() {
	}
}
