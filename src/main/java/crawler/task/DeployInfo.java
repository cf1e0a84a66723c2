package crawler.task;

import java.io.Serializable;

/**
 * What the data store needs of one deploy target: its id, type ("4" = webhook), owner and the data field
 * holding the URL to push.
 */
public class DeployInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long deployId;
	private Long ownerId;
	private String type;
	private String fieldName;
	private Long taskId;

	/**
	 * Arguments are stored as given; none is checked for null.
	 */
	public DeployInfo(Long deployId, Long ownerId, String type, String fieldName, Long taskId) {
		this.deployId = deployId;
		this.ownerId = ownerId;
		this.type = type;
		this.fieldName = fieldName;
		this.taskId = taskId;
	}

	public Long getDeployId() {
		return deployId;
	}

	/**
	 * Null matches every account in DeployService's owner filter; DeployTableDaoImpl.convert
	 * always leaves it null.
	 */
	public Long getOwnerId() {
		return ownerId;
	}

	public String getType() {
		return type;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** the deploy target id the data row's deploy log is kept under */
	public Long getTaskId() {
		return taskId;
	}
}
