package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts CRAWL_DATA tasks (one URL of a site) on the task queue: the queue of the crawl log
 * (">"+log id, copied from the site's queue, else from the queue the log was opened on) or, without a log, the
 * site's queue itself.
 */
public final class TaskProducer {
	private AppContext context;

	public TaskProducer(AppContext context) {
		this.context = context;
	}

	public TaskProducer getQueueSender() {
		return this;
	}

	/**
	 * The task's payload is the CrawlParamBo of the URL as JSON; ruleId is the site id, requestId the URL's row id,
	 * cookies those of the site's login requests.
	 */
	public void enqueue(Long siteId, Long urlId, String referer, String url, boolean forceRefresh, boolean shareUrl,
			String charset, String postData, String queueName, Long taskId, int startIndex, int logSeq, Integer delay) {
		Map<String, Object> param = new HashMap<String, Object>();
		// ruleId carries the site id as a string, next to siteId as a number.
		param.put("ruleId", String.valueOf(siteId));
		param.put("siteId", siteId);
		param.put("url", url);
		param.put("requestId", urlId);
		param.put("crawlType", CrawlType.DATA_CRAWL);
		param.put("referer", referer);
		param.put("charset", charset);
		param.put("postData", postData);
		param.put("forceRefresh", forceRefresh);
		param.put("shareUrl", shareUrl);
		param.put("taskId", taskId);
		param.put("startIndex", startIndex);
		param.put("logSeq", logSeq);
		param.put("cookies", context.getCrawlService().loginCookies(siteId));
		// With no queue given, the crawl log's own queue is used. An unknown log, or a log without
		// a queue, leads to DEFAULT below.
		if (queueName == null && taskId != null) {
			Crawler_CrawlDataLogTable log = context.getCrawlDataLogDao().getLogById(taskId);
			queueName = log == null ? null : log.getQueueName();
		}
		String siteQueue = queueName != null ? queueName : ExecutionMode.DEFAULT.name();
		// Example: taskId 42 and queue "Q" give queue ">42" with fallback "Q". Without a task id,
		// both names are "Q".
		TaskInfo taskInfo = new TaskInfo(taskId != null ? ">" + taskId : siteQueue, siteQueue, taskId, JobType.CRAWL_DATA);
		context.getTaskQueue().enqueueTaskData(taskInfo, JsonUtil.toJson(param).getBytes(StandardCharsets.UTF_8));
		// Only tasks of a crawl log are counted, keyed by the log id. The count is taken after the
		// enqueue call returns.
		if (taskId != null) {
			context.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_QUEUE_IN.name(), String.valueOf(taskId));
		}
	}
}
