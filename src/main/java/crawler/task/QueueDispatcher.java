package crawler.task;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Puts tasks into a DeployQueue store and takes them out for the queue's consumer (CrawlTask).
 * An unregistered (stopped) queue keeps its tasks but gives none out until it is registered again.
 */
public final class QueueDispatcher {
	private final TaskQueueService taskQueue;
	private final DeployQueue store;
	// queue names are global (TaskQueueManager's queues), so are the stopped ones
	private static final Set<String> stopped = ConcurrentHashMap.newKeySet();
	private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

	public QueueDispatcher(TaskQueueService taskQueue, DeployQueue store) {
		this.taskQueue = taskQueue;
		this.store = store;
	}

	/** Stores the task and starts the queue's consumer unless the queue is stopped. */
	public void enqueue(QueueTask queue, TaskRequest request) {
		// The task is stored even for a stopped queue, so it is given out once the queue is
		// registered again.
		store.saveOne(queue.getName(), null, request);
		// Counted per stored task, whether or not the consumer is started below.
		count(queue.getName()).incrementAndGet();
		if (!stopped.contains(queue.getName())) {
			QueueConsumerManager.getInstance().startQueue(queue, taskQueue);
		}
	}

	/**
	 * Gives out at most one task per call (range 0 to 1), and none while the queue is stopped.
	 */
	public QueueItem poll(QueueTask queue) {
		if (stopped.contains(queue.getName())) {
			return null;
		}
		List<QueueItem> items = store.queryRange(queue.getName(), null, 0, 1);
		if (items == null || items.isEmpty()) {
			return null;
		}
		AtomicInteger count = count(queue.getName());
		// Kept at zero or above, since the store may hold tasks this instance never counted.
		if (count.get() > 0) {
			count.decrementAndGet();
		}
		return items.get(0);
	}

	public int getCount(QueueTask queue) {
		return count(queue.getName()).get();
	}

	/**
	 * Only lets poll give out tasks again; the consumer is not restarted here.
	 */
	public void register(String queueName) {
		stopped.remove(queueName);
	}

	/** Stops giving out the queue's tasks; true when it was not stopped yet. */
	public boolean unregister(String queueName) {
		return stopped.add(queueName);
	}

	/**
	 * One counter per queue name, made on first use; it counts only tasks enqueued through this
	 * instance.
	 */
	private AtomicInteger count(String queueName) {
		return counts.computeIfAbsent(queueName, k -> new AtomicInteger());
	}
}
