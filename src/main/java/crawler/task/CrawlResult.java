/*
 * Collects everything a test or view crawl shows: page source, request details, extracted rows,
 * timing and a message. It is a serializable bean with no logic, except that getCode and
 * getContent share one field and setMessage writes the field that getText reads.
 */
package crawler.task;

import com.soso.crawler.bean.DataBean;

import java.io.Serializable;
import java.util.List;

/**
 * Outcome of a test or view crawl: the fetched page (content, charset, final URL as baseHref, user agent as
 * scriptSrc for the injected page script), the extracted rows, the next page URL, times and a readable text.
 */
public class CrawlResult implements Serializable {

    /**
     * Fixed, so that a serialized result can be read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String content;
    private String charset;
    private String baseHref;
    private String scriptSrc;
    private String spider;
    private String spiderId;
    private String cookie;
    private String requestBody;
    private String nextUrl;
    private long startTime;
    private long endTime;
    /**
     * elapsed is stored on its own, and nothing here keeps it equal to endTime minus startTime.
     */
    private long elapsed;
    private int total;
    private int pageSize;
    /**
     * timeout is false unless it is set.
     */
    private boolean timeout;
    /**
     * Rows as lists of DataBean key and value cells, the same shape CrawlLogWriter turns into
     * JSON.
     */
    private List<List<DataBean>> dataList;
    /**
     * Written by setMessage and read by getText; no other accessor touches it.
     */
    private String text;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * getCode returns the same field, so both names always give the same value.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** the page source, as ViewCodeServlet reads it */
    public String getCode() {
        return content;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getBaseHref() {
        return baseHref;
    }

    public void setBaseHref(String baseHref) {
        this.baseHref = baseHref;
    }

    public String getScriptSrc() {
        return scriptSrc;
    }

    public void setScriptSrc(String scriptSrc) {
        this.scriptSrc = scriptSrc;
    }

    public String getSpider() {
        return spider;
    }

    public void setSpider(String spider) {
        this.spider = spider;
    }

    public String getSpiderId() {
        return spiderId;
    }

    public void setSpiderId(String spiderId) {
        this.spiderId = spiderId;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public List<List<DataBean>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<DataBean>> dataList) {
        this.dataList = dataList;
    }

    public String getText() {
        return text;
    }

    public void setMessage(String text) {
        this.text = text;
    }

}
