/*
 * Builds JSON views of crawl data logs, and counts and deletes them, through the application
 * context. Live counts come from the counter store keyed by the log id as a string, status comes
 * from the task queue, and the finish date comes from the per-task settings store. Finished logs
 * use the values saved in their table row instead. Each JSON method formats dates through an
 * adapter built from the configured date pattern.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CrawlDataLogManager implements CrawlDataLogApi {	
    private AppContext context;
    
    public CrawlDataLogManager(AppContext context) {
    	this.context = context;
    }
    
	@Override
	public Integer countLogs(Long siteId) {
		// A null siteId is passed to the counter store as a null key, not as a string.
		String category = CounterKey.CRAWL_DATA_LOG.name();
		String key = null;
		if(siteId != null) {
			key = String.valueOf(siteId);
		}
		return this.context.getCounterStore().getCount(category, key);
	}

	@Override
	public boolean deleteLog(Long id) {
		String counterKey = null;
		if(id != null) {
			counterKey = String.valueOf(id);
		}
		// Removes the row by id and gives the deleter the CRAWL_DATA_LOG category with the id as
		// counter key; the method returns true whatever the deleter did.
		context.getDbService().getDeleter().remove(id, Crawler_CrawlDataLogTable.class.getName(), CounterKey.CRAWL_DATA_LOG.name(), counterKey, 0);
		return true;
	}
	
	@Override
	public String buildStatusJson(Long siteId, Long[] logIds) {
		
		// finishDate is reassigned on every pass, so it carries no value from one log to the next.
		Date finishDate = null;
		Date now = new Date();
		
		CounterStore allCounts = this.context.getCounterStore();
		TaskQueueService taskQueue = this.context.getTaskQueue();
		CdlcSettingsStore dataStore = this.context.getServices().getCdlcSettings();
		List<CrawlLogVo> list = new ArrayList<CrawlLogVo>();
		// logIds must not be null, or the loop throws; each id yields one entry holding seven
		// counters read under that id.
		for(Long s : logIds) {

			String k = String.valueOf(s);
			CrawlLogVo t = new CrawlLogVo();
			t.setId(s);
			
			final Integer urlQueueIn = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_IN.name(), k);		
			final Integer urlQueueOut = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), k);	
			final Integer urlQueueRunning = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), k);		
			final Integer dataCount = allCounts.getCount(CounterKey.SCHEDULE_DATA_COUNT.name(), k);
			final Integer deploySuccess = allCounts.getCount(CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), k);		
			final Integer urlException = allCounts.getCount(CounterKey.SCHEDULE_URL_FETCH_EXCEPTION.name(), k);
			final Integer rulesError = allCounts.getCount(CounterKey.SCHEDULE_URL_RULES_ERROR.name(), k);
			t.setUrlQueueIn(urlQueueIn);
			t.setUrlQueueOut(urlQueueOut);
			t.setUrlQueueRunning(urlQueueRunning);
			t.setDataCount(dataCount);
			t.setDeploySuccess(deploySuccess);
			t.setUrlException(urlException);
			t.setRulesError(rulesError);

			// The stored FINISHEDDATE is reported as it is, while endDate falls back to now, so an
			// unfinished log shows a null finishDate and an endDate equal to the time of this
			// call.
			finishDate = (Date) dataStore.getValue(k, "FINISHEDDATE");			
			t.setStatus(taskQueue.getTaskStatus(null, s));
	
			t.setFinishDate(finishDate);
			if(finishDate == null) {
				finishDate = now;
			}
			t.setEndDate(finishDate);
			list.add(t);
		}
		
		ExportOptions opts = new ExportOptions();
		opts.registerAdapter(Date.class, new DateAdapter(this.context.getConfig().getDatePattern()));
		opts.finish();
		return JsonUtil.toJson(list, opts);
	}
	
	@Override
	public String buildLogPageJson(Long siteId, int start, Integer limit) {
		List<Crawler_CrawlDataLogTable> list = this.context.getLogDao().listTasksBySite(siteId, start, limit);
		// Returns null, not an empty array, when the page holds no logs.
		if(list == null || list.isEmpty()) {
			return null;
		}
		TaskQueueService taskQueue = this.context.getTaskQueue();
		Date now = new Date();
		CounterStore allCounts = this.context.getCounterStore();
		List<CrawlLogVo> newList = new ArrayList<CrawlLogVo>();
		for(Crawler_CrawlDataLogTable log : list) {
			
			CrawlLogVo t = new CrawlLogVo();
			t.setId(log.getId());
			t.setCreateDate(log.getCreateDate());
			t.setTaskName(log.getTaskName());
			t.setUpdateDate(log.getUpdateDate());
			t.setSiteId(log.getSiteId());
			t.setFinishDate(log.getFinishDate());
			t.setStatus(taskQueue.getTaskStatus(log.getQueueName(), log.getId()));
			t.setQueueName(log.getQueueName());
			t.setRate(log.getRate());

			// An unfinished log reads live counters and ends now; a finished one uses the totals
			// saved in its row and reports zero running URLs.
			if(log.getFinishDate() == null) {
				String k = String.valueOf(log.getId());
				final Integer urlQueueIn = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_IN.name(), k);		
				final Integer urlQueueOut = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), k);	
				final Integer urlQueueRunning = allCounts.getCount(CounterKey.SCHEDULE_URL_QUEUE_RUNNING.name(), k);		
				final Integer dataCount = allCounts.getCount(CounterKey.SCHEDULE_DATA_COUNT.name(), k);
				final Integer deploySuccess = allCounts.getCount(CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), k);		
				final Integer urlException = allCounts.getCount(CounterKey.SCHEDULE_URL_FETCH_EXCEPTION.name(), k);
				final Integer rulesError = allCounts.getCount(CounterKey.SCHEDULE_URL_RULES_ERROR.name(), k);
				t.setUrlQueueIn(urlQueueIn);
				t.setUrlQueueOut(urlQueueOut);
				t.setUrlQueueRunning(urlQueueRunning);
				t.setDataCount(dataCount);
				t.setEndDate(now);
				t.setDeploySuccess(deploySuccess);
				t.setUrlException(urlException);
				t.setRulesError(rulesError);

			}else {
				t.setUrlQueueIn(log.getUrlQueueIn());
				t.setUrlQueueOut(log.getUrlQueueOut());
				t.setUrlQueueRunning(0);
				t.setDataCount(log.getDataCount());
				t.setEndDate(log.getFinishDate());
				t.setDeploySuccess(log.getDeploySuccess());
				t.setUrlException(log.getUrlException());
				t.setRulesError(log.getRulesError());
			}

			newList.add(t);
		}
		
		ExportOptions opts = new ExportOptions();
		opts.registerAdapter(Date.class, new DateAdapter(this.context.getConfig().getDatePattern()));
		opts.finish();
		return JsonUtil.toJson(newList, opts);
	}
	
	@Override
	public String buildRecentLogJson(Long id) {

		final String pattern = "MM-dd HH:mm";
		final int start = 0;
		// Fetches at most 20 finished tasks for the given id, starting at offset 0.
		final Integer limit = 20;
		
		List<Crawler_CrawlDataLogTable> list = this.context.getLogDao().listFinishedTasks(id, start, limit);
		if(list == null || list.isEmpty()) {
			return null;
		}
		
		List<CrawlLogVo> newList = new ArrayList<CrawlLogVo>();
		for(Crawler_CrawlDataLogTable log : list) {
			CrawlLogVo t = new CrawlLogVo();
			t.setId(log.getId());
			t.setCreateDate(log.getCreateDate());
			t.setTaskName(log.getTaskName());
			t.setUpdateDate(log.getUpdateDate());
			t.setSiteId(log.getSiteId());
			t.setFinishDate(log.getFinishDate());
			t.setUrlQueueIn(log.getUrlQueueIn());
			t.setUrlQueueOut(log.getUrlQueueOut());
			// Only finished rows are listed here, so each one takes its stored totals with zero
			// running URLs.
			t.setUrlQueueRunning(0);
			t.setDataCount(log.getDataCount());
			t.setEndDate(log.getFinishDate());
			t.setDeploySuccess(log.getDeploySuccess());
			t.setUrlException(log.getUrlException());
			t.setRulesError(log.getRulesError());
			newList.add(t);
		}
	
		ExportOptions opts = new ExportOptions();
		// Dates use the short MM-dd HH:mm form here, passed to the adapter together with the
		// configured pattern.
		opts.registerAdapter(Date.class, new DateAdapter(pattern, this.context.getConfig().getDatePattern()));
		opts.finish();
		return JsonUtil.toJson(newList, opts);
	}
	
}
