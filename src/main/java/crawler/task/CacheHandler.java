package crawler.task;

/**
 * Runs one kind of schedule; the lock is the schedule item's flag in the schedule-item cache.
 */
public abstract class CacheHandler {
	protected AppContext context;

	public CacheHandler(AppContext context) {
		this.context = context;
	}

	/**
	 * Both lock and unlock go through the shared schedule-item cache, so one lock is seen by every
	 * handler.
	 */
	public boolean tryLock(ScheduleItem taskInfo) {
		return context.getCacheManager().getScheduleItemCache().tryLock(taskInfo);
	}

	public boolean unlock(ScheduleItem taskInfo) {
		return context.getCacheManager().getScheduleItemCache().tryUnlock(taskInfo);
	}

	public abstract void run(ScheduleItem taskInfo);
}
