/*
 * Checks each rule option on one list page. The RULES rows are joined into a single JSON array and
 * imported for a site whose URL is the base for relative links. The rules test service then runs
 * them against the fixed HTML, and each extracted value is compared with the expected value for
 * its row. The third div has almost none of the fields, and the test expects exactly two rows from
 * the three divs.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import com.soso.crawler.bean.DataBean;

/** The extraction rules the crawl jobs rest on, each search mode on the same two-row page. */
class CrawlRulesTest {
	/**
	 * The links and image sources cover a parent-relative path, a root path, a bare file name and
	 * an absolute link to another host, so the expected values show each kind resolved against the
	 * site URL.
	 */
	static final String HTML = "<div class='i'><h2>One <i>x</i></h2><p>P1 <em>E</em></p><a href='../a/1.html'>a</a>"
			+ "<img src='/img/1.png' alt='A1'>id=11 <b>B1</b><u>U1</u></div>"
			+ "<div class='i'><h2>Two</h2><p>P2</p><a href='http://other.test/2'>b</a><img src='2.png' alt='A2'>id=22 <b>B2</b><u>U2</u></div>"
			+ "<div class='i'><h2>Three</h2></div><a class='next' href='?page=2'>n</a>";
	/** rule (name first), value in row 1, value in row 2; null: not in the row */
	static final String[][] RULES = {
			{ "name:'css',searchMode:'csspath',selectExpress:'div.i h2'", "One x", "Two" },
			{ "name:'html',searchMode:'csspath',selectExpress:'div.i h2',selectType:'html'", "One <i>x</i>", "Two" },
			{ "name:'xp',searchMode:'xpath',selectExpress:'//div[@class=\"i\"]/b'", "B1", "B2" },
			{ "name:'href',searchMode:'xpath',selectExpress:'//div/a/@href'", "http://example.test/a/1.html", "http://other.test/2" },
			{ "name:'re',searchMode:'regex',selectExpress:'id=(\\\\d+)'", "11", "22" },
			{ "name:'str',searchMode:'string',selectExpress:'<b>(*)</b>'", "B1", "B2" },
			{ "name:'src',searchMode:'csspath',selectExpress:'div.i img',selectAttr:'src'", "http://example.test/img/1.png", "http://example.test/dir/2.png" },
			{ "name:'alt',searchMode:'csspath',selectExpress:'div.i img',selectAttr:'alt'", "A1", "A2" },
			{ "name:'ex',searchMode:'csspath',selectExpress:'div.i p',excludeTags:['em']", "P1", "P2" },
			{ "name:'lab',searchMode:'label',labelCombination:'${css}-${re}'", "One x-11", "Two-22" },
			{ "name:'dflt',searchMode:'csspath',selectExpress:'span.none',defaultValue:'none'", "none", "none" },
			{ "name:'tmp',searchMode:'csspath',selectExpress:'div.i h2',isTemp:'true'", null, null },
			{ "name:'need',searchMode:'csspath',selectExpress:'div.i u',isCantNull:'true'", "U1", "U2" },
			{ "name:'Next',labelType:'2',searchMode:'csspath',selectExpress:'a.next',selectAttr:'href'", null, null },
			{ "name:'SYS_VAR_NEXTLINKEXPRESS',labelType:'2',searchMode:'label',labelCombination:'${Next}'", null, null } };

	@Test
	void eachSearchModeAttributeAbsoluteUrlLabelAndNextLink() throws Exception {
		AppContext ctx = TestApp.context();
		StringJoiner json = new StringJoiner(",", "[", "]");
		for (String[] rule : RULES) {
			json.add("{" + rule[0] + "}");
		}
		// CrawlTest.site imports the joined rules and asserts that the import succeeded.
		Long siteId = CrawlTest.site(ctx, "http://example.test/dir/list.html", json.toString()).getId();
		CrawlResult result = ctx.getRulesTestService().testRules(siteId, null, null, HTML, null);
		// The result text is the assertion message, so a failure shows what the service reported.
		assertEquals(2, result.getDataList().size(), result.getText());
		for (int row = 0; row < 2; row++) {
			Map<String, String> values = new HashMap<>();
			for (DataBean cell : result.getDataList().get(row)) {
				values.put(cell.getName(), cell.getValue());
			}
			for (String[] rule : RULES) {
				// Each rule string begins with name:' (six characters), so the name runs from
				// index 6 to the next quote; for example "name:'css',..." gives css.
				String name = rule[0].substring(6, rule[0].indexOf("'", 6));
				// Temporary and paging rules expect null, because they are absent from the row's
				// map.
				assertEquals(rule[row + 1], values.get(name), name);
			}
		}
		// The next URL comes from the Next rule through SYS_VAR_NEXTLINKEXPRESS: the query-only
		// href ?page=2 is joined to the site's page path.
		assertEquals("http://example.test/dir/list.html?page=2", result.getNextUrl());
	}
}
