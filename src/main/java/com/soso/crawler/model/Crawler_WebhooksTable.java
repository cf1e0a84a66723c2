/*
 * JDO entity, persisted with application identity and detachable, that stores one webhook URL for
 * a site, with creation and update timestamps. The datastore fills id from an identity column, and
 * the url column takes up to 2048 characters. The persistence layer builds the object with the
 * no-argument constructor and reads and writes it through the getters and setters.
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
 * The webhook URL called when a crawl of a site has finished.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_WebhooksTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null on a new object until the datastore assigns it on insert.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	/**
	 * A plain Long with no mapped relation in this class, so nothing here checks that the site
	 * exists.
	 */
	private Long siteId;
	@Column(length = 2048)
	private String url;
	private Date createDate;
	private Date updateDate;

	public Crawler_WebhooksTable() {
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
