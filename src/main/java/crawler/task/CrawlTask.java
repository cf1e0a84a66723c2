package crawler.task;

import java.util.Date;

public class CrawlTask implements Runnable {

    private TaskQueueService queueService;
    private QueueTask queueItem;
    private Date lastCheck = null;
    private QueueEventBus fetcher;
    private int pendingCount;

    public CrawlTask(QueueTask queueItem, TaskQueueService queueService) {
        this.queueItem = queueItem;
        this.queueService = queueService;
        this.lastCheck = new Date();
        this.fetcher = QueueEventBus.getInstance();
        this.pendingCount = this.fetcher.register(this.queueItem);
        this.fetcher.subscribe(this.queueItem);
    }

    @Override
    public void run() {
        try {
            int limit = this.queueItem.getMaxRetries();
            if (this.pendingCount >= limit) return;

            boolean isEmpty = true;
            QueueDispatcher queue = this.queueService.getQueue(this.queueItem
                    .getQueueName());
            int batchSize = this.queueItem.getBatchSize();
            for (int i = 0; i < batchSize; i++) {
                QueueItem item = queue.poll(this.queueItem);
                if (item == null) break;// 没有数据时退出
                this.fetcher.dispatch(this.queueItem, item);
                isEmpty = false;// 有数据时设置为false
            }

            // 待发送队列为空，则检查是否过期
            if (isEmpty && queue.getCount(this.queueItem) == 0) {
                // 最后一次队列中存在有效数据已经超过指定时间，从内存中删除任务
                if (DateUtil
                        .isExpired(this.lastCheck, this.queueService
                                .getPendingCount()) && this.pendingCount == 0) {
                    // 持久化任务不删除
                    if (!this.queueItem.isPersistent()) {
                        this.queueService.getQueues().remove(
                                this.queueItem.getName());
                        this.queueService.removeTask(this.queueItem.getKey());
                    }
                    QueueConsumerManager.getInstance().stopQueue(
                            this.queueItem.getName());
                    this.fetcher.unsubscribe(this.queueItem.getName());
                }
                return;
            }

            // 队列中有数据，更新检查时间
            this.lastCheck = new Date();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

}
