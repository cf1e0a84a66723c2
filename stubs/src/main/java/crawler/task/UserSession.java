// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
// The session language is the locale AuthFilter sets from cookie NC_LANG, else that cookie itself.
package crawler.task;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class UserSession {

	private static final String LOCALE_ATTRIBUTE = "NC_LOCALE";

	public void loginAsGuest() {
	}

	public void setLocale(Locale locale) {
		HttpServletRequest request = RequestContext.current().getRequest();
		if (request != null) {
			request.setAttribute(LOCALE_ATTRIBUTE, locale);
		}
	}

	/**
	 * The locale of the current request: the one set by setLocale, else the NC_LANG cookie, else null.
	 */
	public static Locale currentLocale() {
		HttpServletRequest request = RequestContext.current().getRequest();
		if (request != null && request.getAttribute(LOCALE_ATTRIBUTE) instanceof Locale) {
			return (Locale) request.getAttribute(LOCALE_ATTRIBUTE);
		}
		String lang = SecurityContext.currentCookie("NC_LANG");
		if (lang == null || "".equals(lang.trim())) {
			return null;
		}
		String[] args = lang.trim().split("[_-]");
		return new Locale(args[0], args.length > 1 ? args[1] : "");
	}
}
