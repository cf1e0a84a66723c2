/*
 * Keeps schedule items in a shared cache map obtained from the inherited config store, keyed by
 * the string form of each item's id. The three synchronized methods read the current value and the
 * slot for a key, change the cached item in place, then write it back with a slot-conditional
 * replace after registering a listener that copies changed values back into the map. The plain
 * put, get, contains and evict calls go straight to the map and do not take the object lock.
 * Entries live under the namespace named by CrawlerSettingKey.SC.
 */
package crawler.task;

public final class CacheService extends AbstractConfigStore {
	/**
	 * Read only by isActive, which decides whether putBySync retries.
	 */
	private AppContext context;
	
	public CacheService(AppContext context) {
		super(context.getConfigStore());
		this.context = context;
	}
	
	/**
	 * When an item is already cached, only date, enabled, url and remark are copied onto it, so
	 * its locked flag and other fields are kept. When nothing is cached, the given item itself is
	 * stored.
	 */
	public synchronized void putBySync(final ScheduleItem taskInfo) {
		String key = toKey(taskInfo.getId());
		boolean replaced = true;
		final CacheMap cacheMap = getCacheMap();
		// Repeats only while the replace failed and the context reports it is not running; with a
		// running context there is exactly one attempt.
		do {
			final CacheSlot cacheSlot = cacheMap.getSlot(key);
			ScheduleItem prev = (ScheduleItem)cacheMap.get(key);
			if(prev == null) {
				prev = taskInfo;
			}else {
				prev.setDate(taskInfo.getDate());
				prev.setEnabled(taskInfo.isEnabled());
				prev.setUrl(taskInfo.getUrl());
				prev.setRemark(taskInfo.getRemark());
			}
			if(cacheSlot == null) {
				cacheMap.put(key, prev);
			}else {
				// A new listener is added on every pass and call; its onChange writes the reported
				// key and value back into the same map.
				cacheSlot.addChangeListener(new CacheSlot.ChangeListener() {
					@Override
					public void onChange(String key, Object value) {
						cacheMap.put(key, value);
					}
				});
				replaced = cacheMap.replace(key, cacheSlot, prev);
			}
		}while(!replaced && !isActive());
		// Reaching here with replaced false means the slot-conditional replace never succeeded.
		if(!replaced) {
			AppLogger.error("Concurrent modification exception in ScheduleCacheService.putBySync(ScheduleBean scheduleBean)");
		}
	}
	
	/**
	 * Returns true only when a slot exists, the item is not yet locked, and the replace against
	 * that slot succeeds; a missing slot is logged and yields false.
	 */
	public synchronized boolean tryLock(final ScheduleItem taskInfo) {
		String key = toKey(taskInfo.getId());
		final CacheMap cacheMap = getCacheMap();
		final CacheSlot cacheSlot = cacheMap.getSlot(key);
		if(cacheSlot == null) {
			AppLogger.error("Sync cache exception.");
			return false;
		}
		ScheduleItem prev = (ScheduleItem)cacheMap.get(key);
		if(prev == null) {
			prev = taskInfo;
		}
		if(!prev.isLocked()) {
			prev.setLocked(true);
			cacheSlot.addChangeListener(new CacheSlot.ChangeListener() {
				@Override
				public void onChange(String key, Object value) {
					cacheMap.put(key, value);
				}
			});
			if(cacheMap.replace(key, cacheSlot, prev)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of tryLock: returns true only when the cached (or given) item was locked and the
	 * unlocked value was written back through the slot.
	 */
	public synchronized boolean tryUnlock(final ScheduleItem taskInfo) {
		String key = toKey(taskInfo.getId());
		final CacheMap cacheMap = getCacheMap();
		final CacheSlot cacheSlot = cacheMap.getSlot(key);
		if(cacheSlot == null) {
			AppLogger.error("Sync cache exception.");
			return false;
		}
		ScheduleItem prev = (ScheduleItem)cacheMap.get(key);
		if(prev == null) {
			prev = taskInfo;
		}
		if(prev.isLocked()) {
			prev.setLocked(false);
			cacheSlot.addChangeListener(new CacheSlot.ChangeListener() {
				@Override
				public void onChange(String key, Object value) {
					cacheMap.put(key, value);
				}
			});
			if(cacheMap.replace(key, cacheSlot, prev)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overwrites any cached item whole, with no field merge and no slot check.
	 */
	public void put(ScheduleItem taskInfo) {
		String id = toKey(taskInfo.getId());
		CacheMap cacheMap = getCacheMap();
		cacheMap.put(id, taskInfo);
	}
	
	public ScheduleItem get(Long key) {
		String id = toKey(key);
		CacheMap cacheMap = getCacheMap();
		return (ScheduleItem)cacheMap.get(id);
	}
	
	public boolean contains(Long key) {
		String id = toKey(key);
		CacheMap cacheMap = getCacheMap();
		// A key counts as present when the map reports a count above zero for it.
		return cacheMap.count(id) > 0;
	}
	
	public boolean evict(Long key) {
		String id = toKey(key);
		CacheMap cacheMap = getCacheMap();
		return cacheMap.remove(id);
	}
	
	@Override
	public String getNamespace() {
		return CrawlerSettingKey.SC.name();
	}

	public boolean isActive() { 
		return context.isRunning();
	}
	
}
