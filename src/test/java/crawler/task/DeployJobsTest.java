/*
 * Checks deploy targets against a local HTTP receiver that is started once for the class. The
 * receiver records every request in `got` as "path body" and answers with a small HTML page, with
 * status 500 whenever the path contains "fail". The helpers make a named site and a target whose
 * endpoint is the receiver plus the target name, so each push can be told apart by its path. Tests
 * cover the target API, pushes fired when crawl results are saved, the retry job, and a target
 * made through a form. `got` is never cleared, so assertions check containment or counts of exact
 * strings.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.*;

import org.junit.jupiter.api.*;

import com.soso.crawler.model.*;
import com.sun.net.httpserver.HttpServer;

/** Deploy targets (deployApi), pushing saved rows to them, RETRY_DEPOLY; a local receiver answers 500 on /fail. */
class DeployJobsTest {
	/**
	 * Shared by all tests of the class and set once in start().
	 */
	static AppContext ctx;
	static HttpServer recv;
	static String base;
	/**
	 * Synchronized because the receiver's handler adds entries on the server's thread while the
	 * tests read them on their own.
	 */
	static final List<String> got = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception {
		ctx = TestApp.context();
		// Port 0 lets the system pick a free port; the real one is read back into `base` after
		// start.
		recv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recv.createContext("/", x -> {
			got.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] b = "<p>ok</p>".getBytes();
			// Content length is the fixed body length, and the status depends only on the path:
			// "/fail" gets 500 and "/t1" gets 200.
			x.sendResponseHeaders(x.getRequestURI().getPath().contains("fail") ? 500 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		recv.start();
		base = "http://127.0.0.1:" + recv.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		recv.stop(0);
	}

	static Long site(String name) {
		Crawler_SiteTable s = new Crawler_SiteTable();
		s.setName(name);
		return ctx.getPersistenceService().save(s).getId();
	}

	/**
	 * Creates a target for user 1 on the given site with the endpoint base + "/" + name. `field`
	 * names the row value that a type "4" target sends, as the push test shows with "link".
	 */
	static Long target(Long site, String type, String engine, String name, String status, String field) {
		return new DeployApi(ctx).create(1L, type, engine, null, site, name, null, null, null, null, null, null, null,
				null, null, status, null, null, null, base + "/" + name, null, field, null, 0);
	}

	@Test
	void deployApiKeepsTargetsAndTestsThem() {
		DeployApi api = new DeployApi(ctx);
		Long site = site("dep-api");
		Long t1 = target(site, "1", "1", "t1", "ACTIVE", null);
		Long t2 = target(site, "1", "1", "t2", "paused", null);
		// The status "paused" comes back as "INACTIVE".
		assertTrue(api.query(1L, t2).contains("\"status\":\"INACTIVE\""));
		assertTrue(api.query(1L).contains("\"name\":\"t2\""));
		assertEquals("The name must not be empty.",
				assertThrows(BusinessException.class, () -> target(site, "1", "1", " ", "ACTIVE", null)).getMessage());
		// Names are unique per site only: the same name on another site is accepted below.
		assertEquals("The name already exists.",
				assertThrows(BusinessException.class, () -> target(site, "1", "1", "t1", "ACTIVE", null)).getMessage());
		assertNotNull(target(site("dep-api2"), "1", "1", "t1", "ACTIVE", null));
		// Renames t2 to t3 and activates it; the endpoint argument is null, and the query shows
		// that the old "/t2" endpoint is kept.
		assertTrue(api.update(1L, t2, "1", "1", null, site, "t3", null, null, null, null, null, null, null, null, null,
				"ACTIVE", null, null, null, null, null, null, null, 0));
		assertTrue(api.query(1L, t2).matches(".*\"name\":\"t3\".*\"status\":\"ACTIVE\".*\"endpoints\":\"[^\"]+/t2\".*"));

		// With no crawled rows for the site, nothing is sent and a message comes back.
		assertEquals("The site has no crawled data to push.", api.test(1L, site, t1));
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlData(null, "[{\"name\":\"k\",\"value\":\"A\"}]", "http://x/1",
				"md5-dep-api", site, 0, null, null, null);
		// The receiver's body is returned, and the row's JSON was posted unchanged to "/t1".
		assertEquals("<p>ok</p>", api.test(1L, site, t1));
		assertTrue(got.contains("/t1 [{\"name\":\"k\",\"value\":\"A\"}]"));
		// The XPath "//p" applied to the target's answer yields the paragraph followed by a CRLF.
		assertEquals("<p>ok</p>\r\n", api.queryByXpath(1L, t1, "//p"));
		assertEquals("The deploy target does not exist.", api.test(1L, site, -5L));
		assertTrue(api.remove(1L, site, t1));
		// A removed target queries as the text "null".
		assertEquals("null", api.query(1L, t1));
	}

	@Test
	void savedRowsGoToTheActiveTargetsAndTheirDeployLog() {
		Long site = site("dep-push");
		// Type "4" targets send the form-encoded value of the named field plus the task id; type
		// "1" targets post each row's raw JSON.
		Long hook = target(site, "4", "1", "hook", "ACTIVE", "link");
		Long hook2 = target(site, "4", "1", "hook2", "ACTIVE", "link");
		Long json = target(site, "1", "1", "json", "ACTIVE", null);
		Long fail = target(site, "1", "1", "fail", "ACTIVE", null);
		target(site, "1", "1", "idle", "INACTIVE", null);
		target(site, "1", "2", "other", "ACTIVE", null);
		String a = "[{\"name\":\"t\",\"value\":\"A\"},{\"name\":\"link\",\"value\":\"http://a/1\"}]";
		String b = "[{\"name\":\"t\",\"value\":\"B\"},{\"name\":\"link\",\"value\":\"ftp://b\"}]";
		CrawlDataRepository dao = ctx.getDaoFactory().getCrawlDataDao();
		// Saving two rows under task id 880801 triggers the pushes to the site's targets.
		dao.saveCrawlResults(ctx.getSiteTableService().findById(site), null, null, "http://s", "http://s",
				"[" + a + "," + b + "]", null, 1, 1L, null, 880801L, false);

		assertTrue(got.containsAll(List.of("/hook url=http%3A%2F%2Fa%2F1&taskId=880801", "/hook2 url=http%3A%2F%2Fa%2F1&taskId=880801",
				"/json " + a, "/json " + b,
				"/fail " + a, "/fail " + b)));
		// The hooks skip row b, whose link is an ftp URL, and the inactive target and the engine
		// "2" target get nothing.
		assertFalse(got.stream().anyMatch(s -> s.startsWith("/hook url=ftp") || s.startsWith("/idle") || s.startsWith("/other")));
		// Row a reaches hook, hook2 and json (3), and row b reaches json (1). The 500 from fail is
		// not counted, which gives 4.
		assertEquals(4, ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), "880801"));
		List<String> logs = new ArrayList<>();
		for (Crawler_CrawlDataTable row : dao.listDataBySiteAndDate(site, 0, 10, null, null)) {
			assertEquals(1, row.getStatus());
			// Each colon followed by six or more digits is removed, leaving "targetId:result"
			// pairs to compare.
			logs.add(row.getDeployLog().replaceAll(":\\d{6,}", ""));
		}
		// Row a logs both hooks and json as 1 and fail as -1; row b logs only json and fail.
		assertTrue(logs.contains(hook + ":1;" + hook2 + ":1;" + json + ":1;" + fail + ":-1"), logs.toString());
		assertTrue(logs.contains(json + ":1;" + fail + ":-1"), logs.toString());
	}

	@Test
	void retryDeployPushesRowsStillAtStatusZeroOnce() {
		CrawlDataStore store = ctx.getDaoFactory().getCrawlDataDao();
		Long crowd = site("dep-crowd"); // more pending rows than one run reads, and no target
		for (int i = 0; i < 501; i++) {
			store.saveCrawlData(null, "[]", "http://c", "md5-crowd-" + i, crowd, 0, null, null, null);
		}
		Long site = site("dep-retry");
		// Saved at status 0 before its site has any targets, so nothing is pushed until the retry
		// job runs.
		Crawler_CrawlDataTable row = store.saveCrawlData(null,
				"[{\"name\":\"t\",\"value\":\"R\"},{\"name\":\"u\",\"value\":\"http://r/1\"}]", "http://r", "md5-retry", site, 0, null, null, null);
		target(site, "1", "1", "late", "ACTIVE", null);
		target(site, "4", "1", "latehook", "ACTIVE", "u");
		CacheHandler retry = ScheduleManager.getInstance(ctx).lookup(TaskType.RETRY_DEPOLY.name());
		// Two runs in a row; the counts below show each target reached exactly once and the row
		// left at status 1.
		retry.run(new ScheduleItem());
		retry.run(new ScheduleItem());
		assertEquals(1, got.stream().filter(s -> s.equals("/late [{\"name\":\"t\",\"value\":\"R\"},{\"name\":\"u\",\"value\":\"http://r/1\"}]")).count());
		// The hook sends only the url value, because this row has no task id to add.
		assertEquals(1, got.stream().filter(s -> s.equals("/latehook url=http%3A%2F%2Fr%2F1")).count());
		assertEquals(1, store.getDataById(row.getId()).getStatus());
	}

	@Test
	void formTargetIsKeptOnceAndGetsTheSitesNewRows() throws Exception {
		// Creates a site whose deploy URL ends in "/form1"; the second call on the same site gives
		// "/form2".
		Map<String, String> made = CronTaskServletTest.call(true, "url", "http://127.0.0.1:9/i13-form/", "dbType", "1", "deployUrl", base + "/form1");
		Long site = Long.valueOf(made.get("siteId"));
		CronTaskServletTest.call(true, "siteId", "" + site, "rulesVerId", made.get("rulesVerId"), "dbType", "1", "deployUrl", base + "/form2");
		// The site still has a single deploy target, and the new rows go to the second URL.
		assertEquals(1, ctx.getDeployInfoDao().findByGroup(site).size());
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlResults(ctx.getSiteTableService().findById(site), null, null, "http://s",
				"http://s", "[[{\"name\":\"t\",\"value\":\"F\"}]]", null, 1, 1L, null, null, false);
		assertTrue(got.contains("/form2 [{\"name\":\"t\",\"value\":\"F\"}]"), got.toString());
	}
}
