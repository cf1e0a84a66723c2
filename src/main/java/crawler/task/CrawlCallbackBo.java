/*
 * Serializable report of one crawled URL that renders itself as a URL query string.
 */
package crawler.task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a crawl reports about one URL: source and target URL plus entries such as log, logEnd, status.
 */
public class CrawlCallbackBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceUrl;
    private String targetUrl;
    /**
     * Insertion order is kept so the query string is stable; putting an existing key again keeps
     * its first position.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();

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

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }

    public String toQueryString() {
        Map<String, String> all = new LinkedHashMap<String, String>();
        all.put("sourceUrl", sourceUrl);
        all.put("targetUrl", targetUrl);
        all.putAll(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

}
