/*
 * The constructor ignores the AppContext; the class holds no state.
 */
package crawler.task;

public final class ResultDao {
	public ResultDao(AppContext ctx) {
	}
}
