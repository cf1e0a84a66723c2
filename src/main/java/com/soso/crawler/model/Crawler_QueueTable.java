/*
 * Holds one persisted queue definition: a name with its rate, rate unit, bucket size and
 * concurrency limit. JDO maps the fields to columns and the accessors pass values through
 * unchanged. All numeric settings are boxed Integers, so an unset value reads back as null rather
 * than zero, and callers must handle that case.
 */
package com.soso.crawler.model;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A task queue defined in the database: rate (rate per rateUnit), bucket size, concurrency.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_QueueTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert; null on a new instance until it is persisted.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String name;
	/**
	 * Stored in column RATE_VALUE, so SQL against the table must use that name instead of the
	 * field name.
	 */
	@Column(name = "RATE_VALUE")
	private Integer rate;
	private String rateUnit;
	private Integer bucketSize;
	private Integer maxConcurrent;
	private Date createDate;
	private Date updateDate;

	public Crawler_QueueTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getRate() {
		return rate;
	}

	public void setRate(Integer rate) {
		this.rate = rate;
	}

	public String getRateUnit() {
		return rateUnit;
	}

	public void setRateUnit(String rateUnit) {
		this.rateUnit = rateUnit;
	}

	public Integer getBucketSize() {
		return bucketSize;
	}

	public void setBucketSize(Integer bucketSize) {
		this.bucketSize = bucketSize;
	}

	public Integer getMaxConcurrent() {
		return maxConcurrent;
	}

	public void setMaxConcurrent(Integer maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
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
}
