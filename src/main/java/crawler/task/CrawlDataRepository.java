/*
 * Gives access to crawled data rows. Rows are loaded by id, with or without content, or in
 * batches, and pending rows or a site's rows within two dates can be listed. Results are stored
 * with de-duplication by site and md5 digest. Deploy outcomes are appended to a row, either by its
 * id or on a row already loaded.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface CrawlDataRepository {
    Crawler_CrawlDataTable getDataById(Long dataId);
    Crawler_CrawlDataTable getDataWithContent(Long id);
    List<Crawler_CrawlDataTable> listPendingData(Long onlyDeploySiteId, int maxIterator, int pageSize);
    List<Crawler_CrawlDataTable> getDataByIds(Long[] ids);
    String resolveWithCache(Map<Long, String> cache, Long urlId);
    /**
     * Takes the site, its crawl URL row, the parent crawl id, the source URL, the page content,
     * the extracted attributes as JSON and the raw data, with frequency, step, account, crawl log
     * id and whether to update the md5. The implementation decides what the boolean result means.
     */
    boolean saveCrawlResults(Crawler_SiteTable siteInfo, Crawler_CrawlUrlTable crawlUrlInfo, Long parentCrawl,
            String sourceUrl, String urlContent, String jsonAttrs, Integer crawlFrequency, Integer step,
            Long accountId, String rawData, Long taskId, boolean updateMd5);
    String computeMd5Key(Long siteId, String url, String data);
    Crawler_CrawlDataTable findByHashAndMd5(Long siteId, String md5Digest);
    boolean existsByMd5(Long siteId, String md5Digest);
    Crawler_CrawlDataTable saveCrawlData(Long crawlUrlId, String content, String urlContent, String md5Digest,
            Long siteId, Integer status, Date createDate, Long taskId, String tipLogs);
    Crawler_CrawlDataTable getLatestDataBySite(Long siteId);
    List<Crawler_CrawlDataTable> listDataBySiteAndDate(Long siteId, Integer start, Integer itemSize, Date begin,
            Date end);
    void appendDeployLogById(Long dataId, Long deployId, int state);
    void appendDeployLog(Crawler_CrawlDataTable dataTable, Long deployId, int state);
}
