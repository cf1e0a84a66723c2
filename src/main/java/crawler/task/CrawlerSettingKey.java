package crawler.task;

/**
 * Namespaces of the config stores: SC schedule items, CDLC crawl-log settings, PC plugin configuration.
 */
public enum CrawlerSettingKey {
	/**
	 * Declaration order fixes ordinal(); append new keys at the end if ordinals are stored
	 * anywhere.
	 */
	SC, CDLC, PC
}
