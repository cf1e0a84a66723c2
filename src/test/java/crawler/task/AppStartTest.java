/*
 * Starts the shared test app and checks it end to end: the context runs, the DEFAULT queue and the
 * member JSON-RPC bridge exist, the persistence store saves, finds and queries models, and bridge
 * calls reach plugin configs, HTTP requests and table imports.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_SiteTable;

class AppStartTest {

	@Test
	void startBuildsTheContextAndTheStoreKeepsModels() throws Exception {
		AppContext ctx = TestApp.context();
		assertTrue(ctx.isRunning());
		// Start-up has to have created the DEFAULT queue.
		assertNotNull(ctx.getTaskQueue().getQueues().get("DEFAULT"));
		assertNotNull(AppProvider.getInstance().getMemberBridge());

		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setName("start-test");
		site.setUrl("http://127.0.0.1/start");
		ctx.getPersistenceService().save(site);
		// Saving assigns the id on the same object that was passed in.
		assertNotNull(site.getId());

		Crawler_SiteTable byId = ctx.getPersistenceService().getById(Crawler_SiteTable.class, site.getId());
		assertEquals("start-test", byId.getName());
		List<?> found = ctx.getPersistenceService().query(
				"select from com.soso.crawler.model.Crawler_SiteTable where name == p parameters String p", "start-test");
		assertEquals(1, found.size());
		assertEquals(site.getId(), ((Crawler_SiteTable) found.get(0)).getId());
		// An id that was never saved gives null rather than an error.
		assertNull(ctx.getPersistenceService().getById(Crawler_SiteTable.class, -1L));
	}

	/**
	 * Wraps the method and its parameters in a JSON-RPC request with id 1 and calls the member
	 * bridge with no extra arguments; params must already be JSON array text, and the reply comes
	 * back as its JSON string.
	 */
	static String rpc(String method, String params) throws Exception {
		return AppProvider.getInstance().getMemberBridge().call(new Object[0],
				new JSONObject("{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}")).toString();
	}

	@Test
	void memberBridgeServesPluginConfigsLoginRequestsAndBackupImport() throws Exception {
		AppContext ctx = TestApp.context();
		Long plugin = ctx.getPluginService().addPlugin("/", "b.jar", "x.B", "i12cfg", "4", null, null, null, "b", 1).getId();
		String id = rpc("pluginConfigService.insertByQuery", "[{\"pluginId\":" + plugin + ",\"name\":\"i12c\",\"text\":\"t\"}]");
		// The new config's id is read from the reply's result field.
		id = new JSONObject(id).get("result").toString();
		assertTrue(rpc("pluginConfigService.findById", "[" + id + "]").contains("\"name\":\"i12c\""));
		assertTrue(rpc("pluginConfigService.listAll", "[]").contains("\"name\":\"i12c\""));
		assertTrue(rpc("httpRequestDaoImpl.insert", "[{\"siteId\":881202,\"type\":3,\"url\":\"http://l\"}]").contains("\"result\":"));
		assertEquals("http://l", ((java.util.Map<?, ?>) ctx.getHttpRequestService().findRequests(881202L, 3).get(0)).get("url"));
		// The imported table list is a JSON string inside the params array, so its quotes are
		// escaped twice, once for Java and once for JSON.
		rpc("queueTableInitializer.importTables", "[\"[{\\\"name\\\":\\\"i12q\\\",\\\"rate\\\":1}]\",1,null]");
		rpc("crawlBotTableHandler.importTables", "[\"[{\\\"url\\\":\\\"http://i12bot\\\",\\\"rate\\\":1}]\",1,null]");
		// Exactly one row each shows that both imports stored their single entry.
		assertEquals(1, ctx.getPersistenceService().count("select from " + QueueTableInitializer.TABLE_NAME + " where name=='i12q'"));
		assertEquals(1, ctx.getPersistenceService().count("select from " + CrawlBotTableHandler.TABLE_NAME + " where url=='http://i12bot'"));
	}
}
