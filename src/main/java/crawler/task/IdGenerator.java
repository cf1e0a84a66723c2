package crawler.task;

public final class IdGenerator {
	private IdGenerator() {
	}

	public static IdGenerator create(AppContext ctx) {
		return new IdGenerator();
	}
}
