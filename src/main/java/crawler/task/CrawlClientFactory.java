package crawler.task;

/**
 * Gives the client that runs test and view crawls; this program crawls in process ("local").
 */
public final class CrawlClientFactory {

	private final AppContext ctx;

	public CrawlClientFactory(AppContext ctx) {
		this.ctx = ctx;
	}

	/** spider: the name of the crawling node, null for this one */
	public CrawlClient createClient(String spider) {
		// A null spider becomes "local"; any other name passes through unchanged.
		return new CrawlClient(ctx, spider == null ? "local" : spider);
	}
}
