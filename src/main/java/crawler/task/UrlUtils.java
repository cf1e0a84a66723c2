package crawler.task;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for parsing, normalizing,
 * and manipulating URLs used throughout the
 * crawling pipeline.
 * 
 */
public class UrlUtils {

	/**
	 * Resolves a URL string to absolute form based on
	 * the provided base URL.
	 */
	public static String absoluteUrl(String url, String base) {
		// url must be absolute. A relative url throws MalformedURLException, which is logged, and
		// the method returns null.
		try {
			URL curr = new URL(url);
			return resolveUrl(curr, base);
		} catch (MalformedURLException e) {
			ErrorLogger.error("absoluteURL:" + url + ", " + base, e);
		}
		return null;
	}

	/**
	 * Resolves a URL string relative to an existing URL.
	 */
	public static String resolveUrl(URL curr, String base) {

		if (base == null || "".equals(base)) {
			return curr.toString();
		}
		try {

			String tmp = base.toLowerCase();
			// An http or https base, matched case-insensitively, is returned unchanged. Other
			// bases are resolved against curr.
			if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
				return base.toString();
			}

			if (base.startsWith("?"))
				base = curr.getPath() + base;

			return new URL(curr, base).toString();
		} catch (MalformedURLException e) {
			ErrorLogger.error("absoluteURL:" + curr + ", " + base, e);
		}
		return null;
	}

	/**
	 * Extracts query parameters as list entries.
	 */
	public static List<String> parseQueryList(String url) {
		List<String> list = new ArrayList<String>();
		stripQuery(list, url);
		return list;
	}

	/**
	 * Strips query portion of URL and fills list with
	 * parameter tokens. Returns URL without query part.
	 */
	public static String stripQuery(List<String> list, String url) {
		// url must not be null. Only the first "?" splits, and a fragment stays inside the last
		// token. For example, "a?x=1&y=2" adds "x=1" and "y=2" and returns "a". "a?" adds one
		// empty token.
		int pos = url.indexOf("?");
		if (pos < 0) {
			return url;
		}

		String arry[] = url.substring(pos + 1).split("\\&");
		for (String item : arry) {
			list.add(item);
		}

		return url.substring(0, pos);
	}

	/**
	 * Extracts root portion of URL
	 */
	public static String getRootUrl(String url) {
		String pattern = "^(https?://[^/?#]*)";
		Pattern r = Pattern.compile(pattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		Matcher m = r.matcher(url);
		if (m.find()) {
			return m.group(1) + "/";
		}
		return null;
	}

	/**
	 * Converts URL object to URI.
	 */
	public static URI toUri(URL url) throws URISyntaxException {
		// The rebuilt string is passed to URI unencoded, so characters such as spaces throw
		// URISyntaxException.
		String urlSt = buildUrlString(url);
		return new URI(urlSt);
	}

	/**
	 * Builds the URL string from protocol, authority, path, query and fragment.
	 */
	private static String buildUrlString(URL url) {
		// Precomputes the exact capacity. It is only a sizing hint and does not affect the result.
		int len = url.getProtocol().length() + 1;
		if (url.getAuthority() != null && url.getAuthority().length() > 0)
			len += 2 + url.getAuthority().length();
		if (url.getPath() != null) {
			len += url.getPath().length();
		}
		if (url.getQuery() != null) {
			len += 1 + url.getQuery().length();
		}
		if (url.getRef() != null)
			len += 1 + url.getRef().length();

		StringBuffer result = new StringBuffer(len);
		result.append(url.getProtocol());
		result.append(":");

		if (url.getAuthority() != null && url.getAuthority().length() > 0) {
			result.append("//");
			result.append(url.getAuthority());
		}

		if (url.getPath() != null)
			result.append(url.getPath());
		if (url.getQuery() != null)
			result.append("?").append(url.getQuery());
		if (url.getRef() != null)
			result.append("#").append(url.getRef());
		return result.toString();
	}

	/**
	 * Parses query string into key/value map.
	 */
	public static Map<String, String[]> parseQuery(String query) {
		Map<String, String[]> maps = new HashMap<String, String[]>();
		// query must not be null and must not include "?". "a=1&a=2&b" gives a=[1,2] and b=[""].
		// In "a=b=c" everything after "b" is dropped.
		String parms[] = query.split("\\&");
		for (String st : parms) {
			String pair[] = st.split("\\=");
			int length = pair.length;
			// A segment made only of "=" signs splits into no parts and is skipped.
			if (length == 0)
				continue;

			String key = pair[0];
			String value = "";
			if (length > 1) {
				value = pair[1];
			}

			if (maps.containsKey(key)) {
				String vals[] = maps.get(key);
				int len = vals.length;
				// A repeated key grows its array by one, which keeps the values in query order.
				vals = Arrays.copyOf(vals, len + 1);
				vals[len] = value;

				maps.put(key, vals);
			} else
				maps.put(key, new String[] { value });
		}
		return maps;
	}

}
