package crawler.task;

import com.soso.crawler.model.Crawler_SiteTable;

import java.util.List;

/**
 * SiteTableService interface
 */
public interface SiteTableService {

	/**
	 * Retrieves all sites.
	 * 
	 * @return list of all sites
	 */
	List<Crawler_SiteTable> findAll();

	/**
	 * Finds the default (top-level) site.
	 * 
	 * @return default site
	 */
	Crawler_SiteTable findDefault();

	/**
	 * Checks if a site exists by ID.
	 * 
	 * @param siteId
	 *            site ID
	 * @return true if exists
	 */
	boolean existsById(Long siteId);

	/**
	 * Finds a site by ID.
	 * 
	 * @param siteId
	 *            site ID
	 * @return site or null
	 */
	Crawler_SiteTable findById(Long siteId);

	/**
	 * Loads a site by ID.
	 * 
	 * @param siteId
	 *            site ID
	 * @return site or null
	 */
	Crawler_SiteTable findOne(Long siteId);

	/**
	 * Saves a site (insert or update).
	 * 
	 * @param site
	 *            site to save
	 * @return saved site ID
	 */
	Long save(Crawler_SiteTable site);

	/**
	 * Deletes a site by ID.
	 * 
	 * @param siteId
	 *            site ID
	 * @return true if successful
	 */
	boolean deleteById(Long siteId);

	/**
	 * Updates a site.
	 * 
	 * @param site
	 *            site to update
	 * @return true if updated
	 */
	boolean update(Crawler_SiteTable site);

	/**
	 * Inserts a new site.
	 * 
	 * @param site
	 *            site to insert
	 * @return true if inserted
	 */
	boolean insert(Crawler_SiteTable site);

	/**
	 * Checks if site name exists (excluding given ID).
	 * 
	 * @param excludeId
	 *            ID to exclude (null for new sites)
	 * @param name
	 *            site name
	 * @return true if name exists
	 */
	boolean existsByName(Long excludeId, String name);

	/**
	 * Retrieves all active sites.
	 * 
	 * @return list of active sites
	 */
	List<Crawler_SiteTable> findAllActive();

	/**
	 * Resets a site.
	 * 
	 * @param siteId
	 *            site ID
	 * @return true if successful
	 */
	boolean resetById(Long siteId);

	/**
	 * Clears cached data for a site.
	 * 
	 * @param siteId
	 *            site ID
	 * @return true if successful
	 */
	boolean clearCacheById(Long siteId);

	/**
	 * Checks if site has child sites.
	 * 
	 * @param siteId
	 *            parent site ID
	 * @return true if has children
	 */
	boolean hasChildren(Long siteId);

	/**
	 * Checks if site is currently running.
	 * 
	 * @param siteId
	 *            site ID
	 * @return true if running
	 */
	boolean isRunning(Long siteId);

	/**
	 * Validates site configuration.
	 * 
	 * @param site
	 *            site to check
	 * @return true if valid
	 */
	boolean checkSite(Crawler_SiteTable site);

	/**
	 * Counts child tasks for a site.
	 * 
	 * @param siteId
	 *            site ID
	 * @return number of child tasks
	 */
	int countTasks(Long siteId);

	/**
	 * Creates a new site instance.
	 */
	Crawler_SiteTable createSite(String name, String url, Integer status, Long urlfetchPluginId,
			boolean javaScript, String encoding, String userAgent, boolean autoInterval, Integer interval,
			Integer intervalMin, Integer intervalMax);

	/**
	 * Saves or updates site configuration.
	 * 
	 * @return saved site ID
	 */
	Long saveSite(Crawler_SiteTable site, boolean javaScript, Long urlfetchPluginId, String encoding,
			String userAgent, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax);

	/**
	 * Status is a primitive int here, unlike the Integer taken by createSite, so a null Integer
	 * fails on unboxing before the call is made.
	 */
	Integer updateStatus(Long siteId, int status);

	/**
	 * All sites as JSON.
	 */
	String getSiteStatus();

	/**
	 * One site as JSON.
	 */
	String getSiteInfo(Long siteId);

	/**
	 * A message when the site cannot be removed (it has child sites or is running), else empty.
	 */
	String checkRemove(Long siteId);
}
