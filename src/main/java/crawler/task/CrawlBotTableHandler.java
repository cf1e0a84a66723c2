/*
 * Maps crawl-bot records for a repository: it supplies the table name and a select over it,
 * maintains this table's entry in a per-table count map, and imports bots from a JSON array. The
 * import parses the records and stops if there are none or if no current node is set. Otherwise it
 * saves each bot unless a row with the same rate and url already exists, then clears the cache and
 * runs the after-import hook once at the end.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlBotTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public final class CrawlBotTableHandler extends AbstractRepository implements CrawlBotTableOps {

    public static final String TABLE_NAME = Crawler_CrawlBotTable.class.getName();

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String buildSelect(Long userId) {
        return "select from " + getTableName();
    }

    @Override
    public String buildIdQuery(Long[] ids) {
        return null;
    }

    @Override
    public void refreshCache(ExecutionContext ctx, Long[] ids, Map<String, Integer> counts,
                                  boolean fillCount) {
        // When counts are not wanted, this table's entry is removed so no old count stays behind;
        // otherwise countRecords is called with a null filter.
        if (!fillCount) {
            counts.remove(TABLE_NAME);
            return;
        }
        countRecords(ctx, null, counts);
    }

    @Override
    public void importTables(String jsonArray, Long userId, Map<String, Map<Long, Long>> idMaps) {
        List<Crawler_CrawlBotTable> infos = parseRecords(jsonArray);
        if (infos == null || infos.isEmpty()) {
            return;
        }
        String sql = buildSelect(null);
        // Without a current node the import stops before any query, save or cache clear.
        if (registry.getNodeService().getCurrentNode() == null) {
            return;
        }
        PersistenceService ps = registry.getPersistenceService();
        for (Crawler_CrawlBotTable bot : infos) {
            // skip bots that already exist with the same rate and url
            List list = ps.query(sql + " where rate==" + bot.getRate() + " && url==urlParam" + " parameters String urlParam", bot.getUrl());
            if (list != null && !list.isEmpty()) {
                continue;
            }
            // Clearing the id makes save store a new row, and the update date is given the same
            // instant as the create date.
            bot.setId(null);
            bot.setCreateDate(new Date());
            bot.setUpdateDate(bot.getCreateDate());
            ps.save(bot);
        }
        registry.getCacheManager().clearAll();
        afterImport();
    }


}
