package com.soso.plugin;

/**
 * Plugin type "3": saves crawled files (marker interface a plugin jar implements).
 */
public interface FileSavePlugin {
}
