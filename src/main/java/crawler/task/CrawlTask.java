/*
 * Drains one task queue in batches and hands each polled item to the shared event bus, retiring
 * the queue once it has stayed empty too long. The constructor takes the running count from the
 * bus and subscribes the queue. Each run then skips work when that count has reached the queue's
 * concurrency limit, polls up to the batch size, and refreshes lastCheck whenever the queue is not
 * found empty.
 */
package crawler.task;

import java.util.Date;

public class CrawlTask implements Runnable {

    private TaskQueueService queueService;
    private QueueTask queue;
    private Date lastCheck = null;
    private QueueEventBus eventBus;
    private int runningCount;

    public CrawlTask(QueueTask queue, TaskQueueService queueService) {
        this.queue = queue;
        this.queueService = queueService;
        this.lastCheck = new Date();
        this.eventBus = QueueEventBus.getInstance();
        this.runningCount = this.eventBus.getRunningCount(this.queue);
        this.eventBus.subscribe(this.queue);
    }

    @Override
    public void run() {
        try {
            int limit = this.queue.getMaxConcurrent();
            // runningCount is the value read in the constructor; because the test is >=, a limit
            // of 0 blocks every run.
            if (this.runningCount >= limit) return;

            boolean isEmpty = true;
            QueueDispatcher dispatcher = this.queueService.getQueue(this.queue
                    .getQueueName());
            int batchSize = this.queue.getBatchSize();
            // A batch size of 0 or less polls nothing, so isEmpty stays true and the expiry check
            // below runs.
            for (int i = 0; i < batchSize; i++) {
                QueueItem item = dispatcher.poll(this.queue);
                if (item == null) break;// 没有数据时退出
                this.eventBus.dispatch(this.queue, item);
                isEmpty = false;// 有数据时设置为false
            }

            // 待发送队列为空，则检查是否过期
            if (isEmpty && dispatcher.getCount(this.queue) == 0) {
                // 最后一次队列中存在有效数据已经超过指定时间，从内存中删除任务
                if (DateUtil
                        .isExpired(this.lastCheck, this.queueService
                                .getTimeoutMinutes()) && this.runningCount == 0) {
                    // 持久化任务不删除
                    if (!this.queue.isPersistent()) {
                        // Only non-persistent queues are dropped from the service's queue map and
                        // task registry, but every expired queue has its consumer stopped and its
                        // bus subscription removed.
                        this.queueService.getQueues().remove(
                                this.queue.getName());
                        this.queueService.removeTask(this.queue.getKey());
                    }
                    QueueConsumerManager.getInstance().stopQueue(
                            this.queue.getName());
                    this.eventBus.unsubscribe(this.queue.getName());
                }
                return;
            }

            // 队列中有数据，更新检查时间
            this.lastCheck = new Date();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so run never throws to its caller.
            ErrorLogger.log(e);
        }
    }

}
