package com.soso.plugin;

/**
 * Plugin type "2": filters crawled data (marker interface a plugin jar implements).
 */
public interface DataFilterPlugin {
}
