package crawler.task;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills ${NAME} placeholders of a template; a name without a value gives "".
 * Values are put in as given (callers escape them for the output format).
 */
public final class TemplateEngine {
	/**
	 * Names may hold only letters, digits, '_' and '.'. "${a-b}" does not match and stays in the
	 * output unchanged.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

	private TemplateEngine() {
	}

	public static String render(Map<String, Object> vars, String template) {
		// A null template gives "". Null vars turn every placeholder into "".
		if (template == null) {
			return "";
		}
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = vars == null ? null : vars.get(m.group(1));
			// quoteReplacement keeps '$' and '\' in values literal, so the value "$1" is inserted
			// as "$1", not read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
