/*
 * Holds the application's caches. The schedule-item cache is not owned here but looked up from the
 * context's cache service on every call, while the other caches are fields. clearAll empties the
 * schedule-item namespace of the store, clears the three final caches and replaces the three
 * volatile ones with fresh instances.
 */
package crawler.task;

/**
 * The cache hub of the application (AppContext.getCacheManager()).
 */
public final class CacheManager {
	private final AppContext context;
	private final ScheduleIdCache scheduleIdCache = new ScheduleIdCache();
	private final TemplateCache templateCache = new TemplateCache();
	private final EntityCache entityCache = new EntityCache();
	/**
	 * volatile because clearAll swaps this instance; a caller still holding the old reference
	 * keeps using the discarded cache.
	 */
	private volatile CookieCache cookieCache = new CookieCache();
	private volatile RefererCache refererCache = new RefererCache();
	private volatile UserCache userCache = new UserCache();

	public CacheManager(AppContext context) {
		this.context = context;
	}

	public CacheService getScheduleItemCache() {
		return context.getServices().getCacheService();
	}

	public ScheduleIdCache getScheduleIdCache() {
		return scheduleIdCache;
	}

	public TemplateCache getTemplateCache() {
		return templateCache;
	}

	public EntityCache getEntityCache() {
		return entityCache;
	}

	public CookieCache getCookieCache() {
		return cookieCache;
	}

	public RefererCache getRefererCache() {
		return refererCache;
	}

	public UserCache getUserCache() {
		return userCache;
	}

	public void clearAll() {
		CacheService itemCache = getScheduleItemCache();
		itemCache.getStore().clearAll(itemCache.getNamespace());
		scheduleIdCache.clear();
		templateCache.clear();
		entityCache.clear();
		cookieCache = new CookieCache();
		refererCache = new RefererCache();
		userCache = new UserCache();
	}
}
