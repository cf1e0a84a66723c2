package crawler.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

/**
 * Properties files on the classpath (e.g. "/system.properties" in WEB-INF/classes).
 */
public final class PropertiesUtil {

	private PropertiesUtil() {
	}

	/** Loads the classpath resource; empty properties when it does not exist. */
	public static Properties load(String path) throws IOException {
		Properties props = new Properties();
		// Without a leading "/", the path is relative to this class's package.
		try (InputStream in = PropertiesUtil.class.getResourceAsStream(path)) {
			if (in != null) {
				props.load(in);
			}
		}
		return props;
	}

	/** Writes the properties back to the file of the classpath resource. */
	public static void store(String path, Properties props) {
		URL url = PropertiesUtil.class.getResource(path);
		// Only a resource backed by a plain file can be written back; one inside a jar is only
		// logged.
		if (url == null || !"file".equals(url.getProtocol())) {
			AppLogger.error("Cannot store properties, no file for resource " + path);
			return;
		}
		try (OutputStream out = new FileOutputStream(new File(url.toURI()))) {
			// The whole file is rewritten: original comments and key order are lost, and a date
			// comment is added. Errors are logged, not thrown.
			props.store(out, null);
		} catch (IOException | URISyntaxException e) {
			ErrorLogger.error("Cannot store properties " + path, e);
		}
	}
}
