/*
 * Parses queue.xml into a synchronized map of queues keyed by name, building each queue through
 * createQueue so subclasses can change how queues are made. Any parse or number error becomes a
 * BusinessException.
 */
package crawler.task;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseQueueManager {

	/**
	 * Reads the queues of queue.xml: &lt;queue-entries&gt;&lt;queue&gt;&lt;name/&gt;&lt;rate&gt;N/s|m|h&lt;/rate&gt;
	 * &lt;bucket-size/&gt;&lt;max-concurrent-requests/&gt;&lt;/queue&gt;...
	 */
	protected Map<String, QueueTask> parseQueues(InputStream queueConfig) {
		Map<String, QueueTask> queues = Collections.synchronizedMap(new HashMap<String, QueueTask>());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser rejects any document with a DOCTYPE declaration; such a file fails here
			// and surfaces as a BusinessException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(queueConfig).getElementsByTagName("queue");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element queue = (Element) nodes.item(i);
				String name = text(queue, "name");
				// A queue without a name, or with a blank one, is skipped; with duplicate names
				// the later entry replaces the earlier.
				if (name == null) {
					continue;
				}
				// Queues read from the file get null remaining count, batch size and hour, are
				// enabled and persistent, and not temporary.
				queues.put(name, createQueue(name, text(queue, "rate"), toInteger(text(queue, "bucket-size")),
						toInteger(text(queue, "max-concurrent-requests")), null, null, null, true, true, false));
			}
		} catch (Exception e) {
			// Includes a non-numeric bucket-size or max-concurrent-requests, whose
			// NumberFormatException is wrapped here.
			throw new BusinessException("Invalid queue.xml: " + e.getMessage(), e);
		}
		return queues;
	}

	/**
	 * Builds a queue; bucketSize, remainingCount and hour are not used by the polling (the rate sets its pace).
	 */
	protected QueueTask createQueue(String name, String rate, Integer bucketSize, Integer maxConcurrent,
			Integer remainingCount, Integer batchSize, Integer hour, boolean enabled, boolean persistent, boolean temporary) {
		return new QueueTask(name, rate, maxConcurrent, batchSize, enabled, persistent, temporary);
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return null;
		}
		// getElementsByTagName searches all descendants, so the first matching element anywhere
		// inside the queue is used; whitespace-only text counts as absent.
		String value = list.item(0).getTextContent().trim();
		return value.isEmpty() ? null : value;
	}

	private static Integer toInteger(String value) {
		// Null passes through as null; text such as "ten" throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}
}
