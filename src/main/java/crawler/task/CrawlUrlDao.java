package crawler.task;

import com.soso.crawler.model.Crawler_CrawlUrlTable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URLs of the sites (Crawler_CrawlUrlTable) and the per-site paging cursor of the site crawl.
 */
public class CrawlUrlDao {
	private AppContext context;
	/**
	 * Cursors live only in this object's map, not in storage, so a new instance starts every site
	 * at 0. ConcurrentHashMap rejects a null siteId.
	 */
	private final Map<Long, Integer> cursors = new ConcurrentHashMap<Long, Integer>();

	public CrawlUrlDao(AppContext context) {
		this.context = context;
	}

	/** The offset at which the site's next crawl continues (0 = from the start). */
	public int countUrls(Long siteId) {
		Integer offset = cursors.get(siteId);
		return offset == null ? 0 : offset;
	}

	public void updateCursor(Long siteId, int offset) {
		cursors.put(siteId, offset);
	}

	public String getUrlById(Long id) {
		Crawler_CrawlUrlTable url = context.getPersistenceService().getById(Crawler_CrawlUrlTable.class, id);
		return url == null ? null : url.getUrl();
	}

	public void updateUrl(Crawler_CrawlUrlTable url) {
		context.getPersistenceService().update(Crawler_CrawlUrlTable.class, url.getId(), url);
	}

	public void update(Crawler_CrawlUrlTable url) {
		updateUrl(url);
	}

	/** Adds the URL to the site unless the site has it already; returns its id. */
	@SuppressWarnings("unchecked")
	public Long saveUrl(String url, Long siteId, Object unused) {
		// An already stored URL returns the first match's id, so repeat calls for the same site
		// and URL give one id; the url goes in as a query parameter.
		List<Crawler_CrawlUrlTable> found = context.getPersistenceService().query("select from "
				+ Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId + " && url==p parameters String p", url);
		if (found != null && !found.isEmpty()) {
			return found.get(0).getId();
		}
		Crawler_CrawlUrlTable row = new Crawler_CrawlUrlTable();
		row.setUrl(url);
		row.setSiteId(siteId);
		row.setStatus(0);
		row.setIsInvalid(false);
		row.setCreateDate(new Date());
		return context.getPersistenceService().save(row).getId();
	}
}
