package crawler.task;

import java.util.Locale;

/**
 * Locales the application has pages for: zh_CN, zh_TW and en.
 */
public final class LocaleSupport {

	private LocaleSupport() {
	}

	public static boolean isSupported(Locale locale) {
		return Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)
				|| Locale.ENGLISH.equals(locale);
	}
}
