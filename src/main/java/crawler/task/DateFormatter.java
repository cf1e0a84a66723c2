/*
 * Constructor accepts an AppContext but keeps nothing; the class has no state.
 */
package crawler.task;

public final class DateFormatter {
	public DateFormatter(AppContext ctx) {
	}
}
