/*
 * Delivers crawl-finish notifications to webhook URLs in two steps. queueWebhook turns the site
 * id, finish time in epoch millis, data count, url and optional interval into strings and sends
 * them as a WEBHOOKS message on the task queue. handle later turns such a message into a
 * form-encoded POST to that url. The POST carries the configured user agent and the context's
 * cookie and token, and goes without a proxy.
 */
package crawler.task;

import java.io.IOException;
import java.net.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebhookNotifier extends CallbackHandler {

    private AppContext context;

    public WebhookNotifier(AppContext context) {
        this.context = context;
    }

    @Override
    public void handle(Message m) {
        WebhookMessage message = (WebhookMessage) m;
        Map<String, String> params = message.getParams();
        // A message without params is dropped without a request.
        if (params == null) return;
        String interval = params.get("interval");
        // Both values are parsed back from the strings queueWebhook wrote; a missing or
        // non-numeric value throws NumberFormatException before any request is made.
        Integer dataCount = Integer.valueOf(params.get("dataCount"));
        Long millis = Long.valueOf(params.get("finishDate"));
        String url = params.get("url");
        Map headers = new HashMap();
        headers.put("User-Agent", context.getConfig().getHttpRequestUserAgent());
        HttpRequestBuilder builder = new HttpRequestBuilder(HttpClientFactory.getHttpClient());
        builder.setHeaders(headers);
        builder.setCookie(context.getCookie());
        builder.setToken(context.getToken());
        builder.setUrl(url);
        builder.setProxy(Proxy.NO_PROXY);
        // For example, finishDate 1000, dataCount 3 and interval 60 give
        // "finishDate=1000&dataCount=3&interval=60"; siteId is never sent.
        String body = "finishDate=" + millis + "&dataCount=" + dataCount;
        if (interval != null) {
            body = body + "&interval=" + interval;
        }
        builder.setBody(body);
        try {
            context.getHttpExecutor().post(builder);
        } catch (IOException e) {
            // An I/O failure is only printed, and handle retries nothing.
            e.printStackTrace();
        }
    }

    public void queueWebhook(Long siteId, String url, Date finishDate, Integer dataCount, Integer interval) {
        Map params = new HashMap();
        params.put("siteId", String.valueOf(siteId));
        // finishDate must be non-null, since getTime is called on it directly.
        params.put("finishDate", String.valueOf(finishDate.getTime()));
        params.put("dataCount", String.valueOf(dataCount));
        params.put("url", url);
        if (interval != null) {
            params.put("interval", String.valueOf(interval));
        }
        WebhookMessage message = WebhookMessage.builder().type(JobType.WEBHOOKS).mode(ExecutionMode.DEFAULT.name()).params(params).build();
        context.getTaskQueue().getMessageSender().send(message);
    }

    @Override
    protected CronQueue getMessageSender() {
        return context.getTaskQueue().getMessageSender();
    }

}
