/*
 * Constructor takes an AppContext and keeps nothing; the class has no state.
 */
package crawler.task;

public final class EventBus {
	public EventBus(AppContext ctx) {
	}
}
