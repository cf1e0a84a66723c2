/*
 * Tests the task queue manager and event bus on the shared app context. They cover queue rates and
 * the interval and batch derived from them, a crawl log's own queue from stop through start to
 * finish, dispatch by job type, and the running counter of a page job. All tests share one context
 * and one QueueEventBus, so the DEFAULT queue and the timeout setting carry over between tests.
 * The await helper polls up to 200 times at 100 ms each, about 20 s, before it fails.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_QueueTable;
import com.sun.net.httpserver.HttpServer;

class TaskQueueTest {

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// The condition is checked once more after the loop, so a timeout fails as an assertion
		// instead of passing quietly.
		assertTrue(done.getAsBoolean());
	}

	/** Adds a webhook receiver at /hook: each POST gives "User-Agent|body". */
	static BlockingQueue<String> hook(HttpServer server) {
		BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		server.createContext("/hook", ex -> {
			// Each entry starts with the request method, so it reads "method|User-Agent|body".
			calls.add(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		return calls;
	}

	@Test
	void queuesOfXmlAndTableAndTheirRates() throws Exception {
		TaskQueueManager tq = TestApp.context().getTaskQueue();
		QueueTask def = tq.getQueues().get("DEFAULT");
		// A rate of 5 per second gives 1-second ticks with batches of 5.
		assertEquals("5/s", def.getRate());
		assertEquals(1, def.getIntervalSeconds());
		assertEquals(5, def.getBatchSize());
		assertEquals(5, def.getMaxConcurrent());
		Crawler_QueueTable row = new Crawler_QueueTable();
		row.setName("i6-slow");
		row.setRate(30);
		row.setRateUnit("m");
		TestApp.context().getPersistenceService().save(row);
		// The row is only saved, so flush is needed before getQueues sees the new queue.
		tq.flush();
		QueueTask slow = tq.getQueues().get("i6-slow");
		assertEquals("30/m", slow.getRate());
		// 30 per minute is one task every 60/30 = 2 seconds, one at a time.
		assertEquals(2, slow.getIntervalSeconds());
		assertEquals(1, slow.getBatchSize());
		QueueTask q = tq.createQueue("q", "2/h", null, null, null, null, null, true, true, false);
		// 2 per hour is one task every 3600/2 = 1800 seconds.
		assertEquals(1800, q.getIntervalSeconds());
		q = tq.createQueue("q", "100/m", null, null, null, null, null, true, true, false);
		assertEquals(1, q.getIntervalSeconds());
		// 100 per minute is about 1.67 tasks a second, so the test expects 1-second ticks with
		// batches of 2.
		assertEquals(2, q.getBatchSize());
		// With no rate, the queue falls back to 1-second ticks and single tasks.
		q = tq.createQueue("q", null, null, null, null, null, null, true, true, false);
		assertEquals(1, q.getIntervalSeconds());
		assertEquals(1, q.getBatchSize());
		// a crawl log's copy: keyed name, same store queue, not persistent
		QueueTask copy = def.copy();
		copy.setKey(7L);
		// The copy is named ">" plus its key. The crawl-log test looks up its queue by that name.
		assertEquals(">7", copy.getName());
		assertEquals("DEFAULT", copy.getQueueName());
		assertFalse(copy.isPersistent());
		assertEquals("DEFAULT", def.getName());
	}

	@Test
	void crawlLogQueuePausedStartedAndFinishedWhenIdle() throws Exception {
		AppContext ctx = TestApp.context();
		TaskQueueManager tq = ctx.getTaskQueue();
		CrawlDataLogDao logs = ctx.getCrawlDataLogDao();
		// A site id kept apart from the other tests, so countRunningTasks counts only this log.
		long siteId = 6_000_001L;
		Long logId = logs.addTask(siteId, "CRAWL", "DEFAULT");
		assertEquals(0, tq.getTaskStatus(null, logId));
		// The log is stopped before its URL is queued, so the task stays in the queue and can be
		// counted.
		assertTrue(tq.stopTask("DEFAULT", logId));
		// Port 1 on the local host serves nothing, so the fetch itself fails, but the URL still
		// counts as taken out.
		ctx.getTaskProducer().getQueueSender().enqueue(siteId, null, null, "http://127.0.0.1:1/none", false, false,
				null, null, "DEFAULT", logId, 0, 0, null);
		QueueTask queue = tq.getQueues().get(">" + logId);
		assertEquals(1, tq.getCount(queue));
		assertEquals(1, tq.getTaskStatus(null, logId)); // stopped, but holds a task
		int timeout = tq.getTimeoutMinutes();
		try {
			assertTrue(tq.startTask("DEFAULT", logId));
			assertEquals(1, tq.getTaskStatus(null, logId));
			// A running log has status -1, and a finished log has status 1.
			assertEquals(-1, logs.getLogById(logId).getStatus());
			assertEquals(1, logs.countRunningTasks(siteId, "CRAWL"));
			// The test waits until the one queued URL has been taken out.
			await(() -> ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), "" + logId) == 1);
			// A timeout of 0 lets the now idle queue be finished at once instead of after the
			// configured minutes.
			tq.setTimeoutMinutes(0);
			await(() -> logs.getLogById(logId).getIsFinished());
		} finally {
			// The context is shared, so the timeout must be restored even when an assertion fails.
			tq.setTimeoutMinutes(timeout);
		}
		await(() -> tq.getTaskStatus(null, logId) == 0);
		// A finished log's queue is removed from the manager.
		assertNull(tq.getQueues().get(">" + logId));
		Crawler_CrawlDataLogTable log = logs.getLogById(logId);
		assertEquals(1, log.getUrlQueueIn());
		assertEquals(1, log.getUrlQueueOut());
		assertEquals(1, log.getStatus());
		assertEquals(0, logs.countRunningTasks(siteId, "CRAWL"));
	}

	@Test
	void dispatchRunsTheJobOfTheTaskType() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = TestApp.serve(Map.of());
		try {
			BlockingQueue<String> calls = hook(server);
			QueueTask queue = ctx.getTaskQueue().getQueues().get("DEFAULT");
			WebhookMessage msg = WebhookMessage.builder().type(JobType.WEBHOOKS).params(Map.of("url",
					TestApp.base(server) + "/hook", "finishDate", "1000", "dataCount", "3", "interval", "60")).build();
			QueueEventBus.getInstance().dispatch(queue, new TaskRequest("", new TaskInfo("DEFAULT", "DEFAULT", null,
					JobType.WEBHOOKS), JsonUtil.toJson(msg).getBytes(StandardCharsets.UTF_8)));
			assertEquals("POST|" + ctx.getConfig().getHttpRequestUserAgent() + "|finishDate=1000&dataCount=3&interval=60",
					calls.poll(10, TimeUnit.SECONDS));
			// queued webhook: through the DEFAULT queue, without interval
			ctx.getDaoFactory().getWebhookNotifier().queueWebhook(1L, TestApp.base(server) + "/hook", new java.util.Date(2000), 4, null);
			assertEquals("POST|" + ctx.getConfig().getHttpRequestUserAgent() + "|finishDate=2000&dataCount=4",
					calls.poll(10, TimeUnit.SECONDS));
			// a site crawl of an unknown site fails inside its task; the queue goes on
			msg = WebhookMessage.builder().type(JobType.CRAWL_URL).params(Map.of("siteId", "6999999")).build();
			QueueEventBus.getInstance().dispatch(queue, new TaskRequest("", new TaskInfo("DEFAULT", "DEFAULT", null,
					JobType.CRAWL_URL), JsonUtil.toJson(msg).getBytes(StandardCharsets.UTF_8)));
			// dispatch runs on the test thread and returns after the job, so a failed job must
			// still bring the running count back to 0.
			assertEquals(0, QueueEventBus.getInstance().getRunningCount(queue));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aPageJobCountsAsRunningWhileItIsFetched() throws Exception {
		AppContext ctx = TestApp.context();
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = TestApp.serve(Map.of());
		// The handler holds the response until the latch opens, which keeps the fetch in progress
		// while the counter is read.
		server.createContext("/slow", x -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		Long site = CrawlTest.site(ctx, TestApp.base(server) + "/slow", CrawlTest.RULES).getId();
		// The log id is used only as the key of the counters and the queue name; no log row is
		// added for it.
		long log = 881501L;
		byte[] param = ("{\"ruleId\":\"" + site + "\",\"url\":\"" + TestApp.base(server) + "/slow\"}").getBytes(StandardCharsets.UTF_8);
		// The dispatch runs on its own thread because it blocks until the slow fetch ends.
		Thread job = new Thread(() -> QueueEventBus.getInstance().dispatch(ctx.getTaskQueue().getQueues().get("DEFAULT"),
				new TaskRequest("", new TaskInfo(">" + log, "DEFAULT", log, JobType.CRAWL_DATA), param)));
		job.start();
		await(() -> ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), "" + log) == 1);
		answer.countDown();
		job.join();
		// After join the job has ended, so its running count must have dropped back to 0.
		assertEquals(0, ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), "" + log));
		server.stop(0);
	}
}
