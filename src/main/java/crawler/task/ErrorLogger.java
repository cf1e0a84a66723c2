/*
 * Static helpers that log throwables at SEVERE to one java.util.logging logger. logException and
 * log both delegate to logError, which uses the throwable's string form as the message.
 */
package crawler.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of exceptions (java.util.logging).
 */
public final class ErrorLogger {
	private static final Logger LOGGER = Logger.getLogger("crawler.task");

	private ErrorLogger() {
	}

	public static void error(String msg, Throwable e) {
		LOGGER.log(Level.SEVERE, msg, e);
	}

	public static void logError(Throwable e) {
		LOGGER.log(Level.SEVERE, String.valueOf(e), e);
	}

	public static void logException(Throwable e) {
		logError(e);
	}

	public static void log(Throwable e) {
		logError(e);
	}
}
