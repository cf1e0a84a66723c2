/*
 * Turns an HttpRequestBuilder into one JDK HTTP exchange. doRequest first settles the method, URL
 * and body from the builder's params. It then applies headers, the bearer token and a single
 * timeout, and picks a client: a fresh one behind an HTTP proxy, else the builder's or the shared
 * one. toFetchRequest copies status, headers and cookies into a FetchRequest and decodes the body
 * bytes. charsetOf, sniff and toCharset settle which charset decodes those bytes.
 */
package crawler.task;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * Runs an HttpRequestBuilder and answers the response in a FetchRequest: body text in url, its length in
 * retryCount, status code in timeout, final URL (after redirects) in referer, headers, Set-Cookie cookies
 * (also those of the redirects) and the charset the body was decoded with (Content-Type, else the page's meta
 * charset, else the builder's charset, else the charset jchardet detects in non-ASCII bytes, else UTF-8).
 */
public final class HttpClientUtil {
	/**
	 * Captures the charset token, with or without quotes. Example: "text/html; charset=utf-8"
	 * yields "utf-8".
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	public enum HttpMethod {
		GET, POST
	}

	private HttpClientUtil() {
	}

	public static FetchRequest doRequest(HttpRequestBuilder builder) throws IOException {
		String url = builder.getUrl();
		if (url == null || url.isEmpty()) {
			throw new IOException("No URL to request.");
		}
		// Only an explicit POST counts here. Any other method name means GET, and a body is then
		// not sent.
		boolean post = HttpMethod.POST.name().equalsIgnoreCase(builder.getMethod());
		String params = builder.getParams();
		String body = builder.getBody();
		if (params != null && !params.isEmpty()) {
			if (!post) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + params;
			} else if (body == null) {
				body = params;
			}
		}
		// With a null method, a body switches the request to POST. Params alone were already
		// appended to the URL, so they still give a GET.
		if (body != null && builder.getMethod() == null) {
			post = true;
		}
		// A blank or unsupported charset name falls back to UTF-8 instead of throwing.
		Charset requestCharset = toCharset(builder.getCharset(), StandardCharsets.UTF_8);
		HttpRequest.Builder rb;
		try {
			rb = HttpRequest.newBuilder(URI.create(url.trim()));
		} catch (IllegalArgumentException e) {
			// URI.create rejects a malformed URL with an unchecked exception; rewrapping it keeps
			// the method's failures as IOException.
			throw new IOException("Bad URL: " + url, e);
		}
		// The JDK request has one overall timeout, so both values are summed. Example: 5000 +
		// 10000 gives 15 seconds; a total of 0 or less sets none.
		int timeout = builder.getConnectTimeout() + builder.getReadTimeout();
		if (timeout > 0) {
			rb.timeout(Duration.ofMillis(timeout));
		}
		boolean contentType = false;
		if (builder.getHeaders() != null) {
			for (Map.Entry<String, String> h : builder.getHeaders().entrySet()) {
				if (h.getKey() == null || h.getValue() == null) {
					continue;
				}
				// Tracked in any letter case, so the form-urlencoded default below is added only
				// when the caller gave no Content-Type.
				contentType |= "Content-Type".equalsIgnoreCase(h.getKey());
				setHeader(rb, h.getKey().trim(), h.getValue());
			}
		}
		// These are applied after the header map, and setHeader replaces earlier values. Referer,
		// Cookie and a non-empty token therefore override same-named map entries.
		setHeader(rb, "Referer", builder.getReferer());
		setHeader(rb, "Cookie", builder.getCookie());
		if (builder.getToken() != null && !builder.getToken().isEmpty()) {
			setHeader(rb, "Authorization", "Bearer " + builder.getToken());
		}
		if (post) {
			if (!contentType) {
				setHeader(rb, "Content-Type", "application/x-www-form-urlencoded; charset=" + requestCharset.name());
			}
			rb.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, requestCharset));
		} else {
			rb.GET();
		}
		HttpResponse<byte[]> response;
		try {
			response = client(builder).send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is reported as an
			// IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Request interrupted: " + url, e);
		}
		return toFetchRequest(response, builder.getCharset());
	}

	private static java.net.http.HttpClient client(HttpRequestBuilder builder) {
		Proxy proxy = builder.getProxy();
		// A new client is built on every such call. Proxies of any other type are ignored, and the
		// request goes direct.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			return java.net.http.HttpClient.newBuilder().followRedirects(Redirect.NORMAL)
					.proxy(ProxySelector.of((InetSocketAddress) proxy.address())).build();
		}
		return builder.getClient() == null ? HttpClientFactory.getHttpClient() : builder.getClient();
	}

	private static void setHeader(HttpRequest.Builder rb, String name, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		try {
			// The JDK rejects restricted names and invalid characters with
			// IllegalArgumentException. Such headers are dropped without notice.
			rb.setHeader(name, value);
		} catch (IllegalArgumentException e) {
			// headers the JDK client sets itself (Host, Connection, Content-Length ...)
		}
	}

	private static FetchRequest toFetchRequest(HttpResponse<byte[]> response, String charset) {
		FetchRequest msg = new FetchRequest();
		msg.setTimeout(response.statusCode());
		msg.setReferer(response.uri().toString());
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> h : response.headers().map().entrySet()) {
			// Skips HTTP/2 pseudo-headers. Repeated headers are joined with ", ".
			if (h.getKey() != null && !h.getKey().startsWith(":")) {
				headers.put(h.getKey(), String.join(", ", h.getValue()));
			}
		}
		msg.setHeaders(headers);
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		// Walks from the final response back through previousResponse, so the final hop's cookies
		// come first. Equal cookies (same name, domain and path) are kept only once.
		Optional<HttpResponse<byte[]>> step = Optional.of(response);
		while (step.isPresent()) {
			HttpResponse<byte[]> r = step.get();
			for (String value : r.headers().allValues("set-cookie")) {
				try {
					for (HttpCookie c : HttpCookie.parse(value)) {
						if (c.getDomain() == null) {
							// A cookie without a Domain attribute gets the host of the hop that
							// set it, so redirect hops on other hosts keep their own host.
							c.setDomain(r.uri().getHost());
						}
						if (!cookies.contains(c)) {
							cookies.add(c);
						}
					}
				} catch (IllegalArgumentException e) {
					// malformed cookie
				}
			}
			step = r.previousResponse();
		}
		msg.setCookies(cookies);
		byte[] bytes = response.body() == null ? new byte[0] : response.body();
		String name = charsetOf(response.headers().firstValue("content-type").orElse(null));
		if (name == null) {
			// ISO-8859-1 maps each byte to one char, so the meta pattern can scan the first 4096
			// bytes without knowing the real charset.
			String head = new String(bytes, 0, Math.min(bytes.length, 4096), StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(head);
			// sniff returns the builder charset when one is set, so it beats detection.
			name = m.find() ? m.group(1) : sniff(bytes, charset);
		}
		// An unsupported name found above also falls back here: to the builder charset if valid,
		// else UTF-8.
		Charset cs = toCharset(name, toCharset(charset, StandardCharsets.UTF_8));
		String text = new String(bytes, cs);
		msg.setUrl(text);
		// This holds the decoded character count, not the byte count.
		msg.setRetryCount(text.length());
		msg.setCharset(cs.name());
		return msg;
	}

	/** the given charset; without one, the charset jchardet detects in a body with non-ASCII bytes, else null */
	private static String sniff(byte[] bytes, String charset) {
		if (charset != null && !charset.trim().isEmpty()) {
			return charset;
		}
		nsDetector detector = new nsDetector(nsPSMDetector.ALL);
		// A pure-ASCII body gives null, leaving the caller's UTF-8 fallback.
		if (detector.isAscii(bytes, bytes.length)) {
			return null;
		}
		final String[] detected = new String[1];
		// A one-element array lets the callback store a result the lambda cannot assign to a
		// local. If it fires more than once, the last name wins.
		detector.Init(name -> detected[0] = name);
		detector.DoIt(bytes, bytes.length, false);
		detector.DataEnd();
		return detected[0];
	}

	private static String charsetOf(String contentType) {
		if (contentType == null) {
			return null;
		}
		Matcher m = CHARSET.matcher(contentType);
		// Only the first charset parameter is used.
		return m.find() ? m.group(1) : null;
	}

	private static Charset toCharset(String name, Charset fallback) {
		try {
			// Charset.forName signals bad or unsupported names with unchecked exceptions, which
			// the catch turns into the fallback.
			return name == null || name.trim().isEmpty() ? fallback : Charset.forName(name.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
