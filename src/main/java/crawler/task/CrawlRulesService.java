/*
 * Declares the operations on a site's extraction rules: moving, importing, exporting, querying,
 * saving, updating and deleting rules, creating and updating sites, and trial runs of rules
 * against a URL or supplied HTML. Most methods take a siteId and a rulesVerId to pick the rule
 * set, and the interface fixes no result format.
 */
package crawler.task;

import java.util.Map;

public interface CrawlRulesService {
    boolean moveRules(Long siteId, Long rulesVerId, Long[] ruleIds, String dir);
    boolean importRules(Long siteId, Long rulesVerId, String rulesJson);
    String exportRules(Long siteId, Long rulesVerId);
    String queryRules(Long siteId, Long rulesVerId);
    String getRulesDetail(Long siteId, Long rulesVerId);
    boolean saveNextLinkVars(Long siteId, Long rulesVerId, String expressValue, String maxTimesValue, String matchRulesValue);
    /**
     * Returns the new rule's id, whereas updateRule reports only success; the rule names its site
     * and version through its own siteId and rulesVerId.
     */
    Long saveRule(CrawlRule crawlRule);
    Map<String, String> createSite(PluginRecord plugin, CrawlTaskBuilder builder);
    Map<String, String> updateSite(PluginRecord plugin, CrawlTaskBuilder builder);
    boolean updateRule(CrawlRule crawlRule);
    boolean deleteRules(Long siteId, Long rulesVerId, Long[] ids);
    String runRulesTest(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds);
    String runCrawlTestText(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds);
    String runNextLinkTest(Long siteId, Long rulesVerId, String html, Long[] ruleIds);
    String unsupportedOperation(Long siteId, Long rulesVerId, String url);
    boolean existsRuleName(Long siteId, Long rulesVerId, Long ruleId, String name, String labelType);
    String fetchPageByPlugin(Long siteId, String url, String regex);
    Object runCrawlTestAsObject(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds);
    Object runSiteCrawlAsObject(Long siteId, String url, boolean defaultPlugin);
}
