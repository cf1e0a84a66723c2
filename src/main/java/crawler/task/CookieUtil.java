/*
 * Converts java.net.HttpCookie collections into HttpCookieBo lists, and renders HttpCookieBo
 * collections as the value of a Cookie request header.
 */
package crawler.task;

import com.soso.plugin.bo.HttpCookieBo;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CookieUtil {

	private CookieUtil() {
	}

	public static List<HttpCookieBo> toBoList(List<HttpCookie> cookies) {
		return convert(cookies);
	}

	public static List<HttpCookieBo> toBoListFromSet(Set<HttpCookie> cookies) {
		return convert(cookies);
	}

	private static List<HttpCookieBo> convert(Collection<HttpCookie> cookies) {
		List<HttpCookieBo> list = new ArrayList<HttpCookieBo>();
		// Null input gives an empty list, never null.
		if (cookies == null) {
			return list;
		}
		for (HttpCookie c : cookies) {
			// Copies name, value, domain, path, max age, secure and HttpOnly flags.
			HttpCookieBo bo = new HttpCookieBo(c.getName(), c.getValue());
			bo.setDomain(c.getDomain());
			bo.setPath(c.getPath());
			bo.setMaxAge(c.getMaxAge());
			bo.setSecure(c.getSecure());
			bo.setHttpOnly(c.isHttpOnly());
			list.add(bo);
		}
		return list;
	}

	/** the value of a Cookie request header: name=value; ... */
	public static String toHeader(Collection<HttpCookieBo> cookies) {
		StringBuilder sb = new StringBuilder();
		if (cookies != null) {
			for (HttpCookieBo c : cookies) {
				// Nameless cookies are skipped and a null value renders as empty: cookies a=1 and
				// b with null value give "a=1; b=".
				if (c.getName() == null) {
					continue;
				}
				// The separator is added only between entries, so null or empty input gives "".
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getName()).append('=').append(c.getValue() == null ? "" : c.getValue());
			}
		}
		return sb.toString();
	}
}
