package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;

import java.util.List;

public interface IRepeatChecker {
    RepeatCheckResult check(Integer logSeq, List<List<CrawlPageBo>> pageList, Long requestId, String url,
            String content, int size);
}
