/*
 * Holds one site row with its crawl settings. These cover the address and page bounds, request
 * settings such as cookie, user agent, proxy, login and timeout, and thread counts. They also
 * cover queue names, delay and interval values, and data-handling flags. JDO persists every field
 * through the annotations, with several fields stored under renamed columns. Most values are boxed
 * and may be null. Four flags have only setters plus boolean is-readers, which turn null into a
 * fixed default. isRepeat likewise turns the integer repeat mode into a yes or no answer.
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
 * A site to crawl: its address, request settings, queue and data options.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_SiteTable implements Serializable {

	/**
	 * Fixed, so serialized copies stay readable after field changes that keep the class
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the datastore on insert when unset; the long constructor stores whatever id it
	 * is given.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String name;
	/**
	 * Limited to 2048 characters, like loginpage, startpage and endpage; longer addresses do not
	 * fit the column.
	 */
	@Column(length = 2048)
	private String url;
	/**
	 * Stored in column SITE_DESC with room for 4000 characters, so SQL against the table must use
	 * that column name.
	 */
	@Column(name = "SITE_DESC", length = 4000)
	private String desc;
	/**
	 * Stored in column SORT_NO, so queries must use that name rather than the field name.
	 */
	@Column(name = "SORT_NO")
	private Integer sort;
	@Column(length = 4000)
	private String cookie;
	@Column(length = 1024)
	private String userAgent;
	private String proxyHost;
	@Column(length = 2048)
	private String loginpage;
	private String username;
	private String password;
	private Integer timeout;
	private String encoding;
	/**
	 * Stored in column REPEAT_MODE as an integer; isRepeat reads it as a yes or no value, so any
	 * non-zero number counts as on.
	 */
	@Column(name = "REPEAT_MODE")
	private Integer repeat;
	@Column(length = 2048)
	private String startpage;
	@Column(length = 2048)
	private String endpage;
	/**
	 * Limited to 4000 characters, like cookie, remark and extra; longer text does not fit the
	 * column.
	 */
	@Column(length = 4000)
	private String header;
	private Long parentId;
	private Long groupId;
	@Column(length = 4000)
	private String remark;
	@Column(length = 4000)
	private String extra;
	private Long fishTypeId;
	/**
	 * The long constructor always fills this from a primitive boolean, but setRunning accepts
	 * null.
	 */
	private Boolean running;
	private Integer fishInterval;
	private Integer fishDegree;
	private Long clawerTimer;
	private Integer fishPageCount;
	private Integer maxthreads;
	/**
	 * Taken as a boxed Boolean in the long constructor, so it can be null there, unlike running.
	 */
	private Boolean enabled;
	private Integer corethreads;
	private Integer extractorsnapshots;
	private Integer extractorversions;
	/**
	 * Not set by the long constructor, like every field declared after extractorversions, so it
	 * stays null until setStatus is called.
	 */
	private Integer status;
	private Boolean javaScript;
	private Long urlfetchPluginId;
	private Long httpRequestId;
	private Integer crawlNumLimit;
	private Long urlOriginSiteId;
	private String queueName;
	private String deployQueueName;
	/**
	 * Stored in column DELAY_MINUTES, so SQL against the table must use that column name.
	 */
	@Column(name = "DELAY_MINUTES")
	private Integer delay;
	private Boolean autoInterval;
	/**
	 * Stored in column INTERVAL_VALUE; autoInterval, intervalMin and intervalMax are separate
	 * columns with no link enforced here.
	 */
	@Column(name = "INTERVAL_VALUE")
	private Integer interval;
	private Integer intervalMin;
	private Integer intervalMax;
	/**
	 * These four flags have no Boolean getter; only the is-methods read them, so a stored null
	 * cannot be told apart from the default through this class.
	 */
	private Boolean newDataInEndPage;
	private Boolean repeatData;
	private Boolean notSaveRepeatData;
	private Boolean saveData;
	private Date createDate;
	private Date updateDate;

	public Crawler_SiteTable() {
	}

	/**
	 * Assigns the fields from id through extractorversions in declaration order. status,
	 * javaScript, urlfetchPluginId, httpRequestId, crawlNumLimit, urlOriginSiteId, both queue
	 * names, delay, the interval fields, the four data flags, createDate and updateDate all stay
	 * null.
	 */
	public Crawler_SiteTable(Long id, String name, String url, String desc, Integer sort,
			String cookie, String userAgent, String proxyHost, String loginpage, String username,
			String password, Integer timeout, String encoding, Integer repeat, String startpage,
			String endpage, String header, Long parentId, Long groupId, String remark, String extra,
			Long fishTypeId, boolean running, Integer fishInterval, Integer fishDegree, Long clawerTimer,
			Integer fishPageCount, Integer maxthreads, Boolean enabled, Integer corethreads,
			Integer extractorsnapshots, Integer extractorversions) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.desc = desc;
		this.sort = sort;
		this.cookie = cookie;
		this.userAgent = userAgent;
		this.proxyHost = proxyHost;
		this.loginpage = loginpage;
		this.username = username;
		this.password = password;
		this.timeout = timeout;
		this.encoding = encoding;
		this.repeat = repeat;
		this.startpage = startpage;
		this.endpage = endpage;
		this.header = header;
		this.parentId = parentId;
		this.groupId = groupId;
		this.remark = remark;
		this.extra = extra;
		this.fishTypeId = fishTypeId;
		// Boxed from the primitive argument, so this constructor never leaves running null; for
		// example false becomes Boolean.FALSE.
		this.running = Boolean.valueOf(running);
		this.fishInterval = fishInterval;
		this.fishDegree = fishDegree;
		this.clawerTimer = clawerTimer;
		this.fishPageCount = fishPageCount;
		this.maxthreads = maxthreads;
		this.enabled = enabled;
		this.corethreads = corethreads;
		this.extractorsnapshots = extractorsnapshots;
		this.extractorversions = extractorversions;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getLoginpage() {
		return loginpage;
	}

	public void setLoginpage(String loginpage) {
		this.loginpage = loginpage;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Integer getRepeat() {
		return repeat;
	}

	public void setRepeat(Integer repeat) {
		this.repeat = repeat;
	}

	public String getStartpage() {
		return startpage;
	}

	public void setStartpage(String startpage) {
		this.startpage = startpage;
	}

	public String getEndpage() {
		return endpage;
	}

	public void setEndpage(String endpage) {
		this.endpage = endpage;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public Long getFishTypeId() {
		return fishTypeId;
	}

	public void setFishTypeId(Long fishTypeId) {
		this.fishTypeId = fishTypeId;
	}

	public Boolean getRunning() {
		return running;
	}

	/**
	 * Unlike the long constructor, this accepts null, so getRunning can return null afterwards.
	 */
	public void setRunning(Boolean running) {
		this.running = running;
	}

	public Integer getFishInterval() {
		return fishInterval;
	}

	public void setFishInterval(Integer fishInterval) {
		this.fishInterval = fishInterval;
	}

	public Integer getFishDegree() {
		return fishDegree;
	}

	public void setFishDegree(Integer fishDegree) {
		this.fishDegree = fishDegree;
	}

	public Long getClawerTimer() {
		return clawerTimer;
	}

	public void setClawerTimer(Long clawerTimer) {
		this.clawerTimer = clawerTimer;
	}

	public Integer getFishPageCount() {
		return fishPageCount;
	}

	public void setFishPageCount(Integer fishPageCount) {
		this.fishPageCount = fishPageCount;
	}

	public Integer getMaxthreads() {
		return maxthreads;
	}

	public void setMaxthreads(Integer maxthreads) {
		this.maxthreads = maxthreads;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getCorethreads() {
		return corethreads;
	}

	public void setCorethreads(Integer corethreads) {
		this.corethreads = corethreads;
	}

	public Integer getExtractorsnapshots() {
		return extractorsnapshots;
	}

	public void setExtractorsnapshots(Integer extractorsnapshots) {
		this.extractorsnapshots = extractorsnapshots;
	}

	public Integer getExtractorversions() {
		return extractorversions;
	}

	public void setExtractorversions(Integer extractorversions) {
		this.extractorversions = extractorversions;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Boolean getJavaScript() {
		return javaScript;
	}

	public void setJavaScript(Boolean javaScript) {
		this.javaScript = javaScript;
	}

	public Long getUrlfetchPluginId() {
		return urlfetchPluginId;
	}

	public void setUrlfetchPluginId(Long urlfetchPluginId) {
		this.urlfetchPluginId = urlfetchPluginId;
	}

	public Long getHttpRequestId() {
		return httpRequestId;
	}

	public void setHttpRequestId(Long httpRequestId) {
		this.httpRequestId = httpRequestId;
	}

	public Integer getCrawlNumLimit() {
		return crawlNumLimit;
	}

	public void setCrawlNumLimit(Integer crawlNumLimit) {
		this.crawlNumLimit = crawlNumLimit;
	}

	public Long getUrlOriginSiteId() {
		return urlOriginSiteId;
	}

	public void setUrlOriginSiteId(Long urlOriginSiteId) {
		this.urlOriginSiteId = urlOriginSiteId;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getDeployQueueName() {
		return deployQueueName;
	}

	public void setDeployQueueName(String deployQueueName) {
		this.deployQueueName = deployQueueName;
	}

	public Integer getDelay() {
		return delay;
	}

	public void setDelay(Integer delay) {
		this.delay = delay;
	}

	public Boolean getAutoInterval() {
		return autoInterval;
	}

	public void setAutoInterval(Boolean autoInterval) {
		this.autoInterval = autoInterval;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public Integer getIntervalMin() {
		return intervalMin;
	}

	public void setIntervalMin(Integer intervalMin) {
		this.intervalMin = intervalMin;
	}

	public Integer getIntervalMax() {
		return intervalMax;
	}

	public void setIntervalMax(Integer intervalMax) {
		this.intervalMax = intervalMax;
	}

	/**
	 * Null is accepted and later reads as false through isNewDataInEndPage.
	 */
	public void setNewDataInEndPage(Boolean newDataInEndPage) {
		this.newDataInEndPage = newDataInEndPage;
	}

	/**
	 * Null is accepted and reads as false through isRepeatData, the same as Boolean.FALSE.
	 */
	public void setRepeatData(Boolean repeatData) {
		this.repeatData = repeatData;
	}

	public void setNotSaveRepeatData(Boolean notSaveRepeatData) {
		this.notSaveRepeatData = notSaveRepeatData;
	}

	/**
	 * Passing null restores the default, so isSaveData returns true again; only Boolean.FALSE
	 * turns saving off.
	 */
	public void setSaveData(Boolean saveData) {
		this.saveData = saveData;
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

	/** Every run crawls all valid URLs again (else only the URLs not crawled yet). */
	public boolean isRepeat() {
		// Null and 0 give false; any other value, for example 1 or -1, gives true.
		return repeat != null && repeat.intValue() != 0;
	}

	/** The newest data is at the end of a page. */
	public boolean isNewDataInEndPage() {
		// Null reads as false, so the flag is off unless it was explicitly set to true.
		return newDataInEndPage != null && newDataInEndPage.booleanValue();
	}

	/** Data already known is kept crawling (else the crawl of a URL stops at known data). */
	public boolean isRepeatData() {
		// Null and FALSE both give false; only an explicit TRUE turns this on.
		return repeatData != null && repeatData.booleanValue();
	}

	/** Known data is not saved a second time. */
	public boolean isNotSaveRepeatData() {
		// Null reads as false, so known data is saved again unless this flag was explicitly set to
		// true.
		return notSaveRepeatData != null && notSaveRepeatData.booleanValue();
	}

	/** Crawled data is saved (the default). */
	public boolean isSaveData() {
		// Unlike the other three flags, null reads as true: null gives true, TRUE gives true and
		// FALSE gives false.
		return saveData == null || saveData.booleanValue();
	}
}
