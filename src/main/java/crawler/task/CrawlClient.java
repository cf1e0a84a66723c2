/*
 * Runs the crawl rules of a JSON CrawlDataBo on one page and returns a CrawlResult. crawl works on
 * HTML passed in; crawlAndCollect first runs any login requests to gather cookies, records spider,
 * cookie header and POST body, then fetches the page. Both paths end in extract, which tries the
 * rule groups in order, turns the rows into beans and text, and records paging and timing.
 * Throughout, the FetchRequest url field carries the page content, not an address.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.bean.DataBean;
import com.soso.plugin.bo.HttpCookieBo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the crawl engine on one page for the rules test and page view: crawl(json, html) on given HTML,
 * crawlAndCollect(json, url) on a fetched page (after the login requests of the crawl's request).
 * The json is a CrawlDataBo.
 */
public final class CrawlClient {

	private final AppContext ctx;
	private final String spiderId;

	public CrawlClient(AppContext ctx, String spiderId) {
		this.ctx = ctx;
		this.spiderId = spiderId;
	}

	public String getSpiderId() {
		return spiderId;
	}

	public CrawlResult crawl(String crawlDataJson, String html) throws Exception {
		long start = System.currentTimeMillis();
		CrawlDataBo data = new JsonUtil<CrawlDataBo>() {
		}.fromJson(crawlDataJson);
		// The target URL is preferred; the source URL is the fallback.
		String url = data.getTargetUrl() != null ? data.getTargetUrl() : data.getSourceUrl();
		FetchRequest page = new FetchRequest();
		// The HTML goes into the url field because extract copies page.getUrl() into the result's
		// content and message.
		page.setUrl(html);
		page.setReferer(url);
		CrawlResult result = new CrawlResult();
		result.setUrl(url);
		return extract(result, data, page, url, start);
	}

	public CrawlResult crawlAndCollect(String crawlDataJson, String url) throws Exception {
		long start = System.currentTimeMillis();
		CrawlDataBo data = new JsonUtil<CrawlDataBo>() {
		}.fromJson(crawlDataJson);
		CrawlRequestBo request = data.getRequest();
		CrawlResult result = new CrawlResult();
		result.setUrl(url);
		if (request != null) {
			// Fetched login cookies are merged with the request's own cookies, skipping those
			// already present by equals; if fetchCookies returns null the request keeps its own
			// cookies.
			if (request.getRequestList() != null && !request.getRequestList().isEmpty()) {
				List<HttpCookieBo> cookies = ctx.getCrawlService().fetchCookies(request.getRequestList());
				if (cookies != null) {
					if (request.getCookies() != null) {
						for (HttpCookieBo c : request.getCookies()) {
							if (!cookies.contains(c)) {
								cookies.add(c);
							}
						}
					}
					request.setCookies(cookies);
				}
			}
			result.setSpider(request.getSpiderName());
			String cookie = CookieUtil.toHeader(request.getCookies());
			// When the cookie list yields no header (none, or all nameless) the request's raw
			// cookie string is used instead.
			result.setCookie(cookie.isEmpty() ? request.getCookie() : cookie);
			// POST params are joined as key=value with &, written as they are: {a=1, b=x y} gives
			// "a=1&b=x y".
			if ("POST".equalsIgnoreCase(request.getMethod()) && request.getParams() != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : request.getParams().entrySet()) {
					body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
				}
				result.setRequestBody(body.toString());
			}
		}
		// The charset is the request's, or null without a request; the result records the charset
		// the page reports.
		FetchRequest page = ctx.getPageFetcher().fetch(data, url, true, null, request == null ? null : request.getCharset());
		result.setCharset(page.getCharset());
		result.setScriptSrc(page.getUserAgent());
		// The page's referer, when set, replaces the URL as the base for extraction.
		return extract(result, data, page, page.getReferer() == null ? url : page.getReferer(), start);
	}

	private CrawlResult extract(CrawlResult result, CrawlDataBo data, FetchRequest page, String url, long start) {
		result.setStartTime(start);
		result.setContent(page.getUrl());
		result.setBaseHref(url);
		List<List<CrawlPageBo>> rows = new ArrayList<List<CrawlPageBo>>();
		// Groups are tried in order and the first one yielding any row ends the loop; a null site
		// id is passed as 0.
		boolean hasRules = data.getPageGroups() != null && !data.getPageGroups().isEmpty();
		if (hasRules) {
			for (List<CrawlPageBo> group : data.getPageGroups()) {
				CrawlPageUtil.fetchPage(group, rows, data, page, data.getSiteId() == null ? 0 : data.getSiteId().intValue(),
						url, data.getPageSize(), true);
				if (!rows.isEmpty()) {
					break;
				}
			}
		}
		List<List<DataBean>> dataList = new ArrayList<List<DataBean>>();
		StringBuilder text = new StringBuilder();
		for (List<CrawlPageBo> row : rows) {
			List<DataBean> beans = new ArrayList<DataBean>();
			for (CrawlPageBo cell : row) {
				beans.add(new DataBean(cell.getKey(), cell.getValue()));
				// Each cell becomes "key: value" plus CRLF and each row ends with a blank line: a
				// row title=A, price=null gives "title: A\r\nprice: \r\n\r\n".
				text.append(cell.getKey()).append(": ").append(cell.getValue() == null ? "" : cell.getValue()).append("\r\n");
			}
			text.append("\r\n");
			dataList.add(beans);
		}
		// Without rules the message is the page content; with rules but no rows it is the
		// localized not-fetched text; otherwise the row text.
		if (!hasRules) {
			result.setMessage(page.getUrl());
		} else if (rows.isEmpty()) {
			result.setMessage(Messages.get("crawl.html.not.fetch.data"));
		} else {
			result.setMessage(text.toString());
		}
		result.setDataList(dataList);
		// total counts rows, not cells.
		result.setTotal(rows.size());
		result.setPageSize(data.getPageSize());
		// Read after fetchPage so it reflects the paging state CrawlPageUtil keeps in data.
		result.setNextUrl(data.getFetchUrl());
		result.setEndTime(System.currentTimeMillis());
		result.setElapsed(result.getEndTime() - start);
		// Elapsed time runs from method entry, so it includes JSON parsing and, in
		// crawlAndCollect, login requests and the fetch; the flag only reports exceeding the read
		// timeout and stops nothing.
		result.setTimeout(result.getElapsed() > ctx.getReadTimeout());
		return result;
	}
}
