/*
 * Keeps each queue as a Redis list under a fixed prefix, pushing tasks as JSON at the tail and
 * popping them from the head, so tasks come out in the order they were saved. Hashes go into one
 * shared Redis set, which containsKey checks. Each call borrows a pooled connection and returns it
 * through try-with-resources.
 */
package crawler.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Task store in Redis (queue.store=redis, queue.store.redis=ip:port): one list per queue, tasks as JSON.
 * queryRange takes the tasks out of the list.
 */
public class RedisQueueStore implements DeployQueue {
	private static final String PREFIX = "crawler:queue:";
	private final JedisPool pool;
	private boolean enabled;

	public RedisQueueStore(AppContext context, Map<String, String> properties) {
		// Host and port fall back to localhost and 6379 when the properties are null or lack them;
		// a non-numeric port makes parseInt throw.
		String ip = properties != null && properties.get("queue.store.redis.ip") != null ? properties.get("queue.store.redis.ip") : "localhost";
		String port = properties != null ? properties.get("queue.store.redis.port") : null;
		this.pool = new JedisPool(ip, port != null ? Integer.parseInt(port.trim()) : 6379);
	}

	@Override
	public void saveBatch(String queueName, String md5Hash, List<QueueItem> tasks) {
		for (QueueItem task : tasks) {
			saveOne(queueName, md5Hash, task);
		}
	}

	@Override
	public void saveOne(String queueName, String md5Hash, QueueItem queueTask) {
		try (Jedis jedis = pool.getResource()) {
			if (md5Hash != null) {
				// The hash is added before the task is pushed, and nothing here removes it from
				// the set, so containsKey stays true after the task is popped.
				jedis.sadd(PREFIX + "keys", md5Hash);
			}
			jedis.rpush(PREFIX + queueName, JsonUtil.toJson(queueTask));
		}
	}

	@Override
	public List<QueueItem> queryRange(String queueName, String localIP, int start, long to) {
		List<QueueItem> result = new ArrayList<QueueItem>();
		try (Jedis jedis = pool.getResource()) {
			// Pops at most to minus start items, e.g. start 0 and to 10 take up to ten, stopping
			// early once the list is empty; popped items leave Redis.
			for (long i = start; i < to; i++) {
				String json = jedis.lpop(PREFIX + queueName);
				if (json == null) {
					break;
				}
				result.add(new JsonUtil<TaskRequest>() {}.fromJson(json));
			}
		}
		return result;
	}

	@Override
	public boolean containsKey(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.sismember(PREFIX + "keys", key);
		}
	}

	@Override
	public boolean isReady() {
		try (Jedis jedis = pool.getResource()) {
			// Any connection or command failure counts as not ready.
			return "PONG".equals(jedis.ping());
		} catch (RuntimeException e) {
			return false;
		}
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
