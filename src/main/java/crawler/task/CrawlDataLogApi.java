/*
 * Counts and deletes a site's crawl logs and renders their status, pages and recent entries as
 * JSON strings.
 */
package crawler.task;

public interface CrawlDataLogApi {
	Integer countLogs(Long siteId);
	boolean deleteLog(Long id);
	String buildStatusJson(Long siteId, Long[] scheduleIds);
	String buildLogPageJson(Long siteId, int start, Integer limit);
	String buildRecentLogJson(Long id);
}
