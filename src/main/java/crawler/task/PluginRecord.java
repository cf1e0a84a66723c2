/*
 * Serializable holder for one plugin record: ids, name, deploy path, class name, flags, time and
 * counters, each with a getter and setter. The accessors at the end read and write these same
 * fields under other names. One instance can therefore serve code that expects either set of
 * names, and a change made through one name shows through the other.
 */
package crawler.task;

import java.io.Serializable;

public class PluginRecord implements Serializable {

	private Long id;
	private Long pluginId;
	private String name;
	private Long taskId;
	private String deployPath;
	private String className;
	private boolean enabled;
	private Long createTime;
	private String description;
	private String url;
	private String remark;
	private String pluginKey;
	private boolean deleted;
	private Integer sortOrder;
	private Integer status;
	private Integer retryCount;
	
	/**
	 * The siteId argument is stored in taskId. deleted, sortOrder, status and retryCount are not
	 * set here, so they start as false and null.
	 */
	public PluginRecord(String pluginKey,Long id,Long pluginId,String name,Long siteId,
			String deployPath,String className,boolean enabled,Long createTime,String description,
			String url,String remark){
		this.pluginKey = pluginKey;
		this.id = id;
		this.pluginId = pluginId;
		this.name = name;
		this.taskId = siteId;
		this.deployPath = deployPath;
		this.className = className;
		this.enabled = enabled;
		this.createTime = createTime;
		this.description = description;
		this.url = url;
		this.remark = remark;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPluginId() {
		return pluginId;
	}

	public void setPluginId(Long pluginId) {
		this.pluginId = pluginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getDeployPath() {
		return deployPath;
	}

	public void setDeployPath(String deployPath) {
		this.deployPath = deployPath;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public String getPluginKey() {
		return pluginKey;
	}
	
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	// readers and setters under the names CronTaskServlet, CrawlRulesApi and CrawlRulesImpl use

	public String getSiteUrl() {
		// Each reader below returns an existing field: siteUrl is pluginKey, siteId is id,
		// rulesVerId is pluginId, rulesJson is name, cronExpr is deployPath, cronMode is
		// className, jsEnabled is enabled, encoding is description and extra is remark.
		return pluginKey;
	}

	public Long getSiteId() {
		return id;
	}

	public Long getRulesVerId() {
		return pluginId;
	}

	public String getRulesJson() {
		return name;
	}

	public String getCronExpr() {
		return deployPath;
	}

	public String getCronMode() {
		return className;
	}

	public boolean isJsEnabled() {
		return enabled;
	}

	public String getEncoding() {
		return description;
	}

	public String getExtra() {
		return remark;
	}

	/**
	 * getMaxPages and setAutoInterval both use deleted, so setAutoInterval(true) also makes
	 * isDeleted() and getMaxPages() return true.
	 */
	public boolean getMaxPages() {
		return deleted;
	}

	public void setAutoInterval(boolean autoInterval) {
		this.deleted = autoInterval;
	}

	/**
	 * setInterval writes sortOrder. The other interval setters share counters as well:
	 * setIntervalMin writes status, read back by getThreadCount and getStatus, and setIntervalMax
	 * writes retryCount, read back by getDepth and getRetryCount.
	 */
	public void setInterval(Integer interval) {
		this.sortOrder = interval;
	}

	public Integer getThreadCount() {
		return status;
	}

	public void setIntervalMin(Integer intervalMin) {
		this.status = intervalMin;
	}

	public Integer getDepth() {
		return retryCount;
	}

	public void setIntervalMax(Integer intervalMax) {
		this.retryCount = intervalMax;
	}

}
