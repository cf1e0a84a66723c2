package crawler.task;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON conversion with Gson; the target type of fromJson is captured by an anonymous subclass:
 * <code>new JsonUtil&lt;List&lt;DataBean&gt;&gt;(){}.fromJson(json)</code>.
 */
public abstract class JsonUtil<T> {
	private static final Gson GSON = newBuilder().create();

	private final Type type;

	protected JsonUtil() {
		Type superclass = getClass().getGenericSuperclass();
		if (!(superclass instanceof ParameterizedType)) {
			throw new IllegalStateException("JsonUtil must be created with a type argument");
		}
		this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
	}

	public T fromJson(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return GSON.fromJson(json, type);
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}

	public static String toJson(Object obj, ExportOptions options) {
		if (options == null) {
			return toJson(obj);
		}
		return options.getGson().toJson(obj);
	}

	/** Builder shared by all conversions: skips the fields the JDO enhancer adds (jdo*, dn*). */
	static GsonBuilder newBuilder() {
		return new GsonBuilder().disableHtmlEscaping().setExclusionStrategies(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return f.getName().startsWith("jdo") || f.getName().startsWith("dn");
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		});
	}
}
