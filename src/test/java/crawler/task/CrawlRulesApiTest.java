/*
 * Checks the rule API against the application context. Three helpers support the tests: one saves
 * a site that has only a name, one builds a CSS-path rule bound to the site's current rules
 * version, and one reads the stored rules back as name=value strings in stored order. The tests
 * create and query rules, export them from one site and import them into another, save paging
 * variables, remove rules, reject blank or duplicate names, and reorder rules with move. Each test
 * makes its own sites, and every rule list it compares belongs to those sites.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_DataRulesTable;
import com.soso.crawler.model.Crawler_SiteTable;
import com.soso.web.jsonrpc.bo.CrawlRulesBo;

class CrawlRulesApiTest {

	/**
	 * Returns the id that the persistence service assigned to the saved site; the other helpers
	 * and the tests use that id as the owner of rules.
	 */
	static Long site(AppContext ctx, String name) {
		Crawler_SiteTable s = new Crawler_SiteTable();
		s.setName(name);
		return ctx.getPersistenceService().save(s).getId();
	}

	/**
	 * The select expression is the name plus "-css", so name "title" gives "title-css", which
	 * rules() later prints. A null id makes a new rule for create; a non-null id points update at
	 * an existing rule. The rules version is looked up from the site on each call, so the site
	 * must already exist.
	 */
	static CrawlRulesBo bo(AppContext ctx, Long id, Long site, String name) {
		CrawlRulesBo b = new CrawlRulesBo();
		b.setId(id);
		b.setSiteId(site);
		b.setRulesVerId(ctx.getSiteRuleService().findRulesVersion(site).getId());
		b.setName(name);
		b.setSearchMode("csspath");
		b.setSelectExpress(name + "-css");
		return b;
	}

	/** name + select expression (+ default value) of the site's rules, in their order */
	static List<String> rules(AppContext ctx, Long site) {
		List<String> out = new ArrayList<String>();
		for (Crawler_DataRulesTable r : ctx.getSiteRuleService().findRules(site, null)) {
			// A rule with a default value prints that value in place of its select expression.
			out.add(r.getName() + "=" + (r.getDefaultValue() != null ? r.getDefaultValue() : r.getSelectExpress()));
		}
		return out;
	}

	@Test
	void rulesApiCreatesExportsImportsSavesPageVarsAndRemoves() throws Exception {
		AppContext ctx = TestApp.context();
		CrawlRulesApi api = new CrawlRulesApi(ctx);
		// Site a holds the source rules; site b stays empty until the import fills it.
		Long a = site(ctx, "i3-rules-a"), b = site(ctx, "i3-rules-b");
		Long title = api.create(bo(ctx, null, a, "title"));
		api.create(bo(ctx, null, a, "link"));
		assertTrue(api.query(1L, a, null).contains("link-css"));
		// Exporting a and importing the result into b copies the rules in order; the next line
		// compares both lists entry by entry.
		assertTrue(api.importRules(1L, b, null, api.exportRules(1L, a, null)));
		assertEquals(rules(ctx, a), rules(ctx, b));
		assertEquals(List.of("title=title-css", "link=link-css"), rules(ctx, b));

		Long ver = ctx.getSiteRuleService().findRulesVersion(a).getId();
		// savePage runs twice on the same version, and the expected list holds only the second
		// call's values, so the second call replaces the first rather than adding a second set.
		assertTrue(api.savePage(1L, a, ver, "${link}", "5", ""));
		assertTrue(api.savePage(1L, a, ver, "${link}/n", "6", "1"));
		// remove takes the rule ids as a string; after title is removed, the paging variables
		// follow the remaining link rule.
		assertTrue(api.remove(1L, a, ver, String.valueOf(title)));
		assertEquals(List.of("link=link-css", "SYS_VAR_NEXTLINKEXPRESS=${link}/n", "SYS_VAR_NEXTPAGEMAXTIMES=6",
				"SYS_VAR_NEXTLINKMATCHRULES=1"), rules(ctx, a));

		// createByXpath fills b from a JSON list; the single expected entry shows that b's
		// imported rules are gone afterwards.
		String json = "[{\"name\":\"body\",\"selectExpress\":\"div.c\",\"selectType\":\"html\"}]";
		assertTrue(api.createByXpath(1L, b, null, json, null, "", "00:30", false, null, "UTF-8", null, null,
				null, null, null, null, null));
		assertEquals(List.of("body=div.c"), rules(ctx, b));
	}

	@Test
	void ruleNamesMustBeGivenAndUniqueInTheVersion() throws Exception {
		AppContext ctx = TestApp.context();
		CrawlRulesApi api = new CrawlRulesApi(ctx);
		Long s = site(ctx, "i3-rules-names");
		Long title = api.create(bo(ctx, null, s, "title"));
		Long link = api.create(bo(ctx, null, s, "link"));
		// A name made only of spaces counts as missing, so the error is the null-name message
		// rather than the duplicate one.
		assertEquals(Messages.get("crawlRules.name.null"),
				assertThrows(BusinessException.class, () -> api.create(bo(ctx, null, s, " "))).getMessage());
		assertEquals(Messages.get("isExist.name"),
				assertThrows(BusinessException.class, () -> api.create(bo(ctx, null, s, "title"))).getMessage());
		// Renaming link to the taken name title fails, and so does blanking its name.
		assertThrows(BusinessException.class, () -> api.update(bo(ctx, link, s, "title")));
		assertThrows(BusinessException.class, () -> api.update(bo(ctx, link, s, "")));
		// a rule may keep its own name; updated without labelType it still clashes with a new one
		assertTrue(api.update(bo(ctx, title, s, "title")));
		assertThrows(BusinessException.class, () -> api.create(bo(ctx, null, s, "title")));
		assertEquals(List.of("title=title-css", "link=link-css"), rules(ctx, s));
		// An empty string is not imported, and importRules returns false.
		assertFalse(api.importRules(1L, s, null, ""));
	}

	@Test
	void moveShiftsTheGivenRulesOnePlace() throws Exception {
		AppContext ctx = TestApp.context();
		CrawlRulesApi api = new CrawlRulesApi(ctx);
		Long s = site(ctx, "i3-rules-move");
		api.create(bo(ctx, null, s, "x"));
		Long y = api.create(bo(ctx, null, s, "y"));
		Long z = api.create(bo(ctx, null, s, "z"));
		// Moving z up from x,y,z swaps it with y, which gives x,z,y.
		assertTrue(api.move(1L, s, null, new Long[] { z }, "up"));
		assertEquals(List.of("x=x-css", "z=z-css", "y=y-css"), rules(ctx, s));
		// Moving y and z (now third and second) up one place each gives z,y,x.
		assertTrue(api.move(1L, s, null, new Long[] { y, z }, "up"));
		assertEquals(List.of("z=z-css", "y=y-css", "x=x-css"), rules(ctx, s));
		// Moving z down from z,y,x swaps it with y, which gives y,z,x.
		assertTrue(api.move(1L, s, null, new Long[] { z }, "down"));
		assertEquals(List.of("y=y-css", "z=z-css", "x=x-css"), rules(ctx, s));
	}
}
