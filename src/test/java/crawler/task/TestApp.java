package crawler.task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/** The program as its start wires it, on an in-memory H2, and local pages for crawl tests. */
final class TestApp {
	private static AppProvider provider;

	/**
	 * Synchronized so that parallel tests start a single provider and then share it.
	 */
	static synchronized AppContext context() throws IOException {
		if (provider == null) {
			try (InputStream queues = new FileInputStream("src/main/webapp/WEB-INF/queue.xml")) {
				// DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, not just
				// until its last connection closes.
				provider = AppProvider.start("jdbc:h2:mem:crawler;DB_CLOSE_DELAY=-1", queues);
			}
		}
		return provider.getAppContext();
	}

	/** Serves each path of the map as an HTML page on 127.0.0.1; the caller stops the server. */
	static HttpServer serve(Map<String, String> pages) throws IOException {
		// Port 0 takes any free port, and base() reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (Map.Entry<String, String> page : pages.entrySet()) {
			server.createContext(page.getKey(), exchange -> {
				byte[] body = page.getValue().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				// Byte length, not String length: "é" is one char but two UTF-8 bytes.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
