/*
 * A Message that carries string parameters, starting as an empty map, plus a builder that sets
 * type, mode and params on one instance.
 */
package crawler.task;

import java.util.HashMap;
import java.util.Map;

public class WebhookMessage extends Message {
    private static final long serialVersionUID = 1L;

    private Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * build returns this same instance each time, so builder calls made after build still
         * change the message already built.
         */
        private final WebhookMessage message = new WebhookMessage();

        public Builder type(JobType type) {
            message.setType(type);
            return this;
        }

        public Builder mode(String mode) {
            message.setMode(mode);
            return this;
        }

        public Builder params(Map<String, String> params) {
            message.setParams(params);
            return this;
        }

        public WebhookMessage build() {
            return message;
        }
    }
}
