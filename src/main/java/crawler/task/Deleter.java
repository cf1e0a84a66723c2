package crawler.task;

/**
 * Deletes a row by entity class name and id, and counts it off its counter.
 */
public final class Deleter {
	private final AppContext context;

	public Deleter(AppContext context) {
		this.context = context;
	}

	/**
	 * Removes the row; when it existed, the counter category total (and the counter of counterKey, when it
	 * holds that many) goes down by 1 + n, n being the rows counted with it (0: the row alone).
	 */
	public void remove(Long id, String entityClassName, String counterCategory, String counterKey, int n) {
		Class<?> entity;
		try {
			// An unknown class name is a caller error, raised as IllegalArgumentException.
			entity = Class.forName(entityClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown entity " + entityClassName, e);
		}
		// When nothing was deleted, or there is no category, the counters stay as they are.
		if (!context.getPersistenceService().deleteById(entity, id) || counterCategory == null) {
			return;
		}
		// The row plus the n counted with it: n = 2 lowers the counters by 3.
		int count = 1 + n;
		CounterStore store = context.getCounterStore();
		store.increment(-count, counterCategory);
		// The key counter is lowered only when it holds at least count.
		if (counterKey != null && store.getCount(counterCategory, counterKey) >= count) {
			store.increment(-count, counterCategory, counterKey);
		}
	}
}
