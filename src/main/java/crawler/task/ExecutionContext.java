package crawler.task;

/**
 * Context of one backup import/refresh run, passed through CrawlBotTableOps.
 */
public final class ExecutionContext {
}
