/*
 * A plain bean with one getter and one setter per field, and no checks or logic. Every field is a
 * nullable wrapper or String and starts out null until it is set. It carries the site, the plugin,
 * the name, the URL, the properties and the text for a new configuration.
 */
package crawler.task;

/**
 * A new plugin configuration built from a registered plugin (PluginConfigDao.insertByQuery).
 */
public class PluginConfigRequest {
	private Long pluginId;
	private Long siteId;
	private String name;
	private String pluginUrl;
	private String properties;
	private String text;

	public Long getPluginId() {
		return pluginId;
	}

	public void setPluginId(Long pluginId) {
		this.pluginId = pluginId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPluginUrl() {
		return pluginUrl;
	}

	public void setPluginUrl(String pluginUrl) {
		this.pluginUrl = pluginUrl;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
