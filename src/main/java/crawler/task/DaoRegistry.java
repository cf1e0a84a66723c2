/*
 * Builds one data-access or service object of each kind from a single AppContext and hands them
 * out through getters, so callers share these instances instead of making their own. The
 * constructor creates all sixteen at once, each given the same AppContext, and nothing is created
 * later or on demand. Setters let a caller swap most of them afterwards. deployDao and crawlUrlDao
 * have getters only, so they keep the objects the constructor made.
 */
package crawler.task;

public class DaoRegistry {

	private PluginConfigService pluginConfigDao;

	private CrawlDataStore crawlDataDao;

	private SiteDao siteDao;

	/**
	 * Typed as the concrete HttpRequestDaoImpl, so its getter exposes that class and its setter
	 * accepts only that class or a subclass.
	 */
	private HttpRequestDaoImpl httpRequestDao;

	/**
	 * Kept apart from logDao: this one is a CrawlDataLogManager, logDao is a CrawlDataLogDaoImpl,
	 * and the two are separate objects.
	 */
	private CrawlDataLogManager crawlLogDao;

	private ProxyDao proxyDao;

	private PluginDao pluginDao;

	/**
	 * Declared with the ScheduleService type but filled with a ScheduleServiceImpl; logDao and
	 * deployDao follow the same pattern with their own types.
	 */
	private ScheduleService scheduleDao;

	private UserDao userDao;

	private ResultDao resultDao;

	private SiteCrawlHandler siteCrawlHandler;

	private ReportDao reportDao;

	private CrawlDataLogDao logDao;

	private WebhookNotifier webhookNotifier;

	private DeployTableDao deployDao;

	private CrawlUrlDao crawlUrlDao;

	/**
	 * The objects are built in the order listed; if any constructor throws, the exception leaves
	 * this constructor and no registry is returned.
	 */
	public DaoRegistry(AppContext appContext) {
		this.pluginConfigDao = new PluginConfigService(appContext);
		this.crawlDataDao = new CrawlDataStore(appContext);
		this.siteDao = new SiteDao(appContext);
		this.httpRequestDao = new HttpRequestDaoImpl(appContext);
		this.crawlLogDao = new CrawlDataLogManager(appContext);
		this.proxyDao = new ProxyDao(appContext);
		this.pluginDao = new PluginDao(appContext);
		this.scheduleDao = new ScheduleServiceImpl(appContext);
		this.userDao = new UserDao(appContext);
		this.resultDao = new ResultDao(appContext);
		this.siteCrawlHandler = new SiteCrawlHandler(appContext);
		this.reportDao = new ReportDao(appContext);
		this.logDao = new CrawlDataLogDaoImpl(appContext);
		this.webhookNotifier = new WebhookNotifier(appContext);
		this.deployDao = new DeployTableDaoImpl(appContext);
		this.crawlUrlDao = new CrawlUrlDao(appContext);
	}

	public PluginConfigService getPluginConfigDao() {
		return pluginConfigDao;
	}

	/**
	 * A setter only changes what later getter calls return; code that already holds the earlier
	 * object keeps using it.
	 */
	public void setPluginConfigDao(PluginConfigService pluginConfigDao) {
		this.pluginConfigDao = pluginConfigDao;
	}

	public CrawlDataStore getCrawlDataDao() {
		return crawlDataDao;
	}

	public void setCrawlDataDao(CrawlDataStore crawlDataDao) {
		this.crawlDataDao = crawlDataDao;
	}

	public SiteDao getSiteDao() {
		return siteDao;
	}

	public void setSiteDao(SiteDao siteDao) {
		this.siteDao = siteDao;
	}

	public HttpRequestDaoImpl getHttpRequestDao() {
		return httpRequestDao;
	}

	public void setHttpRequestDao(HttpRequestDaoImpl httpRequestDao) {
		this.httpRequestDao = httpRequestDao;
	}

	public CrawlDataLogManager getCrawlLogDao() {
		return crawlLogDao;
	}

	public void setCrawlLogDao(CrawlDataLogManager crawlLogDao) {
		this.crawlLogDao = crawlLogDao;
	}

	public ProxyDao getProxyDao() {
		return proxyDao;
	}

	public void setProxyDao(ProxyDao proxyDao) {
		this.proxyDao = proxyDao;
	}

	public PluginDao getPluginDao() {
		return pluginDao;
	}

	public void setPluginDao(PluginDao pluginDao) {
		this.pluginDao = pluginDao;
	}

	public ScheduleService getScheduleDao() {
		return scheduleDao;
	}

	public void setScheduleDao(ScheduleService scheduleDao) {
		this.scheduleDao = scheduleDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public ResultDao getResultDao() {
		return resultDao;
	}

	public void setResultDao(ResultDao resultDao) {
		this.resultDao = resultDao;
	}

	public SiteCrawlHandler getSiteCrawlHandler() {
		return siteCrawlHandler;
	}

	public void setSiteCrawlHandler(SiteCrawlHandler siteCrawlHandler) {
		this.siteCrawlHandler = siteCrawlHandler;
	}

	public ReportDao getReportDao() {
		return reportDao;
	}

	public void setReportDao(ReportDao reportDao) {
		this.reportDao = reportDao;
	}

	public CrawlDataLogDao getLogDao() {
		return logDao;
	}

	public void setLogDao(CrawlDataLogDao logDao) {
		this.logDao = logDao;
	}

	public WebhookNotifier getWebhookNotifier() {
		return webhookNotifier;
	}

	public void setWebhookNotifier(WebhookNotifier webhookNotifier) {
		this.webhookNotifier = webhookNotifier;
	}

	public DeployTableDao getDeployDao() {
		return deployDao;
	}

	public CrawlUrlDao getCrawlUrlDao() {
		return crawlUrlDao;
	}

}
