package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells whether the rows collected from a URL are the same as those of its last crawl (an MD5 of the rows,
 * kept per crawl URL id, else per URL, for the last 10000 URLs).
 */
public final class RepeatChecker implements IRepeatChecker {
	private static final int MAX_URLS = 10000;

	/**
	 * Access order with removeEldestEntry keeps the digests of the 10000 most recently checked
	 * keys.
	 */
	private final Map<String, String> digests = new LinkedHashMap<String, String>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_URLS;
		}
	};

	public RepeatChecker(AppContext ctx) {
	}

	@Override
	public RepeatCheckResult check(Integer logSeq, List<List<CrawlPageBo>> pageList, Long requestId, String url,
			String content, int size) {
		// The size comes first, so the same rows with a different size give a different digest.
		StringBuilder sb = new StringBuilder().append(size);
		for (List<CrawlPageBo> row : pageList) {
			sb.append('\n');
			for (CrawlPageBo cell : row) {
				sb.append(cell.getKey()).append('=').append(cell.getValue()).append('\t');
			}
		}
		String digest;
		try {
			digest = Md5Utils.md5(sb.toString());
		} catch (Exception e) {
			// A hashing failure counts as no repeat and leaves the stored digest as it was.
			return new RepeatCheckResult(false, null);
		}
		// The "#" prefix keeps request ids apart from URLs in the one map.
		String key = requestId != null ? "#" + requestId : url;
		String last;
		// The map is not thread-safe; put also stores the new digest, so the first check of a key
		// is never a repeat.
		synchronized (digests) {
			last = digests.put(key, digest);
		}
		return new RepeatCheckResult(digest.equals(last), digest);
	}
}
