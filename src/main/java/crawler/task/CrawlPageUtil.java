/*
 * Turns one fetched page into data rows plus a next-page link for paged crawls. fetchPage parses
 * the page with Jsoup and runs extract once per non-label rule (regex, string, XPath or CSS) to
 * get a list of values. It then builds each row, fills label rules after the plain values, and
 * derives the next URL from the first non-empty value of each rule. The only state carried from
 * one page to the next is the page number, fetch URL and continue flag on the CrawlDataBo, so page
 * counting works only when the same CrawlDataBo is passed for every page of one crawl.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The extraction engine: applies a page group (a list of rules, see CrawlPageBo) to a fetched page.
 * Every rule yields a list of values (one per matching element); row i takes value i of each rule (a rule with
 * one value fills every row); label rules combine ${name} of the same row; empty values take the default value;
 * a row lacking a value of an isCantNull rule is dropped; temporary fields and link labels (labelType "2")
 * are not part of the row. The system variables SYS_VAR_NEXTLINKEXPRESS (e.g. ${NextPage}),
 * SYS_VAR_NEXTPAGEMAXTIMES and SYS_VAR_NEXTLINKMATCHRULES (read by CrawlDataFactory) give the next page.
 */
public final class CrawlPageUtil {
	/**
	 * Keys of the system-variable rules. Their values come from labelCombination, else from
	 * defaultValue, and they never become row cells.
	 */
	public static final String NEXT_LINK_EXPRESS = "SYS_VAR_NEXTLINKEXPRESS";
	public static final String NEXT_PAGE_MAX_TIMES = "SYS_VAR_NEXTPAGEMAXTIMES";
	public static final String NEXT_LINK_MATCH_RULES = "SYS_VAR_NEXTLINKMATCHRULES";
	private static final Pattern XPATH_ATTR = Pattern.compile("(.*)/@([\\w:-]+)$");

	private CrawlPageUtil() {
	}

	/**
	 * Appends the rows the group extracts from the page to result. When the page has rows and a next page link
	 * within SYS_VAR_NEXTPAGEMAXTIMES, sets data's fetchUrl, page number and continue flag and returns the next
	 * page number; else clears them and returns -1.
	 */
	public static int fetchPage(List<CrawlPageBo> pageGroup, List<List<CrawlPageBo>> result, CrawlDataBo data,
			FetchRequest page, Integer jobId, String nowUrl, int pageSize, boolean test) {
		// These are cleared first, so every early return leaves the crawl marked as finished with
		// no next URL.
		data.setContinue(false);
		data.setFetchUrl(null);
		String html = page == null ? null : page.getUrl();
		if (html == null || pageGroup == null || pageGroup.isEmpty()) {
			return -1;
		}
		// Relative links are resolved against the current URL, else the referer. With neither,
		// Jsoup gets an empty base, and absUrl then yields empty strings.
		String baseUrl = nowUrl != null ? nowUrl : page.getReferer();
		Document doc = Jsoup.parse(html, baseUrl == null ? "" : baseUrl);
		Map<String, String> vars = new HashMap<String, String>();
		Map<String, List<String>> values = new HashMap<String, List<String>>();
		List<CrawlPageBo> fields = new ArrayList<CrawlPageBo>();
		int rows = 0;
		for (CrawlPageBo rule : pageGroup) {
			if (SiteRuleService.isSystemVar(rule.getKey())) {
				vars.put(rule.getKey(), isEmpty(rule.getLabelCombination()) ? rule.getDefaultValue() : rule.getLabelCombination());
				continue;
			}
			fields.add(rule);
			if (!isLabel(rule)) {
				List<String> list = extract(doc, html, rule, jobId);
				values.put(rule.getKey(), list);
				// The row count is the length of the longest value list among the non-link rules.
				// For example, a title rule with 10 values, a price rule with 10 and a link rule
				// with 25 give 10 rows.
				if (!"2".equals(rule.getLabelType())) {
					rows = Math.max(rows, list.size());
				}
			}
		}
		int added = 0;
		for (int i = 0; i < rows; i++) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (CrawlPageBo rule : fields) {
				if (!isLabel(rule)) {
					List<String> list = values.get(rule.getKey());
					// A list with two or more values but shorter than the row count gives null
					// past its end, so later rows take the default value. For example, a 3-value
					// list gives null in row index 4.
					String v = list.size() == 1 ? list.get(0) : (i < list.size() ? list.get(i) : null);
					row.put(rule.getKey(), isEmpty(v) ? rule.getDefaultValue() : v);
				}
			}
			// Labels are filled after all plain values, so ${name} can refer to any extracted
			// field. A label sees another label only if that label comes earlier in the group,
			// because labels are written into row in group order.
			for (CrawlPageBo rule : fields) {
				if (isLabel(rule)) {
					String v = ParamUtil.replaceParams(row, rule.getLabelCombination());
					row.put(rule.getKey(), isEmpty(v) ? rule.getDefaultValue() : v);
				}
			}
			List<CrawlPageBo> cells = new ArrayList<CrawlPageBo>();
			// A row is kept only if at least one stored cell is non-empty and no isCantNull rule
			// is empty. Temporary and link fields still count for the isCantNull check, but they
			// never make a row kept.
			boolean keep = false;
			for (CrawlPageBo rule : fields) {
				String v = row.get(rule.getKey());
				if (isEmpty(v) && isTrue(rule.getIsCantNull())) {
					keep = false;
					break;
				}
				if ("2".equals(rule.getLabelType()) || isTrue(rule.getIsTemp())) {
					continue;
				}
				keep |= !isEmpty(v);
				cells.add(new CrawlPageBo(rule.getKey(), v));
			}
			if (keep) {
				result.add(cells);
				added++;
			}
		}
		String nextUrl = added == 0 ? null : nextLink(vars, values, baseUrl);
		int pageNo = Math.max(1, data.getPageNo());
		// A missing, zero or unparsable SYS_VAR_NEXTPAGEMAXTIMES means no limit. With a limit of
		// 3, page 1 returns 2, page 2 returns 3, and page 3 returns -1.
		int maxTimes = toInt(vars.get(NEXT_PAGE_MAX_TIMES));
		if (nextUrl == null || nextUrl.equals(baseUrl) || (maxTimes > 0 && pageNo >= maxTimes)) {
			return -1;
		}
		data.setFetchUrl(nextUrl);
		data.setPageNo(pageNo + 1);
		data.setContinue(true);
		return pageNo + 1;
	}

	public static List<CrawlPageBo> flattenPages(List<List<CrawlPageBo>> pages) {
		List<CrawlPageBo> all = new ArrayList<CrawlPageBo>();
		for (List<CrawlPageBo> row : pages) {
			all.addAll(row);
		}
		return all;
	}

	/**
	 * Fills the next-link expression with the first non-empty value of each extracted rule across
	 * the whole page, not per row.
	 */
	private static String nextLink(Map<String, String> vars, Map<String, List<String>> values, String baseUrl) {
		String express = vars.get(NEXT_LINK_EXPRESS);
		if (isEmpty(express)) {
			return null;
		}
		Map<String, String> first = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			for (String v : e.getValue()) {
				if (!isEmpty(v)) {
					first.put(e.getKey(), v);
					break;
				}
			}
		}
		String link = ParamUtil.replaceParams(first, express).trim();
		if (link.isEmpty() || link.contains("${")) {
			return null;
		}
		try {
			// Resolves the link against the base; for example, ?page=2 against .../list?page=1
			// gives .../list?page=2. A malformed base or link makes the result null.
			return baseUrl == null || baseUrl.isEmpty() ? link : new URL(new URL(baseUrl), link).toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static List<String> extract(Document doc, String html, CrawlPageBo rule, Integer jobId) {
		List<String> list = new ArrayList<String>();
		String expr = rule.getSelectExpress();
		if (isEmpty(expr)) {
			return list;
		}
		String mode = rule.getSearchMode() == null ? "csspath" : rule.getSearchMode().toLowerCase();
		try {
			if ("regex".equals(mode)) {
				Matcher m = Pattern.compile(expr, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
				while (m.find()) {
					list.add(clean(m.groupCount() > 0 ? m.group(1) : m.group()));
				}
			} else if ("string".equals(mode)) {
				// String mode reads expr as start(*)end, and each text between a start and the
				// next end is one value. For example, <b>(*)</b> on <b>x</b><b>y</b> gives x and
				// y. Without (*), or with nothing after it, there is a single value: everything
				// after the first start.
				int star = expr.indexOf("(*)");
				String start = star < 0 ? expr : expr.substring(0, star);
				String end = star < 0 ? "" : expr.substring(star + 3);
				int from = 0;
				int s;
				while ((s = html.indexOf(start, from)) >= 0) {
					int b = s + start.length();
					int e = end.isEmpty() ? html.length() : html.indexOf(end, b);
					if (e < 0) {
						break;
					}
					list.add(clean(html.substring(b, e)));
					from = e + end.length();
					if (end.isEmpty()) {
						break;
					}
				}
			} else {
				String attr = null;
				Elements elements;
				if ("xpath".equals(mode)) {
					// Jsoup's XPath selects only elements. A trailing /@attr is therefore removed
					// and the attribute is read on each element, and a trailing /text() is dropped
					// so the element is read as in CSS mode.
					Matcher m = XPATH_ATTR.matcher(expr);
					if (m.matches()) {
						expr = m.group(1);
						attr = m.group(2);
					}
					if (expr.endsWith("/text()")) {
						expr = expr.substring(0, expr.length() - 7);
					}
					elements = doc.selectXpath(expr);
				} else {
					elements = doc.select(expr);
				}
				for (Element el : elements) {
					list.add(clean(valueOf(el, rule, attr)));
				}
			}
		} catch (RuntimeException e) {
			AppLogger.warn("Rule '" + rule.getKey() + "' (" + jobId + ") not applicable: " + e.getMessage());
		}
		return list;
	}

	private static String valueOf(Element el, CrawlPageBo rule, String xpathAttr) {
		String attr = xpathAttr != null ? xpathAttr : rule.getSelectAttr();
		if (!isEmpty(attr)) {
			if ("href".equalsIgnoreCase(attr) || "src".equalsIgnoreCase(attr)) {
				String abs = el.absUrl(attr);
				return abs.isEmpty() ? el.attr(attr) : abs;
			}
			return el.attr(attr);
		}
		// Excluded tags are removed from a clone, so the parsed document stays whole for the other
		// rules.
		Element e = el;
		if (rule.getExcludeTags() != null && rule.getExcludeTags().length > 0) {
			e = el.clone();
			for (String tag : rule.getExcludeTags()) {
				if (!isEmpty(tag)) {
					e.select(tag.trim()).remove();
				}
			}
		}
		String type = rule.getSelectType() == null ? "" : rule.getSelectType();
		if ("html".equalsIgnoreCase(type)) {
			return e.html();
		}
		if ("outerHtml".equalsIgnoreCase(type) || "outer".equalsIgnoreCase(type)) {
			return e.outerHtml();
		}
		return e.text();
	}

	private static boolean isLabel(CrawlPageBo rule) {
		return "label".equalsIgnoreCase(rule.getSearchMode());
	}

	private static boolean isTrue(String flag) {
		return "true".equalsIgnoreCase(flag) || "1".equals(flag) || "yes".equalsIgnoreCase(flag);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String clean(String s) {
		return s == null ? null : s.trim();
	}

	private static int toInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
