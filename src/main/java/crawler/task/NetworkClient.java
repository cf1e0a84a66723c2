package crawler.task;

public final class NetworkClient {
	public NetworkClient(AppContext ctx) {
	}
}
