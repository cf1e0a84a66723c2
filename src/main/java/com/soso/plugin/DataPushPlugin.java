package com.soso.plugin;

import com.soso.plugin.bo.DataPushPluginBo;

/**
 * Plugin type "4": pushes crawled data to a deploy target.
 */
public interface DataPushPlugin {

	void init(DataPushPluginBo bo) throws Exception;

	/**
	 * Exceptions are declared here, so a failing push reaches the caller instead of being returned
	 * as text.
	 */
	String execute(DataPushPluginBo bo) throws Exception;
}
