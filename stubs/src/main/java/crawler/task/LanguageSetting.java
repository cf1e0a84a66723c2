// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
package crawler.task;

import java.util.Locale;

public class LanguageSetting {

	private final Locale locale;

	public LanguageSetting(Locale locale) {
		this.locale = locale;
	}

	/**
	 * "zh-tw" for Chinese of Taiwan or Hong Kong, "zh-cn" for other Chinese, else "en".
	 */
	public String getLanguagePath() {
		if ("zh".equalsIgnoreCase(locale.getLanguage())) {
			String country = locale.getCountry().toUpperCase();
			return "TW".equals(country) || "HK".equals(country) ? "zh-tw" : "zh-cn";
		}
		return "en";
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	public String getCountry() {
		return locale.getCountry();
	}
}
