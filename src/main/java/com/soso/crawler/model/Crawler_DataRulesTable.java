/*
 * JDO-persistent record of one extraction rule with 57 stored fields, nearly all of them strings:
 * only id and rulesVerId are Long, index is Integer and excludeTags is a String array. The
 * datastore assigns id on first persist, the record is detachable, and rulesVerId is a plain Long
 * rather than a JDO relationship. It is filled either through the setters after the no-argument
 * constructor or in one call to the all-fields constructor, whose parameters follow the field
 * order. The class only stores values; no method parses, checks or defaults any of them.
 */
package com.soso.crawler.model;

import java.io.Serializable;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One extraction rule of a rules version, applied in the order of index.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_DataRulesTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	/**
	 * Loading the rule loads only this number; the caller runs its own query for the record it
	 * names.
	 */
	private Long rulesVerId;
	private String name;
	private String labelType;
	/**
	 * defaultValue, labelCombination and the other 4000-character columns take longer text than
	 * default-width strings such as name or labelType.
	 */
	@Column(length = 4000)
	private String defaultValue;
	/**
	 * isCantNull, tempFlag and isTemp are strings, not booleans, so tests on them compare text,
	 * with the literal on the left of equals because the field may be null.
	 */
	private String isCantNull;
	/**
	 * tempFlag and isTemp are separate columns; setting one does not change the other.
	 */
	private String tempFlag;
	/**
	 * searchKind and searchMode, selectMode and selectType, attrName and selectAttr, and express
	 * and selectExpress are distinct fields; each setter writes only its own.
	 */
	private String searchKind;
	private String selectMode;
	private String expressType;
	private String attrName;
	@Column(length = 4000)
	private String labelCombination;
	/**
	 * ruleIndex is text, so sorting on it is textual: "10" comes before "2". The Integer index,
	 * stored as SORT_INDEX, orders 2 before 10.
	 */
	private String ruleIndex;
	/**
	 * Stored as one serialized value and in the default fetch group, so a detached copy still
	 * carries the array; its elements cannot be matched one by one in a query.
	 */
	@Persistent(serialized = "true", defaultFetchGroup = "true")
	private String[] excludeTags;
	private String pageParam;
	private String checkMode;
	@Column(length = 4000)
	private String regexp;
	@Column(length = 4000)
	private String xpath;
	private String matchMode;
	private String searchMode;
	private String linkType;
	private String status;
	/**
	 * createTime and updateTime are strings, unlike the Date fields of the other records; text
	 * order matches time order only when every value uses one fixed-width format.
	 */
	private String createTime;
	private String updateTime;
	private String creator;
	/**
	 * Field comment maps to column RULE_COMMENT; JDOQL uses the field name, raw SQL the column
	 * name. The same holds for filter (RULE_FILTER), timeout (TIMEOUT_VALUE) and index
	 * (SORT_INDEX).
	 */
	@Column(name = "RULE_COMMENT", length = 1024)
	private String comment;
	private String flag;
	private String sortOrderRule;
	/**
	 * maxDepth, timeout and retry are strings; Integer.parseInt throws NumberFormatException on
	 * null or empty text, so callers check before parsing.
	 */
	private String maxDepth;
	private String isTemp;
	private String dataType;
	@Column(name = "RULE_FILTER", length = 1024)
	private String filter;
	@Column(length = 4000)
	private String express;
	@Column(name = "TIMEOUT_VALUE")
	private String timeout;
	private String retry;
	private String charset;
	@Column(length = 4000)
	private String headers;
	/**
	 * headers and cookie are raw text columns of up to 4000 characters; nothing here splits them
	 * into names and values.
	 */
	@Column(length = 4000)
	private String cookie;
	@Column(length = 1024)
	private String userAgent;
	private String typeFlag;
	@Column(length = 2048)
	private String urlPattern;
	@Column(length = 2048)
	private String referer;
	@Column(length = 4000)
	private String remark;
	@Column(length = 4000)
	private String description;
	private String siteFlag;
	private String urlFlag;
	private String ruleFlag;
	private String ruleName;
	private String ruleType;
	private String ruleId;
	/**
	 * A boxed Integer that starts null; natural-order sorting over records with a null index
	 * throws NullPointerException.
	 */
	@Column(name = "SORT_INDEX")
	private Integer index;
	/**
	 * selectExpress, selectType and selectAttr share names and String type with fields of
	 * CrawlPageBo, as do searchMode, labelType, labelCombination, defaultValue, isCantNull and
	 * isTemp, while excludeTags is a String array in both.
	 */
	@Column(length = 4000)
	private String selectExpress;
	private String selectType;
	private String selectAttr;
	@Column(length = 4000)
	private String selectRaw;
	private String selectOpt;
	private String selectOpt2;

	public Crawler_DataRulesTable() {
	}

	/**
	 * Assigns all 57 fields one to one, in declaration order. Nearly every parameter is a String,
	 * so two swapped arguments, for example selectType and selectAttr, still compile and land in
	 * the wrong columns; check each argument's position against the field list. The excludeTags
	 * array is kept by reference, not copied.
	 */
	public Crawler_DataRulesTable(Long id, Long rulesVerId, String name, String labelType,
			String defaultValue, String isCantNull, String tempFlag, String searchKind, String selectMode,
			String expressType, String attrName, String labelCombination, String ruleIndex,
			String[] excludeTags, String pageParam, String checkMode, String regexp, String xpath,
			String matchMode, String searchMode, String linkType, String status, String createTime,
			String updateTime, String creator, String comment, String flag, String sortOrderRule,
			String maxDepth, String isTemp, String dataType, String filter, String express, String timeout,
			String retry, String charset, String headers, String cookie, String userAgent, String typeFlag,
			String urlPattern, String referer, String remark, String description, String siteFlag,
			String urlFlag, String ruleFlag, String ruleName, String ruleType, String ruleId, Integer index,
			String selectExpress, String selectType, String selectAttr, String selectRaw, String selectOpt,
			String selectOpt2) {
		this.id = id;
		this.rulesVerId = rulesVerId;
		this.name = name;
		this.labelType = labelType;
		this.defaultValue = defaultValue;
		this.isCantNull = isCantNull;
		this.tempFlag = tempFlag;
		this.searchKind = searchKind;
		this.selectMode = selectMode;
		this.expressType = expressType;
		this.attrName = attrName;
		this.labelCombination = labelCombination;
		this.ruleIndex = ruleIndex;
		this.excludeTags = excludeTags;
		this.pageParam = pageParam;
		this.checkMode = checkMode;
		this.regexp = regexp;
		this.xpath = xpath;
		this.matchMode = matchMode;
		this.searchMode = searchMode;
		this.linkType = linkType;
		this.status = status;
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.creator = creator;
		this.comment = comment;
		this.flag = flag;
		this.sortOrderRule = sortOrderRule;
		this.maxDepth = maxDepth;
		this.isTemp = isTemp;
		this.dataType = dataType;
		this.filter = filter;
		this.express = express;
		this.timeout = timeout;
		this.retry = retry;
		this.charset = charset;
		this.headers = headers;
		this.cookie = cookie;
		this.userAgent = userAgent;
		this.typeFlag = typeFlag;
		this.urlPattern = urlPattern;
		this.referer = referer;
		this.remark = remark;
		this.description = description;
		this.siteFlag = siteFlag;
		this.urlFlag = urlFlag;
		this.ruleFlag = ruleFlag;
		this.ruleName = ruleName;
		this.ruleType = ruleType;
		this.ruleId = ruleId;
		this.index = index;
		this.selectExpress = selectExpress;
		this.selectType = selectType;
		this.selectAttr = selectAttr;
		this.selectRaw = selectRaw;
		this.selectOpt = selectOpt;
		this.selectOpt2 = selectOpt2;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabelType() {
		return labelType;
	}

	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getIsCantNull() {
		return isCantNull;
	}

	public void setIsCantNull(String isCantNull) {
		this.isCantNull = isCantNull;
	}

	public String getTempFlag() {
		return tempFlag;
	}

	public void setTempFlag(String tempFlag) {
		this.tempFlag = tempFlag;
	}

	public String getSearchKind() {
		return searchKind;
	}

	public void setSearchKind(String searchKind) {
		this.searchKind = searchKind;
	}

	public String getSelectMode() {
		return selectMode;
	}

	public void setSelectMode(String selectMode) {
		this.selectMode = selectMode;
	}

	public String getExpressType() {
		return expressType;
	}

	public void setExpressType(String expressType) {
		this.expressType = expressType;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getLabelCombination() {
		return labelCombination;
	}

	public void setLabelCombination(String labelCombination) {
		this.labelCombination = labelCombination;
	}

	public String getRuleIndex() {
		return ruleIndex;
	}

	public void setRuleIndex(String ruleIndex) {
		this.ruleIndex = ruleIndex;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes through it alter this record's
	 * value.
	 */
	public String[] getExcludeTags() {
		return excludeTags;
	}

	/**
	 * Keeps the caller's array; null is accepted and stored.
	 */
	public void setExcludeTags(String[] excludeTags) {
		this.excludeTags = excludeTags;
	}

	public String getPageParam() {
		return pageParam;
	}

	public void setPageParam(String pageParam) {
		this.pageParam = pageParam;
	}

	public String getCheckMode() {
		return checkMode;
	}

	public void setCheckMode(String checkMode) {
		this.checkMode = checkMode;
	}

	/**
	 * Returns the raw pattern; Pattern.compile throws PatternSyntaxException when the text is not
	 * a valid expression, and nothing here validates it.
	 */
	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(String matchMode) {
		this.matchMode = matchMode;
	}

	public String getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	/**
	 * Returns a String, whereas status in the crawl data, URL and log records is an Integer.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the text as stored; converting it to a date is the caller's work and fails on text
	 * that does not match the parse pattern.
	 */
	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getSortOrderRule() {
		return sortOrderRule;
	}

	public void setSortOrderRule(String sortOrderRule) {
		this.sortOrderRule = sortOrderRule;
	}

	public String getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(String maxDepth) {
		this.maxDepth = maxDepth;
	}

	public String getIsTemp() {
		return isTemp;
	}

	public void setIsTemp(String isTemp) {
		this.isTemp = isTemp;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Writes the field filter, whose column is RULE_FILTER; a value over 1024 characters exceeds
	 * the declared column width.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getExpress() {
		return express;
	}

	public void setExpress(String express) {
		this.express = express;
	}

	/**
	 * Returns raw text; for example "30" parses to 30, while "" or null must be handled before
	 * Integer.parseInt.
	 */
	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getRetry() {
		return retry;
	}

	public void setRetry(String retry) {
		this.retry = retry;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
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

	public String getTypeFlag() {
		return typeFlag;
	}

	public void setTypeFlag(String typeFlag) {
		this.typeFlag = typeFlag;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSiteFlag() {
		return siteFlag;
	}

	public void setSiteFlag(String siteFlag) {
		this.siteFlag = siteFlag;
	}

	public String getUrlFlag() {
		return urlFlag;
	}

	public void setUrlFlag(String urlFlag) {
		this.urlFlag = urlFlag;
	}

	public String getRuleFlag() {
		return ruleFlag;
	}

	public void setRuleFlag(String ruleFlag) {
		this.ruleFlag = ruleFlag;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	/**
	 * May return null for a record whose index was never set.
	 */
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getSelectExpress() {
		return selectExpress;
	}

	public void setSelectExpress(String selectExpress) {
		this.selectExpress = selectExpress;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	public String getSelectAttr() {
		return selectAttr;
	}

	public void setSelectAttr(String selectAttr) {
		this.selectAttr = selectAttr;
	}

	public String getSelectRaw() {
		return selectRaw;
	}

	public void setSelectRaw(String selectRaw) {
		this.selectRaw = selectRaw;
	}

	public String getSelectOpt() {
		return selectOpt;
	}

	public void setSelectOpt(String selectOpt) {
		this.selectOpt = selectOpt;
	}

	public String getSelectOpt2() {
		return selectOpt2;
	}

	public void setSelectOpt2(String selectOpt2) {
		this.selectOpt2 = selectOpt2;
	}
}
