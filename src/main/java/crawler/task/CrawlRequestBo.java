/*
 * Carries the HTTP settings for one fetch as a serializable bean with plain accessors.
 * CrawlDataFactory either loads it from a stored request or creates it with only the site's
 * cookie, and then fills in a blank user agent and charset from the site.
 */
package crawler.task;

import com.soso.plugin.bo.HttpCookieBo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The HTTP request settings a page is fetched with (built from Crawler_HttpRequestTable, or defaults).
 * requestList: login requests ({httpRequestId, url, params}) whose cookies are collected before the fetch.
 */
public class CrawlRequestBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String url;
    private String method;
    /**
     * A user agent or charset already stored with the request takes precedence, because
     * CrawlDataFactory copies the site's values only into blank fields.
     */
    private String userAgent;
    private String charset;
    private String spiderName;
    /**
     * cookie holds a single cookie string, and cookies a list of HttpCookieBo; the two are stored
     * independently.
     */
    private String cookie;
    private List<HttpCookieBo> cookies;
    private Map<String, String> headers;
    private Map<String, String> params;
    /**
     * Each map is String to String, so its params entry is a single text value rather than a
     * nested map.
     */
    private List<Map<String, String>> requestList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getSpiderName() {
        return spiderName;
    }

    public void setSpiderName(String spiderName) {
        this.spiderName = spiderName;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public List<HttpCookieBo> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookieBo> cookies) {
        this.cookies = cookies;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public List<Map<String, String>> getRequestList() {
        return requestList;
    }

    public void setRequestList(List<Map<String, String>> requestList) {
        this.requestList = requestList;
    }

}
