/*
 * Stores one plugin configuration row with a plugin id, an optional site id, the plugin's
 * location, main class, settings, a text value and a list of library names. JDO persists it
 * through the annotated fields. The fields differ in how they load: some come in the default fetch
 * group and others only on access. The accessors pass values through unchanged.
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
 * A configured use of a plugin, optionally bound to a site.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_PluginConfigTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert; it is null on any instance built by either constructor
	 * until that instance is persisted.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String name;
	@Column(length = 2048)
	private String pluginUrl;
	/**
	 * Serialized into one column and outside the default fetch group. It is loaded lazily while
	 * attached and is not available on a detached copy unless it was fetched before detaching.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "false")
	private String properties;
	/**
	 * Stored in column PLUGIN_TYPE, so SQL against the table must use that column name.
	 */
	@Column(name = "PLUGIN_TYPE")
	private String type;
	@Column(length = 1024)
	private String mainclass;
	/**
	 * Serialized like properties but kept in the default fetch group, so it loads with the object
	 * and stays readable after detaching.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "true")
	private Text text;
	private Long siteId;
	private Long pluginId;
	@Column(length = 1024)
	private String filename;
	/**
	 * Serialized as a whole array outside the default fetch group, so it is only present on a
	 * detached copy if it was fetched first. The getter returns the stored array itself, not a
	 * copy.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "false")
	private String[] pluginLibs;
	private Integer sortIndex;
	@Column(length = 4000)
	private String label;
	private Date createDate;
	private Date updateDate;

	public Crawler_PluginConfigTable() {
	}

	/**
	 * Fills only the fields passed in; id, siteId, pluginId, filename, pluginLibs, sortIndex and
	 * label stay null until set through their setters.
	 */
	public Crawler_PluginConfigTable(String name, String pluginUrl, String properties, String type,
			String mainclass, Text text, Date createDate, Date updateDate) {
		this.name = name;
		this.pluginUrl = pluginUrl;
		this.properties = properties;
		this.type = type;
		this.mainclass = mainclass;
		this.text = text;
		this.createDate = createDate;
		this.updateDate = updateDate;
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

	public String getPluginUrl() {
		return pluginUrl;
	}

	public void setPluginUrl(String pluginUrl) {
		this.pluginUrl = pluginUrl;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMainclass() {
		return mainclass;
	}

	public void setMainclass(String mainclass) {
		this.mainclass = mainclass;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getPluginId() {
		return pluginId;
	}

	public void setPluginId(Long pluginId) {
		this.pluginId = pluginId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String[] getPluginLibs() {
		return pluginLibs;
	}

	public void setPluginLibs(String[] pluginLibs) {
		this.pluginLibs = pluginLibs;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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
