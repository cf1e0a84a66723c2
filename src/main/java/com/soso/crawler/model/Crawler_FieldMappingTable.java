/*
 * Holds one persisted row that ties a site id and a rules version id to a mapping text of a given
 * type. JDO stores and loads the row through the annotated fields, and the accessors copy values
 * in and out without checks, so nulls and any strings pass through unchanged.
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
 * The field mapping of a site's data export of one type ("rss", "json"): a JSON object of names.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_FieldMappingTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The datastore assigns this key on insert, so it is null on a new instance until the object
	 * has been persisted.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private Long siteId;
	private Long rulesVerId;
	/**
	 * Stored in column MAPPING_TYPE, so SQL written against the table must use that name, not the
	 * field name.
	 */
	@Column(name = "MAPPING_TYPE")
	private String type;
	/**
	 * Declared as CLOB so the mapping text is not held to a fixed VARCHAR length.
	 */
	@Column(jdbcType = "CLOB")
	private String mapping;
	private Date createDate;
	private Date updateDate;

	public Crawler_FieldMappingTable() {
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

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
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
