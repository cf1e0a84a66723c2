/*
 * Static wrapper over one java.util.logging logger named crawler.task; info, warn and error log at
 * INFO, WARNING and SEVERE, and logFailure also logs at SEVERE.
 */
package crawler.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application log (java.util.logging).
 */
public final class AppLogger {
	private static final Logger LOGGER = Logger.getLogger("crawler.task");

	private AppLogger() {
	}

	public static void info(String msg) {
		LOGGER.info(msg);
	}

	public static void warn(String msg) {
		LOGGER.warning(msg);
	}

	public static void error(String msg) {
		LOGGER.severe(msg);
	}

	public static void logFailure(String msg) {
		LOGGER.log(Level.SEVERE, msg);
	}
}
