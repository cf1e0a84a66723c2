/*
 * Loads a DataPushPlugin by class name through the PluginClassLoader from AppContext, makes a new
 * instance, and either initializes it or passes it content to push. init and execute take the same
 * steps: read the plugin's details, try to load the class, and if that fails add the plugin's
 * required jars and try once more. Failures inside the try blocks come back as returned strings,
 * not exceptions, so callers must inspect the result. init returns "success" when it works, and
 * execute returns whatever the plugin returns.
 */
package crawler.task;

import com.soso.plugin.DataPushPlugin;
import com.soso.plugin.bo.DataPushPluginBo;

import java.util.Map;

public final class PluginDeployer {

	public String init(AppContext appContext,Long pluginId, Map<String, String[]> deployParams){
		CrawlPluginBo crawlPluginBo = appContext.getPluginService().getPluginDetail(pluginId);
		String[] requires = crawlPluginBo.getRequires();
		String pluginPath = crawlPluginBo.getPluginPath();
		String className = crawlPluginBo.getClassName();
		Map<String,String> configParam = crawlPluginBo.getConfigParams();
		Class<?> pluginClass = null;
		PluginClassLoader classLoader = appContext.getPluginManager().getClassLoader();
		try {
			pluginClass = classLoader.loadClass(className);
		} catch (ClassNotFoundException e1) {}
		DataPushPlugin plugin = null;
		try {
			if(pluginClass == null){
				// Class not loaded yet: add the plugin's required jars and try again
				String crawlJarPath = pluginPath.substring(0, pluginPath.indexOf("plugin/") - 1);
				for(String require : requires){
					classLoader.addJar(appContext, crawlJarPath + require);
				}
				try {
					pluginClass = classLoader.loadClass(className);
				} catch (ClassNotFoundException e) {}
				
				if(pluginClass == null){
					return Messages.get("plugin.data.deploy.errors");
				}
			}
			// Needs a public no-argument constructor. Each call makes a new instance, so the
			// object that init set up is not the one that execute uses.
			plugin = (DataPushPlugin) pluginClass.newInstance();
		} catch (Exception e) {
			ErrorLogger.error(Messages.get("plugin.data.deploy.errors"), e);
			return e.getMessage();
		}
		try{
			plugin.init(new DataPushPluginBo(configParam,null,null,null,null,deployParams));
			return "success";
		}catch(Exception e){
			AppLogger.error("Init failure, in plugin '"+ crawlPluginBo.getName()+", log:"+e.getMessage());
			return e.getMessage();
		}
	}
	
	public String execute(AppContext appContext,Long pluginId,String content,String contentType,Integer count,
			Map<String, String> properties,Map<String, String[]> deployParams,String crawlUrl) {
		CrawlPluginBo crawlPluginBo = appContext.getPluginService().getPluginDetail(pluginId);
		String[] requires = crawlPluginBo.getRequires();
		String pluginPath = crawlPluginBo.getPluginPath();
		String className = crawlPluginBo.getClassName();
		Map<String,String> configParam = crawlPluginBo.getConfigParams();
		Class<?> pluginClass = null;
		PluginClassLoader classLoader = appContext.getPluginManager().getClassLoader();
		try {
			pluginClass = classLoader.loadClass(className);
		} catch (ClassNotFoundException e1) {}
		DataPushPlugin plugin = null;
		try {
			if(pluginClass == null){
				// Class not loaded yet: add the plugin's required jars and try again
				String crawlJarPath = pluginPath.substring(0, pluginPath.indexOf("plugin/") - 1);
				for(String require : requires){
					classLoader.addJar(appContext, crawlJarPath + require);
				}
				try {
					pluginClass = classLoader.loadClass(className);
				} catch (ClassNotFoundException e) {}
				
				if(pluginClass == null){
					return Messages.get("plugin.data.deploy.errors");
				}
			}
			plugin = (DataPushPlugin) pluginClass.newInstance();
		} catch (Exception e) {
			ErrorLogger.error(Messages.get("plugin.data.deploy.errors"), e);
			return e.getMessage();
		}
		try{
			return plugin.execute(new DataPushPluginBo(configParam,content,contentType,count,properties,deployParams));
		}catch(Exception e){
			AppLogger.error("Deploy failure, in plugin '"+ crawlPluginBo.getName()+"', url:"+crawlUrl+", log:"+e.getMessage());
			return e.getMessage();
		}
	}
	
}
