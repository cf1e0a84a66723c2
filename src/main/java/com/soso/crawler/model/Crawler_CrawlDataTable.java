/*
 * JDO-persistent record of one crawled item: the Text payload, the URL it came from, its md5Digest
 * and md5DigestHash values, Long links to its site and URL records, a status, and check and deploy
 * logs. The datastore assigns id on first persist, and primaryKey() returns that same id.
 */
package com.soso.crawler.model;

import com.soso.common.datastore.Text;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One crawled data record (JSON of the extracted fields) of a site.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_CrawlDataTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	/**
	 * Stored as one serialized value and left out of the default fetch group, so it is loaded only
	 * when read on a managed instance; a detached copy that did not fetch it throws a JDO
	 * detached-field error when this field is read.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "false")
	private Text data;
	/**
	 * Sized to 2048 characters, the same width as the url columns of the bot and URL records.
	 */
	@Column(length = 2048)
	private String crawlUrl;
	private String md5Digest;
	private Long md5DigestHash;
	private Long siteId;
	private Long crawlUrlId;
	private Integer status;
	/**
	 * Sized to 4000 characters, wider than deployLog, which takes the default width.
	 */
	@Column(length = 4000)
	private String checkLog;
	private String deployLog;
	private Date createDate;

	public Crawler_CrawlDataTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Text getData() {
		return data;
	}

	public void setData(Text data) {
		this.data = data;
	}

	public String getCrawlUrl() {
		return crawlUrl;
	}

	public void setCrawlUrl(String crawlUrl) {
		this.crawlUrl = crawlUrl;
	}

	public String getMd5Digest() {
		return md5Digest;
	}

	public void setMd5Digest(String md5Digest) {
		this.md5Digest = md5Digest;
	}

	public Long getMd5DigestHash() {
		return md5DigestHash;
	}

	public void setMd5DigestHash(Long md5DigestHash) {
		this.md5DigestHash = md5DigestHash;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getCrawlUrlId() {
		return crawlUrlId;
	}

	public void setCrawlUrlId(Long crawlUrlId) {
		this.crawlUrlId = crawlUrlId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getCheckLog() {
		return checkLog;
	}

	public void setCheckLog(String checkLog) {
		this.checkLog = checkLog;
	}

	public String getDeployLog() {
		return deployLog;
	}

	public void setDeployLog(String deployLog) {
		this.deployLog = deployLog;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/** The JDO key of this record. */
	public Long primaryKey() {
		// Same value as getId(); null before the record is first persisted.
		return id;
	}
}
