/*
 * A QueueItem that pairs an id with a task's TaskInfo and payload bytes; the array is held as
 * given.
 */
package crawler.task;

public class TaskRequest implements QueueItem {
	private String id;
	private TaskInfo taskInfo;
	private byte[] data;

	public TaskRequest(String id, TaskInfo taskInfo, byte[] data) {
		this.id = id;
		this.taskInfo = taskInfo;
		this.data = data;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public byte[] getData() {
		return data;
	}
}
