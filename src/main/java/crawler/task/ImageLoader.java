package crawler.task;

public final class ImageLoader {
	public ImageLoader(AppContext ctx) {
	}
}
