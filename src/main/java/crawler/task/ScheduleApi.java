/*
 * Thin facade over the schedule DAO taken from the held AppContext: listing, creating, updating
 * and deleting schedules, clearing the DAO's cache, running a schedule, and starting or stopping
 * tasks and site-wide crawl schedules. Apart from name normalization in create and update, every
 * method passes its arguments straight through and returns the DAO's result; accountId is never
 * read.
 */
package crawler.task;

import java.io.Serializable;

public class ScheduleApi extends ApiBase implements Serializable {
    private static final long serialVersionUID = 1033054747291278188L;
    
    private AppContext serviceLocator;

    public ScheduleApi(AppContext serviceLocator) {
        super();
        this.serviceLocator = serviceLocator;
    }

    public String queryJsonArray(Long accountId, Long groupId) {
        return serviceLocator.getDaoFactory().getScheduleDao().listSchedules(groupId);
    }

    public Long create(Long accountId, Long groupId, String urls, String name, String alias, Integer statusCode) {
        // Collapses whitespace runs and trims, so "  Daily   crawl " becomes "Daily crawl"; a null
        // name throws NullPointerException here.
        name = name.trim().replaceAll("\\s+", " ");
        ScheduleEntity entity = new ScheduleEntity(null, urls, name, alias, groupId, statusCode);
        return serviceLocator.getDaoFactory().getScheduleDao().createSchedule(entity);
    }

    public Boolean update(Long accountId, Long id, String urls, String name, String alias, Integer statusCode) {
        name = name.trim().replaceAll("\\s+", " ");
        // Unlike create, update passes null for the group id, so no group is supplied on update.
        ScheduleEntity entity = new ScheduleEntity(id, urls, name, alias, null, statusCode);
        return serviceLocator.getDaoFactory().getScheduleDao().updateSchedule(entity);
    }

    public Boolean remove(Long accountId, Long id) {
        return serviceLocator.getDaoFactory().getScheduleDao().deleteSchedule(id);
    }

    public Boolean resetScheduleCache(Long accountId) {
        // Returns true regardless of what clearAll did.
        serviceLocator.getDaoFactory().getScheduleDao().clearAll();
        return true;
    }

    public Boolean execute(Long accountId, Long siteId, Long scheduleId) {
        return serviceLocator.getDaoFactory().getScheduleDao().runSchedule(siteId, scheduleId);
    }

    public Boolean startTask(Long accountId, Long logId) {
        return serviceLocator.getDaoFactory().getScheduleDao().startTask(logId);
    }

    public Boolean stopTask(Long accountId, Long logId) {
        return serviceLocator.getDaoFactory().getScheduleDao().stopTask(logId);
    }

    public Boolean start(Long accountId, Long siteId) {
        return serviceLocator.getDaoFactory().getScheduleDao().startCrawlSchedules(siteId);
    }

    public Boolean stop(Long accountId, Long siteId) {
        return serviceLocator.getDaoFactory().getScheduleDao().stopCrawlSchedules(siteId);
    }

    @Override
    protected AppContext getAppContext() {
        return serviceLocator;
    }
}
