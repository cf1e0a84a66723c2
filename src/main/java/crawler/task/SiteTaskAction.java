/*
 * Exposes site operations to the handler layer, with each call delegating to the site table
 * service taken from the shared app context. Create and update both require a non-blank name and
 * reject a name held by another site. After that check, they build a site record from the flat
 * parameter list and pass it to the service. Removal, cache reset and the pre-removal check go
 * straight to the matching service method.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_SiteTable;

import java.io.Serializable;

/**
 * Site Task API.
 * 
 */
public class SiteTaskAction extends ApiBase implements Serializable {

	private static final long serialVersionUID = -4728409711880525205L;
	private AppContext appContext;

	public SiteTaskAction(AppContext appContext) {
		super();
		this.appContext = appContext;
	}

	/**
	 * Returns the status of all sites as a JSON string produced by the service.
	 */
	public String query(Long userId) {
		return appContext.getSiteTableService().getSiteStatus();
	}
	
	/**
	 * Returns one site's details as JSON, looked up by id.
	 */
	public String query(Long userId, Long id) {
		return appContext.getSiteTableService().getSiteInfo(id);
	}

	public Long create(Long userId, String name, String url, String desc, Integer sort,
			String cookie, String userAgent, String proxyHost, String loginpage, String username,
			String password, Integer timeout, String encoding, Integer repeat, String startpage,
			String endpage, String header, Long parentId, Long groupId, String remark, String extra,
			Long fishTypeId, Integer fishInterval, Integer fishDegree, Long clawerTimer,
			Integer fishPageCount, Integer maxthreads, Boolean enabled, Integer corethreads,
			Integer extractorsnapshots, Integer extractorversions) {
		// A whitespace-only name such as "  " counts as blank and raises the missing-name error.
		if (name != null && !"".equals(name.trim())) {
			SiteTableService repository = appContext
					.getSiteTableService();
			// A null exclude id checks the name against every existing site.
			if (repository.existsByName(null, name))
				throw new BusinessException(Messages.get("isExist.name"));

			// The null id marks a new record, and the literal false fills the flag between
			// fishTypeId and fishInterval, so callers cannot set it here.
			Crawler_SiteTable tasksite = new Crawler_SiteTable(null, name, url, desc, sort, cookie, userAgent,
					proxyHost, loginpage, username, password, timeout, encoding, repeat, startpage,
					endpage, header, parentId, groupId, remark, extra, fishTypeId, false,
					fishInterval, fishDegree, clawerTimer, fishPageCount, maxthreads, enabled,
					corethreads, extractorsnapshots, extractorversions);
			return repository.save(tasksite);

		} else {
			throw new BusinessException(Messages.get("siteTask.name.null"));
		}

	}

	public Boolean update(Long userId, Long id, String name, String url, String desc, Integer sort,
			String cookie, String userAgent, String proxyHost, String loginpage, String username,
			String password, Integer timeout, String encoding, Integer repeat, String startpage,
			String endpage, String header, Long parentId, Long groupId, String remark, String extra,
			Long fishTypeId, Integer fishInterval, Integer fishDegree, Long clawerTimer,
			Integer fishPageCount, Integer maxthreads, Boolean enabled, Integer corethreads,
			Integer extractorsnapshots, Integer extractorversions) {
		if (name != null && !"".equals(name.trim())) {
			SiteTableService repository = appContext
					.getSiteTableService();
			// Passing the site's own id excludes it, so saving an unchanged name is not reported
			// as a duplicate.
			if (repository.existsByName(id, name))
				throw new BusinessException(Messages.get("isExist.name"));

			// The same literal false is written on update, overwriting whatever that flag held
			// before.
			Crawler_SiteTable tasksite = new Crawler_SiteTable(id, name, url, desc, sort, cookie, userAgent,
					proxyHost, loginpage, username, password, timeout, encoding, repeat, startpage,
					endpage, header, parentId, groupId, remark, extra, fishTypeId, false,
					fishInterval, fishDegree, clawerTimer, fishPageCount, maxthreads, enabled,
					corethreads, extractorsnapshots, extractorversions);
			return repository.update(tasksite);
		} else {
			throw new BusinessException(Messages.get("siteTask.name.null"));
		}
	}

	public Boolean remove(Long userId, Long id) {
		return appContext.getSiteTableService().deleteById(id);
	}

	public Boolean resetCache(Long userId, Long id) {
		return appContext.getSiteTableService().clearCacheById(id);
	}

	/**
	 * Lets callers ask why a site cannot be removed before calling remove.
	 */
	public String removeCheck(Long userId, Long id) {
		return appContext.getSiteTableService().checkRemove(id);
	}

	/**
	 * Hands the stored context to the ApiBase helpers.
	 */
	@Override
	protected AppContext getAppContext() {
		return appContext;
	}

}
