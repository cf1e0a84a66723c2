package crawler.task;

public class ImplementationNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImplementationNotFoundException(String message) {
		super(message);
	}
}
