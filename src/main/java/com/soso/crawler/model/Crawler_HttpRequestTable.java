/*
 * Keeps one persisted request definition per row, linked to a site by siteId. JDO maps each field
 * to a column, and the accessors store and return values as given, without validation or defaults.
 * Several columns carry explicit lengths: url holds 2048 characters, params and cookie 4000, and
 * userAgent 1024. Values longer than those limits do not fit their columns.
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
 * A stored HTTP request (URL, method, parameters, headers) of a site.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_HttpRequestTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert, so it stays null on a new instance until it is
	 * persisted.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private Long siteId;
	/**
	 * Stored in column REQUEST_TYPE, so SQL written against the table must use that name rather
	 * than the field name.
	 */
	@Column(name = "REQUEST_TYPE")
	private Integer type;
	private String name;
	@Column(length = 2048)
	private String url;
	private String method;
	@Column(length = 4000)
	private String params;
	private String encoding;
	@Column(length = 1024)
	private String userAgent;
	@Column(length = 4000)
	private String cookie;
	/**
	 * Serialized whole into one column and left out of the default fetch group. It is loaded only
	 * when accessed while the object is attached, so a detached copy lacks it unless it was
	 * fetched before detaching.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "false")
	private Text requestHeaders;
	private Date createDate;
	private Date updateDate;

	public Crawler_HttpRequestTable() {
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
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

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public Text getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Text requestHeaders) {
		this.requestHeaders = requestHeaders;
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
