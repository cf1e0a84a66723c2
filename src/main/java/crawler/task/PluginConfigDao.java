/*
 * Declares storage operations for Crawler_PluginConfigTable rows: listing, lookup by id or by
 * site, label and type, insert, update, delete, insert from a PluginConfigRequest, and reorder by
 * id and site id.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_PluginConfigTable;

import java.util.List;

public interface PluginConfigDao {
    boolean existsByNameAndPlugin(Long id,String name);
    List<Crawler_PluginConfigTable> listAll();
    Crawler_PluginConfigTable findById(Long id);
    Long insert(Crawler_PluginConfigTable entity);
    Long update(Crawler_PluginConfigTable entity);
    boolean deleteById(Long id);
    Long insertByQuery(PluginConfigRequest request);
    Crawler_PluginConfigTable findByKey(Long siteId, String label, String type);
    Long reorder(Long id, Long siteId);
}
