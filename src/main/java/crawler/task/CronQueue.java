/*
 * Interface for queues that accept a Message through a single send call.
 */
package crawler.task;

public interface CronQueue {

    void send(Message message);
}
