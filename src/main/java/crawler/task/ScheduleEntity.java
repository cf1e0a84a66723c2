/*
 * Value holder for one schedule, set only through the constructor and read through getters.
 */
package crawler.task;

import java.io.Serializable;

/**
 * A schedule as ScheduleApi sends it to ScheduleServiceImpl, which copies it into a Crawler_ScheduleTable.
 */
public class ScheduleEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Kept as the raw string given; nothing here parses or checks it.
	 */
	private String scheduleTime;
	private String taskName;
	private String queueName;
	private Long siteId;
	private Integer statusCode;

	public ScheduleEntity(Long id, String scheduleTime, String taskName, String queueName, Long siteId, Integer statusCode) {
		this.id = id;
		this.scheduleTime = scheduleTime;
		this.taskName = taskName;
		this.queueName = queueName;
		this.siteId = siteId;
		this.statusCode = statusCode;
	}

	public Long getId() {
		return id;
	}

	public String getScheduleTime() {
		return scheduleTime;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getQueueName() {
		return queueName;
	}

	public Long getSiteId() {
		return siteId;
	}

	public boolean isEnabled() {
		// Any non-null, non-zero status code counts as enabled; null or 0 means disabled.
		return statusCode != null && statusCode.intValue() != 0;
	}
}
