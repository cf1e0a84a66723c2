package crawler.task;

public final class MetricsCollector {
	public MetricsCollector(AppContext ctx) {
	}
}
