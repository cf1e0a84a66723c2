package com.soso.plugin;

import com.soso.plugin.bo.UrlFetchPluginBo;

import java.io.IOException;
import java.util.Map;

/**
 * Plugin type that fetches a page (e.g. renders it with JavaScript); the answer holds the page under "content".
 */
public interface UrlFetchPlugin {

	/**
	 * A failed fetch is thrown as IOException; it is not reported inside the map.
	 */
	Map<String, String> execute(UrlFetchPluginBo bo) throws IOException;
}
