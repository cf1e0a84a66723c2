/*
 * Takes an AppContext and keeps nothing; distinct from the JDK's java.net.http.HttpClient.
 */
package crawler.task;

public final class HttpClient {
	public HttpClient(AppContext ctx) {
	}
}
