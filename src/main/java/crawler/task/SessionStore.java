/*
 * The constructor ignores the AppContext; the class holds no state.
 */
package crawler.task;

public final class SessionStore {
	public SessionStore(AppContext ctx) {
	}
}
