/*
 * Central service container. Field initializers create the plain stores; the constructor builds
 * the persistence service from the given factory and then the services that need this context,
 * passing each one this instance so they can reach one another through its getters. Many getters
 * are aliases that return the same object under different names, and several delegate to
 * DaoRegistry or ServiceRegistry instead of holding a field. The task queue is injected through
 * setTaskQueue after construction, and NodeService is created lazily on first request.
 */
package crawler.task;

import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.lang.StringUtils;

/**
 * The one service hub of the application, built once by AppProvider.
 */
public class AppContext {
	private final PersistenceService persistenceService;
	/**
	 * Field initializers run before the constructor body, so these stores already exist when the
	 * services below receive this instance.
	 */
	private final ConfigStore configStore = new ConfigStore();
	private final CounterStore counterStore = new CounterStore();
	private final DailyCounter dailyCounter = new DailyCounter();
	private final ScheduleFilter scheduleFilter = new ScheduleFilter();
	private final SecurityContext security = new SecurityContext();
	private final UserSession session = new UserSession();
	private final UserService userService = new UserService();
	private final MenuService menuService = new MenuService();
	private final HttpRequester httpExecutor = new HttpRequester();
	private final PluginFileStore pluginFileStore = new PluginFileStore();
	private ServiceRegistry services;
	private DaoRegistry daoFactory;
	private ScheduleRepository scheduleManager;
	private PluginLoader pluginManager;
	private SiteRuleService siteRuleService;
	private CrawlExecutor crawlService;
	private CrawlRuleService crawlRuleService;
	private IPageFetcher pageFetcher;
	private IRepeatChecker repeatChecker;
	private TaskService taskService;
	private LogService logService;
	private RulesTestService rulesTestService;
	private CrawlDataFactory crawlDataFactory;
	private CrawlClientFactory crawlClientFactory;
	private DeployService deployService;
	private SiteServices siteServices;
	private TaskProducer taskProducer;
	private QueueDao queueDao;
	private CrawlerStore recordStore;
	private SiteStatistics siteStatistics;
	private DbService dbService;
	private PluginTaskService pluginTaskService;
	private TaskQueueManager taskQueue;
	/**
	 * Volatile, so a change made by one thread is seen by threads polling isStopRequested or
	 * isCancelled. It starts false, so both report true until setRunning(true) is called.
	 */
	private volatile boolean running;

	public AppContext(PersistenceManagerFactory pmf) {
		this.persistenceService = new PersistenceService(pmf);
		this.services = new ServiceRegistry(this);
		this.daoFactory = new DaoRegistry(this);
		this.scheduleManager = new ScheduleRepository(this);
		this.pluginManager = new PluginLoader(this);
		this.siteRuleService = new SiteRuleService(this);
		this.crawlService = new CrawlExecutor(this);
		this.crawlRuleService = new CrawlRuleService(this);
		this.pageFetcher = new PageFetcher(this);
		this.repeatChecker = new RepeatChecker(this);
		this.taskService = new TaskService(this);
		this.logService = new LogService(this);
		this.rulesTestService = new RulesTestService(this);
		this.crawlDataFactory = new CrawlDataFactory(this);
		this.crawlClientFactory = new CrawlClientFactory(this);
		this.deployService = new DeployService(this);
		this.siteServices = new SiteServices(this);
		this.taskProducer = new TaskProducer(this);
		this.queueDao = new QueueDao(this);
		this.recordStore = new CrawlerStoreImpl(this);
		this.siteStatistics = new SiteStatistics(this);
		this.dbService = new DbService(this);
		this.pluginTaskService = new PluginTaskService(this);
	}

	public PersistenceService getPersistenceService() {
		return persistenceService;
	}

	public PersistenceService getPersistence() {
		return persistenceService;
	}

	public PersistenceService getPersistenceManager() {
		return persistenceService;
	}

	public PersistenceService getDataStore() {
		return persistenceService;
	}

	/**
	 * All three config getters return the same SystemConfig singleton on every call; nothing is
	 * cached here.
	 */
	public SystemConfig getConfig() {
		return SystemConfig.getInstance();
	}

	public SystemConfig getQueueConfig() {
		return SystemConfig.getInstance();
	}

	public SystemConfig getDefaults() {
		return SystemConfig.getInstance();
	}

	/**
	 * Converts seconds to milliseconds: a timeout of 30 gives 30000 ms. Connect and read timeouts
	 * come from the same setting.
	 */
	public int getConnectTimeout() {
		return getConfig().getUrlFetchTimeout() * 1000;
	}

	public int getReadTimeout() {
		return getConfig().getUrlFetchTimeout() * 1000;
	}

	public String getDefaultCharset() {
		return getConfig().getUrlFetchEncoding();
	}

	public String getBaseUrl() {
		String base = getConfig().getBasePath();
		if (StringUtils.isEmpty(base)) {
			return "http://localhost:8080";
		}
		return base + StringUtils.defaultString(getConfig().getContextPath());
	}

	/**
	 * A missing property becomes "", so callers can concatenate without a null check; getToken
	 * works the same way.
	 */
	public String getCookie() {
		return StringUtils.defaultString(getConfig().getProperty("webhook.cookie"));
	}

	public String getToken() {
		return StringUtils.defaultString(getConfig().getProperty("webhook.token"));
	}

	public ServiceRegistry getServices() {
		return services;
	}

	public DaoRegistry getDaoFactory() {
		return daoFactory;
	}

	public SiteTableService getSiteTableService() {
		return daoFactory.getSiteDao();
	}

	public SiteTableService getSiteService() {
		return daoFactory.getSiteDao();
	}

	public CrawlDataLogDao getCrawlDataLogDao() {
		return daoFactory.getLogDao();
	}

	public CrawlDataLogDao getCrawlDataLogService() {
		return daoFactory.getLogDao();
	}

	public CrawlDataLogDao getLogDao() {
		return daoFactory.getLogDao();
	}

	/**
	 * Null until setTaskQueue is called, which is why AbstractRepository.afterImport checks it for
	 * null before flushing.
	 */
	public TaskQueueManager getTaskQueue() {
		return taskQueue;
	}

	public void setTaskQueue(TaskQueueManager taskQueue) {
		this.taskQueue = taskQueue;
	}

	/**
	 * Looked up through ServiceRegistry on every call rather than held in a field.
	 */
	public CacheManager getCacheManager() {
		return services.getCacheManager();
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}

	public ConfigStore getConfigSource() {
		return configStore;
	}

	public CounterStore getCounterStore() {
		return counterStore;
	}

	public CounterStore getCountService() {
		return counterStore;
	}

	public CounterStore getStatCounter() {
		return counterStore;
	}

	public DailyCounter getDailyCounter() {
		return dailyCounter;
	}

	public ScheduleRepository getScheduleManager() {
		return scheduleManager;
	}

	public ScheduleRepository getCronScheduleService() {
		return scheduleManager;
	}

	public ScheduleFilter getScheduleFilter() {
		return scheduleFilter;
	}

	public SiteRuleService getSiteRuleService() {
		return siteRuleService;
	}

	public SiteRuleService getRuleDao() {
		return siteRuleService;
	}

	public SiteRuleService getRulesVersionService() {
		return siteRuleService;
	}

	public PluginService getPluginService() {
		return daoFactory.getPluginDao();
	}

	public PluginService getPluginTableService() {
		return daoFactory.getPluginDao();
	}

	public PluginLoader getPluginManager() {
		return pluginManager;
	}

	public HttpRequestDao getHttpRequestService() {
		return daoFactory.getHttpRequestDao();
	}

	public HttpRequestDao getRequestService() {
		return daoFactory.getHttpRequestDao();
	}

	public HttpRequestDao getCrawlRequestService() {
		return daoFactory.getHttpRequestDao();
	}

	public HttpRequester getHttpExecutor() {
		return httpExecutor;
	}

	public CrawlExecutor getCrawlService() {
		return crawlService;
	}

	public CrawlRuleService getCrawlRuleService() {
		return crawlRuleService;
	}

	public IPageFetcher getPageFetcher() {
		return pageFetcher;
	}

	public IRepeatChecker getRepeatChecker() {
		return repeatChecker;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public LogService getLogService() {
		return logService;
	}

	public RulesTestService getRulesTestService() {
		return rulesTestService;
	}

	public CrawlDataFactory getCrawlDataFactory() {
		return crawlDataFactory;
	}

	public CrawlClientFactory getCrawlClientFactory() {
		return crawlClientFactory;
	}

	public DeployTableDao getDeployInfoDao() {
		return daoFactory.getDeployDao();
	}

	public DeployService getDeployService() {
		return deployService;
	}

	public CrawlUrlDao getCrawlUrlDao() {
		return daoFactory.getCrawlUrlDao();
	}

	public CrawlUrlDao getCrawlUrlService() {
		return daoFactory.getCrawlUrlDao();
	}

	public CrawlUrlDao getUrlService() {
		return daoFactory.getCrawlUrlDao();
	}

	public SiteServices getSiteCacheService() {
		return siteServices;
	}

	public SiteServices getSiteBindingService() {
		return siteServices;
	}

	public SiteServices getSiteExtensionService() {
		return siteServices;
	}

	public SiteServices getCrawlTaskService() {
		return siteServices;
	}

	public SiteServices getFieldMappingService() {
		return siteServices;
	}

	public SiteServices getDataService() {
		return siteServices;
	}

	public TaskProducer getTaskProducer() {
		return taskProducer;
	}

	public QueueDao getQueueDao() {
		return queueDao;
	}

	public CrawlerStore getRecordStore() {
		return recordStore;
	}

	public SiteStatistics getSiteStatistics() {
		return siteStatistics;
	}

	public DbService getDbService() {
		return dbService;
	}

	public PluginFileStore getPluginFileStore() {
		return pluginFileStore;
	}

	public PluginTaskService getWebTaskService() {
		return pluginTaskService;
	}

	public PluginTaskService getLocalTaskService() {
		return pluginTaskService;
	}

	/**
	 * Resets the whole ScheduleManager for this context, whatever id is passed.
	 */
	public void reloadScheduler(Long id) {
		ScheduleManager.getInstance(this).reset();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * isStopRequested and isCancelled both return the negation of running.
	 */
	public boolean isStopRequested() {
		return !running;
	}

	public boolean isCancelled() {
		return !running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public SecurityContext getSecurity() {
		return security;
	}

	public UserSession getSession() {
		return session;
	}

	public UserService getUserService() {
		return userService;
	}

	/**
	 * Returns whatever user the shared SecurityContext currently holds.
	 */
	public IUser getCurrentUser() {
		return security.getUser();
	}

	public MenuService getMenuService() {
		return menuService;
	}

	private NodeService nodeService;

	/**
	 * Synchronized so that two threads cannot each create a NodeService; the first call builds it
	 * with this context and later calls return the same instance.
	 */
	public synchronized NodeService getNodeService() {
		if (nodeService == null) {
			nodeService = new NodeService(this);
		}
		return nodeService;
	}
}
