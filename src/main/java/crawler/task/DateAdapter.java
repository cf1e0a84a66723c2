/*
 * Converts Date values to and from JSON strings for Gson. Writing uses only outPattern; reading
 * tries outPattern first and then, when set, otherPattern. Each call builds its own
 * SimpleDateFormat, so one adapter can serve many threads.
 */
package crawler.task;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson adapter for dates: written with the first pattern, read with the first or the other pattern.
 */
public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	private final String outPattern;
	private final String otherPattern;

	public DateAdapter(String pattern) {
		// With no fallback pattern, any text outPattern cannot parse fails immediately.
		this(pattern, null);
	}

	public DateAdapter(String outPattern, String otherPattern) {
		this.outPattern = outPattern;
		this.otherPattern = otherPattern;
	}

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(new SimpleDateFormat(outPattern).format(src));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		String text = json.getAsString();
		// An empty JSON string reads as a null date instead of a parse error.
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(outPattern).parse(text);
		} catch (ParseException e) {
			// Only the no-fallback case throws here. Otherwise control falls through to the second
			// attempt, and that attempt's error is the one reported.
			if (otherPattern == null) {
				throw new JsonParseException(e);
			}
		}
		try {
			return new SimpleDateFormat(otherPattern).parse(text);
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}
	}
}
