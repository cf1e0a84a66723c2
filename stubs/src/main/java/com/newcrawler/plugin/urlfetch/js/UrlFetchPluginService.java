// Stand-in for the JavaScript page renderer plugin (not rebuilt in this project): it fetches the URL over
// plain HTTP with the given user agent, headers, cookie and "timeout.connection" setting, answers
// {"content": body} and runs no JavaScript.
package com.newcrawler.plugin.urlfetch.js;

import com.soso.plugin.UrlFetchPlugin;
import com.soso.plugin.bo.UrlFetchPluginBo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlFetchPluginService implements UrlFetchPlugin {

	private static final Pattern CHARSET = Pattern.compile("charset=([\\w\\-]+)", Pattern.CASE_INSENSITIVE);

	@Override
	public Map<String, String> execute(UrlFetchPluginBo bo) throws IOException {
		int timeout = 5000;
		Map<String, String> settings = bo.getSettings();
		if (settings != null && settings.get("timeout.connection") != null) {
			timeout = Integer.parseInt(settings.get("timeout.connection").trim());
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(bo.getUrl()).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setInstanceFollowRedirects(true);
		if (bo.getUserAgent() != null && !"".equals(bo.getUserAgent())) {
			conn.setRequestProperty("User-Agent", bo.getUserAgent());
		}
		addHeaders(conn, bo.getHeaders());
		if (bo.getCookie() != null && !"".equals(bo.getCookie())) {
			conn.setRequestProperty("Cookie", bo.getCookie());
		}
		try {
			InputStream in = conn.getResponseCode() >= 400 && conn.getErrorStream() != null
					? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			String charset = "UTF-8";
			if (conn.getContentType() != null) {
				Matcher m = CHARSET.matcher(conn.getContentType());
				if (m.find() && Charset.isSupported(m.group(1))) {
					charset = m.group(1);
				}
			}
			Map<String, String> result = new HashMap<String, String>();
			result.put("content", new String(out.toByteArray(), charset));
			return result;
		} finally {
			conn.disconnect();
		}
	}

	/** headers come as a name-value map or as a list of such maps */
	private void addHeaders(HttpURLConnection conn, Object headers) {
		if (headers instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) headers).entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
				}
			}
		} else if (headers instanceof Iterable) {
			for (Object one : (Iterable<?>) headers) {
				addHeaders(conn, one);
			}
		}
	}
}
