package crawler.task;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the resource bundle "messages"; arguments are filled in with MessageFormat.
 */
public final class Messages {
	private static final String BUNDLE_NAME = "messages";

	private Messages() {
	}

	public static String get(String key, Object... args) {
		String text;
		try {
			text = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		if (args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}

	public static String getMessage(String key, Object... args) {
		return get(key, args);
	}
}
