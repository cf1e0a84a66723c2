/*
 * Holds no state; its constructor takes an AppContext and keeps nothing.
 */
package crawler.task;

public final class ProxyDao {
	public ProxyDao(AppContext ctx) {
	}
}
