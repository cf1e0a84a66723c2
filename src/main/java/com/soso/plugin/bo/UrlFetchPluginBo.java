/*
 * Immutable request description for a UrlFetchPlugin: seven values are fixed in the constructor
 * and returned by the getters without copying. Plugin settings and request params are kept in
 * separate maps, and the cookie arrives as a single string rather than as cookie objects.
 */
package com.soso.plugin.bo;

import java.util.Map;

/**
 * What a UrlFetchPlugin receives: its settings (e.g. "timeout.connection") and the request to make.
 */
public class UrlFetchPluginBo {
	private final Map<String, String> settings;
	private final Map<String, String> params;
	private final String url;
	private final String spiderName;
	private final Map<String, String> headers;
	private final String cookie;
	private final String userAgent;

	public UrlFetchPluginBo(Map<String, String> settings, Map<String, String> params, String url, String spiderName,
			Map<String, String> headers, String cookie, String userAgent) {
		this.settings = settings;
		this.params = params;
		this.url = url;
		this.spiderName = spiderName;
		this.headers = headers;
		this.cookie = cookie;
		this.userAgent = userAgent;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}

	public String getSpiderName() {
		return spiderName;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getCookie() {
		return cookie;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
