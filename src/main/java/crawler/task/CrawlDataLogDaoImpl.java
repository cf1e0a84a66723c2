/*
 * Keeps one crawl-log record per crawl run in a JDO-backed store: it creates records with initial
 * counters, changes their status, closes them and lists them page by page. finishTask copies the
 * run's counters from the counter store into the record inside a transaction. Only after that
 * commit succeeds does it push the finish date, site statistics, site status and record-store data
 * to other services. Every listing method runs a paged id query and then fetches the records for
 * those ids.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

public class CrawlDataLogDaoImpl implements CrawlDataLogDao{
	/**
	 * Every collaborator (persistence, counters, task queue, settings, site services) is fetched
	 * from this context on each call rather than held in fields.
	 */
	private AppContext context;
	
	public CrawlDataLogDaoImpl(AppContext context){
		this.context = context;
	}
	
	@Override
	public Crawler_CrawlDataLogTable getLogById(Long logId) {
		PersistenceService service = context.getPersistenceService();
		return service.getById(Crawler_CrawlDataLogTable.class, logId);
	}

	@Override
	public void removeTask(Long logId) {
	}
	
	@Override
	public void finishAfterTimeout(Long logId) {
		// Backdates the finish to now minus the queue timeout: at 10:30 with a 15-minute timeout
		// the date passed on is 10:15. It is only stored if the record is not yet finished.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int timeout = context.getTaskQueue().getTimeoutMinutes();
		calendar.add(Calendar.MINUTE, -timeout);
		this.finishTask(logId, calendar.getTime());
	}

	@Override
	public void finishTask(Long logId, Date finishDate) {
		String logIdStr = String.valueOf(logId);
		CounterStore store= context.getCounterStore();
		
		// Counters are read before the transaction opens, each keyed by counter name plus the log
		// id as a string, so the same values reach both the record and the later site updates.
		Integer urlQueueIn  = 	store.getCount(CounterKey.SCHEDULE_URL_QUEUE_IN.name(), logIdStr);
		Integer urlQueueOut = 	store.getCount(CounterKey.SCHEDULE_URL_QUEUE_OUT.name(), logIdStr);
		Integer dataCount = 	store.getCount(CounterKey.SCHEDULE_DATA_COUNT.name(), logIdStr);
		Integer deploySuccess = store.getCount(CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), logIdStr);
		Integer urlException = 	store.getCount(CounterKey.SCHEDULE_URL_FETCH_EXCEPTION.name(), logIdStr);
		Integer rulesError = 	store.getCount(CounterKey.SCHEDULE_URL_RULES_ERROR.name(), logIdStr);
		
		
		// Filled inside the transaction and used by the site updates after it, so it must be set
		// before commit.
		Long siteId = null;
		
		PersistenceManager pm = context.getPersistenceService().getPersistenceManager();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			Crawler_CrawlDataLogTable logTable = pm.getObjectById(Crawler_CrawlDataLogTable.class, logId);
			logTable.setUrlQueueIn(urlQueueIn);
			logTable.setUrlQueueOut(urlQueueOut);
			logTable.setDataCount(dataCount);
			logTable.setDeploySuccess(deploySuccess);
			logTable.setUrlException(urlException);
			logTable.setRulesError(rulesError);
			
			// An unfinished record means the run ended by timeout, so it gets the given date and
			// status 1. An already finished record keeps its stored date, and the parameter is
			// overwritten so later steps use that real date.
			if(!logTable.getIsFinished()){//timeout task
				logTable.setFinishDate(finishDate);
				logTable.setStatus(1);
				logTable.setIsFinished(true);
			}else{//normal finished
				finishDate = logTable.getFinishDate();
			}
			
			siteId =  logTable.getSiteId();
			
			pm.makePersistent(logTable);
			tx.commit();
		}catch(Exception e){
			AppLogger.error("finished(Long id("+logId+"), Date finishDate), Log:"+e.getMessage());
			return;
		}finally {
			// Reached on both success and failure: a transaction still active here was never
			// committed and is rolled back, and the manager is always closed.
			if (tx.isActive())
			{
				tx.rollback();
			}
			pm.close();
		}
		//record finish date
		context.getServices().getCdlcSettings().setValue(logIdStr, "FINISHEDDATE", finishDate);
		context.getSiteStatistics().updateSiteStats(siteId, urlQueueOut, dataCount, urlException, rulesError);
		
		// Site status is 2 when the run produced no data and -1 when it produced at least one
		// item. The interval the site service returns for that status is handed on to the record
		// store.
		int taskStatus = 2;
		if(dataCount>0){
			taskStatus = -1;
		}
		
		Integer interval = context.getSiteTableService().updateStatus(siteId, taskStatus);
		context.getRecordStore().updateFinished(siteId, finishDate, dataCount, interval);
	}
	
	@Override
	public Long addTask(Long siteId, String inputType, String queueName) {
		// New records start unfinished with status 0, and the task name holds the input type. The
		// id returned is the one assigned by persist.
		PersistenceService persistenceService = this.context.getPersistenceService();
		Crawler_CrawlDataLogTable crawlerDataLog = new Crawler_CrawlDataLogTable();
		crawlerDataLog.setCreateDate(new Date());
		crawlerDataLog.setSiteId(siteId);
		crawlerDataLog.setQueueName(queueName);
		crawlerDataLog.setTaskName(inputType);
		crawlerDataLog.setStatus(0);
		crawlerDataLog.setIsFinished(false);
		
		// The rate is copied from the queue config only when a queue with this name is loaded;
		// otherwise it stays unset.
		QueueTask queue = this.context.getTaskQueue().getQueues().get(crawlerDataLog.getQueueName());
		
		if(queue!=null){
			crawlerDataLog.setRate(queue.getRate());
		}
		
		persistenceService.persist(crawlerDataLog);
		// update task result stats
		context.getCounterStore().increment(1, CounterKey.CRAWL_DATA_LOG.name());
		if(siteId!=null){
			context.getCounterStore().increment(1, CounterKey.CRAWL_DATA_LOG.name(), String.valueOf(siteId));
		}
		return crawlerDataLog.getId();
	}
	
	@Override
	public Long saveTask(Crawler_CrawlDataLogTable crawlerDataLog) {
		PersistenceService persistenceService = this.context.getPersistenceService();
		// A record with an id is merged with a fresh update date. One without an id is set up as
		// new, like addTask, but only the global counter is raised, not the per-site one.
		Long logId =  crawlerDataLog.getId();
		if(logId!=null){
			crawlerDataLog.setUpdateDate(new Date());
			crawlerDataLog = persistenceService.merge(Crawler_CrawlDataLogTable.class, logId, crawlerDataLog);
			
		}else{
			crawlerDataLog.setIsFinished(false);
			crawlerDataLog.setStatus(0);
			crawlerDataLog.setCreateDate(new Date());
			crawlerDataLog.setUpdateDate(crawlerDataLog.getCreateDate());
			persistenceService.persist(crawlerDataLog);
			// update task result stats
			context.getCounterStore().increment(1, CounterKey.CRAWL_DATA_LOG.name());
		}
		return crawlerDataLog.getId();
	}
	
	/**
	 * 统计某站点正在执行的任务数
	 * @param siteId
	 * @param inputType
	 * @return
	 */
	@Override
	public int countRunningTasks(Long siteId, String inputType){
		// The site id is concatenated into the query while the task name is bound as a parameter.
		// Each matching id is then checked with the queue manager. Because it passes a null queue
		// name, only logs whose queue is registered under their per-log key can report 1 and be
		// counted.
		String query ="select  id from " + Crawler_CrawlDataLogTable.class.getName() + " where" 
				+ " siteId==" + siteId
				+" && isFinished==false && taskName==taskNameParam"
				+ " parameters String taskNameParam";
		PersistenceService persistenceService = context.getPersistenceService();
		List<Long> ids = persistenceService.queryWithParam(query, inputType);
		int count=0;
		if(ids!=null && !ids.isEmpty()){
			TaskQueueService taskQueue = context.getTaskQueue();
			for(Long id:ids){
				if(taskQueue.getTaskStatus(null, id)==1){
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * 分页获取任务列表
	 * @param siteId 为NULL时查所有
	 * @param offset
	 * @param pageSize
	 */
	@Override
	public List<Crawler_CrawlDataLogTable> listTasksBySite(Long siteId, int offset, Integer pageSize){
		// Without a site id, the query covers logs of all sites.
		String idQuery ="select id from " + Crawler_CrawlDataLogTable.class.getName();
		if(siteId!=null){
			idQuery +=" where siteId==" + siteId;
		}
		idQuery +=" order by createDate desc";
		
		PersistenceService persistenceService = context.getPersistenceService();
		// The id window runs from offset to offset plus pageSize; offset 20 with pageSize 10 asks
		// for positions 20 to 30 of the newest-first list.
		List<Long> ids = persistenceService.queryIdRange(idQuery, offset, offset+pageSize);
		List<Crawler_CrawlDataLogTable> executionLogList = null;
		if(ids!=null && !ids.isEmpty()){
			// The full records for the page's ids are fetched and sorted again by creation date so
			// the page stays newest-first. When the page has no ids, null is returned rather than
			// an empty list.
			String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id)"+ " order by createDate desc";
			executionLogList = persistenceService.queryByIds(query, ids);
		}
		return executionLogList;
	}
	
	
	/**
	 * 分页获取已完成任务列表
	 * @param siteId
	 * @param offset
	 * @param pageSize
	 */
	@Override
	public List<Crawler_CrawlDataLogTable> listFinishedTasks(Long siteId, int offset, Integer pageSize){
		// Same two-step paging as listTasksBySite, limited to finished logs of one site.
		String idQuery ="select id from " + Crawler_CrawlDataLogTable.class.getName() + " where siteId==" + siteId
				+" && isFinished == true "
				+" order by createDate desc"; 
		PersistenceService persistenceService = context.getPersistenceService();
		List<Long> ids = persistenceService.queryIdRange(idQuery, offset, offset+pageSize);
		List<Crawler_CrawlDataLogTable> executionLogList = null;
		if(ids!=null && !ids.isEmpty()){
			String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id)"+ " order by createDate desc";
			executionLogList = persistenceService.queryByIds(query, ids);
		}
		return executionLogList;
	}
	
	
	/**
	 * 更改状态
	 * @param logId
	 * @param status
	 */
	@Override
	public void updateStatus(Long logId, int status) {
		// Uses the same transaction pattern as finishTask, but a failure is only logged and the
		// caller gets no signal.
		PersistenceService persistenceService = context.getPersistenceService();
		PersistenceManager pm = persistenceService.getPersistenceManager();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			Crawler_CrawlDataLogTable logTable = pm.getObjectById(Crawler_CrawlDataLogTable.class, logId);
			logTable.setStatus(status);
			pm.makePersistent(logTable);
			tx.commit();
		}catch(Exception e){
			AppLogger.error("updateStatus(Long id("+logId+"), int status), Log:"+e.getMessage());
		}finally {
			if (tx.isActive())
			{
				tx.rollback();
			}
			pm.close();
		}
	}
	
	/**
	 * 分页获取待执行任务列表
	 * @param offset
	 * @param pageSize
	 */
	@Override
	public List<Crawler_CrawlDataLogTable> listPendingTasks(int offset, Integer pageSize){
		
		// Pending means unfinished with status 0, across all sites. startTask sets status -1, so
		// started logs drop out of this list, and retry or stop puts them back at 0.
		String idQuery ="select id from " + Crawler_CrawlDataLogTable.class.getName()  
				+" where isFinished == false && status=="+0
				+"  order by createDate desc"; 
		
		PersistenceService persistenceService = context.getPersistenceService();
		List<Long> ids = persistenceService.queryIdRange(idQuery, offset, offset+pageSize);
		List<Crawler_CrawlDataLogTable> executionLogList = null;
		if(ids!=null && !ids.isEmpty()){
			String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id)"+ " order by createDate desc";
			executionLogList = persistenceService.queryByIds(query, ids);
		}
		return executionLogList;
	}
}
