package crawler.task;

import java.nio.charset.StandardCharsets;

/**
 * Sends messages as tasks of the queue named by their mode (DEFAULT when none).
 */
public final class SiteFetchLimiter implements CronQueue {
	private AppContext context;

	public SiteFetchLimiter(AppContext context) {
		this.context = context;
	}

	@Override
	public void send(Message message) {
		// The queue is named by the message mode, DEFAULT when that is null. The task mode is
		// always DEFAULT, and the payload is the message as UTF-8 JSON.
		String queueName = message.getMode() != null ? message.getMode() : ExecutionMode.DEFAULT.name();
		TaskInfo taskInfo = new TaskInfo(queueName, ExecutionMode.DEFAULT.name(), null, message.getType());
		context.getTaskQueue().enqueueTaskData(taskInfo, JsonUtil.toJson(message).getBytes(StandardCharsets.UTF_8));
	}
}
