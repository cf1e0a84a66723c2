package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;

import java.io.Serializable;
import java.util.List;

/**
 * Everything one crawl of a page needs: the rule groups (a page group is a list of rules; the first group that
 * yields rows wins), the request and the fetch plugin (JS renderer), and the paging state CrawlPageUtil keeps
 * (fetchUrl = next page, pageNo = current page, continue = another page is to be fetched).
 * ordered: collect all pages then store oldest first; streaming: fetch the next pages in the same task;
 * logSeq set: check the rows of ordered crawls against the last crawl of the URL; allowRepeat: known data
 * does not stop the crawl. Sent to CrawlClient as JSON.
 */
public class CrawlDataBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long siteId;
    /**
     * Group order matters, because the first group that yields rows wins.
     */
    private List<List<CrawlPageBo>> pageGroups;
    private String parentRuleId;
    private String sourceUrl;
    private String targetUrl;
    /**
     * Exposed as two bean properties, request and requestBo; setting either replaces this one
     * field.
     */
    private CrawlRequestBo request;
    private CrawlPluginBo plugin;
    private CrawlType crawlType;
    /**
     * When null, the rows are not checked against the last crawl of the URL.
     */
    private Integer logSeq;
    /**
     * False by default, so known data stops the crawl unless this is set.
     */
    private boolean allowRepeat;
    private Integer extraInfo;
    /**
     * False by default: pages are stored as they are fetched, not collected and stored oldest
     * first.
     */
    private boolean ordered;
    private boolean streaming;
    /**
     * Defaults to 0 when it is never set.
     */
    private int pageSize;
    private String fetchUrl;
    /**
     * Pages count from 1, not 0.
     */
    private int pageNo = 1;
    /**
     * The accessors are isContinue and setContinue, so the bean property is named "continue", not
     * "continueFetch".
     */
    private boolean continueFetch;

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public List<List<CrawlPageBo>> getPageGroups() {
        return pageGroups;
    }

    public void setPageGroups(List<List<CrawlPageBo>> pageGroups) {
        this.pageGroups = pageGroups;
    }

    public String getParentRuleId() {
        return parentRuleId;
    }

    public void setParentRuleId(String parentRuleId) {
        this.parentRuleId = parentRuleId;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public CrawlRequestBo getRequest() {
        return request;
    }

    public void setRequest(CrawlRequestBo request) {
        this.request = request;
    }

    public CrawlRequestBo getRequestBo() {
        return request;
    }

    public void setRequestBo(CrawlRequestBo request) {
        this.request = request;
    }

    public CrawlPluginBo getPlugin() {
        return plugin;
    }

    public void setPlugin(CrawlPluginBo plugin) {
        this.plugin = plugin;
    }

    public CrawlType getCrawlType() {
        return crawlType;
    }

    public void setCrawlType(CrawlType crawlType) {
        this.crawlType = crawlType;
    }

    public Integer getLogSeq() {
        return logSeq;
    }

    public void setLogSeq(Integer logSeq) {
        this.logSeq = logSeq;
    }

    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public Integer getExtraInfo() {
        return extraInfo;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getFetchUrl() {
        return fetchUrl;
    }

    public void setFetchUrl(String fetchUrl) {
        this.fetchUrl = fetchUrl;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isContinue() {
        return continueFetch;
    }

    public void setContinue(boolean continueFetch) {
        this.continueFetch = continueFetch;
    }

}
