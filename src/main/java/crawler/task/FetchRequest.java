/*
 * Mutable, serializable holder for the settings of one outgoing fetch: target URL, referer, user
 * agent, timeout, retry count, headers, cookies, request body and charset. It has no logic of its
 * own; each field has a plain getter and setter that assigns the given value directly.
 */
package crawler.task;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public class FetchRequest implements Serializable {

    private static final long serialVersionUID = 4045756729934190952L;

    /**
     * Unset numeric fields stay 0 and object fields null; no setter validates its input.
     */
    private int retryCount;
    private String url;
    private String referer;
    private String userAgent;
    private int timeout;
    private Map<String, String> headers;
    private List<HttpCookie> cookies;
    private String body;
    private String charset;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The caller's map is kept rather than copied, so later changes to it show through getHeaders;
     * the cookie list is held the same way.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookie> cookies) {
        this.cookies = cookies;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

}
