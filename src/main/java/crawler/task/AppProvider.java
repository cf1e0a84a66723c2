/*
 * Builds the shared AppContext, either from the servlet container through contextInitialized or
 * directly through start with a chosen JDBC URL. init creates the persistence factory, sets the
 * running flag and the task queue, then registers the API objects and DAOs on a JSON-RPC bridge
 * under fixed names. The container path also initializes plugins and starts a single-thread timer
 * that runs due schedules every 60 seconds. stop clears the running flag, stops that timer and
 * closes persistence.
 */
package crawler.task;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jabsorb.JSONRPCBridge;

/**
 * The start of the application: builds the AppContext when the servlet container starts it.
 */
public class AppProvider implements ServletContextListener {
	/**
	 * Set by init to the provider initialized last; null before any init.
	 */
	private static AppProvider instance;
	private AppContext appContext;
	private JSONRPCBridge memberBridge;
	private ScheduledExecutorService timer;

	public static AppProvider getInstance() {
		return instance;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public JSONRPCBridge getMemberBridge() {
		return memberBridge;
	}

	/**
	 * Builds the AppContext on the given database (null = the one of jdoconfig.xml) and the queues of queue.xml.
	 */
	public static AppProvider start(String jdbcUrl, InputStream queueConfig) {
		AppProvider provider = new AppProvider();
		provider.init(jdbcUrl, queueConfig);
		return provider;
	}

	private void init(String jdbcUrl, InputStream queueConfig) {
		instance = this;
		appContext = new AppContext(PersistenceService.createFactory(jdbcUrl));
		appContext.setRunning(true);
		// TaskQueueManager receives the context, so the context has to be created before it.
		appContext.setTaskQueue(new TaskQueueManager(appContext, queueConfig));
		memberBridge = new JSONRPCBridge();
		// These names are what JSON-RPC callers address; renaming one changes the remote API.
		memberBridge.registerObject("crawlRulesApi", new CrawlRulesApi(appContext));
		memberBridge.registerObject("deployApi", new DeployApi(appContext));
		memberBridge.registerObject("scheduleApi", new ScheduleApi(appContext));
		memberBridge.registerObject("siteTaskAction", new SiteTaskAction(appContext));
		memberBridge.registerObject("crawlDataLogManager", appContext.getDaoFactory().getCrawlLogDao());
		memberBridge.registerObject("pluginConfigService", appContext.getDaoFactory().getPluginConfigDao());
		memberBridge.registerObject("httpRequestDaoImpl", appContext.getHttpRequestService());
		memberBridge.registerObject("crawlBotTableHandler", new CrawlBotTableHandler());
		memberBridge.registerObject("queueTableInitializer", new QueueTableInitializer());
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// init runs first because it creates appContext, which plugin initialization and the timer
		// use.
		init(null, event.getServletContext().getResourceAsStream("/WEB-INF/queue.xml"));
		appContext.getPluginManager().initialize(event.getServletContext());
		timer = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes after 60 seconds, then one every 60; catching RuntimeException
		// matters because a periodic task that throws is never run again by the executor.
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					ScheduleManager.getInstance(appContext).runDueSchedules();
				} catch (RuntimeException e) {
					ErrorLogger.error("Schedule tick failed", e);
				}
			}
		}, 60, 60, TimeUnit.SECONDS);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		stop();
	}

	/**
	 * timer stays null for providers made by start, which never schedule it, hence the null check.
	 */
	public void stop() {
		appContext.setRunning(false);
		if (timer != null) {
			timer.shutdownNow();
		}
		appContext.getPersistenceService().close();
	}
}
