package crawler.task;

public final class JsonMapper {
	public JsonMapper(AppContext ctx) {
	}
}
