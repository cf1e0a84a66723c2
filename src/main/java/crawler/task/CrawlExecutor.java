/*
 * Gets session cookies for configured HTTP requests and runs data crawls driven by crawl rules. On
 * the cookie side, fetchCookies sends each request through requestCookies into one shared cookie
 * set. loadCookies serves cookies from the cookie cache or calls fetchAndCacheCookies, which
 * replays a chain of rule versions through crawlPage, with values extracted from one page filling
 * the URL and params of the next through a shared map; loginCookies combines these for a site's
 * login requests. On the crawl side, crawlUrl checks the parameters, loads the rule (or its
 * parent) and passes it to processCrawlResult. processCrawlResult fetches the first page and
 * either extracts it once or hands over to crawlPages, which pages further and ends in
 * saveInBatches or one flattened result. Outcomes go through CrawlLogWriter with a callback object
 * whose "log" and "logEnd" entries are filled along the way.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.model.Crawler_DataRulesVerTable;
import com.soso.plugin.bo.HttpCookieBo;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The only field is the AppContext, through which every collaborator (caches, DAOs, fetchers,
 * loggers) is reached, so calls share state only through those collaborators.
 */
public final class CrawlExecutor implements CrawlService{
	
	private AppContext appContext;
	
	public CrawlExecutor(AppContext appContext){
		this.appContext = appContext;
	}

	/**
	 * Collects the cookies of all requests into one set, so a cookie set by several requests
	 * appears once (HttpCookie equality compares name, domain and path). Returns null when
	 * requests is null or empty, when no cookie was set, or as soon as any request throws
	 * IOException, dropping cookies already gathered.
	 */
	@Override
	public final List<HttpCookieBo> fetchCookies(List<Map<String, String>> requests) {
		Set<HttpCookie> cookies = new HashSet<>();
		if(requests!=null && !requests.isEmpty()){
			for(Map<String, String> req : requests){
				String httpRequestIdStr = req.get("httpRequestId");
				String connectUrl = req.get("url");
				String params = req.get("params");
				Long httpRequestId = null;
				// An absent or empty id leaves httpRequestId null; a non-numeric id makes
				// Long.valueOf throw NumberFormatException, which is not caught here.
				if(httpRequestIdStr!=null && !"".equals(httpRequestIdStr)){
					httpRequestId = Long.valueOf(httpRequestIdStr);
				}
				try {
					this.requestCookies(connectUrl, params, httpRequestId, cookies);
				} catch (IOException e) {
					ErrorLogger.error("Open Session IOException.",e);
					return null;
				}
			}
		}
		List<HttpCookieBo> resultCookies = null;
		// The list is built only when at least one cookie was set, so callers get null rather than
		// an empty list.
		if(!cookies.isEmpty()){
			List<HttpCookie> httpCookies = new ArrayList<>();
			httpCookies.addAll(cookies);
			resultCookies = CookieUtil.toBoList(httpCookies);
		}
		return resultCookies;
	}

	/**
	 * Returns null when either argument is null. isRefresh 1 forces a new fetch that neither reads
	 * nor writes the cache; any other value reads the cache and, on a miss, fetches and stores the
	 * result. Example: isRefresh 0 for a cached id 7 returns the cached list with no HTTP call,
	 * while isRefresh 1 for id 7 replays the rule chain and leaves the cached entry as it was.
	 */
	@Override
	public final List<HttpCookieBo> loadCookies(Long httpRequestId,Integer isRefresh) {
		List<HttpCookieBo> resultCookies = null;
		if(httpRequestId!=null && isRefresh!=null){
			boolean isFetch = false;//是否从http重新获取cookie信息
			boolean isCache = true;//是否加入缓存中
			if(isRefresh==1){
				isFetch = true;
				isCache = false;
			}else{
				// The cache is only read when it reports an entry for this id; otherwise the flags
				// send the call to fetchAndCacheCookies with caching on.
				if(appContext.getCacheManager().getCookieCache().hasCookies(httpRequestId)){
					resultCookies = appContext.getCacheManager().getCookieCache().getCookies(httpRequestId);
				}else{
					isFetch = true;
				}
			}
			if(isFetch){
				resultCookies = this.fetchAndCacheCookies(httpRequestId, isCache);
			}
		}
		return resultCookies;
	}
	/**
	 * The cookies of the site's login requests (type 3): each request's cookies come from the cookie cache of
	 * loadCookies, else it logs in (fetchCookies) and they are cached.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final List<HttpCookieBo> loginCookies(Long siteId) {
		List<HttpCookieBo> resultCookies = null;
		// Each request map must carry a numeric httpRequestId, or Long.valueOf throws.
		for (Map<String, String> req : (List<Map<String, String>>) appContext.getRequestService().findRequests(siteId, 3)) {
			Long httpRequestId = Long.valueOf(req.get("httpRequestId"));
			// Passing 0 makes loadCookies try the cache and then the rule chain; the direct
			// request through fetchCookies runs only when both give null.
			List<HttpCookieBo> cookies = this.loadCookies(httpRequestId, 0);
			if (cookies == null) {
				cookies = this.fetchCookies(Collections.singletonList(req));
				// The fetched list is stored under this id exactly as fetchCookies returned it.
				appContext.getCacheManager().getCookieCache().saveCookies(httpRequestId, cookies);
			}
			if (cookies != null) {
				// The result list is created lazily, so null comes back when no request produced
				// cookies, and lists from several requests are concatenated without removing
				// duplicates.
				resultCookies = resultCookies == null ? new ArrayList<HttpCookieBo>() : resultCookies;
				resultCookies.addAll(cookies);
			}
		}
		return resultCookies;
	}
	/**
	 * Replays the request's rule versions in the order findRuleVersions returns them. The
	 * LinkedHashSet keeps cookies in first-arrival order, and pageMap carries extracted values
	 * from one step into the next; both are shared by every step. Only a non-empty result is
	 * cached, and only when isCache is true.
	 */
	private final List<HttpCookieBo> fetchAndCacheCookies(Long httpRequestId ,boolean isCache){
		List<Crawler_DataRulesVerTable> rules = appContext.getRuleDao().findRuleVersions(httpRequestId);
		Set<HttpCookie> cookies = new LinkedHashSet<>();
		if(rules!=null && !rules.isEmpty()){
			Map<String, String> pageMap = new HashMap<String, String>();
			SiteRuleService rulesService = appContext.getSiteRuleService();
			for(Crawler_DataRulesVerTable rule : rules){
				// These extraction pages tell crawlPage which keys and values to put into pageMap
				// for the later steps.
				List<CrawlPageBo> pages = rulesService.getRules(rule.getSiteId(), rule.getId());
				this.crawlPage(rule.getUrl() ,rule.getParams() ,rule.getHttpRequestId() ,rule.getUrlfetchPluginId(),cookies,pages ,pageMap);
			}
		}
		List<HttpCookieBo> resultCookies = null;
		if(!cookies.isEmpty()){
			List<HttpCookie> httpCookies = new ArrayList<>();
			httpCookies.addAll(cookies);
			resultCookies = CookieUtil.toBoList(httpCookies);
			if(isCache){
				CookieCache cookieCache = appContext.getCacheManager().getCookieCache();
				cookieCache.saveCookies(httpRequestId, resultCookies);
			}
		}
		return resultCookies;
	}
	/**
	 * Sends one GET or POST and adds the response cookies to the caller's set. A stored request
	 * bean for httpRequestId takes precedence; without one, a bean with connectUrl, the configured
	 * user agent and the default headers is used. connectUrl is always sent as the referer and
	 * params as the request parameters.
	 */
	private final void requestCookies(String connectUrl,String params,Long httpRequestId ,Set<HttpCookie> cookies) throws IOException{
		HttpRequestDao requestService = appContext.getRequestService();
		CrawlRequestBo requestBo = requestService.findRequestBeanById(httpRequestId);
		if(requestBo==null){
			requestBo = new CrawlRequestBo();
			requestBo.setUrl(connectUrl);
			requestBo.setUserAgent(appContext.getConfig().getHttpRequestUserAgent());
			requestBo.setHeaders(appContext.getConfig().getDefaultHeaders());
		}
		String url = requestBo.getUrl();
		String userAgent = requestBo.getUserAgent();
		// Bean headers are put after User-Agent, so a User-Agent key among them replaces the
		// bean's userAgent value.
		Map<String,String> headers = new HashMap<>();
		if(userAgent!=null && !"".equals(userAgent)){
			headers.put("User-Agent", userAgent);
		}
		if(requestBo.getHeaders()!=null){
			headers.putAll(requestBo.getHeaders());
		}

		HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(HttpClientFactory.getHttpClient());
		httpRequestBuilder.setUrl(url);
		httpRequestBuilder.setReferer(connectUrl);
		httpRequestBuilder.setHeaders(headers);

		httpRequestBuilder.setConnectTimeout(appContext.getConnectTimeout());
		httpRequestBuilder.setReadTimeout(appContext.getReadTimeout());
		httpRequestBuilder.setCharset(appContext.getDefaultCharset());
		httpRequestBuilder.setParams(params);

		FetchRequest httpRequest = null;
		HttpExecutor executor = appContext.getHttpExecutor();
		// Any method other than POST, compared case-insensitively and including null, is sent as
		// GET.
		if ("POST".equalsIgnoreCase(requestBo.getMethod())) {
			httpRequest = executor.post(httpRequestBuilder);
		} else {
			httpRequest = executor.get(httpRequestBuilder);
		}
		List<HttpCookie> httpCookies = httpRequest.getCookies();
		if(httpCookies!=null && !httpCookies.isEmpty()){
			for(HttpCookie cookie : httpCookies){
				if(!cookies.contains(cookie)){
					cookies.add(cookie);
				}
			}
		}
	}
	
	/**
	 * Stops with a logged failure only when ruleId, siteId and url are all missing; in every other
	 * case the rule is looked up by ruleId and crawlKey, even when ruleId is null.
	 */
	@Override
	public final void crawlUrl(CrawlParamBo param){
		
		// 检测是否传入规则ID
		if (param.getRuleId()==null && param.getSiteId()==null && (param.getUrl()==null||"".equals(param.getUrl()))) {
			String error = Messages.get("common.param.error2");
			appContext.getLogService().log("DEFAULT_LOGS_SEQ",param.getUrl(), CrawlType.DATA_CRAWL, CrawlStatus.FAILURE, error);
			AppLogger.warn(error);
			return;
		}

		AppLogger.info(Messages.get("crawlData.url", param.getUrl()));

		CrawlRuleService crawlRuleService = appContext.getCrawlRuleService();
		// 获取爬取规则
		CrawlDataBo crawlData = crawlRuleService.getCrawlData(param.getRuleId(), param.getCrawlKey());
		// 如果爬取规则为空，或规则为空，返回爬取失败
		if (crawlData == null || crawlData.getPageGroups() == null || crawlData.getPageGroups().isEmpty()) {
			String error = appContext.getLogService().getText("crawlDataApi.crawl.rules.error");
			appContext.getLogService().log("DEFAULT_LOGS_SEQ",param.getUrl(), CrawlType.DATA_CRAWL, CrawlStatus.FAILURE, error);
			return;
		}

		// With inherit set, the parent rule replaces the child, but the child's source and target
		// URLs are copied over so the callback still reports the URLs of the requested rule.
		if (param.isInherit() && crawlData.getParentRuleId() != null) {
			CrawlDataBo newCrawlData = crawlRuleService.getCrawlData(crawlData.getParentRuleId(), param.getCrawlKey());
			// 写入原始URL
			newCrawlData.setSourceUrl(crawlData.getSourceUrl());
			newCrawlData.setTargetUrl(crawlData.getTargetUrl());
			crawlData = newCrawlData;
		}
		
		//如果传入cookie信息，则将原cookie信息覆盖原配置中的cookie信息
		if(param.getCookies()!=null){
			if(crawlData.getRequest()==null){
				crawlData.setRequest(new CrawlRequestBo());
			}
			crawlData.getRequest().setCookies(param.getCookies());
		}
		

		// Set after inheritance, so the caller's crawl type wins over whichever rule was loaded.
		crawlData.setCrawlType(param.getCrawlType());

		// 抓取数据回调信息
		CrawlCallbackBo callbackData = new CrawlCallbackBo();
		callbackData.setSourceUrl(crawlData.getSourceUrl());
		callbackData.setTargetUrl(crawlData.getTargetUrl());
		// isShareUrl travels in the callback as the text "true" or "false".
		callbackData.put("isShareUrl", String.valueOf(param.isShareUrl()));

		AppLogger.info(Messages.get("crawlData.callback.url", callbackData.toQueryString()));

		this.processCrawlResult(param,callbackData,crawlData);

	}

	/**
	 * Unpacks the parameters, fetches the start page and picks a path: rules that are neither
	 * ordered nor streaming are extracted once from this page, the others continue in crawlPages.
	 * fetchStep is fixed at 15, which bounds the page loop there.
	 */
	private final void processCrawlResult(CrawlParamBo param,CrawlCallbackBo callbackData,CrawlDataBo crawlData){
		List<List<CrawlPageBo>> pageList = param.getPageList();
		String ruleId = param.getRuleId();
		String crawlKey = param.getCrawlKey();
		Long requestId = param.getRequestId();
		String requestKey = param.getRequestKey();
		String url = param.getUrl();
		Integer siteId = param.getSiteId();
		String referer = param.getReferer();
		String charset = param.getCharset();
		boolean inherit = param.isInherit();
		Long taskId = param.getTaskId();
		boolean forceCrawl = param.isForceRefresh();
		int fetchPage =  param.getStartIndex();
		Integer fetchStep = 15;
		Integer pageSize = param.getPageLimit();
		int collectCount = param.getFailLimit();
		String postData = param.getPostData();

		// requestKey falls back to the URL, so the log and task records written below get a key
		// even when the caller gave none.
		if (requestKey == null) {
			requestKey = param.getUrl();
		}

		Long beginTime = System.currentTimeMillis();

		FetchRequest fetchRequest = null;

		try {
			IPageFetcher pageFetch = appContext.getPageFetcher();
			fetchRequest = pageFetch.fetch(crawlData, url, true, referer, charset);
			// From here on url holds the fetch result's referer, and that value is what later
			// logs, tasks and the referer cache use.
			url = fetchRequest.getReferer();
		} catch (Exception e) {
			// A fetch failure is counted, logged and reported as EXCEPTION only when failLimit is
			// above zero; with zero or less it is rethrown wrapped in CrawlException. fetchRequest
			// is still null when passed to writeCrawlLog here.
			if (collectCount > 0) {
				appContext.getCountService().increment(1, CounterKey.SPIDER_URL_FAILURE_COUNT.name());
				// 记录错误日志
				appContext.getLogService().log("DEFAULT_LOGS_SEQ",url, CrawlType.DATA_CRAWL, CrawlStatus.FAILURE, e.getMessage());

				// 抓取失败
				String error = Messages.get("crawl.url.exception", url);
				AppLogger.error(error + "\r\n" + e.toString());


				callbackData.put("log", error);

				String result = CrawlResultCode.EXCEPTION.toString();

				CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId, requestKey,
						url, null, result, null, charset, null,
						crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);

				return;
			}

			throw new CrawlException(e);

		}

		// A fetch result without a URL counts as no content: NO_CONTENT is written and logEnd
		// closes the callback.
		if (fetchRequest.getUrl() == null) {
			// 记录错误日志
			String error = Messages.get("crawl.html.noContent");
			appContext.getLogService().log("DEFAULT_LOGS_SEQ",url, CrawlType.DATA_CRAWL, CrawlStatus.FAILURE, error);

			// 抓取失败
			AppLogger.warn(error);

			callbackData.put("log", error);
			callbackData.put("logEnd", "end");

			// 返回抓取失败
			String result = CrawlResultCode.NO_CONTENT.toString();

			CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId, requestKey,
					url, null, result, null, charset, crawlData.getExtraInfo(),
					crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);
			return;
		}

		
		// Extraction appends to pageList, so a caller-supplied list keeps its earlier groups and a
		// missing one starts empty.
		if(pageList==null){
			pageList = new ArrayList<>();
		}
			
		// 判断是否要抓取多页
		if (!crawlData.isOrdered() && !crawlData.isStreaming()) {

			boolean isTest = true;

			// siteId goes in as the jobId argument and the rule's own page size as pageSize; the
			// returned num becomes the page number of any follow-up task.
			int num = this.crawlWithRules(crawlData, pageList, fetchRequest, siteId, url, crawlData.getPageSize(), isTest);

			if (pageList.isEmpty()) {
				callbackData.put("log", Messages.get("crawl.html.not.fetch.data"));
				callbackData.put("logEnd", "end");

				// 设置无数据状态
				String status = CrawlResultCode.NO_DATA.toString();

				CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId, requestKey,
						url, null, status, crawlData.getFetchUrl(), charset, crawlData.getExtraInfo(),
						crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);
				return;
			}

			// 抓取成功
			Integer result = CrawlResultCode.SUCCESS;
			String resultData = null;

			callbackData.put("log", Messages.get("crawl.html.finished"));
			// logEnd stays unset only when allowRepeat is on and num is positive, because a
			// follow-up task will continue this crawl.
			if (!crawlData.isAllowRepeat() || num <= 0) {
				callbackData.put("logEnd", "end");
			}

			resultData = CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId,
					requestKey, url, pageList, result.toString(), crawlData.getFetchUrl(), charset,
					crawlData.getExtraInfo(), crawlData.isAllowRepeat(), taskId,
					forceCrawl, pageSize, collectCount);

			if (crawlData.isAllowRepeat() && num > 0) {
				Messages.get("crawl.html.fetch.curPage.goon");
				Integer pageNo = num;

				// Without a caller referer, this page's URL becomes the referer and its fetch
				// result is cached under it, and the task saved below carries that referer.
				if (referer == null || referer.isEmpty()) {
					referer = url;
					appContext.getCacheManager().getRefererCache().put(referer, fetchRequest);
				}

				// No follow-up task is saved when the log writer reports the data as a disallowed
				// repeat.
				if (!CrawlLogWriter.NOT_ALLOW_REPEAT_DATA.equals(resultData)) {
					appContext.getTaskService().getTaskDao().saveTask(null, requestId,
							requestKey, url, inherit, param.isShareUrl(), charset, crawlData.getExtraInfo(), null,
							taskId, pageNo, pageSize, ruleId, crawlKey, collectCount, referer, pageList,
							forceCrawl, postData, param.getLogSeq());
				}

			}

			AppLogger.info("Result:" + resultData);
			
			// 计算抓取时间
			Long costTime = System.currentTimeMillis() - beginTime;
			AppLogger.info(Messages.get("crawl.html.cost.time", costTime));
			return;
		}
		// Ordered or streaming rules go on to paging, starting at startIndex.
		this.crawlPages(fetchPage, fetchStep, beginTime, fetchRequest, pageList, callbackData, crawlData, ruleId, crawlKey, requestId, requestKey,
				url, charset, inherit, param.isShareUrl(), taskId, forceCrawl, pageSize, collectCount, postData, param.getLogSeq());

	}
	
	
	/**
	 * Extracts the already fetched first page, then refetches crawlData's fetch URL on each pass
	 * while isContinue holds, for indexes from fetchPage up to fetchStep minus one. Example:
	 * startIndex 0 with fetchStep 15 allows at most 15 further fetches; startIndex 15 or more
	 * allows none. isTest is true only for rules that are not ordered.
	 */
	private final void crawlPages(int fetchPage,int fetchStep,Long beginTime,FetchRequest fetchRequest,List<List<CrawlPageBo>> pageList,CrawlCallbackBo callbackData,CrawlDataBo crawlData
			,String ruleId,String crawlKey,Long requestId,String requestKey,String url,String charset,
			boolean inherit,boolean isShareUrl, Long taskId,boolean forceCrawl,int pageSize, int collectCount, String postData,int logSeq) {
		// 获取抓取内容成功
		Integer result = CrawlResultCode.SUCCESS;
		boolean isTest = !crawlData.isOrdered();

		// 第一页抓取数据
		this.crawlWithRules(crawlData, pageList, fetchRequest, 0, url, 0, isTest);
		
        // 抓取多页的内容
		for (int i = fetchPage; (crawlData.isContinue() && i < fetchStep); i++) {

			// 此处用于判断，当用户中止抓取时，服务端停止抓取，并将未完成的任务重新写入任务队列中
			if (appContext.isCancelled()) {
				// On cancel the crawl is requeued from the current fetch URL with page 0 and the
				// groups gathered so far, and nothing is written to the crawl log.
				appContext.getTaskService().getTaskDao().saveTask(null, requestId,requestKey, crawlData.getFetchUrl(),
						inherit, isShareUrl, charset, crawlData.getExtraInfo(), null, taskId, 0,
						pageSize, ruleId, crawlKey, collectCount, null, pageList,forceCrawl, postData, logSeq);
				return;
			}

			// A failure ends the crawl with EXCEPTION; fetchRequest then still holds the previous
			// page's result, and groups gathered so far are not passed to the log.
			try {
				IPageFetcher pageFetcher = appContext.getPageFetcher();
				fetchRequest = pageFetcher.fetch(crawlData, crawlData.getFetchUrl(), true, null, charset);
			} catch (Exception e) {
				appContext.getCountService().increment(1, CounterKey.SPIDER_URL_FAILURE_COUNT.name());

				// 抓取失败
				String error = Messages.get("crawl.url.exception", url);
				AppLogger.error(error + "\r\n" + e.toString());

				callbackData.put("log", error);

				// 写入运行日志信息
				CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId, requestKey,
						url, null, CrawlResultCode.EXCEPTION.toString(), null, charset, null,
						crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);
				return;
			}
			
			this.crawlWithRules(crawlData, pageList, fetchRequest, 0, crawlData.getFetchUrl(), 0, isTest);

		}

		// 当没有获取到数据时，返回错误
		if (pageList.isEmpty()) {

			// Reached when neither the first page nor any later page yielded groups.
			callbackData.put("log", Messages.get("crawl.html.not.fetch.data"));
			callbackData.put("logEnd", "end");

			// 设置无数据状态
			String status = CrawlResultCode.NO_DATA.toString();

			CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId, requestKey,
					url, null, status, crawlData.getFetchUrl(), charset, crawlData.getExtraInfo(),
					crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);

			return;
		}

		// Ordered rules are checked for repeats and saved in batches; other rules have all groups
		// flattened into one list and written in a single log call, with the status carried in the
		// callback instead of a result code.
		if (crawlData.isOrdered()) {
			/*
			 * 判断是否为重复数据，如果是重复数据则不再进行下载 <br/>
			 */
			if (fetchRequest != null && (crawlData.getLogSeq() != null)) {
				// The check runs only when a fetch result and a log sequence exist; a repeat ends
				// the crawl with NO_DATA and nothing is saved.
				IRepeatChecker repeatChecker = appContext.getRepeatChecker();
				// 首先判断采集的数据是否为重复的数据
				RepeatCheckResult checkResult = repeatChecker.check(crawlData.getLogSeq(), pageList, requestId,
						url, fetchRequest.getUrl(), pageList.size());

				if (checkResult.isRepeat() && (!(pageList.isEmpty()))) {
					CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId,
							requestKey, url, null, CrawlResultCode.NO_DATA.toString(), crawlData.getFetchUrl(),
							charset, crawlData.getExtraInfo(), crawlData.isAllowRepeat(), taskId,forceCrawl, pageSize, collectCount);
					return;
				}
			}

			// Groups are saved in reverse extraction order; for example groups A, B, C go out as
			// C, B, A.
			Collections.reverse(pageList);

			this.saveInBatches(fetchRequest, pageList, callbackData, crawlData.getPageSize(), ruleId, crawlKey, requestId,
					requestKey, url, charset, crawlData.getExtraInfo(), crawlData.isAllowRepeat(), taskId,forceCrawl, pageSize, collectCount);
		}
		// 否则直接返回抓取的内容
		else {
			callbackData.put("status", result.toString());
			callbackData.put("logEnd", "end");
			List<CrawlPageBo> resultData = CrawlPageUtil.flattenPages(pageList);
			String data = CrawlLogWriter.writeCrawlLog(appContext, crawlData.getLogSeq(), fetchRequest, callbackData, requestId,
					requestKey, url, resultData, null, null, charset, crawlData.getExtraInfo(),
					crawlData.isAllowRepeat(), taskId, forceCrawl, pageSize, collectCount);
			AppLogger.info(data);
		}

		// 计算抓取时间
		Long costTime = System.currentTimeMillis() - beginTime;

		AppLogger.info(Messages.get("crawl.html.cost.time", costTime));
	}
	/**
	 * With several page groups, each group is tried in turn against one scratch list, and the
	 * first that yields groups wins: its groups are appended to result and its num returned. If
	 * none yields, result is unchanged and the last group's num is returned. With one group,
	 * extraction goes straight into result. At least one group is needed, which crawlUrl checks
	 * for the rule it loads.
	 */
	private final int crawlWithRules(CrawlDataBo data, List<List<CrawlPageBo>> result, FetchRequest nowReq,
			Integer jobId, String nowUrl, int pageSize, boolean test) {
		List<List<CrawlPageBo>> pageGroups = data.getPageGroups();
		int num = -1;
		if (pageGroups.size() > 1) {
			List<List<CrawlPageBo>> pageGroupsResult = new ArrayList<List<CrawlPageBo>>();
			for (List<CrawlPageBo> pageGroup : pageGroups) {
				num = CrawlPageUtil.fetchPage(pageGroup, pageGroupsResult, data, nowReq, jobId, nowUrl,
						pageSize, test);
				if(pageGroupsResult!=null&&!pageGroupsResult.isEmpty()){
					result.addAll(pageGroupsResult);
					return num;
				}
			}
		} else {
			List<CrawlPageBo> pageGroup = pageGroups.get(0);
			num = CrawlPageUtil.fetchPage(pageGroup, result, data, nowReq, jobId, nowUrl, pageSize, test);
			return num;
		}
		
		return num;
	}

	/**
	 * Writes pageGroups to the crawl log in slices of pageSize groups, or all at once when
	 * pageSize is 0. Example: 7 groups with pageSize 3 give slices [0,3), [3,6) and [6,7), and
	 * only the last sets logEnd. A disallowed repeat on a non-final slice returns at once, leaving
	 * later slices unsaved; a cancel between slices breaks out so the rest goes to the batch DAO.
	 */
	@Override
	public final void saveInBatches(FetchRequest nowReq, List<List<CrawlPageBo>> pageGroups,
			CrawlCallbackBo callbackData,int pageSize, String ruleId,String crawlKey,Long requestId,String requestKey,String url
			, String charset,Integer extraInfo,boolean allowRepeat,Long taskId,boolean forceCrawl,int pageLimit, int collectCount) {
        String result = null;
		List<List<CrawlPageBo>> pageGroupsSub;
		int i = 0, j = 0,pageGroupsSize = pageGroups.size();
		boolean hasNextPage = false;
		
		do {
			if (pageSize == 0) {
				hasNextPage = false;
				pageGroupsSub = pageGroups;
			} else {
				i = j;
				j = i + pageSize;

				// j is clamped to the size, so the final slice may be shorter than pageSize.
				if (j >= pageGroupsSize) {
					j = pageGroupsSize;
					hasNextPage = false;
				} else {
					hasNextPage = true;
				}

				// subList returns a view backed by pageGroups, so each slice refers to the same
				// group lists.
				pageGroupsSub = pageGroups.subList(i, j);
			}
			
			result = CrawlResultCode.SUCCESS.toString();
			
			if (hasNextPage == false) {
				// 待批量数据保存完成后，返回完成程式
				callbackData.put("logEnd", "end");
			}
			
			String data = CrawlLogWriter.writeCrawlLog(appContext, null, nowReq, callbackData, requestId,requestKey, url,
					pageGroupsSub, result.toString(), null, charset, extraInfo,allowRepeat, taskId, forceCrawl, pageLimit, collectCount);

			// 检测重复数据
			if (CrawlLogWriter.NOT_ALLOW_REPEAT_DATA.equals(data)){
				// 不允许重复数据且还有剩余批次时直接返回
				if(hasNextPage) {
					return;
				}
			}
			
			// 如果任务已取消，则退出循环
			if(hasNextPage && appContext.isCancelled()){
				break;
			}
		} while (hasNextPage);
		
		// hasNextPage is still true here only after a cancel break; j is then the end of the last
		// written slice, so the saved remainder starts right after it.
		if (hasNextPage == true) {
			// 将剩余未保存的记录交给批次保存，以便下次处理
			JobBatchDao batchDao = appContext.getTaskService().getBatchDao();
			batchDao.saveBatch(pageGroups.subList(j, pageGroupsSize),requestKey, url, ruleId,
					crawlKey, charset, requestId, taskId, pageLimit, collectCount);
		}
	}
	
	
	/**
	 * One step of the cookie chain: placeholders in url and params are filled from pageMap, the
	 * page is fetched with the request bean and plugin, new response cookies join the shared set,
	 * and extracted key/value pairs go into pageMap for later steps. A fetch failure is counted
	 * and logged and the step is skipped, so later steps run without its cookies or values.
	 */
	private final void crawlPage(String url,String params,Long httpRequestId,Long pluginId, Set<HttpCookie> cookies,List<CrawlPageBo> pages,Map<String, String> pageMap){
		url = ParamUtil.replaceParams(pageMap, url);
		params = ParamUtil.replaceParams(pageMap, params);
		
		HttpRequestDao requestService = appContext.getRequestService();
		CrawlRequestBo requestBo = requestService.findRequestBeanById(httpRequestId);
		PluginService pluginService = appContext.getPluginService();
		CrawlPluginBo pluginBo = pluginService.getPluginDetail(pluginId);
		
		CrawlDataBo crawlDataBo = new CrawlDataBo();
		crawlDataBo.setRequest(requestBo);
		crawlDataBo.setPlugin(pluginBo);
		// setRequest was already called with the lookup result, so a default bean must be set
		// again here to replace the null.
		if(requestBo==null){
			requestBo = new CrawlRequestBo();
			requestBo.setUserAgent(appContext.getConfig().getHttpRequestUserAgent());
			requestBo.setHeaders(appContext.getConfig().getDefaultHeaders());
			crawlDataBo.setRequest(requestBo);
		}
		requestBo.setUrl(params);
		// Cookies gathered so far come first and the bean's own cookies are appended only when not
		// already present, so for equal cookies the gathered one is kept.
		if(cookies!=null && !cookies.isEmpty()){
			List<HttpCookieBo> cookieBoList = CookieUtil.toBoListFromSet(cookies);
			if(requestBo.getCookies()!=null){
				for(HttpCookieBo cookie : requestBo.getCookies()){
					if(!cookieBoList.contains(cookie)){
						cookieBoList.add(cookie);
					}
				}
			}
			requestBo.setCookies(cookieBoList);
		}
		
		FetchRequest nowReq = null;
		try {
			IPageFetcher pageFetcher = appContext.getPageFetcher();
			nowReq = pageFetcher.fetch(crawlDataBo, url, true, null, null);
			// The referer of the fetch result becomes the URL handed to extraction below.
			url = nowReq.getReferer();
		} catch (Exception e) {
			appContext.getCountService().increment(1,CounterKey.SPIDER_URL_FAILURE_COUNT.name());
			// 记录错误日志
			appContext.getLogService().log("DEFAULT_LOGS_SEQ",url,CrawlType.DATA_CRAWL,CrawlStatus.FAILURE,e.getMessage());

			// 抓取失败
			String error = Messages.get("crawl.url.exception", url);
			AppLogger.error(error+"\r\n" + e.toString());

			return;
		}
		List<HttpCookie> newCookies = nowReq.getCookies();
		if(newCookies!=null && !newCookies.isEmpty()){
			for(HttpCookie cookie : newCookies){
				if(!cookies.contains(cookie)){
					cookies.add(cookie);
				}
			}
		}
		List<List<CrawlPageBo>> pageList = new ArrayList<>();
		if(pages!=null && !pages.isEmpty()){
			// Extraction runs with jobId 0, pageSize 0 and the test flag on; a later page with the
			// same key overwrites the earlier value in pageMap.
			CrawlPageUtil.fetchPage(pages, pageList, crawlDataBo, nowReq, 0, url, 0, true);
			if(pageList!=null && !pageList.isEmpty()){
				if(pageList!=null && !pageList.isEmpty()){
					for(List<CrawlPageBo> list : pageList){
						for(CrawlPageBo page  : list){
							pageMap.put(page.getKey(), page.getValue());
						}
					}
				}
			}
		}
	}

}
