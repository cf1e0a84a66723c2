/*
 * Runs the crawl services end to end, mostly against local HTTP servers that the tests start
 * themselves. page() builds list pages with one title link per item and a next link, site() stores
 * a site and imports its rules, and rows() reads the stored data sorted. The tests cover a paged
 * crawl with its page limit and duplicate check, and the data store's read and deploy-log calls.
 * They also cover the rule-test API on a URL or on raw markup, the editor servlets driven through
 * mocked requests, login cookies and charsets, and a scheduled crawl that must log in first.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import javax.servlet.http.*;

import org.junit.jupiter.api.Test;

import com.soso.crawler.model.*;
import com.soso.plugin.bo.HttpCookieBo;
import com.sun.net.httpserver.HttpServer;

/** The crawl jobs as the start wires them: crawl a URL, read the data, rule tests, editor pages, login cookies. */
class CrawlTest {
	/**
	 * title comes from each list link and Next from the href of a.n. The next-link expression is
	 * built from Next, and the page limit is two.
	 */
	static final String RULES = "[{name:'title',searchMode:'csspath',selectExpress:'li a'},"
			+ "{name:'Next',labelType:'2',searchMode:'csspath',selectExpress:'a.n',selectAttr:'href'},"
			+ "{name:'SYS_VAR_NEXTLINKEXPRESS',labelType:'2',searchMode:'label',labelCombination:'${Next}'},"
			+ "{name:'SYS_VAR_NEXTPAGEMAXTIMES',labelType:'2',searchMode:'label',defaultValue:'2'}]";

	/**
	 * Each title is both the link text and a root-relative href: page("/p2", "A1") gives <li><a
	 * href='/A1'>A1</a></li> and a next link to /p2. The head script lets tests check script
	 * stripping and the raw source view.
	 */
	static String page(String next, String... titles) {
		StringBuilder sb = new StringBuilder("<html><head><script>var s=1;</script></head><body><ul>");
		for (String t : titles) {
			sb.append("<li><a href='/").append(t).append("'>").append(t).append("</a></li>");
		}
		return sb.append("</ul><a class='n' href='").append(next).append("'>next</a></body></html>").toString();
	}

	/**
	 * The name takes System.nanoTime, so each call gets a distinct site name.
	 */
	static Crawler_SiteTable site(AppContext ctx, String url, String rules) {
		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setName("i4-" + System.nanoTime());
		site.setUrl(url);
		ctx.getPersistenceService().save(site);
		assertTrue(new CrawlRulesApi(ctx).importRules(1L, site.getId(), null, rules));
		return site;
	}

	static List<String> rows(AppContext ctx, Long siteId) {
		List<String> list = new ArrayList<>();
		// Reads at most 50 rows from offset 0 with no date range; a null list counts as empty.
		List<Crawler_CrawlDataTable> data = ctx.getDaoFactory().getCrawlDataDao().listDataBySiteAndDate(siteId, 0, 50, null, null);
		for (Crawler_CrawlDataTable d : data == null ? List.<Crawler_CrawlDataTable>of() : data) {
			list.add(d.getData().getValue());
		}
		// Sorting makes the comparisons independent of storage order.
		Collections.sort(list);
		return list;
	}

	@Test
	void crawlUrlFollowsTheNextLinkUpToMaxPagesStoresEachRowOnceAndCountsFailures() throws Exception {
		AppContext ctx = TestApp.context();
		// p1 links to /p2, p2 to the relative p3, and p3 to /p4, which the server does not serve.
		HttpServer server = TestApp.serve(Map.of("/p1", page("/p2", "A1", "A2"), "/p2", page("p3", "B1"), "/p3", page("/p4", "C1")));
		String base = TestApp.base(server);
		Crawler_SiteTable site = site(ctx, base + "/p1", RULES);
		Crawler_CrawlUrlTable url = new Crawler_CrawlUrlTable();
		url.setSiteId(site.getId());
		url.setUrl(base + "/p1");
		ctx.getPersistenceService().save(url);
		CrawlParamBo param = new CrawlParamBo();
		param.setRuleId(String.valueOf(site.getId()));
		param.setRequestId(url.getId());
		param.setUrl(base + "/p1");
		ctx.getCrawlService().crawlUrl(param);
		List<String> first = rows(ctx, site.getId());
		// The two-page limit stops after p1 and p2: A1, A2 and B1 are stored, and C1 from p3 is
		// not.
		assertEquals(3, first.size(), first.toString());
		assertTrue(first.get(0).contains("\"A1\"") && first.get(1).contains("\"A2\"") && first.get(2).contains("\"B1\""));
		// The crawl stores a digest on the URL record, and a second crawl of the same pages adds
		// no rows.
		assertNotNull(ctx.getPersistenceService().getById(Crawler_CrawlUrlTable.class, url.getId()).getNewMd5Digest());
		ctx.getCrawlService().crawlUrl(param);
		assertEquals(first, rows(ctx, site.getId()));

		// A URL that the server does not serve raises the failure counter by exactly one.
		int failures = ctx.getCountService().getCount(CounterKey.SPIDER_URL_FAILURE_COUNT.name(), null);
		param.setUrl(base + "/missing");
		ctx.getCrawlService().crawlUrl(param);
		assertEquals(failures + 1, ctx.getCountService().getCount(CounterKey.SPIDER_URL_FAILURE_COUNT.name(), null));

		// a crawl of one page (no next link) reports its end in its log
		List<String> logs = Collections.synchronizedList(new ArrayList<>());
		// Collects each message published on the crawler.task logger; it is removed right after
		// the single crawl.
		java.util.logging.Handler h = new java.util.logging.StreamHandler() {
			public void publish(java.util.logging.LogRecord r) { logs.add(r.getMessage()); }
		};
		java.util.logging.Logger.getLogger("crawler.task").addHandler(h);
		// A new site whose only rule has no next link, so the crawl ends after p3.
		param.setRuleId("" + site(ctx, base + "/p3", "[{name:'t',searchMode:'csspath',selectExpress:'li a'}]").getId());
		param.setUrl(base + "/p3");
		ctx.getCrawlService().crawlUrl(param);
		java.util.logging.Logger.getLogger("crawler.task").removeHandler(h);
		assertTrue(logs.stream().anyMatch(m -> m.startsWith("Crawl log") && m.contains("/p3:") && m.contains("logEnd=end")), "" + logs);
		server.stop(0);
	}

	@Test
	void crawlDataReads() throws Exception {
		AppContext ctx = TestApp.context();
		CrawlDataStore store = ctx.getDaoFactory().getCrawlDataDao();
		// The site id comes from nanoTime rather than a stored site, and the data store accepts
		// it.
		Long siteId = System.nanoTime();
		Long urlId = ctx.getUrlService().saveUrl("http://127.0.0.1/r", siteId, null);
		Crawler_CrawlDataTable one = store.saveCrawlData(urlId, "[1]", "http://127.0.0.1/r", "m1", siteId, 0, null, null, null);
		// The pause gives the two rows different create dates, which the date-range query below
		// tells apart.
		Thread.sleep(20);
		Crawler_CrawlDataTable two = store.saveCrawlData(urlId, "[2]", "http://127.0.0.1/r", "m2", siteId, 0, null, null, null);
		// An unknown id throws rather than returning null.
		assertThrows(BusinessException.class, () -> store.getDataById(-7L));
		assertEquals("[1]", store.getDataWithContent(one.getId()).getData().getValue());
		assertEquals(2, store.getDataByIds(new Long[] { one.getId(), two.getId() }).size());
		assertEquals(2, store.listPendingData(siteId, 0, 10).size());
		assertEquals("[2]", store.getLatestDataBySite(siteId).getData().getValue());
		// The list is newest first, so the second row comes first.
		assertEquals(two.getId(), store.listDataBySiteAndDate(siteId, 0, 10, null, null).get(0).getId());
		// A 10 ms window from the first row's create date holds only that row; the 20 ms pause
		// keeps the second row outside it.
		assertEquals(1, store.listDataBySiteAndDate(siteId, 0, 10, one.getCreateDate(), new Date(one.getCreateDate().getTime() + 10)).size());
		Map<Long, String> cache = new HashMap<>();
		// resolveWithCache returns the URL for the id and stores it in the map it is given.
		assertEquals("http://127.0.0.1/r", store.resolveWithCache(cache, urlId));
		assertEquals("http://127.0.0.1/r", cache.get(urlId));
		// A deploy log entry begins with the deploy id and the status, e.g. 7:1:, whether it is
		// written by row id or by the row object.
		store.appendDeployLogById(one.getId(), 7L, 1);
		store.appendDeployLog(two, 8L, -1);
		assertTrue(store.getDataById(one.getId()).getDeployLog().startsWith("7:1:"));
		assertTrue(store.getDataById(two.getId()).getDeployLog().startsWith("8:-1:"));
		// Once both rows have deploy log entries, listPendingData returns null rather than an
		// empty list.
		assertNull(store.listPendingData(siteId, 0, 10));
	}

	@Test
	void ruleTestsOnAPageAndOnMarkup() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = TestApp.serve(Map.of("/t1", page("t2", "A1", "A2")));
		String url = TestApp.base(server) + "/t1";
		Long siteId = site(ctx, url, RULES).getId();
		CrawlRulesApi api = new CrawlRulesApi(ctx);
		String markup = page("/m2", "M1");
		// crawlTest fetches the URL and prints the data lines and the next link resolved against
		// the server base.
		String text = api.crawlTest(1L, siteId, null, url, null);
		assertTrue(text.contains("Data:[title>A2]") && text.contains(TestApp.base(server) + "/t2"), text);
		// Given markup instead of a URL, the same call parses the markup directly.
		assertTrue(api.crawlTest(1L, siteId, null, markup, null).contains("Data:[title>M1]"));
		assertTrue(api.test(1L, siteId, null, url, null).contains("{\"name\":\"title\",\"value\":\"A1\"}"));
		assertTrue(api.test(1L, siteId, null, markup, null).contains("{\"name\":\"title\",\"value\":\"M1\"}"));
		// The total is 2, the two titles on t1, both with no rule id and with the id of the first
		// rule.
		assertEquals(2, api.crawlTestToBo(1L, siteId, url, null).getTotal());
		assertEquals(2, api.crawlTestToBo(1L, siteId, url, "" + ctx.getSiteRuleService().findRules(siteId, null).get(0).getId()).getTotal());
		// nextLink on markup lists the data lines and ends with the next URL, resolved against the
		// server base.
		String next = api.nextLink(1L, siteId, null, markup, null);
		assertTrue(next.contains("title: M1") && next.endsWith(TestApp.base(server) + "/m2"), next);
		assertNull(api.nextTest(1L, siteId, null, url));
		// viewCode returns the page source unchanged.
		assertTrue(api.viewCode(1L, siteId, url, false).getCode().contains("<a href='/A2'>A2</a>"));
		assertTrue(api.analysisJavascript(1L, siteId, url, "").contains("Data:[title>A1]"));
		// A site id with no stored site throws.
		assertThrows(BusinessException.class, () -> api.analysisJavascript(1L, -1L, url, ""));
		server.stop(0);
	}

	/**
	 * Holds the mock response of the latest get() call, so a test can verify calls on it
	 * afterwards.
	 */
	static HttpServletResponse response;

	/**
	 * The u parameter is the URL in Base64 with its characters reversed, sent with base64=true.
	 * The query string adds x=$1"<b> to test escaping, resources are read from src/main/webapp,
	 * and doGet is called by reflection.
	 */
	static String get(HttpServlet servlet, String u, Long siteId) throws Exception {
		// Deep stubs let the getSession().getServletContext() chain return mocks.
		HttpServletRequest req = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		String enc = new StringBuilder(Base64.getEncoder().encodeToString(u.getBytes())).reverse().toString();
		when(req.getParameter("u")).thenReturn(enc);
		when(req.getParameter("base64")).thenReturn("true");
		when(req.getParameter("siteId")).thenReturn(String.valueOf(siteId));
		when(req.getQueryString()).thenReturn("u=" + enc + "&x=$1\"<b>");
		when(req.getSession().getServletContext().getResourceAsStream(anyString()))
				.thenAnswer(i -> new FileInputStream("src/main/webapp" + i.getArgument(0)));
		HttpServletResponse resp = response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out));
		servlet.getClass().getMethod("doGet", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, req, resp);
		return out.toString();
	}

	@Test
	void rulesEditorPages() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = TestApp.serve(Map.of("/e/1", page("2", "E1")));
		String url = TestApp.base(server) + "/e/1";
		Long siteId = site(ctx, url, RULES).getId();
		// The editor page must hold the read link, the URL-encoded fetch URL, the HTML-escaped
		// query string, and no unfilled #{ placeholders.
		String editor = get(new NewCrawlerServlet(), url, siteId);
		assertTrue(editor.contains("member/newcrawler/read?u=") && editor.contains("newcrawler_fetch_url='http%3A%2F%2F127.0.0.1")
				&& editor.contains("&amp;x=$1&quot;&lt;b&gt;\"")
				&& !editor.contains("#{"), editor);
		// The render page adds a base href at the server root and a charset helper, keeps the page
		// links and drops the script.
		String read = get(new RenderServlet(), url, siteId);
		assertTrue(read.contains("<base href=\"" + TestApp.base(server) + "/\"/>") && read.contains("getNewCrawlerCharset")
				&& read.contains("<a href='/E1'>E1</a>") && !read.contains("var s=1"), read);
		// The code view reports a size in KB, keeps the raw script and is sent as plain text.
		String code = get(new ViewCodeServlet(), url, siteId);
		assertTrue(code.contains("KB") && code.contains("<script>var s=1;</script>"), code);
		verify(response).setContentType("text/plain");
		// For ftp, file and javascript URLs each servlet writes an empty body.
		assertEquals("", get(new NewCrawlerServlet(), "ftp://127.0.0.1/x", siteId));
		assertEquals("", get(new RenderServlet(), "file:///etc/hosts", siteId));
		assertEquals("", get(new ViewCodeServlet(), "javascript:1", siteId));
		HttpRequestBuilder b = new HttpRequestBuilder(null);
		b.setUrl(url);
		// With a builder made from null, fetchText returns the page body unchanged.
		assertEquals(page("2", "E1"), ctx.getHttpExecutor().fetchText(b));
		assertEquals("https://a.test/", UrlUtils.getRootUrl("https://a.test/x/y"));
		assertEquals("http://a.test/p?q=1#f", UrlUtils.toUri(new java.net.URL("http://a.test/p?q=1#f")).toString());
		server.stop(0);
	}

	@Test
	void loginCookiesAndAnUndeclaredCharset() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] hits = { 0 };
		// Each request adds a hit and sets a cookie named after the path, whose value is the query
		// string, so /login?a sets login=a. Only /utf8 declares a charset. /gbk and /utf8 send the
		// same two non-ASCII paragraphs, encoded to match, and every other path sends <i>T9</i>.
		server.createContext("/", x -> {
			hits[0]++;
			String path = x.getRequestURI().getPath();
			boolean utf8 = path.equals("/utf8");
			x.getResponseHeaders().add("Set-Cookie", path.substring(1) + "=" + x.getRequestURI().getQuery() + "; Path=/");
			x.getResponseHeaders().add("Content-Type", utf8 ? "text/html; charset=UTF-8" : "text/html");
			byte[] body = (path.equals("/gbk") || utf8 ? "<p>苹果</p><p>香蕉</p>" : "<i>T9</i>").getBytes(utf8 ? "UTF-8" : "GBK");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		String base = TestApp.base(server);
		Crawler_HttpRequestTable login = new Crawler_HttpRequestTable();
		login.setUrl(base + "/login?a");
		Long requestId = ctx.getHttpRequestService().insert(login);
		// fetchCookies with the stored request id returns the single cookie set by that request's
		// URL.
		List<HttpCookieBo> cookies = ctx.getCrawlService().fetchCookies(List.of(Map.of("httpRequestId", "" + requestId, "url", base)));
		assertEquals("login=a", CookieUtil.toHeader(cookies));

		Long site = System.nanoTime();
		// Two rule versions share the login request: /login?b, then /step with t=${token}. The
		// expected cookie step=t=T9 shows ${token} filled with the T9 text from the token rule.
		for (String u : new String[] { "/login?b", "/step?t=${token}" }) {
			Crawler_DataRulesVerTable ver = new Crawler_DataRulesVerTable();
			ver.setSiteId(site);
			ver.setUrl(base + u);
			ver.setHttpRequestId(requestId);
			ctx.getPersistenceService().save(ver);
			new CrawlRulesApi(ctx).importRules(1L, site, ver.getId(), "[{name:'token',searchMode:'csspath',selectExpress:'i'}]");
		}
		assertEquals("login=b; step=t=T9", CookieUtil.toHeader(ctx.getCrawlService().loadCookies(requestId, 0)));
		// With 0 as the second argument, the repeated loadCookies makes no new request; with 1,
		// both version URLs are fetched again, which adds two hits.
		int fetched = hits[0];
		assertEquals(2, ctx.getCrawlService().loadCookies(requestId, 0).size());
		assertEquals(fetched, hits[0]);
		ctx.getCrawlService().loadCookies(requestId, 1);
		assertEquals(fetched + 2, hits[0]);
		// a login request without a stored request; a rule version whose request is not stored still sends its params
		assertEquals("login=n", CookieUtil.toHeader(ctx.getCrawlService().fetchCookies(List.of(Map.of("url", base + "/login?n")))));
		Crawler_DataRulesVerTable lone = new Crawler_DataRulesVerTable();
		lone.setUrl(base + "/login?c");
		lone.setParams("d");
		// loadCookies looks the version up by the same negative id, and its params d join the URL
		// query, as the cookie value c&d shows.
		lone.setHttpRequestId(-requestId);
		ctx.getPersistenceService().save(lone);
		assertEquals("login=c&d", CookieUtil.toHeader(ctx.getCrawlService().loadCookies(-requestId, 1)));

		// an undeclared page is read in the site's charset; a declared one in its own
		Crawler_SiteTable gbk = site(ctx, base + "/gbk", "[{name:'t',searchMode:'csspath',selectExpress:'p'}]");
		// The charset is set after the import, so the site is saved a second time.
		gbk.setEncoding("GBK");
		ctx.getPersistenceService().save(gbk);
		// /gbk declares no charset and is decoded with the site's GBK; /utf8 declares UTF-8 and is
		// decoded with that. Both must yield the same two values.
		for (String page : new String[] { "/gbk", "/utf8" }) {
			String text = new CrawlRulesApi(ctx).crawlTest(1L, gbk.getId(), null, base + page, null);
			assertTrue(text.contains("[t>苹果]") && text.contains("[t>香蕉]"), text);
		}
		server.stop(0);
	}

	@Test
	void scheduledCrawlAndRuleTestsLogInFirst() throws Exception {
		AppContext ctx = TestApp.context();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The login answers with the cookie s=in only when the body is exactly pw=ok, otherwise
		// s=out, and sends no body.
		server.createContext("/login", x -> {
			boolean ok = new String(x.getRequestBody().readAllBytes()).equals("pw=ok");
			x.getResponseHeaders().add("Set-Cookie", "s=" + (ok ? "in" : "out") + "; Path=/");
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.createContext("/secret", x -> {
			byte[] body = "<li>Inside</li>".getBytes();
			// The status is 200 only with the cookie s=in, otherwise 403; the body is the same
			// either way, so the 403 case checks that a failed status gives no data.
			x.sendResponseHeaders("s=in".equals(x.getRequestHeaders().getFirst("Cookie")) ? 200 : 403, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		String url = TestApp.base(server) + "/secret";
		// One site logs in with the right password and one with a wrong password.
		for (String password : new String[] { "ok", "bad" }) {
			Long siteId = site(ctx, url, "[{name:'t',searchMode:'csspath',selectExpress:'li'}]").getId();
			Crawler_HttpRequestTable login = new Crawler_HttpRequestTable();
			login.setSiteId(siteId);
			login.setType(3);
			login.setUrl(TestApp.base(server) + "/login");
			login.setMethod("POST");
			login.setParams("pw=" + password);
			ctx.getHttpRequestService().insert(login);
			boolean in = password.equals("ok");
			assertEquals(in, new CrawlRulesApi(ctx).crawlTest(1L, siteId, null, url, null).contains("[t>Inside]"));
			ctx.getUrlService().saveUrl(url, siteId, null);
			ScheduleApi schedules = new ScheduleApi(ctx);
			// create returns a schedule id, and execute runs that schedule at once for the site.
			assertTrue(schedules.execute(1L, siteId, schedules.create(1L, siteId, "every Day 00:00", "CRAWL", "DEFAULT", 1)));
			// The newest task log id is the key of the queue counters checked below.
			String log = "" + ctx.getCrawlDataLogDao().listTasksBySite(siteId, 0, 1).get(0).getId();
			// Waits until one URL has left the queue and none is still running.
			TaskQueueTest.await(() -> ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), log) == 1
					&& ctx.getCounterStore().getCount(CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), log) == 0);
			assertEquals(in ? List.of("[{\"name\":\"t\",\"value\":\"Inside\"}]") : List.of(), rows(ctx, siteId));
		}
		server.stop(0);
	}
}
