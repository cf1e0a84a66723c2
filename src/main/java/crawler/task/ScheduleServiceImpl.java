/*
 * Serves a site's scheduled tasks: it lists them as JSON, runs one at once, creates, updates and
 * deletes rows, and starts or stops crawl tasks and a site's cron schedules. Most calls delegate
 * to the schedule repository from the shared AppContext, to the persistence service or to the task
 * queue. listSchedules merges the repository rows with last-run dates held in the schedule item
 * cache.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_ScheduleTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScheduleServiceImpl implements ScheduleService {

    private AppContext services;

    public ScheduleServiceImpl(AppContext services) {
        this.services = services;
    }

    /**
     * 列出网站的定时任务，以JSON格式返回
     */
    @Override
    public String listSchedules(Long siteId) {
        // 获取已经执行的任务信息
        Map<Long, Date> lastTimes = new HashMap<Long, Date>();
        // Collects last-run dates from cached items, keyed by schedule id; enabled items hit the
        // continue below, so only disabled ones are recorded.
        List<Long> ids = this.services.getScheduleManager().listScheduleIds();
        if (ids != null) {
            for (Long id : ids) {
                ScheduleItem taskInfo = this.services.getCacheManager().getScheduleItemCache().get(id);
                if (taskInfo == null || taskInfo.isEnabled()) {
                    continue;
                }
                lastTimes.put(taskInfo.getId(), taskInfo.getDate());
            }
        }

        ScheduleRepository scheduleManager = this.services.getScheduleManager();
        List<Crawler_ScheduleTable> list = scheduleManager
                .queryScheduleTables(siteId);
        // A null result becomes an empty list, so addDefaultSchedules and the loop below always
        // get a list to work on.
        if (list == null) {
            list = new ArrayList<Crawler_ScheduleTable>();
        }
        scheduleManager.addDefaultSchedules(list);
        // A row gets the cached item's date as lastTime only when a disabled cached item exists
        // for its id; every other row keeps its stored value.
        for (Crawler_ScheduleTable schedule : list) {//更新最后执行时间
            if (lastTimes.containsKey(schedule.getId())) {//任务状态为不可用，直接读取相关信息
                schedule.setLastTime(lastTimes.get(schedule.getId()));
            }
        }


        // Dates in the JSON use the configured date pattern; finish is called after the adapter is
        // registered and before the list is serialised.
        ExportOptions exportOptions = new ExportOptions();
        exportOptions.registerAdapter(Date.class, new DateAdapter(
                this.services.getConfig().getDatePattern()));
        exportOptions.finish();
        return JsonUtil.toJson(list, exportOptions);
    }

    @Override
    public boolean runSchedule(Long siteId, Long scheduleId) {
        // Returns false only when no row exists for scheduleId; when no handler is registered for
        // the task name, nothing runs but the result is still true.
        Crawler_ScheduleTable schedule = this.services.getPersistenceService()
                .load(Crawler_ScheduleTable.class, scheduleId);
        if (schedule == null) {
            return false;
        }
        CacheHandler info = ScheduleManager.getInstance(this.services)
                .lookup(schedule.getTaskName());
        if (info != null) {
            // The handler receives the schedule's task name and id, plus siteId and queueName as
            // attributes; after run returns, an item stamped with the current time is recorded
            // through createScheduleItem.
            ScheduleItem storeInfo = new ScheduleItem();
            storeInfo.setName(schedule.getTaskName());
            storeInfo.setId(schedule.getId());
            storeInfo.putAttribute("siteId", siteId);
            storeInfo.putAttribute("queueName", schedule.getQueueName());
            info.run(storeInfo);
            this.services.getScheduleManager().createScheduleItem(schedule,
                    new Date());
        }
        return true;
    }

    @Override
    public Long createSchedule(ScheduleEntity schedule) {
        Date currentDate = new Date();
        // The creation and modification dates are both set to the same current time; the fourth
        // constructor argument is passed as null.
        Crawler_ScheduleTable scheduleEntity = new Crawler_ScheduleTable(schedule.getId(),
                schedule.getScheduleTime(), schedule.getTaskName(), null,
                schedule.getSiteId(), schedule.getQueueName(), currentDate, currentDate,
                schedule.isEnabled());
        return new ScheduleRepository(services).insertSchedule(scheduleEntity);
    }

    @Override
    public boolean updateSchedule(ScheduleEntity schedule) {
        // 创建时间不修改
        Date currentDate = new Date();
        // Uses the same argument order as createSchedule, with null in the creation-date slot and
        // the current time as the modification date.
        Crawler_ScheduleTable scheduleEntity = new Crawler_ScheduleTable(schedule.getId(),
                schedule.getScheduleTime(), schedule.getTaskName(), null,
                schedule.getSiteId(), schedule.getQueueName(), null, currentDate,
                schedule.isEnabled());
        return new ScheduleRepository(services).updateSchedule(scheduleEntity);
    }

    @Override
    public boolean deleteSchedule(Long scheduleId) {
        return this.services.getScheduleManager().deleteSchedule(scheduleId);
    }

    @Override
    public void clearAll() {
        // 刷新所有任务信息
        this.services.getScheduleManager().refreshSchedules();
        // The repository's schedules are refreshed first, and then the ScheduleManager singleton
        // for these services is reset.
        ScheduleManager.getInstance(this.services).reset();
    }

    @Override
    public Map<String, String> getCronSettings(Long siteId) {
        return this.services.getScheduleManager().getCronSettings(siteId);
    }

    @Override
    public boolean startTask(Long logId) {
        Crawler_CrawlDataLogTable log = this.services.getCrawlDataLogService().getLogById(logId);
        // The log record supplies the queue name; the task queue is then addressed by that name
        // together with the log id.
        return this.services.getTaskQueue().startTask(log.getQueueName(), logId);
    }

    @Override
    public boolean stopTask(Long logId) {
        Crawler_CrawlDataLogTable log = this.services.getCrawlDataLogService().getLogById(logId);
        return this.services.getTaskQueue().stopTask(log.getQueueName(), logId);
    }

    @Override
    public boolean stopCrawlSchedules(Long siteId) {
        // 停用该cron任务
        this.services.getScheduleManager().stopCrawlSchedules(siteId);
        // Always reports true, because the repository call returns nothing to check.
        return true;
    }

    @Override
    public boolean startCrawlSchedules(Long siteId) {
        // 启用该cron任务
        this.services.getScheduleManager().startCrawlSchedules(siteId);
        return true;
    }

}
