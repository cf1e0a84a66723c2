/*
 * Keeps schedule rows in a persistence store and mirrors them into two caches: a per-id
 * ScheduleItem cache and a cached list of active schedule ids. listScheduleIds returns the cached
 * id list, or else rebuilds it. The rebuild takes every stored row plus four built-in rows with
 * negative ids, runs the app's schedule filter, and skips items whose status is "stop". Write
 * methods (insert, update, delete, start or stop per site) change the store first, then update the
 * caches through createScheduleItem, refreshSchedules or removeScheduleId. Crawl timing is held as
 * schedule-time text, which getCronSettings and saveCrawlSchedule convert to and from a date and
 * time pair.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_ScheduleTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScheduleRepository
{
	/**
	 * Gives every method its cache manager, persistence manager and schedule filter; it is set
	 * once by the constructor.
	 */
	private AppContext appContext;
	public ScheduleRepository(AppContext app)
	{
		this.appContext = app;
	}
	
	/**
	 * 删除调度的id
	 */
	public synchronized void removeScheduleId(Long id)
	{
		List<Long> scheduleIds = null;
		// Only edits the id list when one is cached; otherwise nothing happens, and the next
		// listScheduleIds call builds the list from storage.
		if (appContext.getCacheManager().getScheduleIdCache().hasScheduleIds())
		{
			scheduleIds = appContext.getCacheManager().getScheduleIdCache().getScheduleIds();
			scheduleIds.remove(id);
			// Putting the list back keeps the cache in step whether getScheduleIds returned the
			// cached list itself or a copy.
			appContext.getCacheManager().getScheduleIdCache().putScheduleIds(scheduleIds);
		}
	}

	/**
	 * 查询出当前需要执行的定时列表
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<Long> listScheduleIds()
	{
		List<Long> scheduleIds = null;
		// get from cache
		if (appContext.getCacheManager().getScheduleIdCache().hasScheduleIds())
		{
			// A cached list is returned as is, without reading storage or filtering again, until
			// refreshSchedules or removeScheduleId change it.
			scheduleIds = appContext.getCacheManager().getScheduleIdCache().getScheduleIds();
			return scheduleIds;
		}
		// add scheduleItem each query
		scheduleIds = new ArrayList<Long>();
		List<ScheduleItem> scheduleItems = getAllScheduleItems();
		// The filter works on the list it is given, and the loop below reads that same list, so
		// only items it leaves reach the caches.
		appContext.getScheduleFilter().filter(scheduleItems);
		for (ScheduleItem scheduleItem : scheduleItems)
		{
			// Remark holds the row's status (see toScheduleItem), so rows stopped by
			// stopCrawlSchedules are left out of both caches here.
			if ("stop".equals(scheduleItem.getRemark()))
			{
				// discard this schedule id
				continue;
			}
			// record scheduleItem to cache
			appContext.getCacheManager().getScheduleItemCache().put(scheduleItem);
			// record scheduleId
			scheduleIds.add(scheduleItem.getId());
		}
		// record scheduleIds to cache
		appContext.getCacheManager().getScheduleIdCache().putScheduleIds(scheduleIds);
		return scheduleIds;
	}
	
	/**
	 * 刷新调度列表
	 */
	public synchronized void refreshSchedules()
	{
		// Unlike listScheduleIds, this always reads storage again and overwrites the cached id
		// list.
		List<Long> scheduleIds = new ArrayList<Long>();
		// add scheduleItem each query
		List<ScheduleItem> scheduleItems = getAllScheduleItems();
		appContext.getScheduleFilter().filter(scheduleItems);
		for (ScheduleItem scheduleItem : scheduleItems)
		{
			// Stopped items lose their place in the id list, but their older entries in the item
			// cache are not evicted here.
			if ("stop".equals(scheduleItem.getRemark()))
			{
				// discard this schedule id
				continue;
			}
			// keep last importFlag
			ScheduleItem oldScheduleItem = appContext.getCacheManager().getScheduleItemCache().get(
					scheduleItem.getId());
			// The cached item's date, which the comments call the import flag, is copied onto the
			// fresh item so a rebuild does not reset it; toScheduleItem sets no date itself.
			if (oldScheduleItem != null)
			{
				scheduleItem.setDate(oldScheduleItem.getDate());
			}
			// update scheduleItem to cache
			appContext.getCacheManager().getScheduleItemCache().put(scheduleItem);
			// record scheduleId
			scheduleIds.add(scheduleItem.getId());
		}
		// record scheduleIds to cache
		appContext.getCacheManager().getScheduleIdCache().putScheduleIds(scheduleIds);
	}
	
	/**
	 * 创建调度项
	 * @param importFlag	null-查询缓存获取,其他直接取值
	 */
	public synchronized ScheduleItem createScheduleItem(Crawler_ScheduleTable schedule, Date importFlag)
	{
		ScheduleItem scheduleItem = toScheduleItem(schedule);
		// null-查询缓存获取,其他直接取值
		if (importFlag == null)
		{
			// 不更新importFlag
			ScheduleItem oldScheduleItem = appContext.getCacheManager().getScheduleItemCache().get(schedule.getId());
			// With a null importFlag and no cached item, the item is cached with a null date.
			if (oldScheduleItem != null)
			{
				importFlag = oldScheduleItem.getDate();
			}
		}
		// For example, updateSchedule passes null, so an item cached earlier with some date keeps
		// that date after the update.
		scheduleItem.setDate(importFlag);
		
		appContext.getCacheManager().getScheduleItemCache().put(scheduleItem);
		return scheduleItem;
	}
	
	/**
	 * 查询单个调度项
	 */
	public synchronized ScheduleItem findScheduleItem(Long id)
	{
		// Reads storage directly and overwrites the cached item; unlike createScheduleItem, it
		// does not carry over the cached date.
		Crawler_ScheduleTable schedule = appContext.getPersistenceManager()
				.findById(Crawler_ScheduleTable.class, id);
		if(schedule == null)
		{
			return null;
		}
		ScheduleItem scheduleItem = toScheduleItem(schedule);
		appContext.getCacheManager().getScheduleItemCache().put(scheduleItem);
		return scheduleItem;
	}

	public List<ScheduleItem> getAllScheduleItems()
	{
		// A null site id adds no where-clause, so all stored rows are read, plus the defaults.
		return getScheduleItems(null);
	}
	
	public List<ScheduleItem> getScheduleItems(Long siteId)
	{
		List<Crawler_ScheduleTable> schedules = queryScheduleTables(siteId);
		if(schedules == null)
		{
			schedules = new ArrayList<Crawler_ScheduleTable>();
		}
		// The four built-in rows are appended on every call, even for a site query, so
		// getScheduleItems(7) returns site 7's rows plus the defaults.
		addDefaultSchedules(schedules);
		List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
		if (schedules != null && !schedules.isEmpty())
		{
			for (Crawler_ScheduleTable schedule : schedules)
			{
				scheduleItems.add(toScheduleItem(schedule));
			}
		}
		return scheduleItems;
	}
	
	public List<Crawler_ScheduleTable> queryScheduleTables(Long siteId)
	{
		// The query names the persisted class; a site id adds an equality test, for example siteId
		// 7 gives "... where siteId==7".
		String sql = "select from " + Crawler_ScheduleTable.class.getName();
		if(siteId != null)
		{
			sql += " where siteId=="+siteId;
		}
		List<Crawler_ScheduleTable> schedules = appContext.getPersistenceManager().query(sql);
		return schedules;
	}
	
	public void addDefaultSchedules(List<Crawler_ScheduleTable> schedules)
	{
		// persistent cache
		Crawler_ScheduleTable persistent = new Crawler_ScheduleTable();
		// The fixed negative ids give each default row the same id and item-cache key on every
		// rebuild; these rows are built in memory and not saved by this class.
		persistent.setId(-1L);
		// Schedule times use the text forms that getCronSettings parses: "every N minutes", "every
		// Day HH:mm", or a date then HH:mm.
		persistent.setScheduleTime("every 2 minutes");
		persistent.setTaskName(TaskType.PERSISTENT_CACHE.name());
		persistent.setType("1");
		persistent.setStatus("run");
		persistent.setDesc(Messages.getMessage("schedule.persistent.cache"));
		schedules.add(persistent);
		// retry depoly
		Crawler_ScheduleTable retry = new Crawler_ScheduleTable();
		retry.setId(-2L);
		retry.setScheduleTime("every 30 minutes");
		retry.setTaskName(TaskType.RETRY_DEPOLY.name());
		retry.setType("1");
		retry.setStatus("run");
		retry.setDesc(Messages.getMessage("schedule.data.deploy.retry"));
		schedules.add(retry);
		// statistic info
		Crawler_ScheduleTable statistic = new Crawler_ScheduleTable();
		statistic.setId(-4L);
		statistic.setScheduleTime("every Day 00:01");
		statistic.setTaskName(TaskType.STATISTIC_INFO.name());
		statistic.setType("1");
		statistic.setStatus("run");
		statistic.setDesc(Messages.getMessage("schedule.statistic.info"));
		schedules.add(statistic);
		// every minute task
		Crawler_ScheduleTable minutes = new Crawler_ScheduleTable();
		minutes.setId(-5L);
		minutes.setScheduleTime("every 1 minutes");
		minutes.setTaskName(TaskType.EVERY_MINS_TASK.name());
		// The per-minute row has type "2" and no description, unlike the other defaults.
		minutes.setType("2");
		minutes.setStatus("run");
		schedules.add(minutes);
	}
	
	/**
	 * Schedule time goes into url, task name into name, and status into remark, which the id-list
	 * rebuilds test for "stop". siteId is added only when present; queueName is always added, even
	 * when null.
	 */
	public ScheduleItem toScheduleItem(Crawler_ScheduleTable schedule)
	{
		ScheduleItem scheduleItem = new ScheduleItem();
		scheduleItem.setId(schedule.getId());
		scheduleItem.setUrl(schedule.getScheduleTime());
		scheduleItem.setName(schedule.getTaskName());
		scheduleItem.setRemark(schedule.getStatus());
		if(schedule.getSiteId() != null)
			scheduleItem.putAttribute("siteId", schedule.getSiteId());
		scheduleItem.putAttribute("queueName", schedule.getQueueName());
		return scheduleItem;
	}
	
	/**
	 * Order is storage, then item cache, then id list; returns true in every case, and the id list
	 * changes only if one is cached.
	 */
	public boolean deleteSchedule(Long id)
	{
		// delete from persistence
		appContext.getPersistenceManager().deleteById(Crawler_ScheduleTable.class, id);
		// delete from cache
		appContext.getCacheManager().getScheduleItemCache().evict(id);
		// delete copy from memory
		removeScheduleId(id);
		return true;
	}
	
	/**
	 * Stores the row, then rebuilds both caches from storage so the new row joins them unless it
	 * is filtered out or stopped; returns the id the object holds afterwards.
	 */
	public Long insertSchedule(Crawler_ScheduleTable schedule)
	{
		// add to persistence
		appContext.getPersistenceManager().insert(schedule);
		// refresh cache
		refreshSchedules();
		return schedule.getId();
	}
	
	/**
	 * The row returned by the update replaces the argument, so createScheduleItem caches the
	 * stored values while keeping the cached date, and the refresh then copies that date again.
	 */
	public boolean updateSchedule(Crawler_ScheduleTable schedule)
	{
		// update to persistence
		schedule = appContext.getPersistenceManager()
				.update(Crawler_ScheduleTable.class, schedule.getId(), schedule);
		createScheduleItem(schedule, null);
		refreshSchedules();
		AppLogger.info("Update Schedule" + "[id=" + schedule.getId() + "]"
				+ " success.");
		return true;
	}

	public boolean existsSchedule(Crawler_ScheduleTable schedule)
	{
		String sql = "select from " + Crawler_ScheduleTable.class.getName();
		List<Crawler_ScheduleTable> schedules = appContext.getPersistenceManager().query(sql);
		if (schedules != null)
		{
			// String.valueOf turns a null field into "null", so equals cannot throw; a match needs
			// both task name and schedule time, checked across all rows whatever their site or
			// status.
			String taskName = String.valueOf(schedule.getTaskName());
			String scheduleTime = String.valueOf(schedule.getScheduleTime());
			for (Crawler_ScheduleTable existing : schedules)
			{
				if (taskName.equals(existing.getTaskName())
						&& scheduleTime.equals(existing.getScheduleTime()))
					return true;
			}
		}
		return false;
	}

	public void stopCrawlSchedules(Long siteId)
	{
		StringBuffer sb = new StringBuffer();
		// Selects this site's CRAWL rows whose status is still run.
		sb.append("select from ").append(Crawler_ScheduleTable.class.getName())
		.append(" where ").append("taskName=='").append(TaskType.CRAWL.name())
		.append("' && ").append("status=='").append("run")
		.append("' && siteId==").append(siteId);
		List<Crawler_ScheduleTable> results = appContext.getPersistenceManager().query(sb.toString());
		if(results != null && !results.isEmpty())
		{
			for(Crawler_ScheduleTable schedule : results)
			{
				// Each row is saved as stopped and its cached item rebuilt with its date kept; the
				// refresh then drops these ids from the list because their remark is now stop.
				schedule.setStatus("stop");
				appContext.getPersistenceManager().save(schedule);
				// update cache
				createScheduleItem(schedule, null);
			}
			refreshSchedules();
		}
	}
	
	/**
	 * Mirrors stopCrawlSchedules: stopped CRAWL rows for the site go back to run, so the refresh
	 * puts their ids back in the list.
	 */
	public void startCrawlSchedules(Long siteId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("select from ").append(Crawler_ScheduleTable.class.getName())
		.append(" where ").append("taskName=='").append(TaskType.CRAWL.name())
		.append("' && ").append("status=='").append("stop")
		.append("' && siteId==").append(siteId);
		List<Crawler_ScheduleTable> results = appContext.getPersistenceManager().query(sb.toString());
		if(results != null && !results.isEmpty())
		{
			for(Crawler_ScheduleTable schedule : results)
			{
				schedule.setStatus("run");
				appContext.getPersistenceManager().save(schedule);
				// update cache
				createScheduleItem(schedule, null);
			}
			refreshSchedules();
		}
	}
	
	public Map<String, String> getCronSettings(Long siteId)
	{
		String cronDate = "";
		String cronTime = "";
		Long cronId = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select from ").append(Crawler_ScheduleTable.class.getName())
		.append(" where ").append("taskName=='").append(TaskType.CRAWL.name())
		.append("' && ").append("status=='").append("run")
		.append("' && siteId==").append(siteId);
		List<Crawler_ScheduleTable> results = appContext.getPersistenceManager().query(sb.toString());
		if(results != null && !results.isEmpty())
		{
			for(Crawler_ScheduleTable schedule : results)
			{
				String scheduleTime = schedule.getScheduleTime();
				// Group 2 holds a minute count, group 4 a daily time, and groups 6 and 7 the date
				// and time of a single run; the loop breaks after the first row that matches, so
				// only one row is reported.
				Matcher matcher = Pattern.compile("(every (\\d+) minutes)|(every Day (\\d+:\\d+))|((\\d\\d\\d\\d-\\d\\d-\\d\\d) (\\d\\d:\\d\\d))").matcher(scheduleTime);
				if(matcher.find())
				{
					cronId = schedule.getId();
					String every = matcher.group(2);
					if(every != null)
					{
						// Minute intervals come back as hours and minutes: "every 90 minutes"
						// gives hours 1, mins 30 and cronTime "01:30"; 600 minutes gives "10:00".
						int hours = Integer.parseInt(every)/60;
						int mins = Integer.parseInt(every)%60;
						cronTime = hours + "";
						if(hours < 10)
						{
							cronTime = "0" + cronTime;
						}
						if(mins < 10)
						{
							cronTime = cronTime + ":0" + mins;
						}
						else
						{
							cronTime = cronTime + ":" + mins;
						}
					}
					else
					{
						String daily = matcher.group(4);
						if(daily != null)
						{
							// This date marks a daily schedule, and saveCrawlSchedule reads the
							// same marker back.
							cronDate = "0000-00-00";
							cronTime = daily;
						}
						else
						{
							cronDate = matcher.group(6);
							cronTime = matcher.group(7);
						}
					}
					break;
				}
			}
		}
		// With no matching row, both values stay empty strings and the map has no cronId key.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("cronDate", cronDate);
		maps.put("cronTime", cronTime);
		if(cronId != null)
			maps.put("cronId", String.valueOf(cronId));
		return maps;
	}

	public Long saveCrawlSchedule(Long siteId, Long cronId, String cronDate, String cronTime)
	{
		// A null or empty cronTime saves nothing and returns null.
		if(cronTime != null && !"".equals(cronTime))
		{
			Integer runMode = 1;
			String scheduleTime = null;
			if(cronDate == null || "".equals(cronDate))
			{
				// 今天-每天  已选择时间段
				String hour = cronTime.substring(0, 2);
				String minute = cronTime.substring(3, 5);
				int m = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
				scheduleTime = "every " + m + " minutes";
			}
			else
			{
				if("0000-00-00".equals(cronDate))
				{
					// 不选择日期 20:00
					scheduleTime = "every Day " + cronTime;
				}
				else
				{
					// 单日 指定日期
					runMode = 2;
					// Only a real date gives a single run with runMode 2; interval and daily
					// schedules keep runMode 1.
					scheduleTime = cronDate + " " + cronTime;
				}
			}
			Crawler_ScheduleTable schedule = new Crawler_ScheduleTable();
			// 新增/修改
			schedule.setId(cronId);
			schedule.setSiteId(siteId);
			schedule.setScheduleTime(scheduleTime);
			schedule.setTaskName(TaskType.CRAWL.name());
			schedule.setType("0");
			schedule.setStatus("run");
			schedule.setRunMode(runMode);
			schedule.setCreateDate(new Date());
			schedule.setUpdateDate(schedule.getCreateDate());
			
			// With a cronId the row is updated in place; without one, a duplicate check runs
			// before any insert.
			if (cronId != null)
			{
				updateSchedule(schedule);
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				sb.append("select from ")
				.append(Crawler_ScheduleTable.class.getName())
				.append(" where siteId==").append(siteId)
				.append(" & taskName=='")
				.append(TaskType.CRAWL.name())
				.append("' && status=='").append("run")
				.append("'");
				// 查重更新
				boolean exists = false;
				List<Crawler_ScheduleTable> results = appContext.getPersistenceManager().query(sb.toString());
				if (results != null)
				{
					for (Crawler_ScheduleTable existing : results)
					{
						// A duplicate is a running CRAWL row with the same schedule time; then
						// nothing is inserted and null is returned, because cronId is still null.
						if (scheduleTime.equals(existing.getScheduleTime()))
						{
							exists = true;
							break;
						}
					}
				}
				if (!exists)
				{
					// 不存在，添加
					cronId = insertSchedule(schedule);
				}
			}
			return cronId;
		}
		return null;
	}
	
}
