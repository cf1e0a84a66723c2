/*
 * Reads and edits a site's extraction rules through the persistence service, scoped by a rules
 * version id. A site with no version gets one on its first lookup, and any method given a site but
 * no version id resolves the version that way first. Label types are stored normalized, with blank
 * becoming "1", so lookups by name and label type match. Rule order comes from each rule's index,
 * with the id breaking ties; moveRules rewrites those indexes, and getRules turns the ordered
 * rules into CrawlPageBo objects for the extraction engine.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.model.Crawler_DataRulesTable;
import com.soso.crawler.model.Crawler_DataRulesVerTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The rules store: one current rules version per site (Crawler_DataRulesVerTable) and its rules
 * (Crawler_DataRulesTable) in the order of index.
 */
@SuppressWarnings("unchecked")
public final class SiteRuleService {
	/**
	 * Query prefixes built from the class names; each caller appends its own where clause and
	 * passes the bound values in order.
	 */
	private static final String RULES = "select from " + Crawler_DataRulesTable.class.getName();
	private static final String VERSIONS = "select from " + Crawler_DataRulesVerTable.class.getName();

	private final AppContext ctx;

	public SiteRuleService(AppContext ctx) {
		this.ctx = ctx;
	}

	/** The current rules version of the site, created on the first call. */
	public synchronized Crawler_DataRulesVerTable findRulesVersion(Long siteId) {
		// Oldest version first, so a site that somehow has several versions always gets the same
		// one. The method is synchronized, so two calls on this instance for a new site cannot
		// both create a version.
		List<Crawler_DataRulesVerTable> list = ctx.getPersistenceService().query(
				VERSIONS + " where siteId == :s order by id asc", siteId);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		// No version yet: a new one is saved and returned, and its id comes from the save.
		Crawler_DataRulesVerTable version = new Crawler_DataRulesVerTable();
		version.setSiteId(siteId);
		version.setCreateDate(new Date());
		return ctx.getPersistenceService().save(version);
	}

	/** The rules versions (login pages) that belong to an HTTP request. */
	public List<Crawler_DataRulesVerTable> findRuleVersions(Long httpRequestId) {
		// A null request id gives null rather than an empty list.
		if (httpRequestId == null) {
			return null;
		}
		return ctx.getPersistenceService().query(VERSIONS + " where httpRequestId == :h order by id asc", httpRequestId);
	}

	public Crawler_DataRulesTable findRule(Long rulesVerId, String name, String labelType) {
		if (rulesVerId == null || name == null) {
			return null;
		}
		// The label type is normalized the same way addRule and updateRule store it, so a null or
		// blank labelType finds rules stored as "1"; only the first of several matches is
		// returned.
		List<Crawler_DataRulesTable> list = ctx.getPersistenceService().query(
				RULES + " where rulesVerId == :v && name == :n && labelType == :l", rulesVerId, name, labelType(labelType));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Crawler_DataRulesTable> findRules(Long siteId, Long rulesVerId) {
		// Without a version id the site's current version is used, and it is created if missing;
		// with neither id the result is an empty list.
		if (rulesVerId == null) {
			if (siteId == null) {
				return new ArrayList<Crawler_DataRulesTable>();
			}
			rulesVerId = findRulesVersion(siteId).getId();
		}
		return findRulesByVersion(rulesVerId);
	}

	public List<Crawler_DataRulesTable> findRulesByVersion(Long rulesVerId) {
		// Sorting works on a copy, so the list the query returned is left unchanged.
		List<Crawler_DataRulesTable> list = new ArrayList<Crawler_DataRulesTable>(
				ctx.getPersistenceService().query(RULES + " where rulesVerId == :v", rulesVerId));
		Collections.sort(list, new Comparator<Crawler_DataRulesTable>() {
			@Override
			public int compare(Crawler_DataRulesTable a, Crawler_DataRulesTable b) {
				// A rule without an index sorts after every indexed rule, and equal indexes fall
				// back to id order. Example: indexes 1001, null and 1000 sort as 1000, 1001, null.
				int ia = a.getIndex() == null ? Integer.MAX_VALUE : a.getIndex();
				int ib = b.getIndex() == null ? Integer.MAX_VALUE : b.getIndex();
				return ia != ib ? Integer.compare(ia, ib) : Long.compare(a.getId(), b.getId());
			}
		});
		return list;
	}

	public Crawler_DataRulesTable findRuleById(Long id) {
		// A null id gives null without a query.
		return id == null ? null : ctx.getPersistenceService().getById(Crawler_DataRulesTable.class, id);
	}

	public Long addRule(Crawler_DataRulesTable rule) {
		// Normalized before saving so that findRule and existsRuleName match on it.
		rule.setLabelType(labelType(rule.getLabelType()));
		return ctx.getPersistenceService().save(rule).getId();
	}

	public boolean updateRule(Crawler_DataRulesTable rule) {
		// A rule that was never saved (no id) is not updated; otherwise the result says whether
		// update returned a row.
		if (rule.getId() == null) {
			return false;
		}
		rule.setLabelType(labelType(rule.getLabelType()));
		return ctx.getPersistenceService().update(rule) != null;
	}

	public boolean deleteRules(Long siteId, Long rulesVerId, Long[] ids) {
		if (ids == null) {
			return false;
		}
		// Each id is loaded first; ids not found, or whose rule belongs to another version when
		// rulesVerId is given, are skipped. True is returned even when nothing was deleted.
		for (Long id : ids) {
			Crawler_DataRulesTable rule = findRuleById(id);
			if (rule != null && (rulesVerId == null || rulesVerId.equals(rule.getRulesVerId()))) {
				ctx.getPersistenceService().deleteById(Crawler_DataRulesTable.class, id);
			}
		}
		return true;
	}

	/** Moves the given rules one place up ("up") or down (any other dir) by swapping their index. */
	public boolean moveRules(Long siteId, Long rulesVerId, Long[] ruleIds, String dir) {
		if (ruleIds == null || ruleIds.length == 0) {
			return false;
		}
		List<Crawler_DataRulesTable> rules = new ArrayList<Crawler_DataRulesTable>();
		// System variables (names starting with SYS_VAR_) take no part in moving and keep their
		// index.
		for (Crawler_DataRulesTable r : findRules(siteId, rulesVerId)) {
			if (!isSystemVar(r.getName())) {
				rules.add(r);
			}
		}
		List<Long> moved = Arrays.asList(ruleIds);
		boolean up = "up".equalsIgnoreCase(dir);
		int n = rules.size();
		// A single pass, walked top-down for up and bottom-up for down, so each selected rule
		// moves at most one place. A swap needs an unselected neighbour, so adjacent selected
		// rules move as a block. Example: moving up with ids 1, 2, 3 and only 3 selected, i=2 and
		// j=1 swap to give 1, 3, 2.
		for (int k = 0; k < n; k++) {
			int i = up ? k : n - 1 - k;
			int j = up ? i - 1 : i + 1;
			if (j >= 0 && j < n && moved.contains(rules.get(i).getId()) && !moved.contains(rules.get(j).getId())) {
				Collections.swap(rules, i, j);
			}
		}
		// Indexes are rewritten as 1000 plus the position for every listed rule, and only rules
		// whose index changed are updated.
		for (int i = 0; i < n; i++) {
			Crawler_DataRulesTable r = rules.get(i);
			Integer index = 1000 + i;
			if (!index.equals(r.getIndex())) {
				r.setIndex(index);
				ctx.getPersistenceService().update(r);
			}
		}
		return true;
	}

	/** true when another rule of the version has the same name and labelType */
	public boolean existsRuleName(Long siteId, Long rulesVerId, Long ruleId, String name, String labelType) {
		if (rulesVerId == null) {
			// With no version id, the site's current version is checked, and it is created if
			// missing.
			rulesVerId = findRulesVersion(siteId).getId();
		}
		Crawler_DataRulesTable rule = findRule(rulesVerId, name, labelType);
		// A match is not a conflict when it is the rule being edited; a null ruleId, as for a new
		// rule, counts any match.
		return rule != null && !rule.getId().equals(ruleId);
	}

	/** The rules of the version as the extraction engine reads them. */
	public List<CrawlPageBo> getRules(Long siteId, Long rulesVerId) {
		List<CrawlPageBo> pages = new ArrayList<CrawlPageBo>();
		for (Crawler_DataRulesTable r : findRules(siteId, rulesVerId)) {
			// Order follows findRules; the label type is normalized again for rows stored without
			// one.
			CrawlPageBo page = new CrawlPageBo(r.getName(), null);
			page.setId(r.getId());
			page.setLabelType(labelType(r.getLabelType()));
			page.setSearchMode(r.getSearchMode());
			page.setSelectExpress(r.getSelectExpress());
			page.setSelectType(r.getSelectType());
			page.setSelectAttr(r.getSelectAttr());
			page.setLabelCombination(r.getLabelCombination());
			page.setDefaultValue(r.getDefaultValue());
			page.setIsCantNull(r.getIsCantNull());
			page.setIsTemp(r.getIsTemp());
			page.setExcludeTags(r.getExcludeTags());
			pages.add(page);
		}
		return pages;
	}

	static boolean isSystemVar(String name) {
		// Only names with the SYS_VAR_ prefix count; null is not a system variable.
		return name != null && name.startsWith("SYS_VAR_");
	}

	private static String labelType(String labelType) {
		return labelType == null || labelType.trim().isEmpty() ? "1" : labelType;
	}
}
