package crawler.task;

public interface IPageFetcher {
    FetchRequest fetch(CrawlDataBo data, String url, boolean force, String referer, String charset) throws Exception;
}
