/*
 * Table handler for queue-table records: supplies the table name and a base select, refreshes a
 * count cache, and imports queue tables from serialized data. Import stops early when nothing
 * parses, the node service is disabled or there is no current node; otherwise it saves each table
 * whose name is not already stored, then clears all caches and calls afterImport.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_QueueTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

public final class QueueTableInitializer extends AbstractRepository implements CrawlBotTableOps {

    /**
     * The fully qualified class name serves both as the table name and as this table's key in the
     * refresh cache map.
     */
    public static final String TABLE_NAME = Crawler_QueueTable.class.getName();

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String buildSelect(Long deployId) {
        return "select from " + getTableName();
    }

    @Override
    public String buildIdQuery(Long[] nodes) {
        return null;
    }

    @Override
    public void refreshCache(ExecutionContext executionContext, Long[] nodes, Map<String, Integer> cacheResult, boolean forceRefresh) {
        // Without force, this table's cached count is dropped rather than recomputed.
        if (!forceRefresh) {
            cacheResult.remove(TABLE_NAME);
            return;
        }

        countRecords(executionContext, null, cacheResult);
    }

    @Override
    public void importTables(String updateData, Long accountId, Map<String, Map<Long, Long>> mappings) {
        List list = parseRecords(updateData);
        if (list == null || list.isEmpty()) {
            return;
        }

        if (!registry.getNodeService().isEnabled()) {
            return;
        }

        String sql = buildSelect(null);
        if (registry.getNodeService().getCurrentNode() == null) {
            return;
        }

        PersistenceService persistenceService = registry.getDataStore();
        for (Crawler_QueueTable table : (List<Crawler_QueueTable>) list) {
            // skip queue tables whose name already exists
            List result = persistenceService.query(sql + " where name==nameParam " + "parameters String nameParam",
                table.getName());
            if (result != null && !result.isEmpty()) {
                continue;
            }

            // The incoming id is dropped and both dates share one instant, so a fresh import shows
            // equal create and update dates.
            table.setId(null);
            table.setCreateDate(new Date());
            table.setUpdateDate(table.getCreateDate());

            persistenceService.save(table);
        }
        registry.getCacheManager().clearAll();
        afterImport();
    }
}
