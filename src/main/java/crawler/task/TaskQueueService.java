/*
 * Contract of the task queue: enqueue a TaskInfo with or without a payload (TaskProducer and
 * TaskService pass UTF-8 JSON), look queues up by name, start, retry, stop or query a task by
 * queue name and log id, and hold the retry count, timeout minutes and message sender.
 */
package crawler.task;

import java.util.Map;

public interface TaskQueueService {

	void flush();

	void updateStatistics(String queueName, String rate, Integer bucketSize, Integer maxConcurrent, Integer remainingCount, Integer batchSize, Integer hour);

	Map<String, QueueTask> getQueues();

	void enqueueTask(TaskInfo taskInfo);

	void enqueueTaskData(TaskInfo taskInfo, byte[] data);

	void enqueueTaskDataTo(TaskInfo taskInfo, byte[] data, String queueKey);

	int getCount(QueueTask queue);

	void purgeTask(TaskInfo task);

	CronQueue getMessageSender();

	void setMessageSender(CronQueue messageSender);

	QueueDispatcher getQueue(String queueName);

	QueueDispatcher getDefaultQueue();

	QueueDispatcher getFallbackQueue();

	boolean startTask(String queueName, Long logId);

	boolean retryTask(String queueName, Long logId);

	boolean stopTask(String queueName, Long logId);

	int getTaskStatus(String queueName, Long logId);

	void removeTask(Long id);

	Integer getRetryCount();

	void setRetryCount(Integer retryCount);

	int getTimeoutMinutes();

	void setTimeoutMinutes(int timeoutMinutes);
}
