package crawler.task;

import com.soso.crawler.bean.CrawlPageBo;
import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_CrawlDataLogTable;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the outcome of one crawled URL: the status and row count in the callback, the crawl log counters
 * (fetch exceptions, rules without data) and the rows, stored through CrawlDataStore.saveCrawlResults
 * (md5 de-duplication and deploys) for the site of the crawl URL (requestId) or of the crawl log (taskId).
 */
public final class CrawlLogWriter {
	public static final String NOT_ALLOW_REPEAT_DATA = "NotAllowRepeatData";

	private CrawlLogWriter() {
	}

	/**
	 * @param data rows (List of List of CrawlPageBo) or cells of consecutive rows (List of CrawlPageBo)
	 * @return the rows as JSON (List of List of DataBean), or "NotAllowRepeatData" when every row was known
	 *         and the site does not allow repeated data
	 */
	public static String writeCrawlLog(AppContext ctx, Integer logSeq, FetchRequest page, CrawlCallbackBo callback,
			Long requestId, String requestKey, String url, List<?> data, String result, String fetchUrl, String charset,
			Integer extraInfo, boolean allowRepeat, Long taskId, boolean forceCrawl, Integer pageSize, int collectCount) {
		// Converted first, so "count" and the returned JSON describe the same rows, with empty
		// rows already dropped.
		List<List<DataBean>> rows = toRows(data);
		// A null result or fetchUrl leaves any earlier callback value in place.
		if (result != null) {
			callback.put("status", result);
		}
		if (fetchUrl != null) {
			callback.put("fetchUrl", fetchUrl);
		}
		callback.put("count", String.valueOf(rows.size()));
		if (taskId != null) {
			// Counters move only for a crawl log. EXCEPTION and NO_CONTENT both count as fetch
			// exceptions, NO_DATA as a rules error, and any other result counts nothing.
			if (CrawlResultCode.EXCEPTION.toString().equals(result) || CrawlResultCode.NO_CONTENT.toString().equals(result)) {
				ctx.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_FETCH_EXCEPTION.name(), String.valueOf(taskId));
			} else if (CrawlResultCode.NO_DATA.toString().equals(result)) {
				ctx.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_RULES_ERROR.name(), String.valueOf(taskId));
			}
		}
		String json = JsonUtil.toJson(rows);
		AppLogger.info("Crawl log " + (logSeq == null ? "" : "#" + logSeq + " ") + requestKey + ": "
				+ callback.toQueryString());
		// Rows are saved whenever there are any. allowRepeat only decides whether the JSON or the
		// stop marker is returned.
		if (!rows.isEmpty() && saveRows(ctx, requestId, url, json, taskId) && !allowRepeat) {
			return NOT_ALLOW_REPEAT_DATA;
		}
		return json;
	}

	/** true when nothing new was stored and the crawl is to stop at the known data */
	private static boolean saveRows(AppContext ctx, Long requestId, String url, String json, Long taskId) {
		// Without a requestId there is no crawl URL row, and the site comes from the crawl log
		// instead.
		Crawler_CrawlUrlTable crawlUrl = requestId == null ? null
				: ctx.getPersistenceService().getById(Crawler_CrawlUrlTable.class, requestId);
		Long siteId = crawlUrl == null ? null : crawlUrl.getSiteId();
		if (siteId == null && taskId != null) {
			Crawler_CrawlDataLogTable log = ctx.getCrawlDataLogDao().getLogById(taskId);
			siteId = log == null ? null : log.getSiteId();
		}
		Crawler_SiteTable site = siteId == null ? null : ctx.getSiteTableService().findById(siteId);
		// Without a site nothing is stored and false is returned, so the JSON goes back even when
		// repeats are not allowed.
		if (site == null) {
			AppLogger.warn("No site for the data of " + url + ", not stored.");
			return false;
		}
		String sourceUrl = crawlUrl == null || crawlUrl.getUrl() == null ? url : crawlUrl.getUrl();
		// The JSON is passed both as attributes and as raw data. Step 1, account 0 and updateMd5
		// true are fixed here.
		return ctx.getDaoFactory().getCrawlDataDao().saveCrawlResults(site, crawlUrl, requestId, sourceUrl, url, json,
				null, 1, 0L, json, taskId, true);
	}

	private static List<List<DataBean>> toRows(List<?> data) {
		List<List<DataBean>> rows = new ArrayList<List<DataBean>>();
		if (data == null) {
			return rows;
		}
		List<DataBean> row = null;
		Set<String> names = new HashSet<String>();
		for (Object item : data) {
			if (item instanceof List) {
				List<DataBean> r = new ArrayList<DataBean>();
				for (Object cell : (List<?>) item) {
					// Cells that are not CrawlPageBo are skipped. A list with none of them adds no
					// row.
					if (cell instanceof CrawlPageBo) {
						r.add(new DataBean(((CrawlPageBo) cell).getKey(), ((CrawlPageBo) cell).getValue()));
					}
				}
				if (!r.isEmpty()) {
					rows.add(r);
				}
			} else if (item instanceof CrawlPageBo) {
				CrawlPageBo cell = (CrawlPageBo) item;
				// A repeated key starts a new row. For example, cells a,b,a,b become [[a,b],[a,b]]
				// and cells a,a become [[a],[a]].
				if (row == null || names.contains(cell.getKey())) {
					row = new ArrayList<DataBean>();
					names.clear();
					rows.add(row);
				}
				names.add(cell.getKey());
				row.add(new DataBean(cell.getKey(), cell.getValue()));
			}
		}
		return rows;
	}
}
