// Stand-in for the sign-in, session and permission service (not rebuilt in this project):
// a request whose cookie NC_USERNAME is non-empty is a signed-in, active member with every permission.
package crawler.task;

public interface IUser {

	boolean isActive();

	void endSession();

	Permissions getPermissions();
}
