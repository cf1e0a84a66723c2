package crawler.task;

import java.io.Serializable;

/**
 * A schedule as ScheduleApi sends it to ScheduleServiceImpl. The getters are read position for position
 * into Crawler_ScheduleTable(id, scheduleTime, taskName, null, siteId, queueName, .., enabled).
 */
public class ScheduleEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String urls;
	private String name;
	private String alias;
	private Long groupId;
	private Integer statusCode;

	public ScheduleEntity(Long id, String urls, String name, String alias, Long groupId, Integer statusCode) {
		this.id = id;
		this.urls = urls;
		this.name = name;
		this.alias = alias;
		this.groupId = groupId;
		this.statusCode = statusCode;
	}

	/** the schedule id (the table constructor takes the id first) */
	public Long getName() {
		return id;
	}

	/** the schedule time */
	public String getCronExpr() {
		return urls;
	}

	public String getTaskName() {
		return name;
	}

	public String getQueueName() {
		return alias;
	}

	public Long getSiteId() {
		return groupId;
	}

	public boolean isEnabled() {
		return statusCode != null && statusCode.intValue() != 0;
	}
}
