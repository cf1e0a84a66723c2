/*
 * Replaces each regex match with text that a callback builds from the whole match and one capture
 * group; the text is quoted, so $ and \ in it are taken literally.
 */
package crawler.task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtil {

	public interface RegexReplacer {
		/** Replacement of one match; group is the text of the chosen group. */
		String replace(String text, String group);
	}

	private RegexUtil() {
	}

	public static String replaceAll(String regex, String input, RegexReplacer replacer, int group) {
		Matcher m = Pattern.compile(regex).matcher(input);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(m.group(), m.group(group))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
