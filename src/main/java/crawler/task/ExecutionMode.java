/*
 * Enum with a single constant, DEFAULT.
 */
package crawler.task;

public enum ExecutionMode {
    DEFAULT;
}
