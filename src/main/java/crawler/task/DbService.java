package crawler.task;

/**
 * Row deletions that keep the counters in step (getDeleter()).
 */
public final class DbService {
	private final Deleter deleter;

	public DbService(AppContext context) {
		// One Deleter per service; getDeleter always hands back the same one.
		this.deleter = new Deleter(context);
	}

	public Deleter getDeleter() {
		return deleter;
	}
}
