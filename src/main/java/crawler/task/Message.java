package crawler.task;

import java.io.Serializable;

/**
 * A message for a CallbackHandler: the job it asks for and the queue (mode) it goes through.
 */
public abstract class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private JobType type;
    private String mode;

    public JobType getType() {
        return type;
    }

    public void setType(JobType type) {
        this.type = type;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
