/*
 * Contract for named deploy queues: saving queue items singly or in batches under an md5 hash,
 * reading a range for a local IP, checking keys, and switching the queue on or off.
 */
package crawler.task;

import java.util.List;

public interface DeployQueue {

    public abstract void saveBatch(String queueName, String md5Hash, List<QueueItem> tasks);

    public abstract void saveOne(String queueName, String md5Hash, QueueItem queueTask);

    public abstract List<QueueItem> queryRange(String queueName, String localIP, int start, long to);

    public abstract boolean containsKey(String key);

    public abstract boolean isReady();

    public abstract void setEnabled(boolean enable);

    public abstract boolean isEnabled();
}
