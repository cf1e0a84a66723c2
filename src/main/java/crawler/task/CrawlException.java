package crawler.task;

/**
 * Failure of a crawl that is not recorded as a crawl result.
 */
public class CrawlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * RuntimeException(Throwable) sets the message to cause.toString().
	 */
	public CrawlException(Throwable cause) {
		super(cause);
	}
}
