package crawler.task;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of all schedules, cached once they have been queried.
 */
public final class ScheduleIdCache {
	/**
	 * null means not queried yet, unlike an empty list, which means no schedules.
	 */
	private volatile List<Long> scheduleIds;

	public boolean hasScheduleIds() {
		return scheduleIds != null;
	}

	public List<Long> getScheduleIds() {
		List<Long> ids = scheduleIds;
		// Copies in and out, so a caller's changes to its list never reach the cache.
		return ids == null ? null : new ArrayList<Long>(ids);
	}

	public void putScheduleIds(List<Long> ids) {
		scheduleIds = ids == null ? null : new ArrayList<Long>(ids);
	}

	public void clear() {
		scheduleIds = null;
	}
}
