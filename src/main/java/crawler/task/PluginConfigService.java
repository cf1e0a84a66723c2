/*
 * Stores and reads plugin configuration records through the persistence service of the shared
 * AppContext, using JDOQL queries. An insert copies type, main class, file name, libraries, sort
 * index and label from the referenced plugin record. An update changes only name, URL and
 * properties, evicts the entity cache entry, then restarts, stops or reschedules the task
 * according to the type code. Single and list reads open their own PersistenceManager, add a fetch
 * group for the serialized fields and return detached copies.
 */
package crawler.task;

import com.soso.common.datastore.Text;
import com.soso.crawler.model.Crawler_PluginConfigTable;
import com.soso.crawler.model.Crawler_PluginTable;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;

public final class PluginConfigService implements PluginConfigDao {

	private AppContext	services;

	public PluginConfigService(AppContext services) {
		this.services = services;
	}

	@Override
	public boolean existsByNameAndPlugin(Long id, String name) {
		// The query matches on name alone; id only excludes the record being edited. For example,
		// with records named "x" at ids 5 and 7, id 5 gives true because 7 differs, while a lone
		// record 5 gives false. With id null, any match counts.
		String jdoql = "select from "
				+ Crawler_PluginConfigTable.class.getName()
				+ " where name == nameParam parameters String nameParam";
		List<Crawler_PluginConfigTable> configs = (List<Crawler_PluginConfigTable>) services
				.getPersistenceService().queryList(jdoql, name);
		if (configs != null && !configs.isEmpty()) {
			if (id == null) return true;
			for (Crawler_PluginConfigTable config : configs) {
				if (!config.getId().equals(id)) return true;
			}
		}
		return false;
	}

	@Override
	public Long insertByQuery(PluginConfigRequest request) {
		Long pluginId = request.getPluginId();
		Crawler_PluginTable plugin = services.getPluginTableService()
				.getPlugin(pluginId);
		// The plugin must exist, since every copied field below comes from it.
		if (plugin == null)
			throw new BusinessException("Plugin not found,  id(" + pluginId
					+ ")");

		String type = plugin.getType();
		String mainclass = plugin.getMainclass();

		Text text = null;
		// An empty text leaves the field null rather than storing an empty Text.
		if (request.getText() != null && !"".equals(request.getText())) {
			text = new Text(request.getText());
		}
		Date date = new Date();
		Crawler_PluginConfigTable table = new Crawler_PluginConfigTable(
				request.getName(), request.getPluginUrl(),
				request.getProperties(), type, mainclass, text, date, date);

		table.setSiteId(request.getSiteId());
		table.setPluginId(pluginId);
		table.setFilename(plugin.getFilename());
		table.setPluginLibs(plugin.getLibs());
		table.setSortIndex(plugin.getSortIndex());
		table.setLabel(plugin.getLabel());
		table.setType(type);
		return insert(table);
	}

	@Override
	public Long insert(Crawler_PluginConfigTable table) {
		// Both dates are set to the same instant, replacing any the caller set, and the id is read
		// back from the table after insertObject.
		table.setCreateDate(new Date());
		table.setUpdateDate(table.getCreateDate());
		services.getPersistenceService().insertObject(table);
		return table.getId();
	}

	@Override
	public boolean deleteById(Long id) {
		services.getPersistenceService().deleteObjectById(
				Crawler_PluginConfigTable.class, id);
		// The cache entry is evicted after the delete, and the method returns true without
		// checking the outcome.
		services.getCacheManager().getEntityCache().evict(id);
		return true;
	}

	@Override
	public Long update(Crawler_PluginConfigTable table) {

		PersistenceService ps = services.getPersistenceService();

		Crawler_PluginConfigTable srcTable = ps.getObjectById(
				Crawler_PluginConfigTable.class, table.getId());

		// Only name, URL and properties are taken from the argument; every other stored field
		// keeps its value.
		if (srcTable == null)
			throw new BusinessException("Object with id \"" + table.getId()
					+ "\" not found ! ");

		srcTable.setUpdateDate(new Date());
		srcTable.setName(table.getName());
		srcTable.setPluginUrl(table.getPluginUrl());
		srcTable.setProperties(table.getProperties());
		Crawler_PluginConfigTable result = ps
				.saveObject(srcTable);

		// Evicting after the save keeps later cache reads from returning the record as it was
		// before the update.
		services.getCacheManager().getEntityCache().evict(result.getId());

		// 重启任务...
		if ("2".equals(result.getType())) {
			services.getWebTaskService().restartTask(result.getId());
		} else if ("1".equals(result.getType())) {
			services.getLocalTaskService().restartTask(result.getId());
		} else if ("3".equals(result.getType())) {
			services.getWebTaskService().stopTask(result.getId());
			services.reloadScheduler(result.getId());
		}

		return result.getId();
	}

	@Override
	public List<Crawler_PluginConfigTable> listAll() {
		String jdoql = "select from "
				+ Crawler_PluginConfigTable.class.getName()
				+ " order by createDate desc";
		List<Crawler_PluginConfigTable> result = null;

		PersistenceService ps = services.getPersistenceService();
		PersistenceManager pm = ps.openManager();
		try {
			// The fetch group named serializedField adds properties and pluginLibs, so they are
			// loaded before detaching and stay readable after the manager closes.
			pm.getFetchGroup(Crawler_PluginConfigTable.class, "serializedField")
					.addMember("properties").addMember("pluginLibs");

			pm.getFetchPlan().addGroup("serializedField");

			result = ps.queryWithManager(pm, jdoql);

			if (result != null && !result.isEmpty()) {
				// Detaching copies the list so callers can use it once the manager closes; a null
				// or empty result is returned as is.
				result = (List<Crawler_PluginConfigTable>) pm
						.detachCopyAll(result);
			}
		} finally {
			// The manager is closed only if the persistence service has not already closed it.
			if (!pm.isClosed()) pm.close();
		}
		return result;
	}

	@Override
	public Crawler_PluginConfigTable findById(Long id) {
		Crawler_PluginConfigTable result = null;

		PersistenceService ps = services.getPersistenceService();
		PersistenceManager pm = ps.openManager();
		try {
			pm.getFetchGroup(Crawler_PluginConfigTable.class, "serializedField")
					.addMember("properties").addMember("pluginLibs");

			pm.getFetchPlan().addGroup("serializedField");

			result = ps.findWithManager(pm, Crawler_PluginConfigTable.class, id);

			// A missing record returns null; otherwise a detached copy is returned, as in listAll.
			if (result != null) result = pm.detachCopy(result);
		} finally {
			if (!pm.isClosed()) pm.close();
		}
		return result;
	}

	// Assigns the config with the given id to the given site.
	@Override
	public Long reorder(Long id, Long siteId) {
		// The blank entity carries only the new siteId to updateObjectById, and the id passed in
		// is returned unchanged.
		Crawler_PluginConfigTable src = new Crawler_PluginConfigTable();
		src.setSiteId(siteId);
		services.getPersistenceService().updateObjectById(
				Crawler_PluginConfigTable.class, id, src);
		return id;
	}

	@Override
	public Crawler_PluginConfigTable findByKey(Long siteId, String label,
			String type) {
		PersistenceService ps = services.getPersistenceService();
		String jdoql = "select from " + Crawler_PluginConfigTable.class.getName()
				+ " where type=='" + type + "' & label=='" + label + "'";
		// A null siteId matches only records with no site, rather than records of any site.
		if (siteId == null)
			jdoql += " & siteId == null";
		else
			jdoql += " & siteId==" + siteId;

		List<Crawler_PluginConfigTable> result = (List<Crawler_PluginConfigTable>) ps
				.queryRange(jdoql + " order by sortIndex asc", 0, 1);

		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

}
