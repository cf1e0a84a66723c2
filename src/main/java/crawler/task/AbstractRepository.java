package crawler.task;

import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Base of the table handlers of the backup import (CrawlBotTableOps).
 */
public abstract class AbstractRepository {

	/**
	 * The context is read once, when the object is built. Without an AppProvider it stays null
	 * until setRegistry is called.
	 */
	protected AppContext registry = currentContext();

	private static AppContext currentContext() {
		AppProvider provider = AppProvider.getInstance();
		return provider == null ? null : provider.getAppContext();
	}

	public void setRegistry(AppContext registry) {
		this.registry = registry;
	}

	public abstract String getTableName();

	/** Puts the row count of the table into counts under the table name. */
	protected void countRecords(ExecutionContext ctx, Long[] ids, Map<String, Integer> counts) {
		// The table name is used as a JDOQL candidate class, so it must be a fully qualified class
		// name. The long count is narrowed to int.
		counts.put(getTableName(), (int) registry.getPersistenceService().count("select from " + getTableName()));
	}

	/** The rows of a JSON array as objects of the table's class. */
	protected <T> List<T> parseRecords(String json) {
		// A null or blank input gives null, not an empty list.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// Class.forName resolves the same name, so a name that is not a loadable class fails
			// here as IllegalStateException.
			return JsonUtil.newBuilder().create().fromJson(json,
					TypeToken.getParameterized(List.class, Class.forName(getTableName())).getType());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** After an import: the task queues are read again from the queue table. */
	protected void afterImport() {
		// The task queue is set after the context is built, so it can still be null here.
		if (registry.getTaskQueue() != null) {
			registry.getTaskQueue().flush();
		}
	}
}
