/*
 * Each implementation names its table, builds query strings for a deployment's rows and for the
 * ids of given nodes, refreshes cached data and imports table data using id mappings.
 */
package crawler.task;

import java.util.Map;

/**
 * Backup/restore operations of one table.
 */
public interface CrawlBotTableOps {
	String getTableName();
	String buildSelect(Long deployId);
	String buildIdQuery(Long[] nodes);
	void refreshCache(ExecutionContext executionContext, Long[] nodes, Map<String, Integer> cacheResult, boolean forceRefresh);
	void importTables(String updateData, Long accountId, Map<String, Map<Long, Long>> mappings);
}
