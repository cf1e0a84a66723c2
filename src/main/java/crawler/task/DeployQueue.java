package crawler.task;

import java.util.List;

public interface DeployQueue {

    public abstract void saveBatch(String queueName, String md5Hash, List<QueueTask2> tasks);

    public abstract void saveOne(String queueName, String md5Hash, QueueTask2 queueTask);

    public abstract List<QueueTask2> queryRange(String queueName, String localIP, int start, long to);

    public abstract boolean containsKey(String key);

    public abstract boolean isReady();

    public abstract void setEnabled(boolean enable);

    public abstract boolean isEnabled();
}
