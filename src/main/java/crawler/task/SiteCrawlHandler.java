/*
 * Pages through a site's stored crawl URLs and pushes each one into the site's crawl queue, driven
 * by webhook messages. handle parses siteId, count and crawlDataLogId from the message and calls
 * crawlSiteUrls. That method reads pages of ids in createDate order, loads the full rows,
 * refreshes changed digests and enqueues each URL. It stops at the crawl limit or on a stop
 * request and saves the offset as a cursor; on a stop request it also sends a new message through
 * enqueueSiteCrawl, so a later handle call resumes with the running count.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SiteCrawlHandler extends CallbackHandler {
    private AppContext services;

    public SiteCrawlHandler(AppContext services) {
        this.services = services;
    }

    @Override
    public void handle(Message message) {
        Map<String, String> map = ((WebhookMessage) message).getParams();
        String siteIdStr = map.get("siteId");
        // A missing or empty siteId becomes null and fails below with BusinessException; a
        // non-numeric value throws NumberFormatException here.
        Long siteId = StringUtils.isNotEmpty(siteIdStr) ? Long.parseLong(siteIdStr) : null;
        String count = map.get("count");
        String crawlDataLogIdStr = map.get("crawlDataLogId");

        Long crawlDataLogId = null;
        if (StringUtils.isNotEmpty(crawlDataLogIdStr)) {
            crawlDataLogId = Long.parseLong(crawlDataLogIdStr);
        }

        // count defaults to 0 and carries the number already queued by earlier messages for the
        // same crawl.
        Integer queuedCount = 0;
        if (count != null && !"".equals(count))
            queuedCount = Integer.valueOf(count);
        if (siteId == null) {
            throw new BusinessException(Messages
                    .getMessage("crawldata.site.invalid"));
        }

        Crawler_SiteTable site = this.services.getSiteService().findById(
                siteId);
        if (site == null) {
            throw new BusinessException(Messages
                    .getMessage("site.not.found.id", siteId));
        }

        crawlSiteUrls(site, queuedCount, crawlDataLogId);
    }

    /**
     * 获取对应网站URL数据
     * 每次读取限定条数数据，若读取数据为空，则结束执行
     */
    private void crawlSiteUrls(Crawler_SiteTable site, Integer queuedCount,
                               Long crawlDataLogId) {
        // The offset starts at the value countUrls returns for the site, not at 0.
        int offset = this.services.getDaoFactory().getCrawlUrlDao().countUrls(site.getId());
        Integer crawlNumLimit = site.getCrawlNumLimit();
        int pageSize = 1000;
        // Caps the page size only at a positive limit smaller than 1000: a limit of 300 gives
        // pages of 300, while a limit of 2500 keeps pages of 1000.
        if (crawlNumLimit != null && crawlNumLimit > 0 && pageSize > crawlNumLimit) {
            pageSize = crawlNumLimit;
        }
        String jdoql;
        String conditionStr = "";
        // Repeat sites take every URL not marked invalid; other sites take only URLs whose status
        // is 0.
        if (site.isRepeat()) {
            conditionStr = " & isInvalid==false";
        } else {
            conditionStr = " & status==" + 0;
        }

        boolean isRelated = false;
        Long crawlSiteId = null;
        // When the site has an origin site, URLs are read from that site and enqueued as related,
        // still under this site's id and queue name.
        if (site.getUrlOriginSiteId() != null) {
            crawlSiteId = site.getUrlOriginSiteId();
            isRelated = true;
        } else {
            crawlSiteId = site.getId();
        }
        String siteIdCondition = " siteId==" + crawlSiteId;
        PersistenceService persistService = this.services.getPersistenceService();
        CrawlUrlDao crawlUrlDao = this.services.getCrawlUrlService();
        while (true) {
            jdoql ="select id, createDate from "+ Crawler_CrawlUrlTable.class.getName()+" where "+ siteIdCondition +conditionStr+" order by createDate asc";

            // The first query fetches only ids, for the window from offset to offset+pageSize; the
            // full rows are loaded by those ids afterwards.
            List<Object[]> objList = persistService.queryPage(jdoql, offset, offset+pageSize);
            List<Long> idList = new ArrayList<Long>();
            if (objList != null && !objList.isEmpty()){
                for (Object[] obj:objList){
                    idList.add((Long)obj[0]);
                }
            }

            if (idList == null || idList.isEmpty()) {
                break;
            }
            offset = offset + pageSize;
            queuedCount = queuedCount.intValue() + idList.size();
            jdoql = "select from " + Crawler_CrawlUrlTable.class.getName() + " where :p.contains(id) order by createDate asc";
            List<Crawler_CrawlUrlTable> list = persistService.queryWithParam(jdoql, idList);
            for(Crawler_CrawlUrlTable crawlUrl:list){
                // 如果md5Digest不为空，且不等于oldMd5Digest
                if (crawlUrl.getNewMd5Digest() != null
                        && !crawlUrl.getNewMd5Digest().equals(crawlUrl.getOldMd5Digest())) {
                    //更新md5Digest
                    crawlUrl.setOldMd5Digest(crawlUrl.getNewMd5Digest());

                    // A null previous count counts as 0, so the first digest change sets the count
                    // to 1.
                    int updateCount = 1;
                    if (crawlUrl.getMd5DigestUpdateCount() != null) {
                        updateCount += crawlUrl.getMd5DigestUpdateCount();
                    }
                    crawlUrl.setMd5DigestUpdateCount(updateCount);
                    crawlUrl.setMd5DigestUpdateDate(new Date());
                    crawlUrlDao.update(crawlUrl);
                }
                services.getTaskProducer().getQueueSender().enqueue(
                        site.getId(),
                        crawlUrl.getId(),
                        null,
                        crawlUrl.getUrl(),
                        false,
                        isRelated,
                        null,
                        null,
                        site.getQueueName(),
                        crawlDataLogId,
                        0,
                        0,
                        site.getDelay());
            }

            // 达到抓取数量上限，保存游标后结束
            if (crawlNumLimit != null && crawlNumLimit > 0
                    && crawlNumLimit.intValue() <= queuedCount.intValue()) {
                // The limit is checked only after a whole page has been queued: with a limit of
                // 2500 and pages of 1000, the queued count reaches 3000 before the cursor is saved
                // and the method returns.
                this.services.getDaoFactory().getCrawlUrlDao()
                        .updateCursor(site.getId(), offset);
                return;
            }
            // On a stop request the cursor is saved and a follow-up message carries the running
            // count and log id, so the next handle call keeps counting from here.
            if (this.services.isStopRequested()) {
                this.services.getDaoFactory().getCrawlUrlDao().updateCursor(site.getId(),offset);
                // 继续往队列存入即将要抓取的URL
                enqueueSiteCrawl(site.getId(), queuedCount, crawlDataLogId);
                return;
            }
        }

        // offset is still 0 only when it started at 0 and the first page came back empty.
        if (offset == 0) {//根本没有任何URL需要抓取
            AppLogger.info(Messages.getMessage("crawldata.site.notfound.urls", site.getName()));
            if (crawlDataLogId != null) { //抓取完成, 更新抓取日志
                this.services.getCrawlDataLogService().finishTask(
                        crawlDataLogId, new Date());
            }
        } else{
            //抓取完成
            if (crawlDataLogId != null
                    && this.services.getTaskQueue().getTaskStatus(null, crawlDataLogId) == 0) { //抓取完成, 更新抓取日志
                // When URLs were found, the log is finished only if the task queue reports status
                // 0 for it; the cursor is reset to 0 in either case.
                this.services.getCrawlDataLogService().finishTask(crawlDataLogId, new Date());
            }
            //抓取结束, 下一次从头开始
            this.services.getDaoFactory().getCrawlUrlDao().updateCursor(site.getId(), 0);
        }
    }

    public void enqueueSiteCrawl(Long siteId, Integer count,
                                 Long crawlDataLogId) {
        Map<String, String> map = new HashMap<String, String>();
        // Builds the same params that handle reads; a null count or log id is left out, and handle
        // then treats them as 0 and null.
        map.put("siteId", String.valueOf(siteId));
        if (crawlDataLogId != null)
            map.put("crawlDataLogId", String.valueOf(crawlDataLogId));
        if (count != null)
            map.put("count", String.valueOf(count));
        WebhookMessage msg = WebhookMessage.builder()
                .type(JobType.CRAWL_URL)
                .mode(ExecutionMode.DEFAULT.name()).params(map).build();
        // Sent as a CRAWL_URL job in DEFAULT mode through the task queue's sender, which
        // getMessageSender supplies.
        this.getMessageSender().send(msg);
    }

    @Override
    protected CronQueue getMessageSender() {
        return services.getTaskQueue().getMessageSender();
    }
}
