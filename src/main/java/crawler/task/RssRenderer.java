/*
 * Builds an RSS XML feed for one site's crawl records. Each record's JSON field list goes through
 * the site's "rss" field map into an item template. The joined items then go into a channel
 * template along with the site's name, link and description. Both templates are read from the
 * classpath on first use and afterwards come from the shared template cache.
 */
package crawler.task;

import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders crawl data as an RSS feed.
 * 
 */
public class RssRenderer implements ContentRenderer {

	private AppContext appContext;

	public RssRenderer(AppContext appContext) {
		super();
		this.appContext = appContext;
	}

	/**
	 * Renders crawl data list into RSS XML format.
	 * 
	 * @param list
	 *            list of CrawlDataTable objects
	 * @param siteId
	 *            site identifier
	 * @return RSS XML string
	 */
	@Override
	public String render(List<Crawler_CrawlDataTable> list, Long siteId) {
		JsonUtil json = new JsonUtil<List<DataBean>>() {
		};

		// Maps each template variable to the crawled field name that fills it; e.g. TITLE→headline
		// puts the escaped value of the bean named headline under TITLE.
		Map<String, String> fields = appContext.getDataService().getFieldMap(siteId, "rss");

		StringBuffer sb = new StringBuffer("");
		if (list != null && !list.isEmpty()) {
			String rssItemTempl = "/com/soso/crawler/resources/tpl/DataRssItem.tpl";
			String rssItemTplStr = null;

			if (appContext.getCacheManager().getTemplateCache().containsTemplate(rssItemTempl)) {
				rssItemTplStr = appContext.getCacheManager().getTemplateCache()
						.getTemplate(rssItemTempl);
			} else {
				rssItemTplStr = IoUtils.readResource(rssItemTempl);
				appContext.getCacheManager().getTemplateCache()
						.putTemplate(rssItemTempl, rssItemTplStr);
			}
			Collection<String> values = fields.values();
			Collection<String> keys = fields.keySet();
			for (Crawler_CrawlDataTable ct : list) {
				// Records whose JSON yields null or no beans add no item and no line break.
				List<DataBean> databeans = (List<DataBean>) json.fromJson(ct.getData().getValue());
				if (databeans != null && !databeans.isEmpty()) {
					Map<String, Object> templateVars = new HashMap<String, Object>();
					for (DataBean db : databeans) {
						// Skips beans whose name no map entry points to, so unmapped crawl fields
						// never reach the template.
						if (!values.contains(db.getName()))
							continue;

						// Several variables may share one field name, so every key naming this
						// bean is filled, not just the first.
						for (String key : keys) {
							if (db.getName().equals(fields.get(key))) {
								templateVars.put(key, escapeXml(db.getValue()));
							}
						}
					}
					// Each rendered item ends with CRLF before the next is appended.
					sb.append(TemplateEngine.render(templateVars, rssItemTplStr));
					sb.append("\r\n");
				}
			}
		}

		String rssTempl = "/com/soso/crawler/resources/tpl/DataRss.tpl";
		String rssTplStr = null;

		if (appContext.getCacheManager().getTemplateCache().containsTemplate(rssTempl)) {
			rssTplStr = appContext.getCacheManager().getTemplateCache().getTemplate(rssTempl);
		} else {
			rssTplStr = IoUtils.readResource(rssTempl);
			appContext.getCacheManager().getTemplateCache().putTemplate(rssTempl, rssTplStr);
		}
		// The site is used without a null check, so siteId must name an existing site.
		Crawler_SiteTable site = appContext.getSiteService().findById(siteId);
		Map<String, Object> templateVars = new HashMap<String, Object>();
		templateVars.put("RSS_TITLE", escapeXml(site.getName()));
		templateVars.put("RSS_LINK", escapeXml(site.getUrl()));
		templateVars.put("RSS_DESC", escapeXml(site.getDesc()));
		// Items are inserted unescaped because each value was already escaped when it was placed
		// in the item template.
		templateVars.put("RSS_ITEM", sb.toString());
		templateVars.put("RSS_DATE", new Date().toString());
		String data = TemplateEngine.render(templateVars, rssTplStr);
		return data;
	}

	@Override
	public String getContentType() {
		return "text/xml";
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; null input returns null.
	 */
	private static String escapeXml(Object value) {
		if (value == null)
			return null;
		String text = value.toString();
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

}
