package crawler.task;

/**
 * Where a task goes: its queue, the queue to copy when that one does not exist yet, the key
 * (crawl log id) of that copy, and the job the task runs.
 */
public class TaskInfo {
	/**
	 * The producers here set queueName to ">"+key when key is set, and to fallbackName otherwise.
	 * Fields are never changed after construction.
	 */
	private String queueName;
	private String fallbackName;
	private Long key;
	private JobType jobType;

	public TaskInfo(String queueName, String fallbackName, Long key, JobType jobType) {
		this.queueName = queueName;
		this.fallbackName = fallbackName;
		this.key = key;
		this.jobType = jobType;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getFallbackName() {
		return fallbackName;
	}

	public Long getKey() {
		return key;
	}

	public JobType getJobType() {
		return jobType;
	}
}
