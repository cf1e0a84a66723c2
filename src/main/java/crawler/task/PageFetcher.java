package crawler.task;

import com.newcrawler.plugin.urlfetch.js.UrlFetchPluginService;
import com.soso.plugin.UrlFetchPlugin;
import com.soso.plugin.bo.HttpCookieBo;
import com.soso.plugin.bo.UrlFetchPluginBo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches a page for the crawl engine with the crawl's request settings (user agent, headers, cookies, method,
 * params, charset; defaults from SystemConfig) through the HttpExecutor, or through the site's UrlFetchPlugin
 * (JavaScript renderer) when the crawl has one. The cookies of the referer page (RefererCache) are sent along;
 * a fetch that is not forced reuses a cached page. The answer is a FetchRequest as HttpClientUtil fills it.
 */
public final class PageFetcher implements IPageFetcher {

	private final AppContext ctx;

	public PageFetcher(AppContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public FetchRequest fetch(CrawlDataBo data, String url, boolean force, String referer, String charset) throws Exception {
		if (url == null || url.trim().isEmpty()) {
			throw new IOException("No URL to fetch.");
		}
		RefererCache pages = ctx.getCacheManager().getRefererCache();
		if (!force && pages.get(url) != null) {
			return pages.get(url);
		}
		CrawlRequestBo req = data.getRequest();
		String userAgent = req != null && !isEmpty(req.getUserAgent()) ? req.getUserAgent()
				: ctx.getConfig().getHttpRequestUserAgent();
		Map<String, String> headers = new LinkedHashMap<String, String>(
				req != null && req.getHeaders() != null ? req.getHeaders() : ctx.getConfig().getDefaultHeaders());
		if (!isEmpty(userAgent)) {
			headers.put("User-Agent", userAgent);
		}
		if (isEmpty(charset) && req != null) {
			charset = req.getCharset();
		}
		List<HttpCookieBo> cookies = new ArrayList<HttpCookieBo>();
		if (req != null && req.getCookies() != null) {
			cookies.addAll(req.getCookies());
		}
		FetchRequest refererPage = pages.get(referer);
		if (refererPage != null && refererPage.getCookies() != null) {
			for (HttpCookieBo c : CookieUtil.toBoList(refererPage.getCookies())) {
				if (!cookies.contains(c)) {
					cookies.add(c);
				}
			}
		}
		String cookie = CookieUtil.toHeader(cookies);
		if (req != null && !isEmpty(req.getCookie())) {
			cookie = cookie.isEmpty() ? req.getCookie() : req.getCookie() + "; " + cookie;
		}
		FetchRequest page;
		if (data.getPlugin() != null) {
			page = fetchByPlugin(data.getPlugin(), url, req, headers, cookie, userAgent);
		} else {
			page = fetchByHttp(url, req, headers, cookie, referer, charset);
		}
		page.setUserAgent(userAgent);
		return page;
	}

	private FetchRequest fetchByHttp(String url, CrawlRequestBo req, Map<String, String> headers, String cookie,
			String referer, String charset) throws IOException {
		HttpRequestBuilder builder = new HttpRequestBuilder(HttpClientFactory.getHttpClient());
		builder.setUrl(url.trim());
		builder.setReferer(referer);
		builder.setHeaders(headers);
		builder.setCookie(cookie);
		builder.setCharset(charset);
		builder.setParams(params(req));
		builder.setConnectTimeout(ctx.getConnectTimeout());
		builder.setReadTimeout(ctx.getReadTimeout());
		boolean post = req != null && "POST".equalsIgnoreCase(req.getMethod());
		HttpExecutor executor = ctx.getHttpExecutor();
		int attempts = Math.max(1, ctx.getConfig().getUrlFetchExceptionTimes());
		FetchRequest page = null;
		for (int i = 1; page == null; i++) {
			try {
				page = post ? executor.post(builder) : executor.get(builder);
			} catch (IOException e) {
				if (i >= attempts) {
					throw e;
				}
			}
		}
		if (page.getTimeout() >= 400) {
			throw new IOException("HTTP " + page.getTimeout() + ": " + url);
		}
		return page;
	}

	private FetchRequest fetchByPlugin(CrawlPluginBo plugin, String url, CrawlRequestBo req, Map<String, String> headers,
			String cookie, String userAgent) throws IOException {
		Map<String, String> settings = new HashMap<String, String>();
		if (plugin.getConfigParams() != null) {
			settings.putAll(plugin.getConfigParams());
		}
		if (!settings.containsKey("timeout.connection")) {
			settings.put("timeout.connection", String.valueOf(ctx.getConnectTimeout()));
		}
		Map<String, String> answer = loadPlugin(plugin).execute(new UrlFetchPluginBo(settings,
				req == null ? null : req.getParams(), url, req == null ? null : req.getSpiderName(), headers, cookie, userAgent));
		FetchRequest page = new FetchRequest();
		String content = answer == null ? null : answer.get("content");
		page.setUrl(content);
		page.setRetryCount(content == null ? 0 : content.length());
		page.setTimeout(200);
		page.setReferer(answer != null && answer.get("url") != null ? answer.get("url") : url);
		page.setCharset(answer == null ? null : answer.get("charset"));
		return page;
	}

	private UrlFetchPlugin loadPlugin(CrawlPluginBo plugin) {
		if (!isEmpty(plugin.getClassName())) {
			try {
				Object instance = Class.forName(plugin.getClassName().trim(), true, ctx.getPluginManager().getClassLoader())
						.getDeclaredConstructor().newInstance();
				if (instance instanceof UrlFetchPlugin) {
					return (UrlFetchPlugin) instance;
				}
			} catch (Exception | LinkageError e) {
				AppLogger.warn("Plugin '" + plugin.getName() + "' not loaded, the built-in page fetch is used: " + e);
			}
		}
		return new UrlFetchPluginService();
	}

	/** the request parameters: the params map, and a parameter string CrawlExecutor puts in the request's url */
	private static String params(CrawlRequestBo req) {
		if (req == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (req.getParams() != null) {
			for (Map.Entry<String, String> e : req.getParams().entrySet()) {
				if (e.getKey() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue()));
			}
		}
		String raw = req.getUrl();
		if (!isEmpty(raw) && !raw.startsWith("http://") && !raw.startsWith("https://")) {
			sb.append(sb.length() > 0 ? "&" : "").append(raw);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
