/*
 * Ties the abstract scheduler to one AppContext: it supplies schedule ids, item lookup and saving
 * through the context's schedule item cache, the default time zone and each site's delay, and
 * registers one handler for each of five task types. The handlers are nested classes that share
 * the context through CacheHandler. The CRAWL handler opens a crawl log and enqueues the site
 * crawl; the others retry deploys, resync totals, persist counters and restart queue consumers.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_DeployTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The scheduler of an AppContext: its tick (clear) runs the due schedules through the handler of their TaskType.
 */
public final class ScheduleManager extends AbstractScheduler {
	/**
	 * getInstance always returns a manager bound to the context it is passed.
	 */
	private static ScheduleManager instance;
	private final AppContext context;

	private ScheduleManager(AppContext context) {
		this.context = context;
		register(TaskType.CRAWL, new CrawlHandler(context));
		register(TaskType.RETRY_DEPOLY, new RetryDeployHandler(context));
		register(TaskType.STATISTIC_INFO, new StatisticHandler(context));
		register(TaskType.PERSISTENT_CACHE, new PersistentCacheHandler(context));
		register(TaskType.EVERY_MINS_TASK, new QueueUpkeepHandler(context));
	}

	public static synchronized ScheduleManager getInstance(AppContext context) {
		// An identity comparison: each time a different context object is passed, a new manager
		// with freshly registered handlers replaces the old one.
		if (instance == null || instance.context != context) {
			instance = new ScheduleManager(context);
		}
		return instance;
	}

	/**
	 * Drops the run locks left on the cached schedule items.
	 */
	public void reset() {
		CacheService cache = context.getCacheManager().getScheduleItemCache();
		// Writes back only the items that were locked; ids missing from the cache are skipped.
		for (Long id : listIds()) {
			ScheduleItem item = cache.get(id);
			if (item != null && item.isLocked()) {
				item.setLocked(false);
				cache.put(item);
			}
		}
	}

	@Override
	public List<Long> listIds() {
		return context.getScheduleManager().listScheduleIds();
	}

	@Override
	protected void recordRun(ScheduleRecord record) {
		AppLogger.info("Schedule[" + record.getTaskName() + "#" + record.getScheduleId() + "] run at " + record.getRunDate());
	}

	@Override
	protected ScheduleItem findSchedule(Long taskId) {
		ScheduleItem item = context.getCacheManager().getScheduleItemCache().get(taskId);
		// Cache first; on a miss it falls back to the schedule manager's lookup, whose result may
		// also be null.
		return item != null ? item : context.getScheduleManager().findScheduleItem(taskId);
	}

	@Override
	protected void saveSchedule(ScheduleItem t) {
		context.getCacheManager().getScheduleItemCache().putBySync(t);
	}

	@Override
	protected TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	/** The site's delay in minutes, which the date rules subtract from now. */
	@Override
	protected int getSiteDelay(Long siteId) {
		Crawler_SiteTable site = context.getSiteTableService().findById(siteId);
		// A missing site or an unset delay means no delay.
		return site == null || site.getDelay() == null ? 0 : site.getDelay();
	}

	/** CRAWL: opens a crawl log for the schedule's site on its queue (the site's own where set) and sends the site's CRAWL_URL message. */
	static final class CrawlHandler extends CacheHandler {
		CrawlHandler(AppContext context) {
			super(context);
		}

		@Override
		public void run(ScheduleItem taskInfo) {
			Long siteId = (Long) taskInfo.getAttribute("siteId");
			Crawler_SiteTable site = siteId == null ? null : context.getSiteTableService().findById(siteId);
			if (site == null) {
				AppLogger.warn("Schedule[" + taskInfo.getId() + "]: no site " + siteId);
				return;
			}
			CrawlDataLogDao logDao = context.getCrawlDataLogDao();
			// One crawl per site at a time: while a CRAWL log is running this run does nothing and
			// records no run.
			if (logDao.countRunningTasks(siteId, TaskType.CRAWL.name()) > 0) {
				AppLogger.info("Site " + siteId + " is still crawling.");
				return;
			}
			// Queue choice order: the site's queue, then the schedule's queueName attribute, then
			// the DEFAULT mode name.
			String queueName = site.getQueueName() != null ? site.getQueueName() : (String) taskInfo.getAttribute("queueName");
			queueName = queueName != null ? queueName : ExecutionMode.DEFAULT.name();
			// The log is created before enqueueing, so the enqueued crawl is tied to the new log
			// id.
			Long logId = logDao.addTask(siteId, TaskType.CRAWL.name(), queueName);
			context.getDaoFactory().getSiteCrawlHandler().enqueueSiteCrawl(siteId, null, logId);
			// Reached only when the enqueue returns normally; recordRun only logs the run.
			getInstance(context).recordRun(new ScheduleRecord(taskInfo.getId(), taskInfo.getName(), new Date()));
		}
	}

	/** RETRY_DEPOLY: pushes the crawl data not yet deployed (status 0) of each site that has active targets. */
	static final class RetryDeployHandler extends CacheHandler {
		RetryDeployHandler(AppContext context) {
			super(context);
		}

		@Override
		public void run(ScheduleItem taskInfo) {
			Set<Long> sites = new LinkedHashSet<Long>();
			for (Crawler_DeployTable target : context.getDeployInfoDao().findAll()) {
				// Only ACTIVE targets whose engine is "1" count; the set drops duplicate sites and
				// keeps the order in which they were first seen.
				if (DeployStatus.ACTIVE.name().equals(target.getStatus()) && "1".equals(target.getEngine())) {
					sites.add(target.getFormId());
				}
			}
			for (Long siteId : sites) {
				// At most 500 pending rows per site on each run, from offset 0; a null list is
				// treated as empty.
				List<Crawler_CrawlDataTable> pending = context.getDaoFactory().getCrawlDataDao().listPendingData(siteId, 0, 500);
				for (Crawler_CrawlDataTable data : pending == null ? new ArrayList<Crawler_CrawlDataTable>() : pending) {
					// Each deploy is caught on its own, so one failing row does not stop the rest.
					try {
						context.getDeployService().deployPending(data);
					} catch (RuntimeException e) {
						ErrorLogger.error("Retry deploy of data " + data.getId() + " failed.", e);
					}
				}
			}
		}
	}

	/** STATISTIC_INFO: sets the crawl data and crawl log totals to the rows stored. */
	static final class StatisticHandler extends CacheHandler {
		StatisticHandler(AppContext context) {
			super(context);
		}

		@Override
		public void run(ScheduleItem taskInfo) {
			resync(CounterKey.CRAWL_DATA, Crawler_CrawlDataTable.class);
			resync(CounterKey.CRAWL_DATA_LOG, Crawler_CrawlDataLogTable.class);
		}

		private void resync(CounterKey key, Class<?> table) {
			CounterStore counters = context.getCounterStore();
			long rows = context.getPersistenceService().count("select from " + table.getName());
			// Adds the difference between the row count and the counter, e.g. a counter of 40 and
			// 55 rows adds 15, so the counter ends equal to the row count.
			counters.increment((int) rows - counters.getCount(key.name(), null), key.name());
		}
	}

	/** PERSISTENT_CACHE: writes the in-memory counters of the running crawl logs into their rows. */
	static final class PersistentCacheHandler extends CacheHandler {
		PersistentCacheHandler(AppContext context) {
			super(context);
		}

		@Override
		public void run(ScheduleItem taskInfo) {
			// Handles at most 200 pending logs on each run, from offset 0.
			List<Crawler_CrawlDataLogTable> logs = context.getCrawlDataLogDao().listPendingTasks(0, 200);
			if (logs == null) {
				return;
			}
			CounterStore counters = context.getCounterStore();
			for (Crawler_CrawlDataLogTable log : logs) {
				// Counters are read by the log id as a string, and their values overwrite the
				// row's fields instead of adding to them.
				String key = String.valueOf(log.getId());
				log.setUrlQueueIn(counters.getCount(CounterKey.SCHEDULE_URL_QUEUE_IN.name(), key));
				log.setUrlQueueOut(counters.getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), key));
				log.setDataCount(counters.getCount(CounterKey.SCHEDULE_DATA_COUNT.name(), key));
				log.setDeploySuccess(counters.getCount(CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), key));
				log.setUrlException(counters.getCount(CounterKey.SCHEDULE_URL_FETCH_EXCEPTION.name(), key));
				log.setRulesError(counters.getCount(CounterKey.SCHEDULE_URL_RULES_ERROR.name(), key));
				context.getCrawlDataLogDao().saveTask(log);
			}
		}
	}

	/** EVERY_MINS_TASK: starts the consumer of every enabled queue that holds tasks. */
	static final class QueueUpkeepHandler extends CacheHandler {
		QueueUpkeepHandler(AppContext context) {
			super(context);
		}

		@Override
		public void run(ScheduleItem taskInfo) {
			TaskQueueService taskQueue = context.getTaskQueue();
			if (taskQueue == null) {
				return;
			}
			// Loops over a copy of the queues, so changes to the map while startQueue runs do not
			// disturb the loop.
			for (QueueTask queue : new ArrayList<QueueTask>(taskQueue.getQueues().values())) {
				// Disabled queues and empty ones are not started.
				if (queue.isEnabled() && taskQueue.getCount(queue) > 0) {
					QueueConsumerManager.getInstance().startQueue(queue, taskQueue);
				}
			}
		}
	}
}
