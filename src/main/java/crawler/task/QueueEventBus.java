/*
 * Routes each polled queue item to a handler chosen by its job type, and counts per queue name how
 * many dispatches are in flight. One shared instance holds the bound AppContext, which
 * publishStart and dispatch both read, so bind must run before either of them. Subscribed queues
 * are used only when publishStart cannot find the name among the task queue's own queues.
 */
package crawler.task;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the tasks the queue consumers poll, by their JobType: CRAWL_URL → SiteCrawlHandler,
 * CRAWL_DATA → CrawlExecutor.crawlUrl, WEBHOOKS → WebhookNotifier.
 */
public final class QueueEventBus {
	private static final QueueEventBus INSTANCE = new QueueEventBus();
	/**
	 * Keyed by queue name, so subscribing a second queue with the same name replaces the first.
	 */
	private final Map<String, QueueTask> subscribers = new ConcurrentHashMap<String, QueueTask>();
	private final Map<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Volatile so that a context bound on one thread is seen by the threads that dispatch.
	 */
	private volatile AppContext context;

	private QueueEventBus() {
	}

	public static QueueEventBus getInstance() {
		return INSTANCE;
	}

	/** The AppContext the tasks run in (set when the task queue builds its local store). */
	public void bind(AppContext context) {
		this.context = context;
	}

	/** Returns the number of the queue's tasks running right now. */
	public int getRunningCount(QueueTask queue) {
		return running(queue.getName()).get();
	}

	public void subscribe(QueueTask queue) {
		subscribers.put(queue.getName(), queue);
	}

	public void unsubscribe(String name) {
		subscribers.remove(name);
	}

	/** Starts the consumer of the named queue again. */
	public void publishStart(String name) {
		TaskQueueService taskQueue = context.getTaskQueue();
		QueueTask queue = taskQueue.getQueues().get(name);
		if (queue == null) {
			queue = subscribers.get(name);
		}
		if (queue != null) {
			QueueConsumerManager.getInstance().startQueue(queue, taskQueue);
		}
	}

	public void dispatch(QueueTask queue, QueueItem item) {
		// The item must be a TaskRequest; its data is read as UTF-8 JSON, and null data gives a
		// null payload.
		TaskInfo taskInfo = ((TaskRequest) item).getTaskInfo();
		byte[] data = ((TaskRequest) item).getData();
		String payload = data == null ? null : new String(data, StandardCharsets.UTF_8);
		AtomicInteger count = running(queue.getName());
		// Counted before the switch and released in the outer finally, so the count drops even
		// when a handler throws.
		count.incrementAndGet();
		try {
			switch (taskInfo.getJobType()) {
			case CRAWL_URL:
				context.getDaoFactory().getSiteCrawlHandler().handle(new JsonUtil<WebhookMessage>() {}.fromJson(payload));
				break;
			case WEBHOOKS:
				context.getDaoFactory().getWebhookNotifier().handle(new JsonUtil<WebhookMessage>() {}.fromJson(payload));
				break;
			case CRAWL_DATA:
				// The key scopes the counters: RUNNING goes back down when crawlUrl ends, while
				// OUT stays as a tally of the tasks taken.
				String key = taskInfo.getKey() == null ? null : String.valueOf(taskInfo.getKey());
				if (key != null) {
					context.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), key);
					context.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), key);
				}
				try {
					context.getCrawlService().crawlUrl(new JsonUtil<CrawlParamBo>() {}.fromJson(payload));
				} finally {
					if (key != null) {
						context.getCounterStore().increment(-1, CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), key);
					}
				}
				break;
			default:
				AppLogger.warn("No handler for job " + taskInfo.getJobType() + " of queue " + queue.getName());
			}
		} catch (RuntimeException e) {
			ErrorLogger.error("Task of queue " + queue.getName() + " failed.", e);
		} finally {
			count.decrementAndGet();
		}
	}

	private AtomicInteger running(String name) {
		// computeIfAbsent creates the counter atomically on first use, so concurrent dispatches of
		// one queue share one counter.
		return running.computeIfAbsent(name, k -> new AtomicInteger());
	}
}
