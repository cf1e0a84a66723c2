/*
 * Builds a DataPush plugin jar while the test runs: Java source is compiled with the system
 * compiler against the classpath entry holding DataPushPlugin, and the class is packed with a
 * system.properties entry. A mocked ServletContext maps web paths onto the per-test temp
 * directory, so files the plugin loader writes end up under `root`. Tests register a jar from
 * uploaded bytes and from a file in the web app, and check the stored main class, properties and
 * lib paths. They run the plugin through the deployer and the deploy API, reload it with a fresh
 * loader, and keep plugin configs. The last test drives the upload servlet with a mocked request
 * and response.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.nio.file.*;
import java.util.Map;
import java.util.jar.*;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soso.crawler.model.*;
import com.soso.plugin.DataPushPlugin;

/** A DataPush plugin jar built here, registered (upload and in the web app), loaded at start and run. */
class PluginJobsTest {
	@TempDir
	Path root;

	byte[] pluginJar() throws Exception {
		return pluginJar("greet=h\\u00e9llo\n");
	}

	/** a DataPush plugin whose init fails without the config "greet" */
	byte[] pluginJar(String properties) throws Exception {
		// The plugin's init reads "greet" and calls length() on it, so a missing key throws. On
		// success it sets the system property "i8p" to "init" as a visible mark, and execute
		// returns greet + ":" + content.
		Path src = Files.writeString(root.resolve("Push.java"), "package i8p; import com.soso.plugin.bo.DataPushPluginBo;"
				+ "public class Push implements com.soso.plugin.DataPushPlugin {"
				+ "public void init(DataPushPluginBo b) { b.getConfigParams().get(\"greet\").length(); System.setProperty(\"i8p\", \"init\"); }"
				+ "public String execute(DataPushPluginBo b) { return b.getConfigParams().get(\"greet\") + \":\" + b.getContent(); } }");
		// Path of the jar or directory that DataPushPlugin was loaded from, used as the compile
		// classpath.
		String cp = new File(DataPushPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// A return value of 0 means the source compiled; the class lands at root/i8p/Push.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", root.toString(), src.toString()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("i8p/Push.class"));
			jar.write(Files.readAllBytes(root.resolve("i8p/Push.class")));
			jar.putNextEntry(new JarEntry("system.properties"));
			jar.write(properties.getBytes());
		}
		return bytes.toByteArray();
	}

	/**
	 * Resource paths are appended to `root` as plain strings, so "/file/plugin/push.jar" opens
	 * root/file/plugin/push.jar.
	 */
	ServletContext webapp() throws Exception {
		ServletContext sc = mock(ServletContext.class);
		when(sc.getRealPath("/")).thenReturn(root.toString());
		when(sc.getResourceAsStream(anyString())).thenAnswer(i -> new FileInputStream(root + i.getArgument(0).toString()));
		when(sc.getResource(anyString())).thenAnswer(i -> new File(root + i.getArgument(0).toString()).toURI().toURL());
		return sc;
	}

	@Test
	void pluginJarIsRegisteredLoadedAndPushesData() throws Exception {
		AppContext ctx = TestApp.context();
		byte[] jar = pluginJar();
		ServletContext sc = webapp();
		PluginLoader loader = ctx.getPluginManager();
		// The loader is initialized against the mocked web app before any register call.
		loader.initialize(sc);
		// Registers the uploaded bytes as type "4". The main class, properties and lib path are
		// read from the jar, and the bytes are stored under /file/plugin.
		Crawler_PluginTable up = loader.registerPlugin(sc, null, "push.jar", jar, false, "i8push", "4", null, "d", 1);
		assertEquals("i8p.Push", up.getMainclass());
		assertEquals("greet=héllo\n", up.getProperties());
		assertArrayEquals(new String[] { "/file/plugin/push.jar" }, up.getLibs());
		assertArrayEquals(jar, Files.readAllBytes(root.resolve("file/plugin/push.jar")));
		// The same name again is refused; under type "1" the jar's class is not taken as an
		// implementation.
		assertThrows(DuplicatePluginException.class, () -> loader.registerPlugin(sc, null, "p.jar", jar, false, "i8push", "4", null, "d", 1));
		assertThrows(ImplementationNotFoundException.class, () -> loader.registerPlugin(sc, null, "p.jar", jar, false, "i8none", "1", null, "d", 1));

		PluginDeployer deployer = new PluginDeployer();
		// init runs the plugin's own init, as the system property it sets shows.
		assertEquals("success", deployer.init(ctx, up.getId(), null));
		assertEquals("init", System.getProperty("i8p"));
		assertEquals("héllo:data", deployer.execute(ctx, up.getId(), "data", "application/json", 1, null, null, "http://u"));

		CrawlTaskBuilder t = new CrawlTaskBuilder();
		t.setSiteId(880803L);
		t.setName("via-plugin");
		t.setDeployName("i8push");
		// Saving a task whose deploy name is the plugin name yields a deploy target id for site
		// 880803.
		Long target = ctx.getSiteExtensionService().saveCrawlData(t);
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlData(null, "[]", "http://u", "md5-plugin", t.getSiteId(), 0, null, null, null);
		// The test push hands the saved row's body "[]" to the plugin's execute.
		assertEquals("héllo:[]", new DeployApi(ctx).test(1L, t.getSiteId(), target));

		Files.copy(root.resolve("file/plugin/push.jar"), root.resolve("in.jar"));
		// Registers a jar that is already in the web app: no bytes, a "/" directory and the flag
		// set to true. The lib path then points at "/in.jar" itself.
		Crawler_PluginTable web = loader.registerPlugin(sc, "/", "in.jar", null, true, "i8web", "4", null, "d", 2);
		assertEquals("i8p.Push", web.getMainclass());
		assertEquals("greet=héllo\n", web.getProperties());
		assertArrayEquals(new String[] { "/in.jar" }, web.getLibs());

		// A fresh loader on the same context finds the class, so registered jars are loaded at
		// start.
		PluginLoader restarted = new PluginLoader(ctx);
		restarted.initialize(sc);
		assertNotNull(restarted.getClassLoader().loadClass("i8p.Push"));
		// Keys and values with backslashes, colons, equals signs and spaces must come back
		// unchanged.
		Map<String, String> rules = Map.of("greet", "héllo", "a\\b: c", "x = y:z\\d");
		ctx.getPluginService().savePluginRules(up.getId(), rules, null);
		assertEquals(rules, ctx.getPluginService().getPluginDetail(up.getId()).getConfigParams());
	}

	@Test
	void pluginConfigsAreKeptPerSite() throws Exception {
		AppContext ctx = TestApp.context();
		// Creates only the plugin record; its main class, lib and type are copied into each
		// config, as the check below shows.
		Crawler_PluginTable plugin = ctx.getPluginService().addPlugin("/plugin/", "cfg.jar", "x.Cfg", "i8cfg", "4",
				null, null, new String[] { "/cfg.jar" }, "cfg-label", 3);
		PluginConfigService dao = ctx.getDaoFactory().getPluginConfigDao();
		PluginConfigRequest req = new PluginConfigRequest();
		req.setPluginId(plugin.getId());
		req.setName("i8-config");
		req.setProperties("a=1");
		Long id = dao.insertByQuery(req);
		Crawler_PluginConfigTable c = dao.findById(id);
		assertEquals("x.Cfg a=1 /cfg.jar 4", c.getMainclass() + " " + c.getProperties() + " " + c.getPluginLibs()[0] + " " + c.getType());
		// With a null id, any config of that name counts; passing the config's own id excludes it.
		assertTrue(dao.existsByNameAndPlugin(null, "i8-config"));
		assertFalse(dao.existsByNameAndPlugin(id, "i8-config"));
		c.setProperties("a=2");
		dao.update(c);
		assertEquals("a=2", dao.findById(id).getProperties());
		// After reorder with 880802, findByKey with that number plus the plugin's label and type
		// returns this config.
		dao.reorder(id, 880802L);
		assertEquals(id, dao.findByKey(880802L, "cfg-label", "4").getId());
		assertTrue(dao.listAll().stream().anyMatch(x -> x.getId().equals(id)));
		dao.deleteById(id);
		assertNull(dao.findById(id));
		req.setPluginId(-1L);
		// A config for an unknown plugin id is refused.
		assertThrows(BusinessException.class, () -> dao.insertByQuery(req));
	}

	/**
	 * Runs the upload servlet once: the request body yields the jar bytes, parameters come from
	 * `params`, and the text written to the response is returned.
	 */
	String upload(byte[] jar, Map<String, String> params) throws Exception {
		PluginUploadServlet servlet = new PluginUploadServlet();
		ServletContext sc = webapp();
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(sc);
		servlet.init(config);
		HttpServletRequest req = mock(HttpServletRequest.class);
		ServletInputStream body = mock(ServletInputStream.class);
		when(body.readAllBytes()).thenReturn(jar);
		when(req.getInputStream()).thenReturn(body);
		when(req.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		HttpServletResponse res = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(res.getWriter()).thenReturn(new PrintWriter(out));
		servlet.doPost(req, res);
		return out.toString();
	}

	@Test
	void uploadedPluginPushesAtOnceAfterItsInit() throws Exception {
		AppContext ctx = TestApp.context();
		ctx.getPluginManager().initialize(webapp());
		// A good upload answers code "1" with the new id and the main class found in the jar.
		assertTrue(upload(pluginJar("greet=hi\n"), Map.of("filename", "up.jar", "name", "i12up", "type", "4")).matches("\\{\"code\":\"1\",\"id\":\"\\d+\",\"mainclass\":\"i8p.Push\"}"));
		assertEquals("{\"code\":\"0\",\"msg\":\"The name already exists.\"}", upload(pluginJar(), Map.of("filename", "up.jar", "name", "i12up", "type", "4")));
		// This jar lacks "greet", so its plugin's init throws when it is used below.
		upload(pluginJar("other=1\n"), Map.of("filename", "bad.jar", "name", "i12bad", "type", "4"));
		Long site = 881201L;
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlData(null, "[]", "http://u", "md5-i12", site, 0, null, null, null);
		// Cleared so that the check at the end shows init ran during this test.
		System.clearProperty("i8p");
		for (String plugin : new String[] { "i12up", "i12bad" }) {
			CrawlTaskBuilder t = new CrawlTaskBuilder();
			t.setSiteId(site);
			t.setName(plugin);
			t.setDeployName(plugin);
			Long target = ctx.getDeployInfoDao().insertTask(t);
			String answer = new DeployApi(ctx).test(1L, site, target);
			// The working plugin answers "hi:[]", while the failed init comes back as text naming
			// the plugin instead of being thrown.
			assertTrue(answer.startsWith(plugin.equals("i12up") ? "hi:[]" : "java.io.IOException: Init of plugin 'i12bad' failed"), answer);
		}
		assertEquals("init", System.getProperty("i8p"));
	}
}
