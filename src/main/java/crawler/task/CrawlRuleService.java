package crawler.task;

import com.soso.crawler.model.Crawler_SiteTable;

/**
 * The crawl data (rules, request, plugin) of a rule id: the rule id is the site id, the crawl key a rules
 * version id (null or not numeric: the site's current version).
 */
public final class CrawlRuleService {

	private final AppContext ctx;

	public CrawlRuleService(AppContext ctx) {
		this.ctx = ctx;
	}

	public CrawlDataBo getCrawlData(String ruleId, String crawlKey) {
		Long siteId = toLong(ruleId);
		// A ruleId that is null or not a number gives siteId null and skips the lookup.
		Crawler_SiteTable site = siteId == null ? null : ctx.getSiteTableService().findById(siteId);
		if (site == null) {
			return null;
		}
		return ctx.getCrawlDataFactory().buildCrawlData(site, toLong(crawlKey), null);
	}

	private static Long toLong(String s) {
		try {
			// Trims first, so " 42 " gives 42; non-numeric text gives null, not an exception.
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
