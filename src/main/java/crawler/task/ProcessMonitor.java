/*
 * A FileStore subclass; its constructor takes an AppContext and stores nothing.
 */
package crawler.task;

public final class ProcessMonitor extends FileStore {
	public ProcessMonitor(AppContext ctx) {
	}
}
