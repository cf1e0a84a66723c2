/*
 * Thread-safe store of cookie lists per request id. Lists are copied both on save and on read, so
 * no caller ever shares the stored list; a null id is ignored everywhere.
 */
package crawler.task;

import com.soso.plugin.bo.HttpCookieBo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cookies collected by the login requests, per HTTP request id.
 */
public final class CookieCache {
	private final Map<Long, List<HttpCookieBo>> cookies = new ConcurrentHashMap<Long, List<HttpCookieBo>>();

	public boolean hasCookies(Long httpRequestId) {
		return httpRequestId != null && cookies.containsKey(httpRequestId);
	}

	public List<HttpCookieBo> getCookies(Long httpRequestId) {
		List<HttpCookieBo> list = httpRequestId == null ? null : cookies.get(httpRequestId);
		return list == null ? null : new ArrayList<HttpCookieBo>(list);
	}

	public void saveCookies(Long httpRequestId, List<HttpCookieBo> list) {
		if (httpRequestId == null) {
			return;
		}
		// A null list deletes the entry, while an empty list is stored and still makes hasCookies
		// true.
		if (list == null) {
			cookies.remove(httpRequestId);
		} else {
			cookies.put(httpRequestId, new ArrayList<HttpCookieBo>(list));
		}
	}
}
