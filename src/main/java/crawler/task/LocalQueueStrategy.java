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
	private final Map<String, Queue<QueueTask2>> queues = new ConcurrentHashMap<String, Queue<QueueTask2>>();
	private final Set<String> keys = ConcurrentHashMap.newKeySet();
	private boolean enabled = true;

	public LocalQueueStrategy(AppContext context) {
		QueueEventBus.getInstance().bind(context);
	}

	@Override
	public void saveBatch(String queueName, String md5Hash, List<QueueTask2> tasks) {
		for (QueueTask2 task : tasks) {
			saveOne(queueName, md5Hash, task);
		}
	}

	@Override
	public void saveOne(String queueName, String md5Hash, QueueTask2 queueTask) {
		if (md5Hash != null) {
			keys.add(md5Hash);
		}
		queues.computeIfAbsent(queueName, k -> new ConcurrentLinkedQueue<QueueTask2>()).add(queueTask);
	}

	@Override
	public List<QueueTask2> queryRange(String queueName, String localIP, int start, long to) {
		List<QueueTask2> result = new ArrayList<QueueTask2>();
		Queue<QueueTask2> queue = queues.get(queueName);
		for (long i = start; queue != null && i < to; i++) {
			QueueTask2 task = queue.poll();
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
