package crawler.task;

import com.soso.crawler.model.Crawler_WebhooksTable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

/**
 * After a site's crawl has finished, queues the call of the site's webhook.
 */
public class CrawlerStoreImpl implements CrawlerStore {
	private AppContext context;
	/**
	 * Records are kept only in memory, keyed by id, as taskId@date; task 7 at "d" stores "7@d".
	 */
	private final Map<Long, String> records = new ConcurrentHashMap<Long, String>();
	private final AtomicLong recordIds = new AtomicLong();

	public CrawlerStoreImpl(AppContext context) {
		this.context = context;
	}

	/** Records that the task ran at the date; returns the record's id. */
	@Override
	public Long insertRecord(Long taskId, String date) {
		// incrementAndGet starts from 0, so the first id is 1 and ids rise by 1 within this
		// instance.
		Long id = recordIds.incrementAndGet();
		records.put(id, taskId + "@" + date);
		return id;
	}

	@Override
	public void updateFinished(Long siteId, Date finishDate, Integer dataCount, Integer interval) {
		Crawler_WebhooksTable webhook = findWebhookTable(siteId);
		// No webhook row or an empty URL queues nothing.
		if (webhook == null || StringUtils.isEmpty(webhook.getUrl())) {
			return;
		}
		context.getDaoFactory().getWebhookNotifier().queueWebhook(siteId, webhook.getUrl(), finishDate, dataCount, interval);
	}

	/** The webhook of the site with this id, null when it has none. */
	@Override
	@SuppressWarnings("unchecked")
	public Crawler_WebhooksTable findWebhookTable(Long id) {
		if (id == null) {
			return null;
		}
		List<Crawler_WebhooksTable> found = context.getPersistenceService().query("select from "
				+ Crawler_WebhooksTable.class.getName() + " where siteId==" + id);
		return found == null || found.isEmpty() ? null : found.get(0);
	}

	@Override
	public CrawlerRecord findById(Long id) {
		// Returns a new empty CrawlerRecord on each call, so two lookups never give the same
		// object; a null id throws in ConcurrentHashMap.
		return records.containsKey(id) ? new CrawlerRecord() : null;
	}
}
