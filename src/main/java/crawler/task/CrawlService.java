/*
 * Declares the crawl entry points: three ways to get HTTP cookies, the crawl of one URL described
 * by a CrawlParamBo, and saving crawled pages in batches.
 */
package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.plugin.bo.HttpCookieBo;

import java.util.List;
import java.util.Map;

public interface CrawlService {
    List<HttpCookieBo> fetchCookies(List<Map<String, String>> requests);
    List<HttpCookieBo> loadCookies(Long httpRequestId, Integer isRefresh);
    List<HttpCookieBo> loginCookies(Long siteId);
    void crawlUrl(CrawlParamBo param);
    /**
     * The pages arrive already split into groups. pageSize, pageLimit and collectCount are
     * primitives, so callers must pass numbers, never null.
     */
    void saveInBatches(FetchRequest nowReq, List<List<CrawlPageBo>> pageGroups, CrawlCallbackBo callbackData,
            int pageSize, String ruleId, String crawlKey, Long requestId, String requestKey, String url,
            String charset, Integer extraInfo, boolean allowRepeat, Long taskId, boolean forceCrawl,
            int pageLimit, int collectCount);
}
