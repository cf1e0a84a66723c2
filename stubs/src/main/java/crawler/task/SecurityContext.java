// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
package crawler.task;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityContext {

	private final Permissions permissions = new Permissions();

	private final IdentitySetting identitySetting = new IdentitySetting();

	private final IUser user = new IUser() {
		public boolean isActive() {
			return currentUsername() != null;
		}

		public void endSession() {
		}

		public Permissions getPermissions() {
			return permissions;
		}
	};

	public IUser getUser() {
		return user;
	}

	public IdentitySetting getIdentitySetting() {
		return identitySetting;
	}

	/**
	 * The non-empty NC_USERNAME cookie of the current request, else null.
	 */
	public static String currentUsername() {
		String name = currentCookie("NC_USERNAME");
		return name == null || "".equals(name.trim()) ? null : name;
	}

	static String currentCookie(String name) {
		HttpServletRequest request = RequestContext.current().getRequest();
		if (request == null || request.getCookies() == null) {
			return null;
		}
		for (Cookie cookie : request.getCookies()) {
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}
}
