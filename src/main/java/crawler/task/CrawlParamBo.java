/*
 * Holds the parameters of one crawl task as a serializable bean with a getter and a setter for
 * each field. It has no behaviour of its own, so any rule about these values is kept by the code
 * that sets and reads them.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.plugin.bo.HttpCookieBo;

import java.io.Serializable;
import java.util.List;

/**
 * The payload of a CRAWL_DATA task (CrawlExecutor.crawlUrl); a plain bean, so Gson carries it.
 * ruleId = String.valueOf(siteId) of the rules; crawlKey = rules version id (null: current version);
 * requestId = id of the Crawler_CrawlUrlTable row; taskId = id of the crawl log; failLimit &gt; 0 makes a
 * fetch failure a logged result instead of a CrawlException (pageLimit 0 and failLimit 1 unless set).
 */
public class CrawlParamBo implements Serializable {

    /**
     * Fixed, so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String ruleId;
    /**
     * siteId is an Integer while requestId and taskId are Longs, so a site id beyond the int range
     * cannot be carried here.
     */
    private Integer siteId;
    private String url;
    private String crawlKey;
    private boolean inherit;
    private List<HttpCookieBo> cookies;
    private CrawlType crawlType;
    private boolean shareUrl;
    /**
     * Rule groups in the same shape as the page groups of CrawlDataBo: each inner list is one
     * group of CrawlPageBo rules.
     */
    private List<List<CrawlPageBo>> pageList;
    private Long requestId;
    private String requestKey;
    private String referer;
    private String charset;
    private Long taskId;
    private boolean forceRefresh;
    /**
     * Primitive fields such as startIndex, failLimit and logSeq default to 0 or false and can
     * never be null.
     */
    private int startIndex;
    /**
     * pageLimit is boxed and starts at 0, but setPageLimit(null) is accepted, so anything reading
     * getPageLimit must allow for null.
     */
    private Integer pageLimit = 0;
    private int failLimit = 1;
    private String postData;
    /**
     * Unlike the Integer logSeq of CrawlDataBo and of CrawlLogWriter, which may be null (the log
     * line then has no #number), this field always has a value, 0 by default.
     */
    private int logSeq;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCrawlKey() {
        return crawlKey;
    }

    public void setCrawlKey(String crawlKey) {
        this.crawlKey = crawlKey;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    public List<HttpCookieBo> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookieBo> cookies) {
        this.cookies = cookies;
    }

    public CrawlType getCrawlType() {
        return crawlType;
    }

    public void setCrawlType(CrawlType crawlType) {
        this.crawlType = crawlType;
    }

    public boolean isShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(boolean shareUrl) {
        this.shareUrl = shareUrl;
    }

    public List<List<CrawlPageBo>> getPageList() {
        return pageList;
    }

    public void setPageList(List<List<CrawlPageBo>> pageList) {
        this.pageList = pageList;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(Integer pageLimit) {
        this.pageLimit = pageLimit;
    }

    public int getFailLimit() {
        return failLimit;
    }

    public void setFailLimit(int failLimit) {
        this.failLimit = failLimit;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public int getLogSeq() {
        return logSeq;
    }

    public void setLogSeq(int logSeq) {
        this.logSeq = logSeq;
    }

}
