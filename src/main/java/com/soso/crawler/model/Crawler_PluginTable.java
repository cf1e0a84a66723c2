/*
 * Stores one registered plugin row: where its file lives, its main class, its type, a properties
 * text and arrays of config and library names. JDO persists it through the annotated fields. The
 * accessors pass values through unchanged, so nothing here checks that path, filename or mainclass
 * are set or consistent with each other.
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
 * A registered plugin: its jar, implementation class, settings and required jars.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_PluginTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert, so it is null on a new instance until it is persisted.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String name;
	@Column(length = 1024)
	private String path;
	@Column(length = 1024)
	private String filename;
	@Column(length = 1024)
	private String mainclass;
	/**
	 * Stored in column PLUGIN_TYPE, so SQL written against the table must use that name rather
	 * than the field name.
	 */
	@Column(name = "PLUGIN_TYPE")
	private String type;
	/**
	 * A CLOB column, so the properties text is not held to a fixed VARCHAR length.
	 */
	@Column(jdbcType = "CLOB")
	private String properties;
	/**
	 * Each array is serialized whole into one column and is in the default fetch group, so it
	 * loads with the object and remains readable after detaching. The getters return the stored
	 * arrays themselves, not copies.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "true")
	private String[] configs;
	@Persistent(serialized = "true", defaultFetchGroup = "true")
	private String[] libs;
	@Column(length = 4000)
	private String label;
	private Integer sortIndex;
	private Date createDate;
	private Date updateDate;

	public Crawler_PluginTable() {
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getMainclass() {
		return mainclass;
	}

	public void setMainclass(String mainclass) {
		this.mainclass = mainclass;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String[] getConfigs() {
		return configs;
	}

	public void setConfigs(String[] configs) {
		this.configs = configs;
	}

	public String[] getLibs() {
		return libs;
	}

	public void setLibs(String[] libs) {
		this.libs = libs;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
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
