/*
 * Names five kinds of task, in declaration order.
 */
package crawler.task;

public enum TaskType {
    PERSISTENT_CACHE, RETRY_DEPOLY, STATISTIC_INFO, EVERY_MINS_TASK, CRAWL;
}
