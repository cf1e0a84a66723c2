/*
 * Holds one crawl log entry with its URL queue counts and result counts. The class declares only
 * setters, so the JSON serialiser has to read the private fields directly, and renaming a field
 * changes its JSON key.
 */
package crawler.task;

import java.util.Date;

/** Row of the crawl-log JSON (serialised by field). */
public class CrawlLogVo {
	private Long id;
	private Long siteId;
	private String taskName;
	private String queueName;
	/**
	 * rate is stored as text, so any formatting of the value happens before it is set.
	 */
	private String rate;
	private Integer status;
	private Date createDate;
	private Date updateDate;
	private Date finishDate;
	private Date endDate;
	/**
	 * The three urlQueue counts and the result counts below are boxed Integers, so a count that is
	 * never set stays null instead of becoming 0.
	 */
	private Integer urlQueueIn;
	private Integer urlQueueOut;
	private Integer urlQueueRunning;
	private Integer dataCount;
	private Integer deploySuccess;
	private Integer urlException;
	private Integer rulesError;

	public void setId(Long id) { this.id = id; }
	public void setSiteId(Long siteId) { this.siteId = siteId; }
	public void setTaskName(String taskName) { this.taskName = taskName; }
	public void setQueueName(String queueName) { this.queueName = queueName; }
	public void setRate(String rate) { this.rate = rate; }
	public void setStatus(Integer status) { this.status = status; }
	public void setCreateDate(Date createDate) { this.createDate = createDate; }
	public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }
	public void setFinishDate(Date finishDate) { this.finishDate = finishDate; }
	public void setEndDate(Date endDate) { this.endDate = endDate; }
	public void setUrlQueueIn(Integer urlQueueIn) { this.urlQueueIn = urlQueueIn; }
	public void setUrlQueueOut(Integer urlQueueOut) { this.urlQueueOut = urlQueueOut; }
	public void setUrlQueueRunning(Integer urlQueueRunning) { this.urlQueueRunning = urlQueueRunning; }
	public void setDataCount(Integer dataCount) { this.dataCount = dataCount; }
	public void setDeploySuccess(Integer deploySuccess) { this.deploySuccess = deploySuccess; }
	public void setUrlException(Integer urlException) { this.urlException = urlException; }
	public void setRulesError(Integer rulesError) { this.rulesError = rulesError; }
}
