/*
 * Drives the form endpoint of CronTaskServlet through mocked requests. call() turns name/value
 * pairs into request parameters, then either runs doPost and parses its JSON answer, or runs doGet
 * and returns the raw text. The first test creates a site with rules, a schedule, a webhook,
 * interval settings and an RSS mapping, then updates the same site and checks that the edited rule
 * keeps its id. The other tests check how schedule strings are built from a date and a time, and
 * that a JavaScript site gets a plugin config of its own.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_DeployTable;
import com.soso.crawler.model.Crawler_PluginConfigTable;
import com.soso.crawler.model.Crawler_ScheduleTable;
import com.soso.crawler.model.Crawler_SiteTable;

class CronTaskServletTest {

	/**
	 * Parameters come in pairs, name then value, and any other name returns null from the mock. A
	 * GET answer is returned under the key get because it is plain text, not JSON.
	 */
	static Map<String, String> call(boolean post, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter(anyString())).thenAnswer(i -> p.get(i.getArgument(0)));
		HttpServletResponse res = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(res.getWriter()).thenReturn(new PrintWriter(out));
		if (post) {
			new CronTaskServlet().doPost(req, res);
		} else {
			new CronTaskServlet().doGet(req, res);
			return Map.of("get", out.toString());
		}
		return new JsonUtil<Map<String, String>>() {}.fromJson(out.toString());
	}

	@Test
	void formCreatesThenUpdatesASiteWithRulesScheduleAndOptions() throws Exception {
		AppContext ctx = TestApp.context();
		PersistenceService ps = ctx.getPersistenceService();
		String url = "http://127.0.0.1:9/i3-form/";
		// cronDate 0000-00-00 together with a time gives a daily schedule at that time, as the
		// check on "every Day 08:15" shows.
		Map<String, String> made = call(true, "url", url, "cronDate", "0000-00-00", "cronTime", "08:15",
				"rulesJson", "[{\"name\":\"title\",\"selectExpress\":\"h1\"},{\"name\":\"link\",\"selectExpress\":\"a\"}]",
				"charset", "GBK", "webhooks", "http://127.0.0.1:9/hook", "autoInterval", "true", "interval", "60",
				"intervalMin", "10", "intervalMax", "240", "dbType", "RSS", "export2RSS", "{\"title\":\"title\"}");
		assertEquals("1", made.get("code"));
		assertEquals("true", made.get("isNew"));
		Long siteId = Long.valueOf(made.get("siteId"));
		Crawler_SiteTable site = ctx.getSiteTableService().findById(siteId);
		assertEquals(url, site.getUrl());
		assertEquals("GBK", site.getEncoding());
		assertEquals(List.of(true, 60, 10, 240),
				List.of(site.getAutoInterval(), site.getInterval(), site.getIntervalMin(), site.getIntervalMax()));
		// The start URL is stored exactly once as a crawl URL of the site.
		assertEquals(1, ps.count("select from " + Crawler_CrawlUrlTable.class.getName() + " where siteId == :s", siteId));
		assertEquals(List.of("title=h1", "link=a"), CrawlRulesApiTest.rules(ctx, siteId));
		Crawler_ScheduleTable cron = ps.getById(Crawler_ScheduleTable.class, Long.valueOf(made.get("cronId")));
		assertEquals("every Day 08:15", cron.getScheduleTime());
		assertEquals(siteId, cron.getSiteId());
		assertEquals("http://127.0.0.1:9/hook", ctx.getRecordStore().findWebhookTable(siteId).getUrl());
		// export2RSS becomes the site's rss field mapping.
		assertEquals(Map.of("title", "title"), ctx.getFieldMappingService().getFieldMapping(siteId, "rss"));

		String titleId = String.valueOf(ctx.getSiteRuleService().findRules(siteId, null).get(0).getId());
		// The update is addressed by siteId, rulesVerId and cronId. The rule JSON carries the
		// title rule's id, so that rule is renamed in place rather than added.
		Map<String, String> upd = call(true, "siteId", made.get("siteId"), "rulesVerId", made.get("rulesVerId"),
				"cronId", made.get("cronId"), "cronDate", "", "cronTime", "01:30", "dbType", "4", "deployName", "i3-deploy",
				"rulesJson", "[{\"id\":\"" + titleId + "\",\"name\":\"headline\",\"selectExpress\":\"h2\"}]");
		assertEquals("false", upd.get("isNew"));
		assertEquals(made.get("cronId"), upd.get("cronId"));
		assertEquals(url, ctx.getSiteTableService().findById(siteId).getUrl());
		// The update does not add a second site with the same URL.
		assertEquals(1, ps.count("select from " + Crawler_SiteTable.class.getName() + " where url == :u", url));
		assertEquals(List.of("headline=h2"), CrawlRulesApiTest.rules(ctx, siteId));
		// The renamed rule keeps the id of the former title rule.
		assertEquals(titleId, String.valueOf(ctx.getSiteRuleService().findRules(siteId, null).get(0).getId()));
		// An empty cronDate with 01:30 gives an interval: 1 × 60 + 30 = 90 minutes.
		assertEquals("every 90 minutes", ps.getById(Crawler_ScheduleTable.class, cron.getId()).getScheduleTime());
		List<Crawler_DeployTable> deploys = ctx.getDeployInfoDao().findByGroup(siteId);
		// deployName creates a deploy entry in the group keyed by the site id.
		assertEquals("i3-deploy", deploys.get(0).getDeployName());
		// A GET request is not served by this endpoint.
		assertEquals("Service Not Found.", call(false).get("get"));
	}

	@Test
	void scheduleStringComesFromCronDateAndCronTime() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleRepository sm = ctx.getCronScheduleService();
		Long site = CrawlRulesApiTest.site(ctx, "i3-cron");
		Crawler_ScheduleTable once = ctx.getPersistenceService().getById(Crawler_ScheduleTable.class,
				sm.saveCrawlSchedule(site, null, "2027-01-02", "09:45"));
		assertEquals("2027-01-02 09:45", once.getScheduleTime());
		assertEquals(2, once.getRunMode());
		// With no date, 00:05 gives an interval of 5 minutes.
		Long every = sm.saveCrawlSchedule(site, null, null, "00:05");
		assertEquals("every 5 minutes", ctx.getPersistenceService().getById(Crawler_ScheduleTable.class, every).getScheduleTime());
		// no time: no schedule; the same time again: kept once
		assertNull(sm.saveCrawlSchedule(site, null, "0000-00-00", ""));
		assertNull(sm.saveCrawlSchedule(site, null, null, "00:05"));
	}

	@Test
	void javaScriptFormGivesTheNewSiteItsOwnPluginConfig() throws Exception {
		AppContext ctx = TestApp.context();
		// Adds a plugin so that findDefaultPluginId has a plugin to return.
		ctx.getPluginService().addPlugin("/", "f.jar", "x.F", "i12fetch", "1", null, null, null, "f", 1);
		Long plugin = ctx.getPluginService().findDefaultPluginId(null);
		PluginConfigService configs = ctx.getDaoFactory().getPluginConfigDao();
		// A config owned by site 777 must be left untouched when the form makes the new site's
		// config.
		PluginConfigRequest other = new PluginConfigRequest();
		other.setPluginId(plugin);
		other.setSiteId(777L);
		Long otherId = configs.insertByQuery(other);
		Long site = Long.valueOf(call(true, "url", "http://127.0.0.1:9/i12-js/", "isJs", "true").get("siteId"));
		List<Crawler_PluginConfigTable> own = ctx.getPersistenceService().query(
				"select from " + Crawler_PluginConfigTable.class.getName() + " where siteId == :s", site);
		// The new site gets exactly one config, and it uses the default plugin.
		assertEquals(1, own.size());
		assertEquals(plugin, own.get(0).getPluginId());
		assertEquals(777L, configs.findById(otherId).getSiteId());
	}
}
