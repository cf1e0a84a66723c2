package crawler.task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A queue of queue.xml or Crawler_QueueTable, or a copy of one keyed to a crawl log (name ">"+key).
 * The rate "N/s|m|h|d" gives the poll interval (at least 1 second) and the tasks taken per poll.
 */
public class QueueTask implements Cloneable {
	/**
	 * A leading count and the first letter of the unit, e.g. "30/m" or " 5 / hour".
	 */
	private static final Pattern RATE_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*/\\s*([a-zA-Z])");

	private String name;
	private String queueName;
	private String rate;
	private Integer maxConcurrent;
	private int intervalSeconds = 1;
	private int batchSize = 1;
	private boolean enabled;
	private boolean persistent;
	private boolean temporary;
	private Long key;

	/**
	 * An unknown unit letter counts as seconds; a rate that does not match keeps interval 1 and
	 * batch 1.
	 */
	public QueueTask(String queueName, String rate, Integer maxConcurrent, Integer batchSize, boolean enabled,
			boolean persistent, boolean temporary) {
		this.name = queueName;
		this.queueName = queueName;
		this.rate = rate;
		this.maxConcurrent = maxConcurrent;
		this.enabled = enabled;
		this.persistent = persistent;
		this.temporary = temporary;
		// Rate "30/m": period 60, interval max(1, 60/30) = 2 s, batch round(30*2/60) = 1. Rate
		// "120/s": interval max(1, 0) = 1, batch 120.
		Matcher m = RATE_PATTERN.matcher(rate == null ? "" : rate);
		if (m.find()) {
			// A count of 0 is taken as 1, so period / n never divides by zero.
			int n = Math.max(1, Integer.parseInt(m.group(1)));
			String unit = m.group(2).toLowerCase();
			int period = "d".equals(unit) ? 86400 : "h".equals(unit) ? 3600 : "m".equals(unit) ? 60 : 1;
			this.intervalSeconds = Math.max(1, period / n);
			this.batchSize = Math.max(1, Math.round((float) n * this.intervalSeconds / period));
		}
		// A positive batch size given here overrides the one derived from the rate.
		if (batchSize != null && batchSize > 0) {
			this.batchSize = batchSize;
		}
	}

	/** A copy for one crawl log: not persistent, so it is dropped once it has run empty. */
	public QueueTask copy() {
		// The clone is shallow, but every field is a primitive or an immutable value, so the copy
		// shares nothing mutable.
		try {
			QueueTask cp = (QueueTask) super.clone();
			cp.persistent = false;
			return cp;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getName() {
		return name;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getRate() {
		return rate;
	}

	public int getIntervalSeconds() {
		return intervalSeconds;
	}

	public int getBatchSize() {
		return batchSize;
	}

	/** The most dispatches of this queue running at once (max-concurrent-requests; no limit when unset). */
	public int getMaxConcurrent() {
		return maxConcurrent != null && maxConcurrent > 0 ? maxConcurrent : Integer.MAX_VALUE;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public Long getKey() {
		return key;
	}

	/**
	 * Also renames the queue to ">"+key, giving the copy its own count and stopped state;
	 * getQueueName keeps the first name.
	 */
	public void setKey(Long key) {
		this.key = key;
		this.name = ">" + key;
	}
}
