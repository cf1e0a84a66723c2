/*
 * Immutable carrier passed to a DataPushPlugin's init and execute. The constructor stores six
 * references and the getters return them unchanged, so the maps are shared with whoever built the
 * object rather than copied.
 */
package com.soso.plugin.bo;

import java.util.Map;

/**
 * What a DataPushPlugin receives: its configuration, the content to push and the deploy parameters.
 */
public class DataPushPluginBo {
	private final Map<String, String> configParams;
	private final String content;
	private final String contentType;
	/**
	 * Boxed, so it can be null when the caller gives no count.
	 */
	private final Integer count;
	private final Map<String, String> properties;
	/**
	 * Each key maps to an array of strings, so one deploy parameter can carry several values.
	 */
	private final Map<String, String[]> deployParams;

	public DataPushPluginBo(Map<String, String> configParams, String content, String contentType, Integer count,
			Map<String, String> properties, Map<String, String[]> deployParams) {
		this.configParams = configParams;
		this.content = content;
		this.contentType = contentType;
		this.count = count;
		this.properties = properties;
		this.deployParams = deployParams;
	}

	public Map<String, String> getConfigParams() {
		return configParams;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public Integer getCount() {
		return count;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, String[]> getDeployParams() {
		return deployParams;
	}
}
