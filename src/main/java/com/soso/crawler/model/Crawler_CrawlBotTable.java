/*
 * JDO-persistent record of a named bot with a URL, a rate, and creation and update dates, exposed
 * only through getters and setters. The datastore assigns id when the object is first persisted,
 * and detachable = true lets a loaded instance be detached, used and serialized outside its
 * persistence manager.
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
 * A crawl bot: a URL fetched at a rate.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_CrawlBotTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String name;
	@Column(length = 2048)
	private String url;
	/**
	 * Field rate maps to column RATE_VALUE; JDOQL filters use the field name, raw SQL the column
	 * name.
	 */
	@Column(name = "RATE_VALUE")
	private Integer rate;
	/**
	 * Neither date is filled automatically; callers set both.
	 */
	private Date createDate;
	private Date updateDate;

	public Crawler_CrawlBotTable() {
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getRate() {
		return rate;
	}

	public void setRate(Integer rate) {
		this.rate = rate;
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
