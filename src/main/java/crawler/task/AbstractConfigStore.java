package crawler.task;

/**
 * Base of the namespaced stores over the one ConfigStore (CacheService "SC", CdlcSettingsStore "CDLC", PluginConfigStore "PC").
 */
public abstract class AbstractConfigStore {
	private final ConfigStore store;
	private CacheMap cacheMap;

	public AbstractConfigStore(ConfigStore store) {
		this.store = store;
	}

	public abstract String getNamespace();

	public String toKey(Object key) {
		// The key gets the namespace as a prefix. For example, namespace "SC" and key 42 give
		// "SC_42", which keeps the stores apart inside the shared ConfigStore.
		return getNamespace() + "_" + key;
	}

	/**
	 * The method is synchronized so that concurrent first calls create only one CacheMap per
	 * store.
	 */
	public synchronized CacheMap getCacheMap() {
		if (cacheMap == null) {
			cacheMap = new CacheMap(store, getNamespace());
		}
		return cacheMap;
	}

	public ConfigStore getStore() {
		return store;
	}
}
