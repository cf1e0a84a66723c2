package crawler.task;

/**
 * An item stored in and polled from a task queue.
 */
public interface QueueItem {
}
