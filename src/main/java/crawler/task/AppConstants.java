/*
 * Holds a fixed default locale, English, in a class that cannot be instantiated.
 */
package crawler.task;

import java.util.Locale;

/**
 * Application constants.
 */
public final class AppConstants {
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private AppConstants() {
	}
}
