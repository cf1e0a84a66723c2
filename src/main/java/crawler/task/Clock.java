/*
 * Holds no state; its constructor accepts an AppContext and ignores it.
 */
package crawler.task;

public final class Clock {
	public Clock(AppContext ctx) {
	}
}
