// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
package crawler.task;

public class Permissions {

	public boolean readXPathServlet() {
		return UserService.isPermissionGranted();
	}

	public boolean viewCodeServlet() {
		return UserService.isPermissionGranted();
	}
}
