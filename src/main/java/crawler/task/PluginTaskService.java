package crawler.task;

/**
 * Restart/stop hooks run when a plugin configuration changes (PluginConfigService.update).
 * Crawls read their plugin configuration when they start, so a restart drops the cached
 * configuration and a stop is recorded; the scheduler reload is AppContext.reloadScheduler.
 */
public final class PluginTaskService {
	private final AppContext context;

	public PluginTaskService(AppContext context) {
		this.context = context;
	}

	public void restartTask(Long configId) {
		// Crawls already running keep the configuration they started with. Only their next start
		// reads it again.
		context.getCacheManager().getEntityCache().evict(configId);
		AppLogger.info("Plugin config " + configId + " changed: tasks use it from their next run.");
	}

	public void stopTask(Long configId) {
		context.getCacheManager().getEntityCache().evict(configId);
		AppLogger.info("Plugin config " + configId + " stopped.");
	}
}
