package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.Crawler_SiteTable;

class AppStartTest {

	@Test
	void startBuildsTheContextAndTheStoreKeepsModels() throws Exception {
		AppContext ctx = TestApp.context();
		assertTrue(ctx.isRunning());
		assertNotNull(ctx.getTaskQueue().getQueues().get("DEFAULT"));
		assertNotNull(AppProvider.getInstance().getMemberBridge());

		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setName("start-test");
		site.setUrl("http://127.0.0.1/start");
		ctx.getPersistenceService().save(site);
		assertNotNull(site.getId());

		Crawler_SiteTable byId = ctx.getPersistenceService().getById(Crawler_SiteTable.class, site.getId());
		assertEquals("start-test", byId.getName());
		List<?> found = ctx.getPersistenceService().query(
				"select from com.soso.crawler.model.Crawler_SiteTable where name == p parameters String p", "start-test");
		assertEquals(1, found.size());
		assertEquals(site.getId(), ((Crawler_SiteTable) found.get(0)).getId());
		assertNull(ctx.getPersistenceService().getById(Crawler_SiteTable.class, -1L));
	}
}
