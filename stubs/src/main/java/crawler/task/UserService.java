// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
// setPermissionGranted(false) switches every permission off (for tests of the refused branches).
package crawler.task;

import java.util.Locale;

public class UserService {

	private static volatile boolean permissionGranted = true;

	public static void setPermissionGranted(boolean granted) {
		permissionGranted = granted;
	}

	public static boolean isPermissionGranted() {
		return permissionGranted;
	}

	public void loginByToken(Long userId, String token) {
	}

	public boolean hasPermission(String method) {
		return permissionGranted;
	}

	/**
	 * The language of the current request's locale (cookie NC_LANG), or null when none is set.
	 */
	public LanguageSetting getLanguageSetting() {
		Locale locale = UserSession.currentLocale();
		return locale == null ? null : new LanguageSetting(locale);
	}

	public void changeLanguage(String language, String country) {
	}
}
