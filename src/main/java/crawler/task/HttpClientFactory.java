package crawler.task;

import java.net.http.HttpClient.Redirect;
import java.time.Duration;

/**
 * The shared JDK HTTP client (follows redirects, HTTP/1.1) every HttpRequestBuilder starts from.
 */
public final class HttpClientFactory {
	/**
	 * One client shared by all requests. NORMAL redirects never go from https to http, and
	 * connects time out after 30 s.
	 */
	private static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newBuilder()
			.version(java.net.http.HttpClient.Version.HTTP_1_1).followRedirects(Redirect.NORMAL)
			.connectTimeout(Duration.ofSeconds(30)).build();

	private HttpClientFactory() {
	}

	public static java.net.http.HttpClient getHttpClient() {
		return CLIENT;
	}
}
