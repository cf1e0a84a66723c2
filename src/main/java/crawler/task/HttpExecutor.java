package crawler.task;

import java.io.IOException;

public interface HttpExecutor {
    FetchRequest get(HttpRequestBuilder builder) throws IOException;
    FetchRequest post(HttpRequestBuilder builder) throws IOException;
    FetchRequest execute(HttpRequestBuilder builder) throws IOException;
    FetchRequest requestWithStatus(HttpRequestBuilder builder) throws IOException;
}
