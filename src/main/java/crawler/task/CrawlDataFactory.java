package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the CrawlDataBo of a site: its rules (one page group), its HTTP request settings, its JS fetch plugin
 * and the crawl options of the site (repeat data, newest data on the last page, paging).
 */
public final class CrawlDataFactory {

	/**
	 * Only read through its getters; the services are looked up on every build.
	 */
	private final AppContext ctx;

	public CrawlDataFactory(AppContext ctx) {
		this.ctx = ctx;
	}

	public CrawlDataBo createDefaultCrawlData(Crawler_SiteTable site) {
		return buildCrawlData(site, null, null);
	}

	/** ruleIds: only these rules (and the system variables); null or empty: all rules of the version */
	public CrawlDataBo buildCrawlData(Crawler_SiteTable site, Long rulesVerId, Long[] ruleIds) {
		SiteRuleService ruleService = ctx.getSiteRuleService();
		// A null version means the site's current rules version. Looking it up costs one extra
		// service call.
		if (rulesVerId == null) {
			rulesVerId = ruleService.findRulesVersion(site.getId()).getId();
		}
		// An empty array counts as no filter, so every rule of the version is used.
		List<Long> selected = ruleIds == null || ruleIds.length == 0 ? null : Arrays.asList(ruleIds);
		List<CrawlPageBo> group = new ArrayList<CrawlPageBo>();
		boolean paging = false;
		String matchRules = null;
		for (CrawlPageBo rule : ruleService.getRules(site.getId(), rulesVerId)) {
			boolean systemVar = SiteRuleService.isSystemVar(rule.getKey());
			// System variables are kept even when they are not selected, so paging settings
			// survive a rule filter.
			if (selected != null && !systemVar && !selected.contains(rule.getId())) {
				continue;
			}
			group.add(rule);
			// The label combination wins over the default value. CrawlPageUtil.fetchPage reads
			// system variables the same way.
			String value = isEmpty(rule.getLabelCombination()) ? rule.getDefaultValue() : rule.getLabelCombination();
			if (CrawlPageUtil.NEXT_LINK_EXPRESS.equals(rule.getKey()) && !isEmpty(value)) {
				paging = true;
			} else if (CrawlPageUtil.NEXT_LINK_MATCH_RULES.equals(rule.getKey()) && !isEmpty(value)) {
				matchRules = value.trim();
			}
		}
		CrawlDataBo data = new CrawlDataBo();
		data.setSiteId(site.getId());
		List<List<CrawlPageBo>> groups = new ArrayList<List<CrawlPageBo>>();
		// With no rules kept, the page groups are an empty list rather than one empty group.
		if (!group.isEmpty()) {
			groups.add(group);
		}
		data.setPageGroups(groups);
		data.setSourceUrl(site.getUrl());
		// A match-rules value equal to the site's own id is not recorded as a parent rule.
		if (matchRules != null && !matchRules.equals(String.valueOf(site.getId()))) {
			data.setParentRuleId(matchRules);
		}
		data.setRequest(buildRequest(site));
		// The plugin is loaded only when JavaScript is on and a plugin id is set.
		if (Boolean.TRUE.equals(site.getJavaScript()) && site.getUrlfetchPluginId() != null) {
			data.setPlugin(ctx.getPluginService().getPluginDetail(site.getUrlfetchPluginId()));
		}
		data.setCrawlType(CrawlType.DATA_CRAWL);
		data.setAllowRepeat(site.isRepeatData());
		data.setOrdered(site.isNewDataInEndPage());
		data.setStreaming(paging);
		// 0 when repeated data is not allowed, null when it is.
		data.setLogSeq(site.isRepeatData() ? null : Integer.valueOf(0));
		return data;
	}

	/** the site's stored HTTP request, else its user agent, charset and cookie; null when it has none */
	private CrawlRequestBo buildRequest(Crawler_SiteTable site) {
		CrawlRequestBo request = null;
		if (site.getHttpRequestId() != null) {
			request = ctx.getHttpRequestService().findRequestBeanById(site.getHttpRequestId());
		}
		// Null only when there is no stored request and the site has no user agent, encoding or
		// cookie.
		if (request == null && isEmpty(site.getUserAgent()) && isEmpty(site.getEncoding()) && isEmpty(site.getCookie())) {
			return null;
		}
		if (request == null) {
			request = new CrawlRequestBo();
			// The site cookie is copied only into a new request; a stored request keeps its own
			// cookie.
			request.setCookie(site.getCookie());
		}
		// Site values fill only the blanks of a stored request and never overwrite it.
		if (isEmpty(request.getUserAgent())) {
			request.setUserAgent(site.getUserAgent());
		}
		if (isEmpty(request.getCharset())) {
			request.setCharset(site.getEncoding());
		}
		return request;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
