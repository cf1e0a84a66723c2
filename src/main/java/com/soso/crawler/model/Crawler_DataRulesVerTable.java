/*
 * JDO-persistent record that groups a site's rules under one id and holds a URL, a params text,
 * numeric httpRequestId and urlfetchPluginId values, and creation and update dates. The datastore
 * assigns id on first persist and the record is detachable. The rule and deploy records each have
 * a Long rulesVerId field; neither those fields nor siteId here is a JDO relationship, so each is
 * a plain number that the caller resolves with its own query.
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
 * A version of the extraction rules of a site.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_DataRulesVerTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private Long siteId;
	/**
	 * Sized to 2048 characters, like the other url columns.
	 */
	@Column(length = 2048)
	private String url;
	/**
	 * Free text sized to 4000 characters; this class does not parse it.
	 */
	@Column(length = 4000)
	private String params;
	private Long httpRequestId;
	private Long urlfetchPluginId;
	private Date createDate;
	private Date updateDate;

	public Crawler_DataRulesVerTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Long getHttpRequestId() {
		return httpRequestId;
	}

	public void setHttpRequestId(Long httpRequestId) {
		this.httpRequestId = httpRequestId;
	}

	public Long getUrlfetchPluginId() {
		return urlfetchPluginId;
	}

	public void setUrlfetchPluginId(Long urlfetchPluginId) {
		this.urlfetchPluginId = urlfetchPluginId;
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
