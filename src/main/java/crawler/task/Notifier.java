package crawler.task;

public final class Notifier {
	public Notifier(AppContext ctx) {
	}
}
