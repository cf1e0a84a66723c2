/*
 * Reads and writes plugin rows through the persistence service of the AppContext. Each read
 * returns detached copies, so callers can change them and pass them back to save. Lists are
 * ordered by sortIndex through listWhere. getPluginDetail and updatePluginRules convert between
 * the properties text of a row and a key-value map, using java.util.Properties in both directions.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_PluginConfigTable;
import com.soso.crawler.model.Crawler_PluginTable;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The registered plugins (Crawler_PluginTable).
 */
public final class PluginDao implements PluginService {
	/**
	 * The type string that marks URL-fetch plugins and configurations; findDefaultPluginId matches
	 * it in both tables.
	 */
	private static final String URL_FETCH_TYPE = "1";
	/**
	 * Used when a plugin's path is null or empty.
	 */
	private static final String DEFAULT_PATH = "/plugin/";

	private AppContext context;

	public PluginDao(AppContext context) {
		this.context = context;
	}

	/**
	 * Compares the name exactly through a JDOQL parameter. With a null excludeId, any match
	 * counts; otherwise the row with that id is ignored, so a plugin can keep its own name.
	 */
	@Override
	public boolean isNameTaken(Long excludeId, String name) {
		List<Crawler_PluginTable> plugins = listWhere("name==nameParam parameters String nameParam", name);
		for (Crawler_PluginTable plugin : plugins) {
			if (excludeId == null || !excludeId.equals(plugin.getId())) return true;
		}
		return false;
	}

	@Override
	public List<Crawler_PluginTable> listPlugins() {
		return listWhere(null);
	}

	@Override
	public Crawler_PluginTable getPlugin(Long pluginId) {
		// Returns null for a null id or for an absent row.
		return context.getPersistenceService().getById(Crawler_PluginTable.class, pluginId);
	}

	@Override
	public boolean existsPlugin(Long pluginId) {
		return getPlugin(pluginId) != null;
	}

	/** Arguments as PluginLoader.registerPlugin passes them: path, filename, main class, name, type, properties, configs, libs, label, sort index. */
	@Override
	public Crawler_PluginTable addPlugin(String path, String filename, String mainclass, String name, String type,
			String properties, String[] configs, String[] libs, String label, Integer sortIndex) {
		Crawler_PluginTable plugin = new Crawler_PluginTable();
		plugin.setPath(path);
		plugin.setFilename(filename);
		plugin.setMainclass(mainclass);
		plugin.setName(name);
		plugin.setType(type);
		plugin.setProperties(properties);
		plugin.setConfigs(configs);
		plugin.setLibs(libs);
		plugin.setLabel(label);
		plugin.setSortIndex(sortIndex);
		plugin.setCreateDate(new Date());
		// Uses the same Date instance as the creation date, so both dates are equal for a new row.
		plugin.setUpdateDate(plugin.getCreateDate());
		return context.getPersistenceService().save(plugin);
	}

	/** The plugin as it is loaded: its path is the webapp root directory plus the plugin's path. */
	@Override
	public CrawlPluginBo getPluginDetail(Long pluginId) {
		Crawler_PluginTable plugin = getPlugin(pluginId);
		if (plugin == null) return null;
		// For example, with root "/srv/app" the path "plugin/x" gives "/srv/app/plugin/x", and a
		// missing path gives "/srv/app/plugin/". The slash is added only when the path lacks one.
		String path = plugin.getPath() == null || plugin.getPath().isEmpty() ? DEFAULT_PATH : plugin.getPath();
		CrawlPluginBo bo = new CrawlPluginBo();
		bo.setId(plugin.getId());
		bo.setName(plugin.getName());
		bo.setClassName(plugin.getMainclass());
		bo.setPluginPath(PluginFileConstants.getRootDir() + (path.startsWith("/") ? "" : "/") + path);
		// Null libs become an empty array, so callers can loop over the result without a null
		// check.
		bo.setRequires(plugin.getLibs() == null ? new String[0] : plugin.getLibs());
		bo.setConfigParams(toMap(plugin.getProperties()));
		return bo;
	}

	/** The URL-fetch plugin bound to the site, else the first URL-fetch plugin; null when there is none. */
	@Override
	@SuppressWarnings("unchecked")
	public Long findDefaultPluginId(Long siteId) {
		if (siteId != null) {
			// The siteId is written into the query text as a numeric literal, while the type is
			// bound as a parameter. The query has no ordering, so which matching configuration
			// comes first is up to the store.
			List<Crawler_PluginConfigTable> configs = context.getPersistenceService().query("select from "
					+ Crawler_PluginConfigTable.class.getName() + " where siteId==" + siteId
					+ " && type==typeParam parameters String typeParam", URL_FETCH_TYPE);
			for (Crawler_PluginConfigTable config : configs) {
				if (config.getPluginId() != null) return config.getPluginId();
			}
		}
		List<Crawler_PluginTable> plugins = listWhere("type==typeParam parameters String typeParam", URL_FETCH_TYPE);
		// As a fallback, takes the URL-fetch plugin with the lowest sortIndex.
		return plugins.isEmpty() ? null : plugins.get(0).getId();
	}

	@Override
	public List<PluginSummary> listPluginSummaries() {
		List<PluginSummary> list = new ArrayList<PluginSummary>();
		for (Crawler_PluginTable plugin : listPlugins()) {
			list.add(new PluginSummary(plugin.getId(), plugin.getName(), plugin.getType(), plugin.getLabel()));
		}
		return list;
	}

	@Override
	public Long deletePlugin(Long pluginId) {
		// Returns the id only when a row was actually deleted, and null when no row was found.
		return context.getPersistenceService().deleteById(Crawler_PluginTable.class, pluginId) ? pluginId : null;
	}

	@Override
	public Long savePluginRules(Long pluginId, Map<String, String> domainDataPairMap, List<String[]> sequenceDataList) {
		return updatePluginRules(pluginId, domainDataPairMap, sequenceDataList);
	}

	/** Stores the pairs as the plugin's properties and the first cell of each sequence row as its configs. */
	@Override
	public Long updatePluginRules(Long pluginId, Map<String, String> domainDataPairMap, List<String[]> sequenceDataList) {
		Crawler_PluginTable plugin = getPlugin(pluginId);
		if (plugin == null) return null;
		if (domainDataPairMap != null) {
			// Properties is a Hashtable, so a null key or value in the map makes putAll throw
			// NullPointerException. store also writes a date comment line, which load skips.
			Properties props = new Properties();
			props.putAll(domainDataPairMap);
			StringWriter sw = new StringWriter();
			try {
				props.store(sw, null); // escaped as toMap's load reads it back
			} catch (IOException e) {
				ErrorLogger.logError(e);
			}
			plugin.setProperties(sw.toString());
		}
		if (sequenceDataList != null) {
			List<String> configs = new ArrayList<String>();
			for (String[] row : sequenceDataList) {
				// Null and empty rows are skipped, and only the first cell of each row is kept.
				// For example, rows [a,x], [] and [b] give the configs [a, b].
				if (row != null && row.length > 0) configs.add(row[0]);
			}
			plugin.setConfigs(configs.toArray(new String[0]));
		}
		plugin.setUpdateDate(new Date());
		// A null map or a null list leaves the matching column unchanged; only the update date
		// always changes.
		context.getPersistenceService().save(plugin);
		return pluginId;
	}

	/**
	 * Builds "select from <class> [where filter] order by sortIndex asc". With a null filter,
	 * every plugin is returned.
	 */
	@SuppressWarnings("unchecked")
	private List<Crawler_PluginTable> listWhere(String filter, Object... params) {
		String jdoql = "select from " + Crawler_PluginTable.class.getName() + (filter == null ? "" : " where " + filter);
		return context.getPersistenceService().query(jdoql + " order by sortIndex asc", params);
	}

	private static Map<String, String> toMap(String properties) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Null text gives an empty map. If loading fails, the failure is logged and the keys read
		// so far are kept.
		if (properties == null) return map;
		Properties props = new Properties();
		try {
			props.load(new StringReader(properties));
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		// stringPropertyNames returns a set with no defined order, so the map order does not
		// follow the order of the text.
		for (String key : props.stringPropertyNames()) {
			map.put(key, props.getProperty(key));
		}
		return map;
	}
}
