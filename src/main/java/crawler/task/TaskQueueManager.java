/*
 * Holds named queue settings in a static map shared by every instance and sends tasks to one of
 * two dispatchers. The DEFAULT queue name uses a local store; any other name uses the store picked
 * by configuration (Redis, ActiveMQ, or local otherwise). Start, retry and stop change a queue's
 * enabled flag, register it with or remove it from its dispatcher, and set the crawl log's status
 * through the log DAO. Per-run queues are copies of a named template, keyed to the run's log id.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_QueueTable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskQueueManager extends BaseQueueManager implements TaskQueueService{
	private AppContext context;
	/**
	 * Static, so only the first constructor loads it and later instances reuse it. New entries
	 * added while enqueuing are created under a lock on this map.
	 */
	private static Map<String, QueueTask> queues;
	private QueueDispatcher defaultDispatcher;
	private QueueDispatcher directDispatcher;
	private CronQueue messageSender;
	//剩余执行队列值
	private Integer retryCount = 100;
	//超时
	private int timeoutMinutes = 15;

	public TaskQueueManager(AppContext context, InputStream queueConfig){
		this.context = context;
		// A missing config stream only causes an error while the map is still unloaded.
		if(queues==null){
			if(queueConfig==null){
				throw new BusinessException("Not found file 'queue.xml'");
			}
			queues = parseQueues(queueConfig);
			AppLogger.info("Task queue init success.");
			// A null parse result becomes an empty map so flush can add the database queues to it.
			if(queues==null){
				queues = new HashMap<String,QueueTask>();
			}
			flush();
		}
		// The local store always backs the direct dispatcher. It also backs the default dispatcher
		// unless the store type is exactly "redis" or "ActiveMQ".
		DeployQueue defaultQueue = new LocalQueueStrategy(context);
		DeployQueue queue = defaultQueue;
		String queueType = context.getQueueConfig().getQueueStore();
		if("redis".equals(queueType)){//1,Redis queue
			Map<String, String> properties = context.getQueueConfig().getQueueStoreRedis();
			queue = new RedisQueueStore(context,properties);
			queue.setEnabled(true);
		}else if("ActiveMQ".equals(queueType)){//2,ActiveMQ queue
			Map<String, String> properties = context.getQueueConfig().getQueueStoreActiveMq();
			queue = new ActiveMqTaskQueue(context,properties);
			queue.setEnabled(true);
		}
		setRetryCount(context.getQueueConfig().getUrlExceptionFetchTimes());
		setTimeoutMinutes(context.getQueueConfig().getQueueShutdownTimeout());
		messageSender = new SiteFetchLimiter(context);
		defaultDispatcher = new QueueDispatcher(this,queue);
		directDispatcher = new QueueDispatcher(this,defaultQueue);
	}
	
	/**
	 * 从数据库加载队列
	 */
	@Override
	public void flush(){
		// Each database row becomes a queue whose rate is "rate/unit", so rate 5 with unit "s"
		// gives "5/s". Entries with the same name are replaced, and entries not in the database
		// are kept.
		List<Crawler_QueueTable> queueInDb = this.context.getQueueDao().listQueues();
		if(queueInDb!=null){
			QueueTask taskQueue = null;
			for(Crawler_QueueTable tableQueue:queueInDb){
				String rate = tableQueue.getRate()+"/"+tableQueue.getRateUnit();
				taskQueue = createQueue(tableQueue.getName(), rate, tableQueue.getBucketSize(), 
						tableQueue.getMaxConcurrent(), null, null, null,true,true,false);
				queues.put(tableQueue.getName(), taskQueue);
			}
		}
	}
	
	/**
	 * 更新队列
	 * @param queueName
	 * @param rate
	 * @param bucketSize
	 * @param maxConcurrent
	 * @param remainingCount
	 * @param batchSize
	 * @param hour
	 */
	@Override
	public void updateStatistics(String queueName, String rate, Integer bucketSize,Integer maxConcurrent,Integer remainingCount,Integer batchSize,Integer hour){
		QueueTask queue = createQueue(queueName, rate, bucketSize, maxConcurrent, remainingCount, batchSize, hour,true,true,false);
		queues.put(queueName, queue);
	}
	
	@Override
	public Map<String, QueueTask> getQueues(){
		return queues;
	}

	/**
	 * 任务入队
	 */
	@Override
	public void enqueueTask(TaskInfo taskInfo) {
		enqueueTaskDataTo(taskInfo,null,null);
	}
	
	/**
	 * 任务＋数据入队
	 */
	@Override
	public void enqueueTaskData(TaskInfo taskInfo, byte[] data) {
		enqueueTaskDataTo(taskInfo,data,null);
	}
	
	/**
	 * 数据入队
	 */
	@Override
	public void enqueueTaskDataTo(TaskInfo taskInfo, byte[] data, String queueKey) {
		String queueName = taskInfo.getQueueName();
		// The queue is read once without the lock, then read again under it, so callers racing on
		// an unknown name create only one copy. The copy is built from the task's fallback queue,
		// or from DEFAULT, and stored under the copy's own name.
		QueueTask queue = queues.get(queueName);
		//如果队列找不到，则动态建队列
		if(queue==null){
			synchronized (queues) {
				queue = queues.get(queueName);
				if(queue==null){
					QueueTask queueModel = queues.get(taskInfo.getFallbackName());
					if(queueModel==null){
						queueModel = queues.get(ExecutionMode.DEFAULT.name());
					}
					queue = queueModel.copy();
					queue.setTemporary(false);
					queue.setKey(taskInfo.getKey());
					queues.put(queue.getName(), queue);
				}
			}
		}
		// The dispatcher is chosen by the queue's queue name, so a copy of DEFAULT still uses the
		// local store.
		TaskRequest request = new TaskRequest("", taskInfo,data);
		getQueue(queue.getQueueName()).enqueue(queue,request);
	}
	
	/**
	 * 获取队列大小
	 */
	@Override
	public int getCount(QueueTask queue){
		return getQueue(queue.getQueueName()).getCount(queue);
	}
	
	/**
	 * 删除队列的任务（未实现）
	 */
	@Override
	public void purgeTask(TaskInfo task){
		AppLogger.error("purge(Task task) not implemented");
	}
	
	/**
	 * 速度控制
	 */
	@Override
	public CronQueue getMessageSender() {
		return messageSender;
	}

	/**
	 * 速度控制
	 */
	@Override
	public void setMessageSender(CronQueue messageSender) {
		this.messageSender = messageSender;
	}
	
   /**
	* 单台本地队列
	*/
	@Override
	public QueueDispatcher getQueue(String queueName) {
		if(ExecutionMode.DEFAULT.name().equals(queueName)){
			return directDispatcher;
		}
		return defaultDispatcher;
	}

	@Override
	public QueueDispatcher getDefaultQueue() {
		return defaultDispatcher;
	}
	
	/**
	 * 后制模式队列
	 */
	@Override
	public QueueDispatcher getFallbackQueue() {
		return directDispatcher;
	}
	
	/**
	 * 运行任务
	 * @param queueName
	 * @param logId
	 * @return
	 */
	@Override
	public boolean startTask(String queueName,Long logId){
		// findQueue may return a fresh copy. Storing it here makes later lookups by its name find
		// this enabled instance before it is registered and announced.
		QueueTask queue = findQueue(queueName, logId);
		if(queue==null){
			return false;
		}
		queue.setEnabled(true);
		getQueues().put(queue.getName(), queue);
		getQueue(queueName).register(queue.getName());
		QueueEventBus.getInstance().publishStart(queue.getName());
		this.context.getCrawlDataLogDao().updateStatus(logId, -1);
		return true;
	}
	
	/**
	 * 重试队列
	 * @param queueName
	 * @param logId
	 * @return
	 */
	@Override
	public boolean retryTask(String queueName,Long logId){
		QueueTask queue = findQueue(queueName, logId);
		if(queue==null){
			return false;
		}
		// Retrying disables the queue and removes it from the dispatcher, then lets the consumer
		// manager start it again. The log goes back to status 0.
		queue.setEnabled(false);
		getQueues().put(queue.getName(), queue);
		getQueue(queueName).unregister(queue.getName());
		//开始队列
		QueueConsumerManager.getInstance().startQueue(queue, this);
		this.context.getCrawlDataLogDao().updateStatus(logId, 0);
		return true;
	}
	
	/**
	 * 队列停止
	 * @param queueName
	 * @param logId
	 * @return
	 */
	@Override
	public boolean stopTask(String queueName,Long logId){
		QueueTask queue = findQueue(queueName, logId);
		if(queue==null){
			return false;
		}
		queue.setEnabled(false);
		getQueues().put(queue.getName(), queue);
		// The log is reset to 0 only when removal reports a cancel, yet true is returned whenever
		// the queue was found.
		boolean cancelled = getQueue(queueName).unregister(queue.getName());
		if(cancelled){
			this.context.getCrawlDataLogDao().updateStatus(logId, 0);
		}
		return true;
	}
	
	/**
	 * 队列状态
	 * @param queueName
	 * @param logId
	 * @return
	 */
	@Override
	public int getTaskStatus(String queueName,Long logId){
		// Returns 0 when no queue is found, 1 while tasks are still queued, and otherwise the
		// consumer manager's state.
		QueueTask queue = findQueue(queueName, logId);
		if(queue==null){
			return 0;
		}
		// a stopped queue that still holds tasks is running too
		return getCount(queue) > 0 ? 1 : QueueConsumerManager.getInstance().getQueueState(queue);
	}
	
	private QueueTask findQueue(String queueName,Long logId){
		// The per-log key is tried first. If it misses, a copy of the named template keyed to
		// logId is returned without being stored; callers that need it kept put it in the map
		// themselves.
		String queueKey = buildQueueKey(queueName, logId);
		QueueTask queue = getQueues().get(queueKey);
		if(queue==null){
			queue = getQueues().get(queueName);
			if(queue!=null){
				queue = queue.copy();
				queue.setKey(logId);
			}
		}
		return queue;
	}
	

	/**
	 * With a log id the task name is ignored, so log 42 gives ">42"; without one the task name
	 * itself is the key.
	 */
	private String buildQueueKey(String taskName,Long logId){
		String queueName = taskName;
		if(logId!=null){
			queueName = ">"+logId;
		}
		return queueName;
	}
	
	/**
	 * 停止任务
	 * @param id
	 */
	@Override
	public void removeTask(Long id){
		// Closes the run's log as timed out, with its finish date set to now minus the timeout.
		this.context.getCrawlDataLogDao().finishAfterTimeout(id);
	}

	@Override
	public Integer getRetryCount() {
		return this.retryCount;
	}
	
	@Override
	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int getTimeoutMinutes() {
		return this.timeoutMinutes;
	}
	
	@Override
	public void setTimeoutMinutes(int timeoutMinutes) {
		this.timeoutMinutes = timeoutMinutes;
	}

}
