/*
 * Abstract Message handler whose subclasses also supply the CronQueue used as sender.
 */
package crawler.task;

public abstract class CallbackHandler {

    public abstract void handle(Message message);

    protected abstract CronQueue getMessageSender();
}
