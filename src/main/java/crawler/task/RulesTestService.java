package crawler.task;

import com.soso.crawler.model.Crawler_SiteTable;

import java.io.IOException;

/**
 * Tests rules of a site version on given HTML or on the page at the URL.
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
			if (html != null && !html.isEmpty()) {
				result = client.crawl(JsonUtil.toJson(data), html);
			} else {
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
