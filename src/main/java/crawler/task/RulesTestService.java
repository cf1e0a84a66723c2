package crawler.task;

import com.soso.crawler.model.Crawler_SiteTable;
import com.soso.plugin.bo.HttpCookieBo;

import java.io.IOException;
import java.util.List;

/**
 * Tests rules of a site version on given HTML or on the page at the URL (fetched with the site's login cookies).
 */
public final class RulesTestService {

	private final AppContext ctx;

	public RulesTestService(AppContext ctx) {
		this.ctx = ctx;
	}

	/** a failed fetch is answered as the result's text (declared IOException: the callers' contract) */
	public CrawlResult testRules(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds) throws IOException {
		CrawlResult result = new CrawlResult();
		result.setUrl(url);
		// A null or unknown site id is answered as a message, not an exception.
		Crawler_SiteTable site = siteId == null ? null : ctx.getSiteTableService().findById(siteId);
		if (site == null) {
			result.setMessage(Messages.get("site.not.found"));
			return result;
		}
		CrawlDataBo data = ctx.getCrawlDataFactory().buildCrawlData(site, rulesVerId, ruleIds);
		if (url != null && !url.isEmpty()) {
			data.setTargetUrl(url);
		}
		CrawlClient client = ctx.getCrawlClientFactory().createClient(null);
		try {
			// Given HTML is parsed as it is, with no fetch and no login cookies.
			if (html != null && !html.isEmpty()) {
				result = client.crawl(JsonUtil.toJson(data), html);
			} else {
				List<HttpCookieBo> cookies = ctx.getCrawlService().loginCookies(siteId);
				// The cookies go on the request, which is made here when the crawl data has none.
				if (cookies != null) {
					data.setRequest(data.getRequest() == null ? new CrawlRequestBo() : data.getRequest());
					data.getRequest().setCookies(cookies);
				}
				result = client.crawlAndCollect(JsonUtil.toJson(data), url);
			}
		} catch (Exception e) {
			result.setMessage(e.toString());
			ErrorLogger.logException(e);
		}
		result.setSpiderId(client.getSpiderId());
		return result;
	}
}
