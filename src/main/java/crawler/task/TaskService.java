/*
 * Builds the CrawlParamBo for one URL, picks its queue, enqueues it as UTF-8 JSON and counts it
 * against the crawl log; saveBatch hands leftover page groups to CrawlLogWriter with a SUCCESS
 * code and an end marker.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.model.Crawler_SiteTable;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Continuation of crawls: saveTask puts a CRAWL_DATA task (a CrawlParamBo) for a URL back on the task queue
 * (the queue of the crawl log, copied from the site's queue, as TaskProducer does); saveBatch stores the rows
 * a batch save left when it was cancelled.
 */
public final class TaskService implements JobBatchDao {

	private final AppContext ctx;

	public TaskService(AppContext ctx) {
		this.ctx = ctx;
	}

	public TaskService getTaskDao() {
		return this;
	}

	public JobBatchDao getBatchDao() {
		return this;
	}

	public void saveTask(Long siteId, Long requestId, String requestKey, String url, boolean inherit, boolean isShareUrl,
			String charset, Integer extraInfo, String queueName, Long taskId, Integer pageNo, Integer pageSize,
			String ruleId, String crawlKey, int collectCount, String referer, List<List<CrawlPageBo>> pageList,
			boolean forceCrawl, String postData, int logSeq) {
		// With no URL there is no task and no count.
		if (url == null || url.isEmpty()) {
			return;
		}
		CrawlParamBo param = new CrawlParamBo();
		// An explicit ruleId wins; otherwise the site id as text is used, or null.
		param.setRuleId(ruleId != null ? ruleId : (siteId == null ? null : String.valueOf(siteId)));
		param.setSiteId(siteId == null ? null : siteId.intValue());
		param.setCrawlKey(crawlKey);
		param.setRequestId(requestId);
		param.setRequestKey(requestKey);
		param.setUrl(url);
		param.setInherit(inherit);
		param.setShareUrl(isShareUrl);
		param.setCharset(charset);
		param.setTaskId(taskId);
		// pageNo becomes the start index (0 when absent), and collectCount is stored as the fail
		// limit.
		param.setStartIndex(pageNo == null ? 0 : pageNo);
		param.setPageLimit(pageSize);
		param.setFailLimit(collectCount);
		param.setReferer(referer);
		param.setPageList(pageList);
		param.setForceRefresh(forceCrawl);
		param.setPostData(postData);
		param.setLogSeq(logSeq);
		param.setCrawlType(CrawlType.DATA_CRAWL);
		if (queueName == null) {
			// The site is found from ruleId, not siteId: ruleId "12" uses site 12's queue. A
			// missing site, a site without a queue, or a ruleId that is not a number gives
			// DEFAULT.
			Long site = toLong(param.getRuleId());
			Crawler_SiteTable table = site == null ? null : ctx.getSiteTableService().findById(site);
			queueName = table == null || table.getQueueName() == null ? ExecutionMode.DEFAULT.name() : table.getQueueName();
		}
		// With a crawl log, the task goes to that log's own queue (taskId 7 gives ">7"), with the
		// site queue as the one to copy.
		TaskInfo taskInfo = new TaskInfo(taskId != null ? ">" + taskId : queueName, queueName, taskId, JobType.CRAWL_DATA);
		ctx.getTaskQueue().enqueueTaskData(taskInfo, JsonUtil.toJson(param).getBytes(StandardCharsets.UTF_8));
		if (taskId != null) {
			// One count for each URL enqueued for this crawl log.
			ctx.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_QUEUE_IN.name(), String.valueOf(taskId));
		}
	}

	@Override
	public void saveBatch(List<List<CrawlPageBo>> pageGroups, String requestKey, String url, String ruleId,
			String crawlKey, String charset, Long requestId, Long taskId, int pageLimit, int collectCount) {
		if (pageGroups == null || pageGroups.isEmpty()) {
			return;
		}
		CrawlCallbackBo callback = new CrawlCallbackBo();
		// Marks the callback as the end of the log.
		callback.put("logEnd", "end");
		CrawlLogWriter.writeCrawlLog(ctx, null, null, callback, requestId, requestKey, url, pageGroups,
				CrawlResultCode.SUCCESS.toString(), null, charset, null, true, taskId, true, pageLimit, collectCount);
	}

	private static Long toLong(String s) {
		try {
			// The text is trimmed first, so " 12 " parses; null or non-numeric text gives null.
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
