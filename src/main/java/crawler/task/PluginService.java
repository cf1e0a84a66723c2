/*
 * Declares the storage and lookup operations for crawler plugins: checking name uniqueness against
 * an optional excluded id, listing and fetching plugin rows or summaries, registering a plugin
 * from its file, main class, configs and libraries, finding a site's default plugin, deleting, and
 * saving or updating a plugin's rule data.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_PluginTable;

import java.util.List;
import java.util.Map;

public interface PluginService {

    boolean isNameTaken(Long excludeId, String name);

    List<Crawler_PluginTable> listPlugins();

    Crawler_PluginTable getPlugin(Long pluginId);

    boolean existsPlugin(Long pluginId);

    Crawler_PluginTable addPlugin(String path, String filename, String mainclass, String name, String type, String properties, String[] configs, String[] libs, String label, Integer sortIndex);

    CrawlPluginBo getPluginDetail(Long pluginId);

    Long findDefaultPluginId(Long siteId);

    List<PluginSummary> listPluginSummaries();

    Long deletePlugin(Long pluginId);

    Long savePluginRules(Long pluginId, Map<String, String> domainDataPairMap, List<String[]> sequenceDataList);

    Long updatePluginRules(Long pluginId, Map<String, String> domainDataPairMap, List<String[]> sequenceDataList);
}
