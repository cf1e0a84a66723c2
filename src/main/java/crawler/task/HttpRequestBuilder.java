package crawler.task;

import java.net.Proxy;
import java.util.Map;

/**
 * One HTTP request for HttpClientUtil: URL, method (GET unless set), headers, referer, cookie, token,
 * params (query string for GET, form body for POST unless a body is set), body, charset, timeouts (ms), proxy.
 */
public class HttpRequestBuilder {

    private final java.net.http.HttpClient client;
    private String url;
    private String method;
    private String referer;
    private Map<String, String> headers;
    private int connectTimeout;
    private int readTimeout;
    private String charset;
    private String params;
    private String cookie;
    private String token;
    private String body;
    private Proxy proxy = Proxy.NO_PROXY;

    public HttpRequestBuilder(java.net.http.HttpClient client) {
        this.client = client;
    }

    public java.net.http.HttpClient getClient() {
        return client;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
    }

}
