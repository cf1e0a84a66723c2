package crawler.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Options of a JSON export: type adapters (e.g. a DateAdapter for Date) used by JsonUtil.toJson(Object, ExportOptions).
 */
public final class ExportOptions {
	private final GsonBuilder builder = JsonUtil.newBuilder();
	private Gson gson;

	public ExportOptions registerAdapter(Class<?> type, Object adapter) {
		// A hierarchy adapter, so subclasses of the type use it too; the built Gson is dropped so
		// it is rebuilt.
		this.builder.registerTypeHierarchyAdapter(type, adapter);
		this.gson = null;
		return this;
	}

	public void finish() {
		this.gson = this.builder.create();
	}

	Gson getGson() {
		// Built on first use after the last registration.
		if (this.gson == null) {
			finish();
		}
		return this.gson;
	}
}
