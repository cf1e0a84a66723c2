/*
 * KeyHasher whose constructor takes an AppContext and keeps nothing from it.
 */
package crawler.task;

public final class DefaultKeyHasher implements KeyHasher {
	public DefaultKeyHasher(AppContext ctx) {
	}
}
