/*
 * Mutable bean that carries every field of one extraction rule; the JSON-RPC layer fills it
 * through the implicit no-argument constructor and the setters. id, siteId, filterInterId,
 * filterPluginId, fileSavePluginId, rulesVerId and fetchUrlHttpRequestId are boxed Longs, and
 * every other field is a String, switches included. isXPath is the only method with logic: it
 * derives its answer from searchMode on each call.
 */
package com.soso.web.jsonrpc.bo;

import java.io.Serializable;

/**
 * One extraction rule as the rules editor sends it over JSON-RPC (crawlRulesApi.create/update).
 * The text lists (excludeHtmlTags, mustContainText, ...) are JSON arrays of strings.
 */
public class CrawlRulesBo implements Serializable {

	/**
	 * Fixed at 1, so Java serialization still reads older streams after fields change; fields
	 * missing from a stream are left null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a rule sent without an id keeps null rather than defaulting to 0.
	 */
	private Long id;
	private Long siteId;
	private String name;
	private String defaultValue;
	/**
	 * Switch kept as text. Nothing in this class parses it, so the spellings it may hold are set
	 * by the writers and readers of the field.
	 */
	private String isAbsolute;
	private String isCantNull;
	private String isOffset;
	private String startString;
	private String endString;
	private String mergeRules;
	/**
	 * Raw JSON array text that is not parsed here; a reader must decode it before use, and an
	 * invalid array is not caught by this class.
	 */
	private String excludeHtmlTags;
	private String mustContainText;
	private String cantContainText;
	private String excludeText;
	private String replaceText;
	private String regexFilter;
	/**
	 * Held as a String although the name suggests a length, so a reader has to parse it, and a
	 * non-numeric value is not rejected here.
	 */
	private String textLen;
	private String functionExpression;
	private String searchRegex;
	/**
	 * isXPath reads this field: it is true only for a case-insensitive match of "xpath", so
	 * "XPath" and "XPATH" count, while null, any other mode, or " xpath" with a space do not.
	 */
	private String searchMode;
	private String filterSort;
	private String valueFromLabel;
	private String labelType;
	private String isPublic;
	/**
	 * Like the other Long references, it is boxed so that a value the client left out stays null,
	 * which a primitive long could not show.
	 */
	private Long filterInterId;
	private Long filterPluginId;
	private String isDownload;
	private Long fileSavePluginId;
	private String fileSavePluginRegex;
	private String isTemp;
	private String isLoop;
	private String isStartPosition;
	private String isConvertEncoding;
	private String convertEncode;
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
	 * A boxed Long, so an unset version reference stays null.
	 */
	private Long rulesVerId;
	/**
	 * Select expression, type and attribute are three independent strings; no code here checks
	 * that they fit together or match searchMode.
	 */
	private String selectExpress;
	private String selectType;
	private String selectAttr;
	private String isFetchUrl;
	private Long fetchUrlHttpRequestId;
	/**
	 * Free text that is stored as sent and checked by nothing here.
	 */
	private String fetchUrlHttpRequestParams;

	/** true when the select expression is an XPath */
	public boolean isXPath() {
		// Putting the literal first means a null searchMode returns false instead of throwing a
		// NullPointerException.
		return "xpath".equalsIgnoreCase(searchMode);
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getIsAbsolute() {
		return isAbsolute;
	}

	public void setIsAbsolute(String isAbsolute) {
		this.isAbsolute = isAbsolute;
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

	public void setIsOffset(String isOffset) {
		this.isOffset = isOffset;
	}

	public String getStartString() {
		return startString;
	}

	public void setStartString(String startString) {
		this.startString = startString;
	}

	public String getEndString() {
		return endString;
	}

	public void setEndString(String endString) {
		this.endString = endString;
	}

	public String getMergeRules() {
		return mergeRules;
	}

	public void setMergeRules(String mergeRules) {
		this.mergeRules = mergeRules;
	}

	public String getExcludeHtmlTags() {
		return excludeHtmlTags;
	}

	public void setExcludeHtmlTags(String excludeHtmlTags) {
		this.excludeHtmlTags = excludeHtmlTags;
	}

	public String getMustContainText() {
		return mustContainText;
	}

	public void setMustContainText(String mustContainText) {
		this.mustContainText = mustContainText;
	}

	public String getCantContainText() {
		return cantContainText;
	}

	public void setCantContainText(String cantContainText) {
		this.cantContainText = cantContainText;
	}

	public String getExcludeText() {
		return excludeText;
	}

	public void setExcludeText(String excludeText) {
		this.excludeText = excludeText;
	}

	public String getReplaceText() {
		return replaceText;
	}

	public void setReplaceText(String replaceText) {
		this.replaceText = replaceText;
	}

	public String getRegexFilter() {
		return regexFilter;
	}

	public void setRegexFilter(String regexFilter) {
		this.regexFilter = regexFilter;
	}

	public String getTextLen() {
		return textLen;
	}

	public void setTextLen(String textLen) {
		this.textLen = textLen;
	}

	public String getFunctionExpression() {
		return functionExpression;
	}

	public void setFunctionExpression(String functionExpression) {
		this.functionExpression = functionExpression;
	}

	public String getSearchRegex() {
		return searchRegex;
	}

	public void setSearchRegex(String searchRegex) {
		this.searchRegex = searchRegex;
	}

	public String getSearchMode() {
		return searchMode;
	}

	/**
	 * Setting this also changes what isXPath reports, because no separate XPath switch is stored.
	 */
	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	public String getFilterSort() {
		return filterSort;
	}

	public void setFilterSort(String filterSort) {
		this.filterSort = filterSort;
	}

	public String getValueFromLabel() {
		return valueFromLabel;
	}

	public void setValueFromLabel(String valueFromLabel) {
		this.valueFromLabel = valueFromLabel;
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

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public Long getFilterInterId() {
		return filterInterId;
	}

	public void setFilterInterId(Long filterInterId) {
		this.filterInterId = filterInterId;
	}

	public Long getFilterPluginId() {
		return filterPluginId;
	}

	public void setFilterPluginId(Long filterPluginId) {
		this.filterPluginId = filterPluginId;
	}

	public String getIsDownload() {
		return isDownload;
	}

	public void setIsDownload(String isDownload) {
		this.isDownload = isDownload;
	}

	public Long getFileSavePluginId() {
		return fileSavePluginId;
	}

	public void setFileSavePluginId(Long fileSavePluginId) {
		this.fileSavePluginId = fileSavePluginId;
	}

	public String getFileSavePluginRegex() {
		return fileSavePluginRegex;
	}

	public void setFileSavePluginRegex(String fileSavePluginRegex) {
		this.fileSavePluginRegex = fileSavePluginRegex;
	}

	public String getIsTemp() {
		return isTemp;
	}

	public void setIsTemp(String isTemp) {
		this.isTemp = isTemp;
	}

	public String getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(String isLoop) {
		this.isLoop = isLoop;
	}

	public String getIsStartPosition() {
		return isStartPosition;
	}

	public void setIsStartPosition(String isStartPosition) {
		this.isStartPosition = isStartPosition;
	}

	public String getIsConvertEncoding() {
		return isConvertEncoding;
	}

	public void setIsConvertEncoding(String isConvertEncoding) {
		this.isConvertEncoding = isConvertEncoding;
	}

	public String getConvertEncode() {
		return convertEncode;
	}

	public void setConvertEncode(String convertEncode) {
		this.convertEncode = convertEncode;
	}

	public String getIsRegexMustContainText() {
		return isRegexMustContainText;
	}

	public void setIsRegexMustContainText(String isRegexMustContainText) {
		this.isRegexMustContainText = isRegexMustContainText;
	}

	public String getIsRegexCantContainText() {
		return isRegexCantContainText;
	}

	public void setIsRegexCantContainText(String isRegexCantContainText) {
		this.isRegexCantContainText = isRegexCantContainText;
	}

	public String getIsRegexExcludeText() {
		return isRegexExcludeText;
	}

	public void setIsRegexExcludeText(String isRegexExcludeText) {
		this.isRegexExcludeText = isRegexExcludeText;
	}

	public String getIsRegexReplaceText() {
		return isRegexReplaceText;
	}

	public void setIsRegexReplaceText(String isRegexReplaceText) {
		this.isRegexReplaceText = isRegexReplaceText;
	}

	public String getIsDefaultValue() {
		return isDefaultValue;
	}

	public void setIsDefaultValue(String isDefaultValue) {
		this.isDefaultValue = isDefaultValue;
	}

	public String getLabelCombination() {
		return labelCombination;
	}

	public void setLabelCombination(String labelCombination) {
		this.labelCombination = labelCombination;
	}

	public String getFileSaveSubDir() {
		return fileSaveSubDir;
	}

	public void setFileSaveSubDir(String fileSaveSubDir) {
		this.fileSaveSubDir = fileSaveSubDir;
	}

	public String getAbsoluteUrlRegex() {
		return absoluteUrlRegex;
	}

	public void setAbsoluteUrlRegex(String absoluteUrlRegex) {
		this.absoluteUrlRegex = absoluteUrlRegex;
	}

	public String getAbsoluteUrlBase() {
		return absoluteUrlBase;
	}

	public void setAbsoluteUrlBase(String absoluteUrlBase) {
		this.absoluteUrlBase = absoluteUrlBase;
	}

	public String getIsDataOrigin() {
		return isDataOrigin;
	}

	public void setIsDataOrigin(String isDataOrigin) {
		this.isDataOrigin = isDataOrigin;
	}

	public String getDataOrigin() {
		return dataOrigin;
	}

	public void setDataOrigin(String dataOrigin) {
		this.dataOrigin = dataOrigin;
	}

	public String getJavascriptFilter() {
		return javascriptFilter;
	}

	public void setJavascriptFilter(String javascriptFilter) {
		this.javascriptFilter = javascriptFilter;
	}

	public String getIsSingleMatch() {
		return isSingleMatch;
	}

	public void setIsSingleMatch(String isSingleMatch) {
		this.isSingleMatch = isSingleMatch;
	}

	public String getTextComposition() {
		return textComposition;
	}

	public void setTextComposition(String textComposition) {
		this.textComposition = textComposition;
	}

	public String getIsHtmlPreprocess() {
		return isHtmlPreprocess;
	}

	public void setIsHtmlPreprocess(String isHtmlPreprocess) {
		this.isHtmlPreprocess = isHtmlPreprocess;
	}

	public String getLoopSplit() {
		return loopSplit;
	}

	public void setLoopSplit(String loopSplit) {
		this.loopSplit = loopSplit;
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

	public void setIsFetchUrl(String isFetchUrl) {
		this.isFetchUrl = isFetchUrl;
	}

	public Long getFetchUrlHttpRequestId() {
		return fetchUrlHttpRequestId;
	}

	public void setFetchUrlHttpRequestId(Long fetchUrlHttpRequestId) {
		this.fetchUrlHttpRequestId = fetchUrlHttpRequestId;
	}

	public String getFetchUrlHttpRequestParams() {
		return fetchUrlHttpRequestParams;
	}

	public void setFetchUrlHttpRequestParams(String fetchUrlHttpRequestParams) {
		this.fetchUrlHttpRequestParams = fetchUrlHttpRequestParams;
	}
}
