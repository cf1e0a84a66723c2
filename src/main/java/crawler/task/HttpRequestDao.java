/*
 * Declares storage operations for Crawler_HttpRequestTable rows: lookup by id or URL name, insert
 * and update returning a Long, delete, listing, and a fetch of a CrawlRequestBo by id.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_HttpRequestTable;

import java.util.List;

public interface HttpRequestDao {
    boolean existsByUrlAndName(Long id, String url);
    CrawlRequestBo findRequestBeanById(Long id);
    Long insert(Crawler_HttpRequestTable entity);
    Long update(Crawler_HttpRequestTable entity);
    Crawler_HttpRequestTable findById(Long id);
    boolean deleteById(Long id);
    List<Crawler_HttpRequestTable> listAll();
    Long insertFromFields(String url, String urlName, String method, String params);
    Long updateFields(Long id, String url, String urlName);
    Crawler_HttpRequestTable findByName(String urlName);
    List findRequests(Long siteId, int type);
}
