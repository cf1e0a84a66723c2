package crawler.task;

import java.io.File;

/**
 * Where plugin files live: &lt;webapp root&gt;/file (the root is recorded by PluginLoader.initialize).
 */
public final class PluginFileConstants {

	/**
	 * Defaults to the working directory until setRootDir is called. It is volatile, so a value set
	 * on one thread is seen on the others.
	 */
	private static volatile String rootDir = System.getProperty("user.dir");

	private PluginFileConstants() {
	}

	public static void setRootDir(String realPath) {
		// A null path is ignored and the previous root stays.
		if (realPath != null) {
			rootDir = realPath;
		}
	}

	public static String getRootDir() {
		return rootDir;
	}

	public static String getBaseDir() {
		return new File(rootDir, "file").getPath();
	}
}
