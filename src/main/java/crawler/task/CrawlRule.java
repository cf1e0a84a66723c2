/*
 * Holds one extraction rule as a flat set of fields that are only stored and returned. No method
 * validates, parses or defaults a value, so flag fields such as isCantNull keep whatever string
 * was passed, and array fields keep the caller's reference. Values come in through the 57-argument
 * constructor or the few setters. Two accessor pairs are aliases over a single field each, so a
 * write under either name replaces what the other returns. Being Serializable, an instance is
 * written and read back with every field, including those no method here assigns.
 */
package crawler.task;

import java.io.Serializable;

/**
 * One extraction rule as the rules API builds it (CrawlRulesBo) and CrawlRulesImpl stores it.
 * getRegex/setRegex/setSelectExpress are the one select expression; getExcludeTags is excludeHtmlTags;
 * the other getters CrawlRulesImpl reads are not set by any caller and stay null.
 */
public class CrawlRule implements Serializable {

	/**
	 * Fixed at 1 so serialized rules stay readable after fields are added or removed. Java
	 * serialization then leaves fields missing from an old stream null and drops unknown ones,
	 * while changing this number makes older streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric row id of the rule. It is not linked to the String ruleId further down, which no
	 * method here sets, so getId and getRuleId can disagree.
	 */
	private Long id;
	private Long siteId;
	private String name;
	private String defaultValue;
	private String isAbsolute;
	private String isCantNull;
	private String isOffset;
	private String startString;
	private String endString;
	private String mergeRules;
	/**
	 * The five String[] fields hold whatever array reference was handed in, so a later change to
	 * that array by the caller shows up in this rule, and the other way round.
	 */
	private String[] excludeHtmlTags;
	private String[] mustContainText;
	private String[] cantContainText;
	private String[] excludeText;
	private String[] replaceText;
	private String regexFilter;
	private String textLen;
	private String functionExpression;
	private String searchRegex;
	private String searchMode;
	private String filterSort;
	private String valueFromLabel;
	private String labelType;
	private String isPublic;
	private Long filterInterId;
	private Long filterPluginId;
	private String isDownload;
	private Long fileSavePluginId;
	private String fileSavePluginRegex;
	private String isTemp;
	private String isLoop;
	private String isStartPosition;
	private String isConvertEncoding;
	private String[] convertEncode;
	private String isRegexMustContainText;
	private String isRegexCantContainText;
	private String isRegexExcludeText;
	private String isRegexReplaceText;
	private String isDefaultValue;
	private String labelCombination;
	private String fileSaveSubDir;
	private String absoluteUrlRegex;
	private String absoluteUrlBase;
	private String isDataOrigin;
	private String dataOrigin;
	private String javascriptFilter;
	private String isSingleMatch;
	private String textComposition;
	private String isHtmlPreprocess;
	private String loopSplit;
	/**
	 * One of the constructor fields that also has a setter. The others are id, siteId, name,
	 * isCantNull, searchMode, labelType, isTemp, selectExpress, selectType and selectAttr, plus
	 * excludeHtmlTags through setExcludeTags. Every other constructor field can only be given a
	 * value through the constructor.
	 */
	private Long rulesVerId;
	/**
	 * Backing field for both getSelectExpress/setSelectExpress and getRegex/setRegex. For example,
	 * setSelectExpress("a") followed by setRegex("b") leaves both getters returning "b".
	 */
	private String selectExpress;
	private String selectType;
	private String selectAttr;
	private String isFetchUrl;
	private Long fetchUrlHttpRequestId;
	private String fetchUrlHttpRequestParams;
	/**
	 * The only field outside the constructor's list that has a setter; the fields below it have
	 * getters only.
	 */
	private String hrefFlag;
	/**
	 * From here to selectOpt2, no constructor or setter assigns a field. A rule built through this
	 * class returns null from all these getters, and only deserialization can bring values into
	 * them.
	 */
	private String tempFlag;
	private String searchKind;
	private String selectMode;
	private String expressType;
	private String attrName;
	private String index;
	private String pageParam;
	private String checkMode;
	/**
	 * Separate from selectExpress: getRegexp reads this field, while getRegex reads selectExpress.
	 */
	private String regexp;
	private String xpath;
	private String matchMode;
	private String linkType;
	private String status;
	private String createTime;
	private String updateTime;
	private String creator;
	private String comment;
	private String flag;
	private String sortOrderRule;
	private String maxDepth;
	private String dataType;
	private String filter;
	/**
	 * Also separate from selectExpress; getExpress and getSelectExpress return different fields.
	 */
	private String express;
	private String timeout;
	private String retry;
	private String charset;
	private String headers;
	private String cookie;
	private String userAgent;
	private String typeFlag;
	private String urlPattern;
	private String referer;
	private String remark;
	private String description;
	private String siteFlag;
	private String urlFlag;
	private String ruleFlag;
	private String ruleName;
	private String ruleType;
	private String ruleId;
	private String selectRaw;
	private String selectOpt;
	private String selectOpt2;

	/**
	 * Leaves every field null, and only the setters can fill it afterwards. Getter-only
	 * constructor fields such as defaultValue or startString therefore stay null on an instance
	 * built this way.
	 */
	public CrawlRule() {
	}

	/**
	 * Assigns its 57 parameters, in order, to the fields from id to fetchUrlHttpRequestParams.
	 * Many neighbouring parameters share the type String, so two swapped arguments still compile
	 * and silently land in the wrong fields.
	 */
	public CrawlRule(Long id, Long siteId, String name, String defaultValue, String isAbsolute,
			String isCantNull, String isOffset, String startString, String endString, String mergeRules,
			String[] excludeHtmlTags, String[] mustContainText, String[] cantContainText,
			String[] excludeText, String[] replaceText, String regexFilter, String textLen,
			String functionExpression, String searchRegex, String searchMode, String filterSort,
			String valueFromLabel, String labelType, String isPublic, Long filterInterId,
			Long filterPluginId, String isDownload, Long fileSavePluginId, String fileSavePluginRegex,
			String isTemp, String isLoop, String isStartPosition, String isConvertEncoding,
			String[] convertEncode, String isRegexMustContainText, String isRegexCantContainText,
			String isRegexExcludeText, String isRegexReplaceText, String isDefaultValue,
			String labelCombination, String fileSaveSubDir, String absoluteUrlRegex, String absoluteUrlBase,
			String isDataOrigin, String dataOrigin, String javascriptFilter, String isSingleMatch,
			String textComposition, String isHtmlPreprocess, String loopSplit, Long rulesVerId,
			String selectExpress, String selectType, String selectAttr, String isFetchUrl,
			Long fetchUrlHttpRequestId, String fetchUrlHttpRequestParams) {
		this.id = id;
		this.siteId = siteId;
		this.name = name;
		this.defaultValue = defaultValue;
		this.isAbsolute = isAbsolute;
		this.isCantNull = isCantNull;
		this.isOffset = isOffset;
		this.startString = startString;
		this.endString = endString;
		this.mergeRules = mergeRules;
		this.excludeHtmlTags = excludeHtmlTags;
		this.mustContainText = mustContainText;
		this.cantContainText = cantContainText;
		this.excludeText = excludeText;
		this.replaceText = replaceText;
		this.regexFilter = regexFilter;
		this.textLen = textLen;
		this.functionExpression = functionExpression;
		this.searchRegex = searchRegex;
		this.searchMode = searchMode;
		this.filterSort = filterSort;
		this.valueFromLabel = valueFromLabel;
		this.labelType = labelType;
		this.isPublic = isPublic;
		this.filterInterId = filterInterId;
		this.filterPluginId = filterPluginId;
		this.isDownload = isDownload;
		this.fileSavePluginId = fileSavePluginId;
		this.fileSavePluginRegex = fileSavePluginRegex;
		this.isTemp = isTemp;
		this.isLoop = isLoop;
		this.isStartPosition = isStartPosition;
		this.isConvertEncoding = isConvertEncoding;
		this.convertEncode = convertEncode;
		this.isRegexMustContainText = isRegexMustContainText;
		this.isRegexCantContainText = isRegexCantContainText;
		this.isRegexExcludeText = isRegexExcludeText;
		this.isRegexReplaceText = isRegexReplaceText;
		this.isDefaultValue = isDefaultValue;
		this.labelCombination = labelCombination;
		this.fileSaveSubDir = fileSaveSubDir;
		this.absoluteUrlRegex = absoluteUrlRegex;
		this.absoluteUrlBase = absoluteUrlBase;
		this.isDataOrigin = isDataOrigin;
		this.dataOrigin = dataOrigin;
		this.javascriptFilter = javascriptFilter;
		this.isSingleMatch = isSingleMatch;
		this.textComposition = textComposition;
		this.isHtmlPreprocess = isHtmlPreprocess;
		this.loopSplit = loopSplit;
		this.rulesVerId = rulesVerId;
		this.selectExpress = selectExpress;
		this.selectType = selectType;
		this.selectAttr = selectAttr;
		this.isFetchUrl = isFetchUrl;
		this.fetchUrlHttpRequestId = fetchUrlHttpRequestId;
		// Fields from hrefFlag onward are not parameters and stay null after this constructor;
		// hrefFlag can be set afterwards through setHrefFlag.
		this.fetchUrlHttpRequestParams = fetchUrlHttpRequestParams;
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

	/**
	 * Returns name, which is a separate field from ruleName; getRuleName reads ruleName, and
	 * nothing here sets it.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns the flag text as stored. The class never turns these is-prefixed strings into
	 * booleans, so callers decide which strings count as true.
	 */
	public String getIsAbsolute() {
		return isAbsolute;
	}

	public String getIsCantNull() {
		return isCantNull;
	}

	public void setIsCantNull(String isCantNull) {
		this.isCantNull = isCantNull;
	}

	public String getIsOffset() {
		return isOffset;
	}

	public String getStartString() {
		return startString;
	}

	public String getEndString() {
		return endString;
	}

	public String getMergeRules() {
		return mergeRules;
	}

	/**
	 * Returns the stored array without copying, the same one getExcludeTags returns, so writing
	 * into it changes the rule for every later reader.
	 */
	public String[] getExcludeHtmlTags() {
		return excludeHtmlTags;
	}

	public String[] getMustContainText() {
		return mustContainText;
	}

	public String[] getCantContainText() {
		return cantContainText;
	}

	public String[] getExcludeText() {
		return excludeText;
	}

	public String[] getReplaceText() {
		return replaceText;
	}

	public String getRegexFilter() {
		return regexFilter;
	}

	public String getTextLen() {
		return textLen;
	}

	public String getFunctionExpression() {
		return functionExpression;
	}

	public String getSearchRegex() {
		return searchRegex;
	}

	public String getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	public String getFilterSort() {
		return filterSort;
	}

	public String getValueFromLabel() {
		return valueFromLabel;
	}

	public String getLabelType() {
		return labelType;
	}

	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public Long getFilterInterId() {
		return filterInterId;
	}

	public Long getFilterPluginId() {
		return filterPluginId;
	}

	public String getIsDownload() {
		return isDownload;
	}

	public Long getFileSavePluginId() {
		return fileSavePluginId;
	}

	public String getFileSavePluginRegex() {
		return fileSavePluginRegex;
	}

	public String getIsTemp() {
		return isTemp;
	}

	/**
	 * Sets isTemp only; the separate tempFlag field has no setter.
	 */
	public void setIsTemp(String isTemp) {
		this.isTemp = isTemp;
	}

	public String getIsLoop() {
		return isLoop;
	}

	public String getIsStartPosition() {
		return isStartPosition;
	}

	public String getIsConvertEncoding() {
		return isConvertEncoding;
	}

	/**
	 * Like the other array getters, returns the very array the rule holds.
	 */
	public String[] getConvertEncode() {
		return convertEncode;
	}

	public String getIsRegexMustContainText() {
		return isRegexMustContainText;
	}

	public String getIsRegexCantContainText() {
		return isRegexCantContainText;
	}

	public String getIsRegexExcludeText() {
		return isRegexExcludeText;
	}

	public String getIsRegexReplaceText() {
		return isRegexReplaceText;
	}

	public String getIsDefaultValue() {
		return isDefaultValue;
	}

	public String getLabelCombination() {
		return labelCombination;
	}

	public String getFileSaveSubDir() {
		return fileSaveSubDir;
	}

	public String getAbsoluteUrlRegex() {
		return absoluteUrlRegex;
	}

	public String getAbsoluteUrlBase() {
		return absoluteUrlBase;
	}

	public String getIsDataOrigin() {
		return isDataOrigin;
	}

	public String getDataOrigin() {
		return dataOrigin;
	}

	public String getJavascriptFilter() {
		return javascriptFilter;
	}

	public String getIsSingleMatch() {
		return isSingleMatch;
	}

	public String getTextComposition() {
		return textComposition;
	}

	public String getIsHtmlPreprocess() {
		return isHtmlPreprocess;
	}

	public String getLoopSplit() {
		return loopSplit;
	}

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public String getSelectExpress() {
		return selectExpress;
	}

	/**
	 * Also changes what getRegex returns, since both read selectExpress.
	 */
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

	public String getIsFetchUrl() {
		return isFetchUrl;
	}

	public Long getFetchUrlHttpRequestId() {
		return fetchUrlHttpRequestId;
	}

	public String getFetchUrlHttpRequestParams() {
		return fetchUrlHttpRequestParams;
	}

	/** the select expression, as CrawlRulesImpl names it */
	public String getRegex() {
		return selectExpress;
	}

	/**
	 * Overwrites selectExpress, replacing any value passed to the constructor or to
	 * setSelectExpress.
	 */
	public void setRegex(String regex) {
		this.selectExpress = regex;
	}

	/** the HTML tags to exclude, as CrawlRulesImpl names them */
	public String[] getExcludeTags() {
		return excludeHtmlTags;
	}

	/**
	 * Replaces excludeHtmlTags, so getExcludeHtmlTags returns this array afterwards; passing null
	 * clears it for both getters.
	 */
	public void setExcludeTags(String[] excludeTags) {
		this.excludeHtmlTags = excludeTags;
	}

	public String getHrefFlag() {
		return hrefFlag;
	}

	/**
	 * The only way to give hrefFlag a value, since the constructor does not take it.
	 */
	public void setHrefFlag(String hrefFlag) {
		this.hrefFlag = hrefFlag;
	}

	public String getTempFlag() {
		return tempFlag;
	}

	public String getSearchKind() {
		return searchKind;
	}

	public String getSelectMode() {
		return selectMode;
	}

	public String getExpressType() {
		return expressType;
	}

	public String getAttrName() {
		return attrName;
	}

	public String getIndex() {
		return index;
	}

	public String getPageParam() {
		return pageParam;
	}

	public String getCheckMode() {
		return checkMode;
	}

	/**
	 * Reads the regexp field, not the select expression that getRegex returns despite the similar
	 * name. It is null unless the rule was deserialized with a value in it.
	 */
	public String getRegexp() {
		return regexp;
	}

	public String getXpath() {
		return xpath;
	}

	public String getMatchMode() {
		return matchMode;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getStatus() {
		return status;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getCreator() {
		return creator;
	}

	public String getComment() {
		return comment;
	}

	public String getFlag() {
		return flag;
	}

	public String getSortOrderRule() {
		return sortOrderRule;
	}

	public String getMaxDepth() {
		return maxDepth;
	}

	public String getDataType() {
		return dataType;
	}

	public String getFilter() {
		return filter;
	}

	public String getExpress() {
		return express;
	}

	public String getTimeout() {
		return timeout;
	}

	public String getRetry() {
		return retry;
	}

	public String getCharset() {
		return charset;
	}

	public String getHeaders() {
		return headers;
	}

	public String getCookie() {
		return cookie;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getTypeFlag() {
		return typeFlag;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public String getReferer() {
		return referer;
	}

	public String getRemark() {
		return remark;
	}

	public String getDescription() {
		return description;
	}

	public String getSiteFlag() {
		return siteFlag;
	}

	public String getUrlFlag() {
		return urlFlag;
	}

	public String getRuleFlag() {
		return ruleFlag;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRuleType() {
		return ruleType;
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getSelectRaw() {
		return selectRaw;
	}

	public String getSelectOpt() {
		return selectOpt;
	}

	/**
	 * Like every getter from getTempFlag on, reads a field that nothing in this class writes.
	 */
	public String getSelectOpt2() {
		return selectOpt2;
	}
}
