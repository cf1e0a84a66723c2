package crawler.task;

public interface CronQueue {

    void send(Message2 message);
}
