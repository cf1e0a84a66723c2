/*
 * Storage contract for crawl runs: insert a record for a task, mark a site finished, and look up
 * webhook tables or records by id.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_WebhooksTable;

import java.util.Date;

public interface CrawlerStore {

    Long insertRecord(Long taskId, String date);

    void updateFinished(Long siteId, Date finishDate, Integer dataCount, Integer interval);

    Crawler_WebhooksTable findWebhookTable(Long id);

    CrawlerRecord findById(Long id);
}
