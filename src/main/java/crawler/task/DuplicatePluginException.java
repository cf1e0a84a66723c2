/*
 * Unchecked exception holding only a message; callers need not declare it.
 */
package crawler.task;

public class DuplicatePluginException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DuplicatePluginException(String message) {
		super(message);
	}
}
