/*
 * Abstract class with no members; subclasses supply everything.
 */
package crawler.task;

public abstract class FileStore {
}
