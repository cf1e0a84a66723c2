package crawler.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * In-memory task store (the default). queryRange takes the tasks out of the queue.
 */
public class LocalQueueStrategy implements DeployQueue {
	private final Map<String, Queue<QueueItem>> queues = new ConcurrentHashMap<String, Queue<QueueItem>>();
	private final Set<String> keys = ConcurrentHashMap.newKeySet();
	private boolean enabled = true;

	public LocalQueueStrategy(AppContext context) {
		QueueEventBus.getInstance().bind(context);
	}

	@Override
	public void saveBatch(String queueName, String md5Hash, List<QueueItem> tasks) {
		for (QueueItem task : tasks) {
			saveOne(queueName, md5Hash, task);
		}
	}

	@Override
	public void saveOne(String queueName, String md5Hash, QueueItem queueTask) {
		if (md5Hash != null) {
			keys.add(md5Hash);
		}
		queues.computeIfAbsent(queueName, k -> new ConcurrentLinkedQueue<QueueItem>()).add(queueTask);
	}

	@Override
	public List<QueueItem> queryRange(String queueName, String localIP, int start, long to) {
		List<QueueItem> result = new ArrayList<QueueItem>();
		Queue<QueueItem> queue = queues.get(queueName);
		for (long i = start; queue != null && i < to; i++) {
			QueueItem task = queue.poll();
			if (task == null) {
				break;
			}
			result.add(task);
		}
		return result;
	}

	@Override
	public boolean containsKey(String key) {
		return keys.contains(key);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
