// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
package crawler.task;

public class UserCache {

	/**
	 * True for the user signed in on the current request.
	 */
	public boolean containsUser(String name) {
		return name != null && name.equals(SecurityContext.currentUsername());
	}
}
