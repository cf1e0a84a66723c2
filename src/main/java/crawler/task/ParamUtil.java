/*
 * Replaces each ${key} placeholder in a text with its value from a map, working left to right in
 * one pass. For example, with vars {a=1} the text "x${a}${b}" becomes "x1${b}". A key with a null
 * value is replaced by nothing.
 */
package crawler.task;

import java.util.Map;

public final class ParamUtil {

	private ParamUtil() {
	}

	/** replaces every ${key} of the text by the value of the key; unknown keys stay */
	public static String replaceParams(Map<String, String> vars, String text) {
		// Returns the same instance, with no copy, when there is nothing to replace.
		if (text == null || vars == null || vars.isEmpty() || text.indexOf("${") < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int start;
		while ((start = text.indexOf("${", from)) >= 0) {
			// A "${" with no closing brace ends the loop, and the rest of the text from that point
			// is copied unchanged at the end.
			int end = text.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String key = text.substring(start + 2, end);
			sb.append(text, from, start);
			if (vars.containsKey(key)) {
				String value = vars.get(key);
				sb.append(value == null ? "" : value);
			} else {
				// An unknown key keeps its whole placeholder, braces included.
				sb.append(text, start, end + 1);
			}
			from = end + 1;
		}
		sb.append(text.substring(from));
		return sb.toString();
	}
}
