package crawler.task;

import com.soso.crawler.model.Crawler_DeployTable;
import com.soso.crawler.model.Crawler_FieldMappingTable;
import com.soso.crawler.model.Crawler_WebhooksTable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small per-site services: the site's webhook option, plugin binding, export field mappings
 * and its deploy settings.
 */
public final class SiteServices {
	private final AppContext context;

	public SiteServices(AppContext context) {
		this.context = context;
	}

	/** The site's option value (the webhook URL called when its crawl finishes); empty removes it. */
	public void setSiteCacheValue(Long siteId, String json) {
		PersistenceService ps = context.getPersistenceService();
		Crawler_WebhooksTable webhook = context.getRecordStore().findWebhookTable(siteId);
		// A blank value deletes the site's row. Otherwise the one row per site is reused and the
		// trimmed value is stored.
		if (json == null || json.trim().isEmpty()) {
			if (webhook != null) {
				ps.deleteById(Crawler_WebhooksTable.class, webhook.getId());
			}
			return;
		}
		if (webhook == null) {
			webhook = new Crawler_WebhooksTable();
			webhook.setSiteId(siteId);
			webhook.setCreateDate(new Date());
		}
		webhook.setUrl(json.trim());
		webhook.setUpdateDate(new Date());
		ps.save(webhook);
	}

	/** Gives the site its own config of the plugin. */
	public void bindPlugin(Long pluginId, Long siteId) {
		PluginConfigRequest request = new PluginConfigRequest();
		request.setPluginId(pluginId);
		request.setSiteId(siteId);
		context.getDaoFactory().getPluginConfigDao().insertByQuery(request);
	}

	/**
	 * Returns this same instance.
	 */
	public SiteServices getRssService() {
		return this;
	}

	/** Stores the field mapping of the site's export of this type ("rss": template name → data field, "json": data field → output key). */
	public void saveRss(Long siteId, Long rulesVerId, String type, Map<String, String> fields) {
		// One row per site and type is reused; each save replaces the version and the whole
		// mapping.
		Crawler_FieldMappingTable row = findMapping(siteId, type);
		if (row == null) {
			row = new Crawler_FieldMappingTable();
			row.setSiteId(siteId);
			row.setType(type);
			row.setCreateDate(new Date());
		}
		row.setRulesVerId(rulesVerId);
		row.setMapping(JsonUtil.toJson(fields));
		row.setUpdateDate(new Date());
		context.getPersistenceService().save(row);
	}

	/** The field mapping of the site's export of this type; empty when none is stored. */
	public Map<String, String> getFieldMapping(Long siteId, String type) {
		Crawler_FieldMappingTable row = findMapping(siteId, type);
		Map<String, String> fields = row == null ? null
				: new JsonUtil<LinkedHashMap<String, String>>() {}.fromJson(row.getMapping());
		// Never null. A LinkedHashMap is returned, so it keeps the stored key order.
		return fields == null ? new LinkedHashMap<String, String>() : fields;
	}

	public Map<String, String> getFieldMap(Long siteId, String type) {
		return getFieldMapping(siteId, type);
	}

	/**
	 * The site's one deploy target of the crawl-task form (its target with a rulesType): inserted once, then
	 * updated; ACTIVE with engine "1", so that the site's new data is pushed to it.
	 */
	public Long saveCrawlData(CrawlTaskBuilder builder) {
		DeployTableDao deploys = context.getDeployInfoDao();
		// Status and engine are set before the insert-or-update, so both paths store ACTIVE and
		// "1".
		builder.setStatus(DeployStatus.ACTIVE.name());
		builder.setEngine("1");
		// Only the first target of the site with a rulesType is updated, and later ones are left
		// as they are. With none, a new target is inserted.
		for (Crawler_DeployTable target : deploys.findByGroup(builder.getSiteId())) {
			if (target.getRulesType() != null) {
				builder.setId(target.getId());
				deploys.updateTask(builder);
				return target.getId();
			}
		}
		return deploys.insertTask(builder);
	}

	@SuppressWarnings("unchecked")
	private Crawler_FieldMappingTable findMapping(Long siteId, String type) {
		List<Crawler_FieldMappingTable> rows = context.getPersistenceService().query("select from "
				+ Crawler_FieldMappingTable.class.getName() + " where siteId==" + siteId
				+ " && type==typeParam parameters String typeParam", type);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}
}
