/*
 * Stores crawl log rows that also serve as crawl tasks. It creates them for a site, an input type
 * and a queue, changes their status until they finish or are removed, and reads them back by id or
 * in pages of offset and page size. Those pages can cover a whole site, only finished tasks or all
 * pending tasks.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

public interface CrawlDataLogDao {
	Crawler_CrawlDataLogTable getLogById(Long logId);
	void removeTask(Long logId);
	void finishAfterTimeout(Long logId);
	void finishTask(Long logId, Date finishDate);
	Long addTask(Long siteId, String inputType, String queueName);
	Long saveTask(Crawler_CrawlDataLogTable crawlerDataLog);
	int countRunningTasks(Long siteId, String inputType);
	List<Crawler_CrawlDataLogTable> listTasksBySite(Long siteId, int offset, Integer pageSize);
	List<Crawler_CrawlDataLogTable> listFinishedTasks(Long siteId, int offset, Integer pageSize);
	void updateStatus(Long logId, int status);
	List<Crawler_CrawlDataLogTable> listPendingTasks(int offset, Integer pageSize);
}
