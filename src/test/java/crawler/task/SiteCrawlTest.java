/*
 * Drives site crawls through the site crawl handler and the task queue, with pages and a webhook
 * served by TestApp's local server. The first test crawls two pages on a log that is stopped
 * before queuing and started later. It then checks the single finish call to the hook and the
 * log's counters. The second test calls the handler three times on a paused log with a crawl limit
 * of one, checking the URL cursor, the queued task counts and the md5 bookkeeping. The third
 * covers saving, listing, finishing and deleting crawl logs and their JSON views.
 */
package crawler.task;

import static crawler.task.TaskQueueTest.await;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;

class SiteCrawlTest {

	/**
	 * A page with the h2.t element that the site's rule reads as "title".
	 */
	private static String page(String title) {
		return "<html><body><h2 class=\"t\">" + title + "</h2></body></html>";
	}

	@Test
	void siteCrawlFinishesItsLogAndCallsTheWebhook() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = TestApp.serve(Map.of("/i6/a.html", page("i6 first"), "/i6/b.html", page("i6 second")));
		TaskQueueManager tq = ctx.getTaskQueue();
		// Saved so that the finally block can restore it after it is set to 0 below.
		int timeout = tq.getTimeoutMinutes();
		try {
			BlockingQueue<String> calls = TaskQueueTest.hook(server);
			String base = TestApp.base(server);
			// The start URL is a.html, with one rule taking the text of h2.t and the hook URL
			// last; the returned map holds the new siteId.
			Map<String, String> made = ctx.getServices().getCrawlRulesService().createSite(new PluginRecord(base + "/i6/a.html",
					null, null, "[{\"name\":\"title\",\"selectExpress\":\"h2.t\",\"selectType\":\"text\"}]", null, null, null,
					false, null, null, null, base + "/hook"), new CrawlTaskBuilder());
			Long siteId = Long.valueOf(made.get("siteId"));
			assertEquals("i14_test", ctx.getServices().getCrawlRulesService().createSite(new PluginRecord("http://i14.test", null, null,
					null, null, null, null, false, null, null, null, null), new CrawlTaskBuilder()).get("name"));
			// A second URL, so the crawl covers two pages.
			ctx.getCrawlUrlDao().saveUrl(base + "/i6/b.html", siteId, null);
			Long logId = ctx.getCrawlDataLogDao().addTask(siteId, "CRAWL", "DEFAULT");
			tq.setTimeoutMinutes(0);
			tq.stopTask("DEFAULT", logId); // stopped before its tasks are queued: nothing ends until it is started
			ctx.getDaoFactory().getSiteCrawlHandler().enqueueSiteCrawl(siteId, null, logId);
			// Nothing reaches the hook within 3 seconds while the log is stopped, and the log
			// stays open.
			assertNull(calls.poll(3, TimeUnit.SECONDS));
			assertFalse(ctx.getCrawlDataLogDao().getLogById(logId).getIsFinished());
			tq.startTask("DEFAULT", logId);
			String call = calls.poll(20, TimeUnit.SECONDS);
			assertNotNull(call);
			// A hook call is recorded as "method|user agent|body". Parentheses in the agent become
			// "." so they are not read as regex groups, and the body is finishDate in digits plus
			// dataCount=2.
			assertTrue(call.matches("POST\\|" + ctx.getConfig().getHttpRequestUserAgent().replaceAll("[()]", ".")
					+ "\\|finishDate=\\d+&dataCount=2"), call);
			Crawler_CrawlDataLogTable log = ctx.getCrawlDataLogDao().getLogById(logId);
			assertTrue(log.getIsFinished());
			// Two URLs in, two out and two data rows, one for each page.
			assertEquals(2, log.getUrlQueueIn());
			assertEquals(2, log.getUrlQueueOut());
			assertEquals(2, log.getDataCount());
			// The finish date is also kept as the FINISHEDDATE setting under the log id.
			assertEquals(log.getFinishDate(), ctx.getServices().getCdlcSettings().getValue("" + logId, "FINISHEDDATE"));
			assertEquals(2, ctx.getCounterStore().getCount(SiteStatistics.URL_FETCHED, "" + siteId));
			// The hook is called only once.
			assertNull(calls.poll(2, TimeUnit.SECONDS));
		} finally {
			tq.setTimeoutMinutes(timeout);
			server.stop(0);
		}
	}

	/**
	 * Calls the handler directly with a webhook message holding siteId, empty when null, and
	 * crawlDataLogId.
	 */
	private static void handle(AppContext ctx, Long siteId, Long logId) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("siteId", siteId == null ? "" : "" + siteId);
		p.put("crawlDataLogId", "" + logId);
		ctx.getDaoFactory().getSiteCrawlHandler().handle(WebhookMessage.builder().params(p).build());
	}

	@Test
	void siteCrawlPagesByCursorAndFinishesTheLog() throws Exception {
		AppContext ctx = TestApp.context();
		PersistenceService ps = ctx.getPersistenceService();
		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setName("i6-cursor");
		// A limit of one makes each handler call queue a single URL.
		site.setCrawlNumLimit(1);
		ps.save(site);
		Long siteId = site.getId();
		Long u1 = ctx.getCrawlUrlDao().saveUrl("http://127.0.0.1:1/c1", siteId, null);
		// Keeps the two URLs from sharing a save time.
		Thread.sleep(5);
		ctx.getCrawlUrlDao().saveUrl("http://127.0.0.1:1/c2", siteId, null);
		Crawler_CrawlUrlTable row = ps.getById(Crawler_CrawlUrlTable.class, u1);
		// After the crawl the new md5 becomes the old one and the update count is 1, as checked
		// below.
		row.setNewMd5Digest("md5-new");
		ctx.getCrawlUrlDao().update(row);
		TaskQueueManager tq = ctx.getTaskQueue();
		CrawlDataLogDao logs = ctx.getCrawlDataLogDao();
		Long logId = logs.addTask(siteId, "CRAWL", "DEFAULT");
		tq.stopTask("DEFAULT", logId); // paused: the tasks stay queued
		// Expected countUrls after each call is 1, then 2, then 0. The queue holds 1, then 2, and
		// the third call adds nothing.
		int[] cursors = {1, 2, 0};
		for (int i = 0; i < 3; i++) {
			handle(ctx, siteId, logId);
			assertEquals(cursors[i], ctx.getCrawlUrlDao().countUrls(siteId));
			assertEquals(i == 0 ? 1 : 2, tq.getCount(tq.getQueues().get(">" + logId)));
			assertFalse(logs.getLogById(logId).getIsFinished()); // its tasks wait in the paused queue
		}
		// Two URLs were queued in all for this log.
		assertEquals(2, ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_IN.name(), "" + logId));
		row = ps.getById(Crawler_CrawlUrlTable.class, u1);
		assertEquals("md5-new", row.getOldMd5Digest());
		assertEquals(1, row.getMd5DigestUpdateCount());
		// a site without URLs finishes at once; an unknown or missing site is refused
		Crawler_SiteTable empty = new Crawler_SiteTable();
		empty.setName("i6-empty");
		ps.save(empty);
		Long emptyLog = logs.addTask(empty.getId(), "CRAWL", "DEFAULT");
		// A site with no URLs finishes its log at once.
		handle(ctx, empty.getId(), emptyLog);
		assertTrue(logs.getLogById(emptyLog).getIsFinished());
		assertThrows(BusinessException.class, () -> handle(ctx, 6_999_998L, logId));
		assertThrows(BusinessException.class, () -> handle(ctx, null, logId));
	}

	@Test
	void crawlLogsAsJson() throws Exception {
		AppContext ctx = TestApp.context();
		CrawlDataLogManager api = ctx.getDaoFactory().getCrawlLogDao();
		CrawlDataLogDao logs = ctx.getCrawlDataLogDao();
		long siteId = 6_000_003L;
		// Counts logs over all sites before adding any, because other tests also add logs.
		int all = api.countLogs(null);
		Long first = logs.addTask(siteId, "CRAWL", "DEFAULT");
		assertEquals(1, api.countLogs(siteId));
		Crawler_CrawlDataLogTable second = new Crawler_CrawlDataLogTable();
		second.setSiteId(siteId);
		// saveTask inserts a new log and returns its id; saving it again below updates it.
		Long secondId = logs.saveTask(second);
		assertEquals(all + 2, api.countLogs(null));
		second.setTaskName("RENAMED");
		logs.saveTask(second);
		assertEquals("RENAMED", logs.getLogById(secondId).getTaskName());
		assertTrue(logs.listPendingTasks(0, 1000).stream().anyMatch(l -> l.getId().equals(secondId)));
		// Status -1 takes the log out of the pending list.
		logs.updateStatus(secondId, -1);
		assertFalse(logs.listPendingTasks(0, 1000).stream().anyMatch(l -> l.getId().equals(secondId)));
		assertEquals(2, logs.listTasksBySite(siteId, 0, 10).size());
		assertTrue(api.buildLogPageJson(siteId, 0, 10).contains("\"taskName\":\"RENAMED\""));
		// There is no finished log yet, so there is no recent JSON.
		assertNull(api.buildRecentLogJson(siteId));
		Date done = new Date(1_700_000_000_000L);
		logs.finishTask(first, done);
		// Only the finished log shows, with its date as "MM-dd HH:mm"; the status JSON uses the
		// configured pattern.
		String recent = api.buildRecentLogJson(siteId);
		assertTrue(recent.contains("\"id\":" + first + ",") && !recent.contains("\"id\":" + secondId + ","), recent);
		assertTrue(recent.contains("\"finishDate\":\"" + new SimpleDateFormat("MM-dd HH:mm").format(done) + "\""), recent);
		String status = api.buildStatusJson(siteId, new Long[] {first});
		assertTrue(status.contains("\"finishDate\":\"" + new SimpleDateFormat(ctx.getConfig().getDatePattern()).format(done)), status);
		// After deleting, one log is left for the site.
		assertTrue(api.deleteLog(secondId));
		assertNull(logs.getLogById(secondId));
		assertEquals(1, logs.listTasksBySite(siteId, 0, 10).size());
	}
}
