package crawler.task;

public class DaoRegistry {

	private PluginConfigDaoImpl pluginConfigDao;

	private CrawlDataDao crawlDataDao;

	private SiteDao siteDao;

	private HttpRequestDaoImpl httpRequestDao;

	private CrawlLogDao crawlLogDao;

	private ProxyDao proxyDao;

	private PluginDao pluginDao;

	private ScheduleDao scheduleDao;

	private UserDao userDao;

	private ResultDao resultDao;

	private SiteCrawlHandler siteCrawlHandler;

	private ReportDao reportDao;

	private LogDao logDao;

	private WebhookNotifier webhookNotifier;

	public DaoRegistry(AppContext appContext) {
		this.pluginConfigDao = new PluginConfigDaoImpl(appContext);
		this.crawlDataDao = new CrawlDataDao(appContext);
		this.siteDao = new SiteDao(appContext);
		this.httpRequestDao = new HttpRequestDaoImpl(appContext);
		this.crawlLogDao = new CrawlLogDao(appContext);
		this.proxyDao = new ProxyDao(appContext);
		this.pluginDao = new PluginDao(appContext);
		this.scheduleDao = new ScheduleDao(appContext);
		this.userDao = new UserDao(appContext);
		this.resultDao = new ResultDao(appContext);
		this.siteCrawlHandler = new SiteCrawlHandler(appContext);
		this.reportDao = new ReportDao(appContext);
		this.logDao = new LogDao(appContext);
		this.webhookNotifier = new WebhookNotifier(appContext);
	}

	public PluginConfigDaoImpl getPluginConfigDao() {
		return pluginConfigDao;
	}

	public void setPluginConfigDao(PluginConfigDaoImpl pluginConfigDao) {
		this.pluginConfigDao = pluginConfigDao;
	}

	public CrawlDataDao getCrawlDataDao() {
		return crawlDataDao;
	}

	public void setCrawlDataDao(CrawlDataDao crawlDataDao) {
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

	public CrawlLogDao getCrawlLogDao() {
		return crawlLogDao;
	}

	public void setCrawlLogDao(CrawlLogDao crawlLogDao) {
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

	public ScheduleDao getScheduleDao() {
		return scheduleDao;
	}

	public void setScheduleDao(ScheduleDao scheduleDao) {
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

	public LogDao getLogDao() {
		return logDao;
	}

	public void setLogDao(LogDao logDao) {
		this.logDao = logDao;
	}

	public WebhookNotifier getWebhookNotifier() {
		return webhookNotifier;
	}

	public void setWebhookNotifier(WebhookNotifier webhookNotifier) {
		this.webhookNotifier = webhookNotifier;
	}

}
