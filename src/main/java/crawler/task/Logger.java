package crawler.task;

public final class Logger {
	public Logger(AppContext ctx) {
	}
}
