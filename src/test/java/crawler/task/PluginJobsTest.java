package crawler.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.nio.file.*;
import java.util.jar.*;

import javax.servlet.ServletContext;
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
		Path src = Files.writeString(root.resolve("Push.java"), "package i8p; import com.soso.plugin.bo.DataPushPluginBo;"
				+ "public class Push implements com.soso.plugin.DataPushPlugin {"
				+ "public void init(DataPushPluginBo b) { System.setProperty(\"i8p\", \"init\"); }"
				+ "public String execute(DataPushPluginBo b) { return b.getConfigParams().get(\"greet\") + \":\" + b.getContent(); } }");
		String cp = new File(DataPushPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", root.toString(), src.toString()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("i8p/Push.class"));
			jar.write(Files.readAllBytes(root.resolve("i8p/Push.class")));
			jar.putNextEntry(new JarEntry("system.properties"));
			jar.write("greet=h\\u00e9llo\n".getBytes());
		}
		return bytes.toByteArray();
	}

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
		loader.initialize(sc);
		Crawler_PluginTable up = loader.registerPlugin(sc, null, "push.jar", jar, false, "i8push", "4", null, "d", 1);
		assertEquals("i8p.Push", up.getMainclass());
		assertEquals("greet=héllo\n", up.getProperties());
		assertArrayEquals(new String[] { "/file/plugin/push.jar" }, up.getLibs());
		assertArrayEquals(jar, Files.readAllBytes(root.resolve("file/plugin/push.jar")));
		assertThrows(DuplicatePluginException.class, () -> loader.registerPlugin(sc, null, "p.jar", jar, false, "i8push", "4", null, "d", 1));
		assertThrows(ImplementationNotFoundException.class, () -> loader.registerPlugin(sc, null, "p.jar", jar, false, "i8none", "1", null, "d", 1));

		PluginDeployer deployer = new PluginDeployer();
		assertEquals("success", deployer.init(ctx, up.getId(), null));
		assertEquals("init", System.getProperty("i8p"));
		assertEquals("héllo:data", deployer.execute(ctx, up.getId(), "data", "application/json", 1, null, null, "http://u"));

		CrawlTaskBuilder t = new CrawlTaskBuilder();
		t.setSiteId(880803L);
		t.setName("via-plugin");
		t.setDeployName("i8push");
		Long target = ctx.getSiteExtensionService().saveCrawlData(t);
		ctx.getDaoFactory().getCrawlDataDao().saveCrawlData(null, "[]", "http://u", "md5-plugin", t.getSiteId(), 0, null, null, null);
		assertEquals("héllo:[]", new DeployApi(ctx).test(1L, t.getSiteId(), target));

		Files.copy(root.resolve("file/plugin/push.jar"), root.resolve("in.jar"));
		Crawler_PluginTable web = loader.registerPlugin(sc, "/", "in.jar", null, true, "i8web", "4", null, "d", 2);
		assertEquals("i8p.Push", web.getMainclass());
		assertEquals("greet=héllo\n", web.getProperties());
		assertArrayEquals(new String[] { "/in.jar" }, web.getLibs());

		PluginLoader restarted = new PluginLoader(ctx);
		restarted.initialize(sc);
		assertNotNull(restarted.getClassLoader2().loadClass("i8p.Push"));
	}

	@Test
	void pluginConfigsAreKeptPerSite() throws Exception {
		AppContext ctx = TestApp.context();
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
		assertTrue(dao.existsByNameAndPlugin(null, "i8-config"));
		assertFalse(dao.existsByNameAndPlugin(id, "i8-config"));
		c.setProperties("a=2");
		dao.update(c);
		assertEquals("a=2", dao.findById(id).getProperties());
		dao.reorder(id, 880802L);
		assertEquals(id, dao.findByKey(880802L, "cfg-label", "4").getId());
		assertTrue(dao.listAll().stream().anyMatch(x -> x.getId().equals(id)));
		dao.deleteById(id);
		assertNull(dao.findById(id));
		req.setPluginId(-1L);
		assertThrows(BusinessException.class, () -> dao.insertByQuery(req));
	}
}
