/*
 * Runs each stored schedule that is due through a handler registered under the schedule's name,
 * using a subclass's storage, time zone and per-site delay. Handlers live in a name-keyed map
 * filled by register. runDueSchedules walks the ids from listIds and locks each due schedule
 * through its handler, runs it, unlocks it and saves it.
 */
package crawler.task;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractScheduler implements CacheStore {

	/**
	 * Keyed by name, so registering the same name again replaces the earlier handler.
	 */
	protected Map<String, CacheHandler> handlers = new HashMap<String, CacheHandler>();

	@Override
	public void register(Enum<?> key, CacheHandler handler) {
		// An enum key is stored under name(), so a constant FOO and the string "FOO" share one
		// slot.
		this.register(key.name(), handler);
	}
	
	@Override
	public void register(String key, CacheHandler handler) {
		handlers.put(key, handler);
	}
	
	@Override
	public CacheHandler lookup(String key) {
		return handlers.get(key);
	}
	
	@Override
	public void runDueSchedules() {
		Calendar argTime = Calendar.getInstance();
		argTime.setTimeZone(this.getTimeZone());
		Calendar nowTime = Calendar.getInstance();
		// Copies the wall-clock fields seen in the scheduler's time zone into a calendar in the
		// default zone, so nowDate reads as scheduler-local time; the millisecond field keeps its
		// current value.
		nowTime.set(argTime.get(Calendar.YEAR), argTime.get(Calendar.MONTH), argTime.get(Calendar.DAY_OF_MONTH), argTime.get(Calendar.HOUR_OF_DAY), argTime.get(Calendar.MINUTE), argTime.get(Calendar.SECOND));

		Date nowDate = nowTime.getTime();
		long nowTimestamp = argTime.getTimeInMillis();
		
		for(Long taskId : this.listIds()) {
			ScheduleItem sch = this.findSchedule(taskId);
			if(sch != null && sch.isLocked() != true) {

				// A schedule with no date is only set up here: it is stamped with the current time
				// to the second, enabled and saved, and it does not run until a later pass.
				if(sch.getDate() == null) {
					
					Calendar cal = new GregorianCalendar();
					cal.set(Calendar.MILLISECOND, 0);
					sch.setDate(cal.getTime());
					sch.setEnabled(true);
					this.saveSchedule(sch);
				}else {
					Object siteIdO = sch.getAttribute("siteId");
					if(siteIdO != null) {
						// The siteId attribute must be a Long; its site delay replaces the
						// schedule's delay before the due check.
						sch.setDelayMinutes(this.getSiteDelay((Long) siteIdO));
					}
					if (new ScheduleChecker().isDue(sch, this.getTimeZone(), nowDate) == true
							&& sch.getName() != null && handlers.containsKey(sch.getName())) {
						final CacheHandler handler = handlers.get(sch.getName());
						// If the lock is not taken, the schedule is skipped without saving. A
						// failed run is logged and not rethrown, and unlock always runs before the
						// save.
						if(handler.tryLock(sch)) {
							try{
								handler.run(sch);									
							}catch (Exception e) {
								ErrorLogger.error("Schedule["+sch.getName()+"] execute excepiton.", e);
							}finally {
								boolean flag = handler.unlock(sch);
								if(flag != true) {
									AppLogger.warn("UnLock schedule["+sch.getName()+"] failure.");
								}
							}
						}else {
							AppLogger.warn("Lock schedule["+sch.getName()+"] failure.");
							continue;
						}

						saveSchedule(sch);
					}else {
						AppLogger.info("Invalid Schedule.");
					}
				}
			}
		}
		long endtime = System.currentTimeMillis();
		long duration = endtime - nowTimestamp;
		AppLogger.info("执行时长：" + duration + "ms.");
	}

	protected abstract void recordRun(ScheduleRecord record);
	protected abstract ScheduleItem findSchedule(Long taskId);
	protected abstract void saveSchedule(ScheduleItem t);
	protected abstract TimeZone getTimeZone();
	protected abstract int getSiteDelay(Long siteId);
}
