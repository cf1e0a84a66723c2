/*
 * Checks the data export servlet and two backup table importers. export() maps a query string onto
 * mocked request parameters, runs doGet and returns what was written. The export test stores one
 * data row with json and rss field mappings, then checks the JSON output, the escaped RSS feed and
 * the 400 answers for a bad site id or format. The import test feeds duplicate rows and compares
 * the refreshed counts with the table sizes.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.util.*;

import javax.servlet.http.*;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.*;

/** The data export servlet (JSON, RSS) and the backup import of the queue and crawl-bot tables. */
class DataJobsTest {

	String export(String query, HttpServletResponse res) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Each pair must contain =, and a parameter that is not given returns null from the mock.
		for (String p : query.split("&")) {
			when(req.getParameter(p.split("=")[0])).thenReturn(p.split("=")[1]);
		}
		StringWriter out = new StringWriter();
		when(res.getWriter()).thenReturn(new PrintWriter(out));
		new DataExportServlet().doGet(req, res);
		return out.toString();
	}

	@Test
	void exportAnswersTheSiteDataAsJsonOrRss() throws Exception {
		AppContext ctx = TestApp.context();
		Crawler_SiteTable s = new Crawler_SiteTable();
		s.setName("R&D <feed>");
		Long site = ctx.getPersistenceService().save(s).getId();
		// One row with the fields t, u and x and no URL id; x is in neither field mapping below.
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlData(null, "[{\"name\":\"t\",\"value\":\"A & <b>\"},"
				+ "{\"name\":\"u\",\"value\":\"http://a\"},{\"name\":\"x\",\"value\":\"-\"}]", "http://a", "md5-exp", site, 0, null, null, null);
		// The json mapping renames t and u to title and link. The rss mapping goes the other way,
		// from feed field to data field.
		ctx.getFieldMappingService().saveRss(site, null, "json", Map.of("t", "title", "u", "link"));
		ctx.getFieldMappingService().saveRss(site, null, "rss", Map.of("title", "t", "link", "u"));

		HttpServletResponse res = mock(HttpServletResponse.class);
		// JSON keeps the raw text, drops the unmapped x and adds the row id as a string of digits.
		assertTrue(export("siteId=" + site + "&format=json", res).matches("\\[\\{\"id\":\"\\d+\",\"title\":\"A & <b>\",\"link\":\"http://a\"}]"));
		verify(res).setContentType("application/json;charset=utf-8");
		res = mock(HttpServletResponse.class);
		String rss = export("siteId=" + site + "&format=rss", res);
		verify(res).setContentType("text/xml");
		// RSS escapes &, < and > in both the site name and the item title, and the description
		// stays empty.
		assertTrue(rss.contains("<rss version=\"2.0\">\n<channel>\n<title>R&amp;D &lt;feed&gt;</title>"), rss);
		assertTrue(rss.contains("<item>\n<title>A &amp; &lt;b&gt;</title>\n<link>http://a</link>\n<description></description>"), rss);
		for (String bad : new String[] { "siteId=x", "siteId=" + site + "&format=csv" }) {
			res = mock(HttpServletResponse.class);
			export(bad, res);
			// A non-numeric site id and an unknown format are each answered with status 400.
			verify(res).sendError(eq(400), anyString());
		}
	}

	@Test
	void backupImportSkipsRowsAlreadyPresentAndCountsRows() throws Exception {
		AppContext ctx = TestApp.context();
		QueueTableInitializer queues = new QueueTableInitializer();
		String q = "{\"name\":\"I8Q\",\"rate\":2,\"rateUnit\":\"s\",\"bucketSize\":1,\"maxConcurrent\":1}";
		// Two identical queue rows in one call, and the same row in a second call, leave one
		// stored row, and the queue is registered in the task queue.
		queues.importTables("[" + q + "," + q + "]", 1L, null);
		queues.importTables("[" + q + "]", 1L, null);
		assertEquals(1, ctx.getPersistenceService().count("select from " + QueueTableInitializer.TABLE_NAME + " where name=='I8Q'"));
		assertNotNull(ctx.getTaskQueue().getQueues().get("I8Q"));

		CrawlBotTableHandler bots = new CrawlBotTableHandler();
		String b = "{\"name\":\"b\",\"url\":\"http://i8bot\",\"rate\":";
		// Bot rows with the same name and URL differ only by rate: two rows at rate 3 and one at 4
		// give two stored rows.
		bots.importTables("[" + b + "3}," + b + "3}," + b + "4}]", 1L, null);
		assertEquals(2, ctx.getPersistenceService().count("select from " + bots.getTableName() + " where url=='http://i8bot'"));

		Map<String, Integer> counts = new HashMap<>();
		for (CrawlBotTableOps ops : new CrawlBotTableOps[] { queues, bots }) {
			// With true, the map gets the table's row count under the table name; with false, that
			// entry is removed.
			ops.refreshCache(null, null, counts, true);
			assertEquals(ctx.getPersistenceService().count("select from " + ops.getTableName()), (long) counts.get(ops.getTableName()));
			ops.refreshCache(null, null, counts, false);
			assertFalse(counts.containsKey(ops.getTableName()));
		}
	}
}
