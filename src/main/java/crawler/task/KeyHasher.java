package crawler.task;

public interface KeyHasher {
}
