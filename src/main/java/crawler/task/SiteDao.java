package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * The sites (Crawler_SiteTable) through the PersistenceService.
 */
public class SiteDao implements SiteTableService {

	private static final String SITES = "select from " + Crawler_SiteTable.class.getName();

	private AppContext context;

	public SiteDao(AppContext context) {
		this.context = context;
	}

	private PersistenceService store() {
		return context.getPersistenceService();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_SiteTable> findAll() {
		return store().query(SITES + " order by id ascending");
	}

	@Override
	public Crawler_SiteTable findDefault() {
		// Fetches only the first root site (lowest id); null when no site lacks a parent.
		List<?> list = store().queryRange(SITES + " where parentId == null order by id ascending", 0, 1);
		return list.isEmpty() ? null : (Crawler_SiteTable) list.get(0);
	}

	@Override
	public boolean existsById(Long siteId) {
		return findById(siteId) != null;
	}

	@Override
	public Crawler_SiteTable findById(Long siteId) {
		return store().getById(Crawler_SiteTable.class, siteId);
	}

	@Override
	public Crawler_SiteTable findOne(Long siteId) {
		return findById(siteId);
	}

	@Override
	public Long save(Crawler_SiteTable site) {
		Date now = new Date();
		// A new site (no id yet) gets its createDate once; re-saving keeps it, while updateDate
		// moves on every save.
		if (site.getId() == null) {
			site.setCreateDate(now);
		}
		site.setUpdateDate(now);
		Crawler_SiteTable stored = store().save(site);
		// Null when the store gives nothing back.
		return stored == null ? null : stored.getId();
	}

	@Override
	public boolean deleteById(Long siteId) {
		return store().deleteById(Crawler_SiteTable.class, siteId);
	}

	/**
	 * Copies the given (non-null) properties onto the stored site.
	 */
	@Override
	public boolean update(Crawler_SiteTable site) {
		site.setUpdateDate(new Date());
		return store().update(Crawler_SiteTable.class, site.getId(), site) != null;
	}

	@Override
	public boolean insert(Crawler_SiteTable site) {
		return save(site) != null;
	}

	@Override
	public boolean existsByName(Long excludeId, String name) {
		List<?> list = store().query(SITES + " where name == :name", name);
		for (Object one : list) {
			// excludeId lets an edited site keep its own name: only another site with the name
			// counts. With excludeId null, any match counts.
			if (excludeId == null || !excludeId.equals(((Crawler_SiteTable) one).getId())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_SiteTable> findAllActive() {
		return store().query(SITES + " where enabled == true order by id ascending");
	}

	/**
	 * Marks the site as not running with status 0.
	 */
	@Override
	public boolean resetById(Long siteId) {
		// A fresh entity carries only running, status and updateDate into the store update.
		Crawler_SiteTable values = new Crawler_SiteTable();
		values.setRunning(Boolean.FALSE);
		values.setStatus(0);
		values.setUpdateDate(new Date());
		return store().update(Crawler_SiteTable.class, siteId, values) != null;
	}

	/**
	 * Forgets the page digests kept for the site's URLs, so the next crawl extracts every page again.
	 */
	@Override
	public boolean clearCacheById(Long siteId) {
		// An unknown site answers false without opening a manager.
		if (!existsById(siteId)) {
			return false;
		}
		PersistenceManager pm = store().getManager();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			// The query runs on this manager, so the digest changes are made to objects it holds
			// and are written by the commit.
			List<?> urls = store().query(pm, "select from " + Crawler_CrawlUrlTable.class.getName()
					+ " where siteId == :siteId", siteId);
			for (Object one : urls) {
				Crawler_CrawlUrlTable url = (Crawler_CrawlUrlTable) one;
				url.setOldMd5Digest(null);
				url.setNewMd5Digest(null);
			}
			tx.commit();
		} finally {
			// Rolls back only when commit was not reached; the manager is closed either way.
			if (tx.isActive()) {
				tx.rollback();
			}
			pm.close();
		}
		return true;
	}

	@Override
	public boolean hasChildren(Long siteId) {
		return countTasks(siteId) > 0;
	}

	/**
	 * Running: marked running, or a crawl log of the site is not finished.
	 */
	@Override
	public boolean isRunning(Long siteId) {
		Crawler_SiteTable site = findById(siteId);
		if (site == null) {
			return false;
		}
		// A set running flag answers at once; the unfinished-log count is only queried when it is
		// not set.
		if (Boolean.TRUE.equals(site.getRunning())) {
			return true;
		}
		return store().count("select from " + Crawler_CrawlDataLogTable.class.getName()
				+ " where siteId == :siteId && isFinished == false", siteId) > 0;
	}

	@Override
	public boolean checkSite(Crawler_SiteTable site) {
		if (site == null || site.getName() == null || "".equals(site.getName().trim())) {
			return false;
		}
		return site.getUrl() != null && site.getUrl().matches("(?i)^https?://.+");
	}

	/**
	 * Number of child sites (parentId = siteId).
	 */
	@Override
	public int countTasks(Long siteId) {
		// The long count is narrowed to int.
		return (int) store().count(SITES + " where parentId == :siteId", siteId);
	}

	/**
	 * A new site for an URL: type is its URL, intervals its status, parentId its page-fetch plugin and
	 * status whether it loads JavaScript; charset, remark (user agent), captcha (auto interval),
	 * column, lines, limit (interval, minimum, maximum) are its request and interval settings.
	 */
	@Override
	public Crawler_SiteTable createSite(String name, String url, Integer status, Long urlfetchPluginId,
			boolean javaScript, String encoding, String userAgent, boolean autoInterval, Integer interval,
			Integer intervalMin, Integer intervalMax) {
		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setName(name);
		site.setUrl(url);
		site.setStatus(status);
		site.setUrlfetchPluginId(urlfetchPluginId);
		site.setJavaScript(javaScript);
		site.setEncoding(encoding);
		site.setUserAgent(userAgent);
		site.setAutoInterval(autoInterval);
		site.setInterval(interval);
		site.setIntervalMin(intervalMin);
		site.setIntervalMax(intervalMax);
		site.setEnabled(Boolean.TRUE);
		site.setRunning(Boolean.FALSE);
		// The result of save is not checked; the given object is returned.
		save(site);
		return site;
	}

	/**
	 * Stores the editor's settings on the site (arguments as createSite); a JavaScript site without a
	 * page-fetch plugin gets the default one. Returns the site's page-fetch plugin id.
	 */
	@Override
	public Long saveSite(Crawler_SiteTable site, boolean javaScript, Long urlfetchPluginId, String encoding,
			String userAgent, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax) {
		if (site == null) {
			throw new BusinessException(Messages.get("site.not.found"));
		}
		// A JavaScript site without a plugin takes the default one. If there is none, JavaScript
		// is switched off below, so no site is stored with JavaScript on and no plugin.
		if (javaScript && urlfetchPluginId == null) {
			urlfetchPluginId = context.getPluginService().findDefaultPluginId(null);
		}
		if (urlfetchPluginId == null) {
			javaScript = false;
		}
		site.setJavaScript(javaScript);
		// A site without JavaScript is always stored with no plugin, so null is returned for it.
		site.setUrlfetchPluginId(javaScript ? urlfetchPluginId : null);
		site.setEncoding(encoding);
		site.setUserAgent(userAgent);
		site.setAutoInterval(autoInterval);
		site.setInterval(interval);
		site.setIntervalMin(intervalMin);
		site.setIntervalMax(intervalMax);
		save(site);
		return site.getUrlfetchPluginId();
	}

	/**
	 * Records the outcome of a finished crawl (-1 new data, 2 none) and answers the site's crawl
	 * interval, or null without auto interval. With auto interval, new data halves the interval and no
	 * data doubles it, within intervalMin..intervalMax.
	 */
	@Override
	public Integer updateStatus(Long siteId, int status) {
		Crawler_SiteTable site = findById(siteId);
		if (site == null) {
			return null;
		}
		// The status is stored even when the interval is left alone.
		site.setStatus(status);
		Integer interval = null;
		if (Boolean.TRUE.equals(site.getAutoInterval()) && site.getInterval() != null) {
			// Only -1 halves; every other status doubles. With interval 60, min 10, max 100: -1
			// gives 30 and 2 gives 120, clamped to 100. Integer division makes 5 into 2.
			int next = status == -1 ? site.getInterval() / 2 : site.getInterval() * 2;
			if (site.getIntervalMin() != null && next < site.getIntervalMin()) {
				next = site.getIntervalMin();
			}
			if (site.getIntervalMax() != null && next > site.getIntervalMax()) {
				next = site.getIntervalMax();
			}
			interval = next;
			site.setInterval(interval);
		}
		save(site);
		return interval;
	}

	@Override
	public String getSiteStatus() {
		return JsonUtil.toJson(findAll());
	}

	@Override
	public String getSiteInfo(Long siteId) {
		return JsonUtil.toJson(findById(siteId));
	}

	@Override
	public String checkRemove(Long siteId) {
		// Children are checked before the running state; an empty string means the site may be
		// removed.
		if (hasChildren(siteId)) {
			return Messages.get("site.remove.children");
		}
		if (isRunning(siteId)) {
			return Messages.get("site.remove.running");
		}
		return "";
	}
}
