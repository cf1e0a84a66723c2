/*
 * Describes one loadable plugin as a serializable bean. It only stores values, so loading the
 * class from pluginPath and requires and applying configParams are left to the code that reads it.
 */
package crawler.task;

import java.io.Serializable;
import java.util.Map;

/**
 * A plugin as the crawl engine and PluginDeployer load it (built from Crawler_PluginTable):
 * main class, jar path, required jars (webapp relative) and configuration.
 */
public class CrawlPluginBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String className;
    private String pluginPath;
    /**
     * getRequires returns the stored array itself, so changing its elements changes this object.
     */
    private String[] requires;
    /**
     * Stays null until it is set, so a plugin without configuration may have no map at all.
     */
    private Map<String, String> configParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public String[] getRequires() {
        return requires;
    }

    public void setRequires(String[] requires) {
        this.requires = requires;
    }

    public Map<String, String> getConfigParams() {
        return configParams;
    }

    public void setConfigParams(Map<String, String> configParams) {
        this.configParams = configParams;
    }

}
