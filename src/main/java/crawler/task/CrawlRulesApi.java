/*
 * Exposes crawl-rule operations as public methods that each look up the crawl-rules service from
 * the application context on every call and forward to it. Comma-separated id strings are turned
 * into Long arrays before forwarding, and the test entry points decide whether the supplied text
 * is a URL to fetch or markup to parse. Create and update validate the rule name, reject
 * duplicates, normalise XPath expressions and build a CrawlRule from the business object.
 */
package crawler.task;

import com.soso.web.jsonrpc.bo.CrawlRulesBo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrawlRulesApi extends ApiBase implements Serializable {
	private static final long serialVersionUID = -3004892749285573546L;
	/**
	 * Context through which every call reaches the crawl-rules service; also handed to the base
	 * class.
	 */
	private AppContext sys;

	public CrawlRulesApi(AppContext sys) {
		this.sys = sys;
	}
	
	public Boolean move(Long userId, Long siteId, Long verId, Long[] ids, String dir) { 
		return sys.getServices().getCrawlRulesService().moveRules(siteId, verId, ids, dir);
	}
	
	/**
	 * A null or empty JSON string logs a warning and returns false without calling the service.
	 */
	public Boolean importRules(Long userId, Long siteId, Long verId, String json) { 
		if(json==null || json.equals("")) { 
			AppLogger.warn(Messages.getMessage("rules.null"));
			return false;
		}
		return sys.getServices().getCrawlRulesService().importRules(siteId, verId, json);
	}
	
	public String exportRules(Long userId, Long siteId, Long verId) { 
		return sys.getServices().getCrawlRulesService().exportRules(siteId, verId);
	}
	
	/**
	 * Logs the wall-clock time of the service call in milliseconds before returning its result.
	 */
	public String query(Long userId, Long siteId, Long verId) { 
		long start = System.currentTimeMillis();
		String result = sys.getServices().getCrawlRulesService().queryRules(siteId, verId);
		long end = System.currentTimeMillis();
		AppLogger.info("Times: " + (end - start) + "ms");
		return result;
	}
	
	/**
	 * The type argument is stored on the builder as a cron expression and chargeUrl as its
	 * callback URL. Success means the map returned by updateSite has the string "1" under "code";
	 * a missing or different code gives false.
	 */
	public Boolean createByXpath(Long userId, Long siteId, Long verId, String name, Long dataType, String url, String remark, boolean enabled, Long tagId, String selectExpress, String selectType, String selectAttr, String type, String chargeUrl, String headers, String body, String charset) {
		CrawlRulesService crawlRulesService = sys.getServices().getCrawlRulesService();
		CrawlTaskBuilder crawlTaskBuilder = new CrawlTaskBuilder();
		crawlTaskBuilder.setCronExpression(type);
		crawlTaskBuilder.setCallbackUrl(chargeUrl);
		crawlTaskBuilder.setHeaders(headers);
		crawlTaskBuilder.setBody(body);
		crawlTaskBuilder.setCharset(charset);
		boolean result = false;
		if("1".equals(crawlRulesService.updateSite(new PluginRecord(null, siteId, verId, name, dataType, url, remark, enabled, tagId, selectExpress, selectType, selectAttr), crawlTaskBuilder).get("code"))) {
			result = true;
		}
		return result;
	}
	
	/**
	 * A null or blank name throws before any lookup. The duplicate check passes null as the id to
	 * exclude, so any existing rule with the same name, site, version and label type rejects the
	 * create.
	 */
	public Long create(CrawlRulesBo pluginBo) { 
		if(pluginBo.getName()==null || "".equals(pluginBo.getName().trim())) { 
			throw new BusinessException(Messages.getMessage("crawlRules.name.null"));
		}
		CrawlRulesService crawlRulesService = sys.getServices().getCrawlRulesService();
		
		boolean nameExists = crawlRulesService.existsRuleName(pluginBo.getSiteId(), pluginBo.getRulesVerId(), null, pluginBo.getName(), pluginBo.getLabelType());
		if(nameExists) { 
			throw new BusinessException(Messages.getMessage("isExist.name"));
		}
		if(pluginBo.isXPath() && pluginBo.getSelectExpress() != null && !"".equals(pluginBo.getSelectExpress())) {
			// Replaces a leading /html, in any case, with a single slash, e.g. "/HTML/body/div"
			// becomes "//body/div"; non-XPath rules and empty expressions are left untouched.
			pluginBo.setSelectExpress(pluginBo.getSelectExpress().replaceFirst("(?i)^/html", "/"));
		}
		return crawlRulesService.saveRule(buildRule(pluginBo));
	}
	
	/**
	 * Same checks as create, but the rule's own id is excluded from the duplicate-name check so it
	 * can keep its name; absoluteUrlBase is also trimmed here.
	 */
	public Boolean update(CrawlRulesBo pluginBo) { 
		if(pluginBo.getName()==null || "".equals(pluginBo.getName().trim())) { 
			throw new BusinessException(Messages.getMessage("crawlRules.name.null"));
		}
		CrawlRulesService crawlRulesService = sys.getServices().getCrawlRulesService();
		//检查是否重名
		boolean nameExists = crawlRulesService.existsRuleName(pluginBo.getSiteId(), pluginBo.getRulesVerId(), pluginBo.getId(), pluginBo.getName(), pluginBo.getLabelType());
		if(nameExists) { 
			throw new BusinessException(Messages.getMessage("isExist.name"));
		}
		if(pluginBo.isXPath() && pluginBo.getSelectExpress() != null && !"".equals(pluginBo.getSelectExpress())) {
			pluginBo.setSelectExpress(pluginBo.getSelectExpress().replaceFirst("(?i)^/html", "/"));
		}
		if(pluginBo.getAbsoluteUrlBase()!=null) { 
			pluginBo.setAbsoluteUrlBase(pluginBo.getAbsoluteUrlBase().trim());
		}
		return crawlRulesService.updateRule(buildRule(pluginBo));
	}
	
	/**
	 * Six text fields hold JSON arrays and are parsed into String arrays; a null or empty field
	 * stays null. One JsonUtil instance serves all six parses.
	 */
	private CrawlRule buildRule(CrawlRulesBo pluginBo) {
		String[] excludeHtmlTags = null;
		JsonUtil<String[]> jsonUtil = new JsonUtil<String[]>(){};
		if(pluginBo.getExcludeHtmlTags() != null && !"".equals(pluginBo.getExcludeHtmlTags())) { 
			excludeHtmlTags = jsonUtil.fromJson(pluginBo.getExcludeHtmlTags());
		}
		String[] excludeText = null;
		if(pluginBo.getExcludeText() != null && !"".equals(pluginBo.getExcludeText())) { 
			excludeText = jsonUtil.fromJson(pluginBo.getExcludeText());
		}
		String[] cantContainText = null;
		if(pluginBo.getCantContainText() != null && !"".equals(pluginBo.getCantContainText())) { 
			cantContainText = jsonUtil.fromJson(pluginBo.getCantContainText());
		}
		String[] mustContainText = null;
		if(pluginBo.getMustContainText() != null && !"".equals(pluginBo.getMustContainText())) { 
			mustContainText = jsonUtil.fromJson(pluginBo.getMustContainText());
		}
		String[] replaceText = null;
		if(pluginBo.getReplaceText() != null && !"".equals(pluginBo.getReplaceText())) { 
			replaceText = jsonUtil.fromJson(pluginBo.getReplaceText());
		}
		String[] convertEncode = null;
		if(pluginBo.getConvertEncode() != null && !"".equals(pluginBo.getConvertEncode())) { 
			convertEncode = jsonUtil.fromJson(pluginBo.getConvertEncode());
		}
		// Arguments are positional, so their order must match the CrawlRule constructor exactly.
		return new CrawlRule(pluginBo.getId(), pluginBo.getSiteId(), pluginBo.getName(), pluginBo.getDefaultValue()
				, pluginBo.getIsAbsolute(), pluginBo.getIsCantNull(), pluginBo.getIsOffset(), pluginBo.getStartString()
				, pluginBo.getEndString(), pluginBo.getMergeRules(), excludeHtmlTags, mustContainText, cantContainText, excludeText, replaceText
				, pluginBo.getRegexFilter(), pluginBo.getTextLen(), pluginBo.getFunctionExpression(), pluginBo.getSearchRegex(), pluginBo.getSearchMode(), pluginBo.getFilterSort(), pluginBo.getValueFromLabel()
				, pluginBo.getLabelType(), pluginBo.getIsPublic(), pluginBo.getFilterInterId(), pluginBo.getFilterPluginId()
				, pluginBo.getIsDownload(), pluginBo.getFileSavePluginId(), pluginBo.getFileSavePluginRegex()
				, pluginBo.getIsTemp(), pluginBo.getIsLoop(), pluginBo.getIsStartPosition(), pluginBo.getIsConvertEncoding(),convertEncode 
				, pluginBo.getIsRegexMustContainText(), pluginBo.getIsRegexCantContainText(), pluginBo.getIsRegexExcludeText(), pluginBo.getIsRegexReplaceText()
				, pluginBo.getIsDefaultValue(), pluginBo.getLabelCombination(), pluginBo.getFileSaveSubDir(), pluginBo.getAbsoluteUrlRegex()
				, pluginBo.getAbsoluteUrlBase(), pluginBo.getIsDataOrigin(), pluginBo.getDataOrigin()
				, pluginBo.getJavascriptFilter()
				, pluginBo.getIsSingleMatch(), pluginBo.getTextComposition(), pluginBo.getIsHtmlPreprocess(), pluginBo.getLoopSplit()
				, pluginBo.getRulesVerId(), pluginBo.getSelectExpress(), pluginBo.getSelectType(), pluginBo.getSelectAttr()
				, pluginBo.getIsFetchUrl(), pluginBo.getFetchUrlHttpRequestId(), pluginBo.getFetchUrlHttpRequestParams());
	}
	
	/**
	 * A null or empty id list returns true without deleting anything. Input like "," splits to
	 * zero elements and also returns true. Each token goes through Long.valueOf, so "1, 2" throws
	 * NumberFormatException because of the space.
	 */
	public Boolean remove(Long userId, Long siteId, Long verId, String ruleIds) { 
		Long[] selectedRules = null;
		if(ruleIds != null && !"".equals(ruleIds)) { 
			String[] ruleIdStrArray = ruleIds.split(",");
			int len = ruleIdStrArray.length;
			if(len==0) {
				return true;
			}
			selectedRules = new Long[len];
			for(int i=0;i<len;i++) {
				selectedRules[i] = Long.valueOf(ruleIdStrArray[i]);
			}
		}else{
			//没有选中的规则则不删除
			return true;
		}
		return sys.getServices().getCrawlRulesService().deleteRules(siteId, verId, selectedRules);
	}
	
	public String analysisJavascript(Long userId, Long siteId, String markupText, String script) { 
		return sys.getServices().getCrawlRulesService().fetchPageByPlugin(siteId, markupText, script);
	}
	
	/**
	 * extract Test
	 */
	public CrawlResult crawlTestToBo(Long userId, Long siteId, String url, String selectedRuleId) {	
		// Unlike the loop-based parsers, "," here yields an empty array rather than null.
		Long[] selectedRules = selectedRuleId == null || "".equals(selectedRuleId) ? null
				: Arrays.stream(selectedRuleId.split(",")).map(Long::valueOf).toArray(Long[]::new);
		// Version and markup are passed as null, so the test runs against the URL only.
		return (CrawlResult) sys.getServices().getCrawlRulesService().runCrawlTestAsObject(siteId, null, url, null, selectedRules);
	}
	
	public String crawlTest(Long userId, Long siteId, Long offsetVerId, String markupText, String selectedRuleId) {
		Long[] selectedRules = null;
		if(selectedRuleId != null && !"".equals(selectedRuleId)) { 
			String[] ruleIdStrArray = selectedRuleId.split(",");
			int len = ruleIdStrArray.length;
			if(len > 0) {
				selectedRules = new Long[len];
				for(int i=0;i<len;i++) {
					selectedRules[i] = Long.valueOf(ruleIdStrArray[i]);
				}
			}
		}
		String url = null;
		if(markupText != null) { 
			markupText = markupText.trim();
			Pattern urlPattern = Pattern.compile("^https?://.*$", Pattern.CASE_INSENSITIVE);
			Matcher urlMatcher = urlPattern.matcher(markupText);
			if(urlMatcher.find()) {
				url = markupText;
				markupText = null;
			}
		}
		return sys.getServices().getCrawlRulesService().runCrawlTestText(siteId, offsetVerId, url, markupText, selectedRules);
	}
	
	/**
	 * Same URL-or-markup split as crawlTest, but rule ids come from postData and the call goes to
	 * runRulesTest.
	 */
	public String test(Long userId, Long siteId, Long offsetVerId, String markupText, String postData){
		Long[] selectedRules = null;
		if (postData != null && !"".equals(postData)) {
			String[] ruleIdStrArray = postData.split(",");
			int len = ruleIdStrArray.length;
			if (len > 0) {
				selectedRules = new Long[len];
				for (int i = 0; i < len; i++) {
					selectedRules[i] = Long.valueOf(ruleIdStrArray[i]);
				}
			}
		}
		String url = null;
		if (markupText != null) {
			markupText = markupText.trim();
			Pattern urlPattern = Pattern.compile("^https?://.*$", Pattern.CASE_INSENSITIVE);
			Matcher urlMatcher = urlPattern.matcher(markupText);
			if (urlMatcher.find()) {
				url = markupText;
				markupText = null;
			}
		}
		return sys.getServices().getCrawlRulesService().runRulesTest(siteId, offsetVerId, url, markupText, selectedRules);
	}
	
	/**
	 * 查看网页源码
	 */
	public CrawlResult viewCode(Long userId, Long siteId, String url, boolean isDynamic) { 
		return (CrawlResult) sys.getServices().getCrawlRulesService().runSiteCrawlAsObject(siteId, url, isDynamic);
	}
	
	/**
	 * 保存网页
	 */
	public Boolean savePage(Long userId, Long siteId, Long versionId, String expressValue, String maxTimesValue, String matchRulesValue) { 
		return sys.getServices().getCrawlRulesService().saveNextLinkVars(siteId, versionId, expressValue, maxTimesValue, matchRulesValue);
	}

	/**
	 * 分页规则测试
	 */
	public String nextLink(Long userId, Long siteId, Long offsetVerId, String markupText, String selectedRuleId) { 
		Long[] selectedRules = null;
		if(selectedRuleId != null && !"".equals(selectedRuleId)) { 
			String[] ruleIdStrArray = selectedRuleId.split(",");
			int len = ruleIdStrArray.length;
			if(len > 0) {
				selectedRules = new Long[len];
				for(int i=0;i<len;i++) {
					selectedRules[i] = Long.valueOf(ruleIdStrArray[i]);
				}
			}
		}
		return sys.getServices().getCrawlRulesService().runNextLinkTest(siteId, offsetVerId, markupText, selectedRules);
	}
	
	public String nextTest(Long userId, Long siteId, Long offsetVerId, String url) { 
		return sys.getServices().getCrawlRulesService().unsupportedOperation(siteId, offsetVerId, url);
	}
	
	@Override
	protected AppContext getAppContext() { 
		return sys;
	}

}
