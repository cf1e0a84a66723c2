package crawler.task;

/**
 * Crawl log lines (written to the application log) and the texts of the message bundle.
 */
public final class LogService {

	public LogService(AppContext ctx) {
	}

	public void log(String seqName, String url, CrawlType type, CrawlStatus status, String msg) {
		AppLogger.warn("[" + seqName + "] " + type + " " + status + " " + url + ": " + msg);
	}

	public String getText(String key) {
		return Messages.get(key);
	}
}
