package crawler.task;

import java.util.List;

/**
 * CacheStore interface
 */
public interface CacheStore {

	/**
	 * Runs the schedules that are due.
	 */
	public void runDueSchedules();

	/**
	 * Retrieves all cached IDs.
	 * 
	 * @return list of cached IDs
	 */
	public List<Long> listIds();

	/**
	 * Registers a cache handler with key.
	 */
	public void register(Enum<?> key, CacheHandler handler);

	/**
	 * Registers a cache handler with string key.
	 */
	public void register(String key, CacheHandler handler);

	/**
	 * Looks up a cache handler by key.
	 */
	public CacheHandler lookup(String key);

}
