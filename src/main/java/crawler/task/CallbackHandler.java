package crawler.task;

public abstract class CallbackHandler {

    public abstract void handle(Message2 message);

    protected abstract CronQueue getMessageSender();
}
