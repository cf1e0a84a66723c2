package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;

import java.util.List;

public interface JobBatchDao {
    void saveBatch(List<List<CrawlPageBo>> pageGroups, String requestKey, String url, String ruleId, String crawlKey,
            String charset, Long requestId, Long taskId, int pageLimit, int collectCount);
}
