/*
 * Stores per-task settings in the shared config source under this store's namespace, keyed by the
 * task id through toKey and by a setting name.
 */
package crawler.task;

public final class CdlcSettingsStore extends AbstractConfigStore {
	
	public CdlcSettingsStore(AppContext context) {
		super(context.getConfigSource());
	}
	
	@Override
	public String getNamespace(){
		return CrawlerSettingKey.CDLC.name();
	}
	public void setValue(String taskId, String key, Object value) {
		this.getStore().put(this.toKey(taskId), key, value);
	}

	public Object getValue(String taskId, String key) {
		return this.getStore().get(this.toKey(taskId), key);
	}
}
