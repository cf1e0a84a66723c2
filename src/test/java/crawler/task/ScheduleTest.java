/*
 * Tests schedules through ScheduleApi, the cron schedule service, ticks of ScheduleManager and the
 * due rules of ScheduleChecker. A run is detected by counting the site's crawl data log rows. The
 * `aged` helper moves a cached item's last-run date two minutes back, so a one-minute rule is due
 * on the next tick without waiting.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_QueueTable;
import com.soso.crawler.model.Crawler_ScheduleTable;
import com.soso.crawler.model.Crawler_SiteTable;

class ScheduleTest {
	/**
	 * Milliseconds in a minute.
	 */
	static final long MIN = 60000L;

	static Long site(AppContext ctx, Integer delay) {
		Crawler_SiteTable s = new Crawler_SiteTable();
		s.setName("sched-" + System.nanoTime());
		s.setUrl("http://127.0.0.1/none");
		s.setDelay(delay);
		return ctx.getPersistenceService().save(s).getId();
	}

	static long logs(AppContext ctx, Long siteId) {
		// The tests read this count as the number of crawl runs for the site.
		return ctx.getPersistenceService().count("select from com.soso.crawler.model.Crawler_CrawlDataLogTable where siteId==" + siteId);
	}

	static ScheduleItem aged(AppContext ctx, Long id) {
		CacheService cache = ctx.getCacheManager().getScheduleItemCache();
		ScheduleItem t = cache.get(id);
		t.setDate(new Date(System.currentTimeMillis() - 2 * MIN));
		// Written back so that the manager's next tick sees the older date.
		cache.putBySync(t);
		return t;
	}

	@Test
	void apiCreatesListsUpdatesExecutesAndRemoves() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleApi api = new ScheduleApi(ctx);
		Long s = site(ctx, null);
		// The task name is stored trimmed, so "  CRAWL " becomes "CRAWL".
		Long id = api.create(1L, s, "every 9 minutes", "  CRAWL ", "DEFAULT", 1);
		String json = api.queryJsonArray(1L, s);
		assertTrue(json.contains("\"id\":" + id + ",\"scheduleTime\":\"every 9 minutes\",\"taskName\":\"CRAWL\""), json);
		// The list also holds an entry named EVERY_MINS_TASK.
		assertTrue(json.contains("\"taskName\":\"EVERY_MINS_TASK\""));
		assertTrue(api.update(1L, id, "every 8 minutes", "CRAWL", "DEFAULT", 1));
		Crawler_ScheduleTable row = ctx.getPersistenceService().findById(Crawler_ScheduleTable.class, id);
		assertEquals("every 8 minutes", row.getScheduleTime());
		assertEquals(s, row.getSiteId());
		// Runs the schedule at once: one log row appears, and lastTime is filled in as "yyyy-MM-dd
		// HH:mm:ss".
		assertTrue(api.execute(1L, s, id));
		assertEquals(1, logs(ctx, s));
		assertTrue(api.queryJsonArray(1L, s).matches(".*\"lastTime\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
		assertFalse(api.execute(1L, s, -99L));
		assertTrue(api.remove(1L, id));
		assertNull(ctx.getPersistenceService().findById(Crawler_ScheduleTable.class, id));
		// Removal also drops the id from the manager.
		assertFalse(ctx.getScheduleManager().listScheduleIds().contains(id));
	}

	@Test
	void tickRunsADueCrawlOncePerInterval() throws Exception {
		AppContext ctx = TestApp.context();
		Long s = site(ctx, 3);
		Long id = new ScheduleApi(ctx).create(1L, s, "every 1 minutes", "CRAWL", "DEFAULT", 1);
		ScheduleManager sm = ScheduleManager.getInstance(ctx);
		sm.runDueSchedules(); // first sight only sets the baseline
		assertEquals(0, logs(ctx, s));
		assertNotNull(ctx.getCacheManager().getScheduleItemCache().get(id).getDate());
		aged(ctx, id);
		sm.runDueSchedules();
		assertEquals(1, logs(ctx, s));
		// The run also copies the site's delay of 3 into the cached item.
		assertEquals(3, ctx.getCacheManager().getScheduleItemCache().get(id).getDelayMinutes());
		// Run again at once: the date was just reset, so there is no second log.
		sm.runDueSchedules();
		assertEquals(1, logs(ctx, s));
	}

	@Test
	void cronSettingsRoundTripOfTheThreeForms() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleRepository m = ctx.getCronScheduleService();
		Long s = site(ctx, null);
		// The three forms are an empty date with a time, "0000-00-00", and a fixed date. Settings
		// come back as strings, the id included.
		Long id = m.saveCrawlSchedule(s, null, "", "01:30");
		assertEquals(Map.of("cronDate", "", "cronTime", "01:30", "cronId", "" + id), m.getCronSettings(s));
		// Passing the existing id updates that row and returns the same id.
		assertEquals(id, m.saveCrawlSchedule(s, id, "0000-00-00", "20:05"));
		assertEquals(Map.of("cronDate", "0000-00-00", "cronTime", "20:05", "cronId", "" + id), m.getCronSettings(s));
		m.saveCrawlSchedule(s, id, "2030-01-02", "03:04");
		assertEquals(Map.of("cronDate", "2030-01-02", "cronTime", "03:04", "cronId", "" + id), m.getCronSettings(s));
		assertNull(m.saveCrawlSchedule(s, null, "2030-01-02", "03:04")); // same time: no second row
		// An empty time saves nothing and returns null.
		assertNull(m.saveCrawlSchedule(s, null, "", ""));
		assertEquals(1, m.queryScheduleTables(s).size());
	}

	/**
	 * Builds an item from a rule, a delay in minutes and a last run, then asks whether it is due
	 * at `now` in the default time zone.
	 */
	static boolean due(String rule, int delay, Date lastRun, Date now) {
		ScheduleItem t = new ScheduleItem("CRAWL", rule);
		t.setDelayMinutes(delay);
		t.setDate(lastRun);
		return new ScheduleChecker().isDue(t, TimeZone.getDefault(), now);
	}

	@Test
	void dateRulesAtTheirBoundaryMinuteAndSiteDelay() {
		// `now` is today at 10:30:00, so the weekday rules below can use today's name.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		Date now = c.getTime(), next = new Date(now.getTime() + MIN), in5 = new Date(now.getTime() + 5 * MIN);
		// A one-off rule naming this date and minute in "yyyy-MM-dd HH:mm" form.
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now);
		assertTrue(due(at, 0, now, now));
		assertFalse(due(at, 0, now, next));
		// A delay of 5 moves the due minute, so the rule is due at 10:35 and not at 10:30.
		assertTrue(due(at, 5, now, in5));
		assertFalse(due(at, 5, now, now));

		// Interval rules are due once the full interval has passed: 5 minutes yes, 4 no; 120
		// minutes yes, 119 no.
		assertTrue(due("every 5 minutes", 0, new Date(now.getTime() - 5 * MIN), now));
		assertFalse(due("every 5 minutes", 0, new Date(now.getTime() - 4 * MIN), now));
		assertTrue(due("every 2 hours", 0, new Date(now.getTime() - 120 * MIN), now));
		assertFalse(due("every 2 hours", 0, new Date(now.getTime() - 119 * MIN), now));
		// With no last run, a window rule is due at 10:30 inside 09:00-11:00 and not inside
		// 11:00-12:00.
		assertTrue(due("every 1 mins from 09:00 to 11:00", 0, null, now));
		assertFalse(due("every 1 mins from 11:00 to 12:00", 0, null, now));

		// Daily rules match the one-off rule: due at 10:30, not at 10:31, and due at 10:35 with a
		// delay of 5.
		assertTrue(due("every Day 10:30", 0, now, now));
		assertFalse(due("every Day 10:30", 0, now, next));
		assertTrue(due("every Day 10:30", 5, now, in5));
		// Today's English weekday name in lower case, such as "monday", matching `now`; another
		// day's name is not due.
		String today = new SimpleDateFormat("EEEE", java.util.Locale.ENGLISH).format(new Date()).toLowerCase();
		assertTrue(due("every " + today + " 10:30", 0, now, now));
		assertFalse(due("every " + (today.equals("monday") ? "friday" : "monday") + " 10:30", 0, now, now));
		// A rule in none of the known forms is not due.
		assertFalse(due("whenever", 0, now, now));
	}

	@Test
	void lockedScheduleIsNotRunUntilUnlocked() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleApi api = new ScheduleApi(ctx);
		Long s = site(ctx, null);
		Long id = api.create(1L, s, "every 1 minutes", "CRAWL", "DEFAULT", 1);
		ScheduleManager sm = ScheduleManager.getInstance(ctx);
		CacheHandler h = sm.lookup("CRAWL");
		ScheduleItem t = aged(ctx, id);
		// A second tryLock on the locked item fails, and while it is locked the tick runs nothing.
		assertTrue(h.tryLock(t));
		assertFalse(h.tryLock(t));
		sm.runDueSchedules();
		assertEquals(0, logs(ctx, s));
		assertTrue(api.resetScheduleCache(1L)); // drops the lock
		sm.runDueSchedules();
		assertEquals(1, logs(ctx, s));
		t = ctx.getCacheManager().getScheduleItemCache().get(id);
		assertTrue(h.tryLock(t));
		// Unlock succeeds once, and unlocking again returns false.
		assertTrue(h.unlock(t));
		assertFalse(h.unlock(t));
	}

	@Test
	void stopAndStartOfASitesCrawlSchedules() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleApi api = new ScheduleApi(ctx);
		Long s = site(ctx, null);
		Long id = ctx.getCronScheduleService().saveCrawlSchedule(s, null, "", "00:01");
		// Stopping drops the schedule from the manager and clears cronId in the settings; an aged
		// tick then runs nothing.
		assertTrue(api.stop(1L, s));
		assertFalse(ctx.getScheduleManager().listScheduleIds().contains(id));
		assertNull(ctx.getDaoFactory().getScheduleDao().getCronSettings(s).get("cronId"));
		aged(ctx, id);
		ScheduleManager.getInstance(ctx).runDueSchedules();
		assertEquals(0, logs(ctx, s));
		// Starting puts the same id back in both places.
		assertTrue(api.start(1L, s));
		assertTrue(ctx.getScheduleManager().listScheduleIds().contains(id));
		assertEquals("" + id, ctx.getDaoFactory().getScheduleDao().getCronSettings(s).get("cronId"));
	}

	@Test
	void scheduleUpdatedToStopRestsUntilSetBackToRun() throws Exception {
		AppContext ctx = TestApp.context();
		ScheduleApi api = new ScheduleApi(ctx);
		Long s = site(ctx, null);
		Long id = api.create(1L, s, "every 1 minutes", "CRAWL", "DEFAULT", 1);
		ScheduleManager sm = ScheduleManager.getInstance(ctx);
		// The status doubles as the expected log count: status 0 gives no run and status 1 gives
		// one run.
		for (int status : new int[] { 0, 1 }) {
			assertTrue(api.update(1L, id, "every 1 minutes", "CRAWL", "DEFAULT", status));
			aged(ctx, id);
			sm.runDueSchedules();
			assertEquals(status, logs(ctx, s));
		}
	}

	@Test
	void crawlRunsOnTheQueueOfItsSchedule() throws Exception {
		AppContext ctx = TestApp.context();
		Crawler_QueueTable queue = new Crawler_QueueTable();
		queue.setName("i15q");
		queue.setRate(1);
		queue.setRateUnit("s");
		ctx.getPersistenceService().save(queue);
		// The flush follows the save so that the task queue can use "i15q".
		ctx.getTaskQueue().flush();
		Long s = site(ctx, null);
		ctx.getUrlService().saveUrl("http://127.0.0.1:1/none", s, null);
		Long id = new ScheduleApi(ctx).create(1L, s, "every 1 minutes", "CRAWL", "i15q", 1);
		ScheduleManager sm = ScheduleManager.getInstance(ctx);
		// The first tick sets the baseline, and the aged second tick runs the crawl.
		sm.runDueSchedules();
		aged(ctx, id);
		sm.runDueSchedules();
		Long log = ctx.getCrawlDataLogDao().listTasksBySite(s, 0, 1).get(0).getId();
		assertEquals("i15q", ctx.getCrawlDataLogDao().getLogById(log).getQueueName());
		// Waits for the per-log queue ">" + logId, which carries the schedule's queue name.
		TaskQueueTest.await(() -> ctx.getTaskQueue().getQueues().get(">" + log) != null);
		assertEquals("i15q", ctx.getTaskQueue().getQueues().get(">" + log).getQueueName());
	}
}
