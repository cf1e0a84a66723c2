package crawler.task;

/**
 * A record of the CrawlerStore (CrawlerStore.findById); no caller reads a property of it.
 */
public final class CrawlerRecord {
}
