/*
 * Lists every Crawler_QueueTable row as detached copies through the persistence service. It uses
 * no filter and no ordering.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_QueueTable;

import java.util.List;

public class QueueDao {
	private AppContext context;

	public QueueDao(AppContext context) {
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	public List<Crawler_QueueTable> listQueues() {
		return context.getPersistenceService().query("select from " + Crawler_QueueTable.class.getName());
	}
}
