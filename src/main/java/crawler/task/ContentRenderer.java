package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataTable;

import java.util.List;

/**
 * Renders the crawled rows of one site as text of the type getContentType names.
 */
public interface ContentRenderer {
	String render(List<Crawler_CrawlDataTable> list, Long siteId);
	String getContentType();
}
