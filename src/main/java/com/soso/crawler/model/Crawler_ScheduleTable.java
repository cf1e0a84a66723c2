/*
 * Stores one schedule row linking a time rule and a task name to a site id and a queue name, with
 * a status string, a type and a run mode. JDO persists every field except lastTime, which exists
 * only in memory. The no-argument constructor leaves everything null, including status, until the
 * setters fill it in.
 */
package com.soso.crawler.model;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A schedule: the time rule (scheduleTime) at which a task (taskName) runs.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_ScheduleTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert when no id has been set; null on a new instance until
	 * then.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String scheduleTime;
	private String taskName;
	/**
	 * Stored in column SCHEDULE_TYPE, so SQL written against the table must use that name.
	 */
	@Column(name = "SCHEDULE_TYPE")
	private String type;
	private String status;
	/**
	 * Stored in column SCHEDULE_DESC with room for 1024 characters; longer descriptions do not
	 * fit.
	 */
	@Column(name = "SCHEDULE_DESC", length = 1024)
	private String desc;
	private Long siteId;
	private String queueName;
	private Integer runMode;
	private Date createDate;
	private Date updateDate;
	/**
	 * Not stored by JDO, so its value is lost whenever the schedule is reloaded from the
	 * datastore. It is not marked transient, so Java serialization still carries it.
	 */
	@NotPersistent
	private Date lastTime;

	public Crawler_ScheduleTable() {
	}

	/** status is "run" when enabled, else "stop". */
	public Crawler_ScheduleTable(Long id, String scheduleTime, String taskName, String desc,
			Long siteId, String queueName, Date createDate, Date updateDate, boolean enabled) {
		// Sets every persisted field except type and runMode, which stay null along with lastTime;
		// status is always set here, never null.
		this.id = id;
		this.scheduleTime = scheduleTime;
		this.taskName = taskName;
		this.desc = desc;
		this.siteId = siteId;
		this.queueName = queueName;
		this.createDate = createDate;
		this.updateDate = updateDate;
		this.status = enabled ? "run" : "stop";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public Integer getRunMode() {
		return runMode;
	}

	public void setRunMode(Integer runMode) {
		this.runMode = runMode;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
}
