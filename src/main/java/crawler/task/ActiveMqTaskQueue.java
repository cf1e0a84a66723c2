/*
 * Implements DeployQueue over an ActiveMQ broker. Each named task queue maps to one JMS queue:
 * saveOne turns a task into JSON and sends it as a text message, and queryRange consumes up to (to
 * - start) messages, waiting at most 200 ms for each. A single connection, created and started on
 * first use, is shared, and each call opens and closes its own auto-acknowledged session, so
 * received messages leave the broker. containsKey reflects only hashes saved through this instance
 * in this process.
 */
package crawler.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Task store on an ActiveMQ broker (queue.store=ActiveMQ, queue.store.activeMQ=broker URL):
 * one JMS queue per task queue, tasks as JSON text messages. queryRange takes the tasks out.
 */
public class ActiveMqTaskQueue implements DeployQueue {
	private final ActiveMQConnectionFactory factory;
	/**
	 * Thread-safe in-memory set that nothing here clears; it starts empty with each new instance.
	 */
	private final Set<String> keys = ConcurrentHashMap.newKeySet();
	private Connection connection;
	private boolean enabled;

	/**
	 * A null properties map or a missing key falls back to the factory's default broker URL.
	 */
	public ActiveMqTaskQueue(AppContext context, Map<String, String> properties) {
		String url = properties != null ? properties.get("queue.store.activeMQ") : null;
		this.factory = url != null ? new ActiveMQConnectionFactory(url) : new ActiveMQConnectionFactory();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two connections; start() is needed
	 * before consumers receive anything.
	 */
	private synchronized Session openSession() throws JMSException {
		if (connection == null) {
			connection = factory.createConnection();
			connection.start();
		}
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/** ">" is a wildcard in ActiveMQ destination names. */
	private static String destination(String queueName) {
		// For example, the queue name "a>b" becomes "crawler.queue.alog-b".
		return "crawler.queue." + queueName.replace(">", "log-");
	}

	@Override
	public void saveBatch(String queueName, String md5Hash, List<QueueItem> tasks) {
		for (QueueItem task : tasks) {
			saveOne(queueName, md5Hash, task);
		}
	}

	@Override
	public void saveOne(String queueName, String md5Hash, QueueItem queueTask) {
		// A null hash is skipped because a ConcurrentHashMap key set throws on null.
		if (md5Hash != null) {
			keys.add(md5Hash);
		}
		// try-with-resources closes the session after every send, so each task gets a fresh
		// session and producer.
		try (Session session = openSession()) {
			session.createProducer(session.createQueue(destination(queueName)))
					.send(session.createTextMessage(JsonUtil.toJson(queueTask)));
		} catch (JMSException e) {
			throw new BusinessException("ActiveMQ send failed: " + e.getMessage(), e);
		}
	}

	@Override
	public List<QueueItem> queryRange(String queueName, String localIP, int start, long to) {
		List<QueueItem> result = new ArrayList<QueueItem>();
		try (Session session = openSession()) {
			MessageConsumer consumer = session.createConsumer(session.createQueue(destination(queueName)));
			// start only offsets the counter: start=10 and to=15 take at most 5 messages from the
			// head of the queue. A timeout returns null, which fails the instanceof test and ends
			// the loop early.
			for (long i = start; i < to; i++) {
				Message message = consumer.receive(200);
				if (!(message instanceof TextMessage)) {
					break;
				}
				result.add(new JsonUtil<TaskRequest>() {}.fromJson(((TextMessage) message).getText()));
			}
		} catch (JMSException e) {
			throw new BusinessException("ActiveMQ receive failed: " + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public boolean containsKey(String key) {
		return keys.contains(key);
	}

	@Override
	public boolean isReady() {
		try {
			// True once a session can be opened. The first call also creates and starts the shared
			// connection.
			openSession().close();
			return true;
		} catch (JMSException e) {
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
