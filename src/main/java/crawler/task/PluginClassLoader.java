/*
 * A URLClassLoader whose set of jar URLs can grow while it is in use. addJars is synchronized, so
 * concurrent additions check for duplicates against a consistent list.
 */
package crawler.task;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

/**
 * Class loader of the plugin jars; jars are added while the application runs.
 */
public class PluginClassLoader extends URLClassLoader {

	public PluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public synchronized void addJars(List<URL> urls) {
		// A snapshot of the current URLs; null URLs and URLs already present are skipped.
		List<URL> loaded = Arrays.asList(getURLs());
		for (URL url : urls) {
			if (url != null && !loaded.contains(url)) {
				addURL(url);
			}
		}
	}

	public void addJar(AppContext ctx, String jarFilePath) throws MalformedURLException {
		// Turns the file path into a file: URL before adding it.
		addJars(Arrays.asList(new File(jarFilePath).toURI().toURL()));
	}
}
