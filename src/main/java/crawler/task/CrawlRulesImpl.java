/*
 * Implements the crawl-rule service by delegating storage and lookup to services reached through
 * the shared AppContext held in the manager field. Rules are keyed by rules version, name and
 * label type, and the import and JSON save paths match incoming rules to stored ones on that key
 * (or on an id) so they update the stored row. When the rules version is null, the site's current
 * version is looked up instead. Site create and update write the site row, the cache value, the
 * plugin binding, the rules, RSS or crawl data and the cron schedule in turn, and report the
 * resulting ids as a string map. The test methods run rules or a crawl client and format timings,
 * the next-page URL and extracted rows into plain text.
 */
package crawler.task;

import com.newcrawler.plugin.urlfetch.js.UrlFetchPluginService;
import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_DataRulesTable;
import com.soso.crawler.model.Crawler_HttpRequestTable;
import com.soso.crawler.model.Crawler_SiteTable;
import com.soso.plugin.UrlFetchPlugin;
import com.soso.plugin.bo.UrlFetchPluginBo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state of its own beyond the context, so each call reads and writes through the services
 * the context returns.
 */
public final class CrawlRulesImpl implements CrawlRulesService {

    /**
     * Source of every service used here; only the constructor assigns it.
     */
    private AppContext manager;

    public CrawlRulesImpl(AppContext manager) {
        this.manager = manager;
    }

    @Override
    public boolean moveRules(Long siteId, Long rulesVerId, Long[] ruleIds, String dir) {
        // Passes straight through to the rule service, which decides what dir means.
        return this.manager.getSiteRuleService().moveRules(siteId, rulesVerId, ruleIds, dir);
    }

    @Override
    public boolean importRules(Long siteId, Long rulesVerId, String rulesJson) {
        // The trailing {} creates an anonymous subclass, so the generic type argument stays
        // recoverable at runtime through reflection, the usual way to hand a parameterized target
        // type to a JSON reader.
        JsonUtil<List<Crawler_DataRulesTable>> jsonUtil = new JsonUtil<List<Crawler_DataRulesTable>>(){};
        List<Crawler_DataRulesTable> rules = jsonUtil.fromJson(rulesJson);
        // A null version means the site's current rules version. It is looked up once, before the
        // loop, so every imported rule lands in the same version.
        if (rulesVerId == null) {
            rulesVerId = manager.getRulesVersionService().findRulesVersion(siteId).getId();
        }
        //save
        for (Crawler_DataRulesTable r : rules) {
            // Rules with no label type default to "1". Type "2" is handled specially below and is
            // also the type saveNextLinkVars uses for next-link variables.
            if (StringUtils.isEmpty(r.getLabelType())) {
                r.setLabelType("1");
            }
            if ("2".equals(r.getLabelType())) {
                // A next-link match rule whose default value parses to this site's id (for example
                // "42" with siteId 42) has that value cleared to null. A non-numeric value makes
                // Long.valueOf throw NumberFormatException, and the rules saved earlier in the
                // loop stay saved.
                if (CrawlPageUtil.NEXT_LINK_MATCH_RULES.equals(r.getName())
                        && r.getDefaultValue() != null
                        && !"".equals(r.getDefaultValue())) {
                    Long linkId = Long.valueOf(r.getDefaultValue());
                    if (linkId.equals(siteId)) {
                        r.setDefaultValue(null);
                    }
                }
            }
            PersistenceService ps = manager.getPersistenceService();
            // Identity comes from (version, name, label type), not from the id in the JSON. A
            // match takes the stored id; otherwise any incoming id is discarded, so the rule is
            // inserted rather than updating whatever row that id named.
            Crawler_DataRulesTable existing = manager.getSiteRuleService().findRule(
                    rulesVerId, r.getName(), r.getLabelType());
            if (existing != null) {
                r.setId(existing.getId());
            } else {
                r.setId(null);
            }
            // Every rule is moved into the target version, whatever version it carried in the
            // JSON.
            r.setRulesVerId(rulesVerId);
            if (r.getId() == null) {
                ps.save(r);
            } else {
                ps.update(r);
            }
        }
        // Clears the site's cached entry once, after the loop, rather than once per rule.
        manager.getSiteTableService().clearCacheById(siteId);
        return true;
    }

    @Override
    public String exportRules(Long siteId, Long rulesVerId) {
        // Export and query produce the same JSON, a list of rule rows, which is the shape
        // importRules parses back.
        List<Crawler_DataRulesTable> rules = manager.getSiteRuleService().findRules(siteId, rulesVerId);
        return JsonUtil.toJson(rules);
    }

    @Override
    public String queryRules(Long siteId, Long rulesVerId) {
        List<Crawler_DataRulesTable> rules = manager.getSiteRuleService().findRules(siteId, rulesVerId);
        return JsonUtil.toJson(rules);
    }

    @Override
    public String getRulesDetail(Long siteId, Long rulesVerId) {
        // Builds one JSON object that combines the rule list, the JavaScript plugin setting, the
        // HTTP request charset and headers, and the cron settings.
        List<Crawler_DataRulesTable> rules = manager.getSiteRuleService().findRules(siteId, rulesVerId);
        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("rules", rules);
        // siteId must name an existing site, since the result is dereferenced right away.
        Crawler_SiteTable sitetable = manager.getSiteTableService().findOne(siteId);
        // getJavaScript returns a Boolean that may be null, and null counts as false. pluginId is
        // then an empty string rather than absent, so the key is always present.
        if (sitetable.getJavaScript() != null && sitetable.getJavaScript()) {
            responseMap.put("isJs", true);
            responseMap.put("pluginId", sitetable.getUrlfetchPluginId());
        } else {
            responseMap.put("isJs", false);
            responseMap.put("pluginId", "");
        }
        // charset and headers appear only when the site links an HTTP request. headers is also
        // left out when that request has none, and a null encoding becomes "".
        if (sitetable.getHttpRequestId() != null) {
            Crawler_HttpRequestTable httpRequest = manager.getHttpRequestService().findById(sitetable.getHttpRequestId());
            responseMap.put("charset", httpRequest.getEncoding() == null ? "" : httpRequest.getEncoding());
            if (httpRequest.getRequestHeaders() != null) {
                responseMap.put("headers", httpRequest.getRequestHeaders().getValue());
            }
        }
        Map<String, String> cronInfo = manager.getCronScheduleService().getCronSettings(siteId);
        // Cron keys are merged last, so a cron setting named like an earlier key (rules, isJs,
        // pluginId, charset, headers) would replace it.
        responseMap.putAll(cronInfo);
        return JsonUtil.toJson(responseMap);
    }

    /**
     * 保存下一页链接规则变量
     */
    @Override
    public boolean saveNextLinkVars(Long siteId, Long rulesVerId, String expressValue, String maxTimesValue, String matchRulesValue) {
        // isNew marks that the version was looked up from the site rather than supplied. In that
        // case the three lookups are skipped and all three rules are added fresh.
        boolean isNew = false;
        SiteRuleService srs = manager.getSiteRuleService();
        if (rulesVerId == null) {
            rulesVerId = manager.getRulesVersionService().findRulesVersion(siteId).getId();
            isNew = true;
        }
        // All three next-link variables are stored as label type "2" rules.
        String vars = "2";
        Crawler_DataRulesTable express = null;
        if (!isNew) {
            // Each variable follows the same find-or-create step. An existing rule only gets its
            // default value and label combination replaced. A new one also gets search mode
            // "label" and index Integer.MAX_VALUE.
            express = srs.findRule(rulesVerId, CrawlPageUtil.NEXT_LINK_EXPRESS, vars);
        }
        if (express == null) {
            express = new Crawler_DataRulesTable();
            express.setRulesVerId(rulesVerId);
            express.setLabelType(vars);
            express.setName(CrawlPageUtil.NEXT_LINK_EXPRESS);
            express.setDefaultValue(expressValue);
            express.setLabelCombination(expressValue);
            express.setSearchMode("label");
            // The index is Integer.MAX_VALUE here, unlike the 1000-based indexes that saveRule and
            // saveRulesFromJson assign.
            express.setIndex(Integer.MAX_VALUE);
            srs.addRule(express);
        } else {
            express.setDefaultValue(expressValue);
            express.setLabelCombination(expressValue);
            srs.updateRule(express);
        }
        // The max page count is stored as text like the other values. A null maxTimesValue is
        // written as null, so a call from saveRulesFromJson replaces an existing value with null.
        Crawler_DataRulesTable maxPageLinks = null;
        if (!isNew) {
            maxPageLinks = srs.findRule(rulesVerId, CrawlPageUtil.NEXT_PAGE_MAX_TIMES, vars);
        }
        if (maxPageLinks == null) {
            maxPageLinks = new Crawler_DataRulesTable();
            maxPageLinks.setRulesVerId(rulesVerId);
            maxPageLinks.setLabelType(vars);
            maxPageLinks.setName(CrawlPageUtil.NEXT_PAGE_MAX_TIMES);
            maxPageLinks.setDefaultValue(maxTimesValue);
            maxPageLinks.setLabelCombination(maxTimesValue);
            maxPageLinks.setSearchMode("label");
            maxPageLinks.setIndex(Integer.MAX_VALUE);
            srs.addRule(maxPageLinks);
        } else {
            maxPageLinks.setDefaultValue(maxTimesValue);
            maxPageLinks.setLabelCombination(maxTimesValue);
            srs.updateRule(maxPageLinks);
        }
        // The match-rules value gets the same find-or-create handling as the two rules above.
        Crawler_DataRulesTable linkMatchRules = null;
        if (!isNew) {
            linkMatchRules = srs.findRule(rulesVerId, CrawlPageUtil.NEXT_LINK_MATCH_RULES, vars);
        }
        if (linkMatchRules == null) {
            linkMatchRules = new Crawler_DataRulesTable();
            linkMatchRules.setRulesVerId(rulesVerId);
            linkMatchRules.setLabelType(vars);
            linkMatchRules.setName(CrawlPageUtil.NEXT_LINK_MATCH_RULES);
            linkMatchRules.setDefaultValue(matchRulesValue);
            linkMatchRules.setLabelCombination(matchRulesValue);
            linkMatchRules.setSearchMode("label");
            linkMatchRules.setIndex(Integer.MAX_VALUE);
            srs.addRule(linkMatchRules);
        } else {
            linkMatchRules.setDefaultValue(matchRulesValue);
            linkMatchRules.setLabelCombination(matchRulesValue);
            srs.updateRule(linkMatchRules);
        }
        // Returns true on every path that completes.
        return true;
    }

    /**
     * 保存规则
     */
    @Override
    public Long saveRule(CrawlRule crawlRule) {
        // Copies every field of the incoming rule into a table row, except the index, which is
        // fixed at 1000 (the literal argument after getRuleId).
        Crawler_DataRulesTable crawlDataRule = new Crawler_DataRulesTable(
                crawlRule.getId(), crawlRule.getRulesVerId(), crawlRule.getName(),
                crawlRule.getLabelType(), crawlRule.getDefaultValue(),
                crawlRule.getIsCantNull(), crawlRule.getTempFlag(),
                crawlRule.getSearchKind(), crawlRule.getSelectMode(),
                crawlRule.getExpressType(), crawlRule.getAttrName(),
                crawlRule.getLabelCombination(), crawlRule.getIndex(),
                crawlRule.getExcludeTags(), crawlRule.getPageParam(),
                crawlRule.getCheckMode(), crawlRule.getRegexp(), crawlRule.getXpath(),
                crawlRule.getMatchMode(), crawlRule.getSearchMode(), crawlRule.getLinkType(),
                crawlRule.getStatus(), crawlRule.getCreateTime(), crawlRule.getUpdateTime(),
                crawlRule.getCreator(), crawlRule.getComment(), crawlRule.getFlag(),
                crawlRule.getSortOrderRule(), crawlRule.getMaxDepth(), crawlRule.getIsTemp(),
                crawlRule.getDataType(), crawlRule.getFilter(), crawlRule.getExpress(),
                crawlRule.getTimeout(), crawlRule.getRetry(), crawlRule.getCharset(),
                crawlRule.getHeaders(), crawlRule.getCookie(), crawlRule.getUserAgent(),
                crawlRule.getTypeFlag(), crawlRule.getUrlPattern(), crawlRule.getReferer(),
                crawlRule.getRemark(), crawlRule.getDescription(), crawlRule.getSiteFlag(),
                crawlRule.getUrlFlag(), crawlRule.getRuleFlag(), crawlRule.getRuleName(),
                crawlRule.getRuleType(), crawlRule.getRuleId(),
                1000,
                crawlRule.getRegex(), crawlRule.getSelectType(),
                crawlRule.getSelectAttr(),
                crawlRule.getSelectRaw(),
                crawlRule.getSelectOpt(),
                crawlRule.getSelectOpt2());
        // When no version is given, the site's current version is used, so crawlRule.getSiteId
        // must then be set.
        if (crawlDataRule.getRulesVerId() == null) {
            crawlDataRule.setRulesVerId(manager.getRulesVersionService().findRulesVersion(crawlRule.getSiteId()).getId());
        }
        // Returns the id that addRule reports for the row. Any id copied from crawlRule is passed
        // along unchanged.
        return this.manager.getSiteRuleService().addRule(crawlDataRule);
    }

    /**
     * 创建站点
     */
    @Override
    public Map<String, String> createSite(PluginRecord plugin, CrawlTaskBuilder builder) {
        String siteUrl = plugin.getSiteUrl();
        String rulesJson = plugin.getRulesJson();
        Long spiderId = plugin.getTaskId();
        String cronExpr = plugin.getCronExpr();
        String cronMode = plugin.getCronMode();
        boolean isJavaScript = plugin.isJsEnabled();
        String encoding = plugin.getEncoding();
        // The user agent is taken from the record's getUrl value. The extra JSON is stored below
        // as the site's cache value.
        String userAgent = plugin.getUrl();
        String optjson = plugin.getExtra();
        int s = siteUrl.indexOf("://") + 3;
        String siteName = siteUrl.substring(s, (siteUrl + "/").indexOf("/", s)).replaceAll("\\.", "_");
        // New sites start with status 1.
        Integer status = 1;
        Long pluginId = null;
        // JavaScript rendering needs a default plugin. Without one, the site is created as
        // non-JavaScript and pluginId stays null.
        if (isJavaScript) {
            pluginId = this.manager.getPluginService().findDefaultPluginId(null);
            if (pluginId == null) {
                isJavaScript = false;
            }
        }
        Crawler_SiteTable site = this.manager.getSiteTableService().createSite(
                siteName,
                siteUrl,
                status,
                pluginId,
                isJavaScript,
                encoding,
                userAgent,
                plugin.getMaxPages(),
                plugin.getSortOrder(),
                plugin.getThreadCount(),
                plugin.getDepth());
        Long siteId = site.getId();
        // Stores the extra JSON against the new site id, then binds the plugin only when one was
        // found.
        manager.getSiteCacheService().setSiteCacheValue(siteId, optjson);
        if (pluginId != null) {
            manager.getSiteBindingService().bindPlugin(pluginId, siteId);
        }
        // Saves the site URL against the new site, with null as the third argument.
        manager.getUrlService().saveUrl(siteUrl, siteId, null);
        // Rules, RSS and crawl data below all go into this one version.
        Long rulesVerId = manager.getRulesVersionService().findRulesVersion(siteId).getId();
        Map<String, String> responseMap = null;
        // A null or empty rules JSON skips rule saving, and the map still gets code "1".
        if (rulesJson != null && !"".equals(rulesJson)) {
            responseMap = saveRulesFromJson(siteId, rulesVerId, rulesJson, cronMode);
        } else {
            responseMap = new HashMap<String, String>();
            responseMap.put("code", "1");
        }
        // RSS settings are saved whenever RSS JSON is present and parses to a non-empty map,
        // regardless of the rules type. updateSite, by contrast, requires type "RSS".
        if (builder.getRssJson() != null) {
            String rssJson = builder.getRssJson();
            JsonUtil<Map<String, String>> jsonUtil = new JsonUtil<Map<String, String>>(){};
            Map<String, String> rssMap = jsonUtil.fromJson(rssJson);
            if (rssMap != null && !rssMap.isEmpty()) {
                manager.getSiteExtensionService().getRssService().saveRss(siteId, rulesVerId, "rss", rssMap);
            }
        }
        // Any non-empty rules type other than "RSS" goes to the crawl task service, after the
        // builder is given the new site and version ids.
        if (builder.getRulesType() != null && !"".equals(builder.getRulesType())
                && !"RSS".equals(builder.getRulesType())) {
            builder.setSiteId(siteId);
            builder.setRulesVerId(rulesVerId);
            manager.getCrawlTaskService().saveCrawlData(builder);
        }
        // The schedule is saved on every call. The cron id appears in the response only when the
        // service returns one.
        Long cronId = manager.getCronScheduleService().saveCrawlSchedule(siteId, spiderId, cronExpr, cronMode);
        if (cronId != null) {
            responseMap.put("cronId", String.valueOf(cronId));
        }
        // Unlike updateSite, pluginId is always present, as "" when there is no plugin.
        if (pluginId != null) {
            responseMap.put("pluginId", String.valueOf(pluginId));
        } else {
            responseMap.put("pluginId", "");
        }
        // All response values are strings. isNew "true" marks a site created by this call.
        responseMap.put("rulesVerId", String.valueOf(rulesVerId));
        responseMap.put("isNew", "true");
        responseMap.put("siteId", String.valueOf(siteId));
        responseMap.put("name", site.getName());
        StringBuilder sb = new StringBuilder();
        sb.append("Create '").append(site.getName()).append("' success.");
        responseMap.put("msg", sb.toString());
        return responseMap;
    }

    /**
     * 更新站点
     */
    @Override
    public Map<String, String> updateSite(PluginRecord plugin, CrawlTaskBuilder builder) {
        // Reads the same inputs as createSite, plus the site id and the rules version.
        Long siteId = plugin.getSiteId();
        Long rulesVerId = plugin.getRulesVerId();
        Long pluginId = plugin.getCreateTime();
        String rulesJson = plugin.getRulesJson();
        Long spiderId = plugin.getTaskId();
        String cronExpr = plugin.getCronExpr();
        String cronMode = plugin.getCronMode();
        boolean isJavaScript = plugin.isJsEnabled();
        String encoding = plugin.getEncoding();
        String userAgent = plugin.getUrl();
        String optjson = plugin.getExtra();
        SiteTableService spiderService = this.manager.getSiteTableService();
        // The cache value is written before saveSite runs.
        Crawler_SiteTable site = spiderService.findOne(siteId);
        manager.getSiteCacheService().setSiteCacheValue(siteId, optjson);
        // The plugin id handed to saveSite is replaced by the one saveSite returns.
        pluginId = spiderService.saveSite(site,
                isJavaScript,
                pluginId,
                encoding,
                userAgent,
                plugin.getMaxPages(),
                plugin.getSortOrder(),
                plugin.getThreadCount(),
                plugin.getDepth());
        Map<String, String> responseMap = null;
        // A missing version falls back to the site's current one.
        if (rulesVerId == null) {
            rulesVerId = manager.getRulesVersionService().findRulesVersion(siteId).getId();
        }
        if (rulesJson != null && !"".equals(rulesJson)) {
            responseMap = saveRulesFromJson(siteId, rulesVerId, rulesJson, cronMode);
        } else {
            responseMap = new HashMap<String, String>();
            responseMap.put("code", "1");
        }
        // Here the rules type decides between RSS and crawl data. "RSS" saves the RSS map (when
        // present and non-empty) and nothing else, any other non-empty type saves crawl data, and
        // a null or empty type saves neither.
        if (builder.getRulesType() != null && !"".equals(builder.getRulesType())) {
            if ("RSS".equals(builder.getRulesType()) && builder.getRssJson() != null) {
                String rssJson = builder.getRssJson();
                JsonUtil<Map<String, String>> jsonUtil = new JsonUtil<Map<String, String>>(){};
                Map<String, String> rssMap = jsonUtil.fromJson(rssJson);
                if (rssMap != null && !rssMap.isEmpty()) {
                    manager.getSiteExtensionService().getRssService().saveRss(siteId, rulesVerId, "rss", rssMap);
                }
            } else {
                builder.setSiteId(siteId);
                builder.setRulesVerId(rulesVerId);
                manager.getCrawlTaskService().saveCrawlData(builder);
            }
        }
        Long cronId = manager.getCronScheduleService().saveCrawlSchedule(siteId, spiderId, cronExpr, cronMode);
        if (cronId != null) {
            responseMap.put("cronId", String.valueOf(cronId));
        }
        // pluginId is left out of the response when saveSite returns null.
        if (pluginId != null) {
            responseMap.put("pluginId", String.valueOf(pluginId));
        }
        responseMap.put("rulesVerId", String.valueOf(rulesVerId));
        // Unlike createSite, the response carries no siteId, name or per-site message.
        responseMap.put("isNew", "false");
        responseMap.put("msg", "success.");
        return responseMap;
    }

    /**
     * Replaces the rule set of a version with the rules in a JSON array of string maps. Each
     * element is matched to a stored rule by its id, or by (version, name, label type), and
     * updated; otherwise it is added. Stored rules of the version that no element matched are
     * deleted at the end.
     */
    private Map<String, String> saveRulesFromJson(Long siteId, Long rulesVerId, String rulesJson, String stepJson) {
        Map<String, String> responseMap = new HashMap<String, String>();
        JsonUtil<List<Map<String, String>>> jsonUtil = new JsonUtil<List<Map<String, String>>>(){};
        List<Map<String, String>> rules = jsonUtil.fromJson(rulesJson);
        SiteRuleService ruleService = this.manager.getSiteRuleService();
        // Starts as every rule id in the version, with the map used only as an id set. Ids updated
        // in the loop are removed, so what remains are the rules the JSON no longer contains.
        Map<Long, Long> deleteIds = new HashMap<Long, Long>();
        List<Crawler_DataRulesTable> ruleList = ruleService.findRulesByVersion(rulesVerId);
        if (ruleList != null) {
            for (Crawler_DataRulesTable r : ruleList) {
                deleteIds.put(r.getId(), r.getId());
            }
        }
        // One CrawlRule is reused for all elements; site id, version and search mode "csspath" are
        // set once here, and the per-element fields are set inside the loop.
        CrawlRule rule = new CrawlRule();
        rule.setSiteId(siteId);
        rule.setRulesVerId(rulesVerId);
        rule.setSearchMode("csspath");
        // Indexes start at 1001 for the first element and rise by one per element, keeping JSON
        // order (three rules get 1001, 1002, 1003). Only newly created rows take this index.
        int index = 1000;
        for (Map<String, String> map : rules) {
            index++;
            Long ruleId = null;
            String id = map.get("id");
            String ruleName = map.get("name");
            String selectExpress = map.get("selectExpress");
            String selectType = map.get("selectType");
            String selectAttr = map.get("selectAttr");
            String labelType = map.get("labelType");
            if (labelType == null || "".equals(labelType.trim())) {
                labelType = "1";
            }
            // An href attribute (in any case) or a rule named Picture marks the value as a link.
            // Anything else clears the flag.
            if ((selectAttr != null && "href".equalsIgnoreCase(selectAttr)) || "Picture".equals(ruleName)) {
                rule.setHrefFlag("true");
            } else {
                rule.setHrefFlag(null);
            }
            // The Content rule is flagged too and gets a regex that captures the quoted value of
            // href or src attributes.
            if ("Content".equals(ruleName)) {
                rule.setHrefFlag("true");
                rule.setRegex("(?:href|src)=[\"'](.*?)[\"']");
            }
            String isCantNull = map.get("isCantNull");
            String isTemp = map.get("isTemp");
            String excludeHtmlTags = map.get("excludeHtmlTags");
            // excludeHtmlTags arrives as a JSON array string such as ["script","style"] and is
            // parsed into a String array. When it is missing or empty, the tags stay null.
            JsonUtil<String[]> jsonUtiltempString = new JsonUtil<String[]>(){};
            String[] excludeTags = null;
            if (excludeHtmlTags != null && !"".equals(excludeHtmlTags)) {
                excludeTags = jsonUtiltempString.fromJson(excludeHtmlTags);
            }
            rule.setId(null);
            rule.setName(ruleName);
            rule.setSelectExpress(selectExpress);
            rule.setSelectType(selectType);
            rule.setLabelType(labelType);
            rule.setSelectAttr(selectAttr);
            rule.setIsCantNull(isCantNull);
            rule.setIsTemp(isTemp);
            rule.setExcludeTags(excludeTags);
            Crawler_DataRulesTable findtable = null;
            // A given id is looked up first and, if found, takes the incoming name. A non-numeric
            // id makes Long.valueOf throw NumberFormatException.
            if (id != null) {
                ruleId = Long.valueOf(id);
                findtable = ruleService.findRuleById(ruleId);
                if (findtable != null) {
                    findtable.setName(ruleName);
                }
            }
            // Without an id match, the (version, name, label type) key is tried, so a rule resent
            // without an id updates its stored row rather than adding a second one.
            if (findtable == null) {
                findtable = ruleService.findRule(rulesVerId, ruleName, labelType);
            }
            Crawler_DataRulesTable table = null;
            if (findtable != null) {
                // For an existing rule only these fields change, besides the name set above. Label
                // type, default value, exclude tags and index keep their stored values.
                findtable.setSelectExpress(rule.getRegex());
                findtable.setSelectType(rule.getSelectType());
                findtable.setSearchMode(rule.getSearchMode());
                findtable.setSelectAttr(rule.getSelectAttr());
                findtable.setIsCantNull(rule.getIsCantNull());
                findtable.setIsTemp(rule.getIsTemp());
                table = findtable;
            } else {
                // A new row is built from the shared rule with the running index. Its id is null,
                // so it is added below.
                table = new Crawler_DataRulesTable(rule.getId(), rule.getRulesVerId(), rule.getName(),
                        rule.getLabelType(), rule.getDefaultValue(),
                        rule.getIsCantNull(), rule.getTempFlag(),
                        rule.getSearchKind(), rule.getSelectMode(),
                        rule.getExpressType(), rule.getAttrName(),
                        rule.getLabelCombination(), rule.getIndex(),
                        rule.getExcludeTags(), rule.getPageParam(),
                        rule.getCheckMode(), rule.getRegexp(), rule.getXpath(),
                        rule.getMatchMode(), rule.getSearchMode(),
                        rule.getLinkType(), rule.getStatus(), rule.getCreateTime(),
                        rule.getUpdateTime(), rule.getCreator(), rule.getComment(),
                        rule.getFlag(), rule.getSortOrderRule(), rule.getMaxDepth(),
                        rule.getIsTemp(), rule.getDataType(), rule.getFilter(),
                        rule.getExpress(), rule.getTimeout(), rule.getRetry(),
                        rule.getCharset(), rule.getHeaders(), rule.getCookie(),
                        rule.getUserAgent(), rule.getTypeFlag(), rule.getUrlPattern(),
                        rule.getReferer(), rule.getRemark(), rule.getDescription(),
                        rule.getSiteFlag(), rule.getUrlFlag(), rule.getRuleFlag(),
                        rule.getRuleName(), rule.getRuleType(), rule.getRuleId(),
                        index, rule.getRegex(), rule.getSelectType(),
                        rule.getSelectAttr(),
                        rule.getSelectRaw(),
                        rule.getSelectOpt(),
                        rule.getSelectOpt2());
            }
            // Updated rows leave the deletion set; added rows were never in it.
            if (table.getId() == null) {
                ruleService.addRule(table);
            } else {
                deleteIds.remove(table.getId());
                ruleService.updateRule(table);
            }
            // Every label type "2" rule points the next-link expression at itself as ${name}; a
            // rule named Next sets it to "${Next}". With several such rules, the last one wins.
            // The two null arguments are written into existing max-times and match-rules rules.
            if (labelType != null && "2".equals(labelType)) {
                String linkTagId = "${" + ruleName + "}";
                saveNextLinkVars(siteId, rulesVerId, linkTagId, null, null);
            }
        }
        // Deletes only when ids remain; toArray fills the pre-sized array.
        if (deleteIds.size() > 0) {
            Long[] ids = new Long[deleteIds.size()];
            ruleService.deleteRules(siteId, rulesVerId, deleteIds.keySet().toArray(ids));
        }
        // Reached only after every element has been processed.
        responseMap.put("code", "1");
        responseMap.put("msg", "success.");
        return responseMap;
    }

    @Override
    public boolean updateRule(CrawlRule crawlRule) {
        SiteRuleService ruleService = this.manager.getSiteRuleService();
        // The stored rule is read only to keep its index. crawlRule.getId must name an existing
        // rule, since findtable is dereferenced below.
        Crawler_DataRulesTable findtable = ruleService.findRuleById(crawlRule.getId());
        Crawler_DataRulesTable crawlDataRule = new Crawler_DataRulesTable(
                crawlRule.getId(), crawlRule.getRulesVerId(), crawlRule.getName(),
                crawlRule.getLabelType(), crawlRule.getDefaultValue(),
                crawlRule.getIsCantNull(), crawlRule.getTempFlag(),
                crawlRule.getSearchKind(), crawlRule.getSelectMode(),
                crawlRule.getExpressType(), crawlRule.getAttrName(),
                crawlRule.getLabelCombination(), crawlRule.getIndex(),
                crawlRule.getExcludeTags(), crawlRule.getPageParam(),
                crawlRule.getCheckMode(), crawlRule.getRegexp(), crawlRule.getXpath(),
                crawlRule.getMatchMode(), crawlRule.getSearchMode(),
                crawlRule.getLinkType(), crawlRule.getStatus(), crawlRule.getCreateTime(),
                crawlRule.getUpdateTime(), crawlRule.getCreator(), crawlRule.getComment(),
                crawlRule.getFlag(), crawlRule.getSortOrderRule(), crawlRule.getMaxDepth(),
                crawlRule.getIsTemp(), crawlRule.getDataType(), crawlRule.getFilter(),
                crawlRule.getExpress(), crawlRule.getTimeout(), crawlRule.getRetry(),
                crawlRule.getCharset(), crawlRule.getHeaders(), crawlRule.getCookie(),
                crawlRule.getUserAgent(), crawlRule.getTypeFlag(), crawlRule.getUrlPattern(),
                crawlRule.getReferer(), crawlRule.getRemark(), crawlRule.getDescription(),
                crawlRule.getSiteFlag(), crawlRule.getUrlFlag(), crawlRule.getRuleFlag(),
                crawlRule.getRuleName(), crawlRule.getRuleType(), crawlRule.getRuleId(),
                findtable.getIndex(),
                crawlRule.getRegex(), crawlRule.getSelectType(),
                crawlRule.getSelectAttr(),
                crawlRule.getSelectRaw(),
                crawlRule.getSelectOpt(),
                crawlRule.getSelectOpt2());
        // Returns the rule service's update result as-is.
        return ruleService.updateRule(crawlDataRule);
    }

    @Override
    public boolean deleteRules(Long siteId, Long rulesVerId, Long[] ids) {
        return this.manager.getSiteRuleService().deleteRules(siteId, rulesVerId, ids);
    }

    @Override
    public String runRulesTest(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds) {
        try {
            // Returns the raw test result as JSON. An IOException is logged and yields null
            // instead of JSON.
            CrawlResult out = this.manager.getRulesTestService().testRules(siteId, rulesVerId, url, html, ruleIds);
            return JsonUtil.toJson(out);
        } catch (IOException ex) {
            ErrorLogger.logError(ex);
            return null;
        }
    }

    @Override
    public String runCrawlTestText(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds) {
        // Prefixes the runCrawlTest text with a size line and a timing line. kb holds a character
        // count, divided by 1024 for display: 3,072 characters show "3KB" and 1,500 show
        // "1.465KB".
        CrawlResult rt = runCrawlTest(siteId, rulesVerId, url, html, ruleIds);
        int kb = 0;
        if (rt.getText() != null) {
            kb = rt.getText().length();
        }
        long s = rt.getStartTime();
        long e = rt.getEndTime();
        long l = rt.getElapsed();
        NumberFormat formatter = new DecimalFormat("#,##0.###");
        String headers = "";
        // The size line appears only when the result reports a total above zero.
        if (rt.getTotal() > 0) {
            headers += "Content-Length：" + formatter.format(kb / 1024.0) + "KB\r\n";
        }
        // The message key receives the start, end and elapsed times as its three arguments.
        headers += Messages.getMessage("test.crawl.time", s, e, l) + "\r\n";
        // A null text is appended as the string "null" by string concatenation.
        headers += rt.getText();
        return headers;
    }

    /**
     * Runs the rules test and writes a readable report into the result's message. The report has
     * spider and cookie lines when set, the next URL or a no-match note, and the request body. It
     * ends with either the raw text or the numbered extracted rows with page summaries.
     */
    public CrawlResult runCrawlTest(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds) {
        try {
            CrawlResult out = this.manager.getRulesTestService().testRules(siteId, rulesVerId, url, html, ruleIds);

            StringBuffer buf = new StringBuffer();
            if (out.getSpider() != null) {
                buf.append("Spider: " + out.getSpider());
                buf.append("\r\n");
            }
            if (out.getCookie() != null) {
                buf.append("Cookie: " + out.getCookie());
                buf.append("\r\n");
            }

            String nextUrlMsg = null;
            if (out.getNextUrl() == null) {
                nextUrlMsg = Messages.getMessage("crawlRules.test.next.url.notMatch");
            } else {
                nextUrlMsg = out.getNextUrl();
            }
            buf.append(Messages.getMessage("crawlRules.test.next.url", nextUrlMsg));
            buf.append("\r\n");
            if (out.getRequestBody() != null) {
                buf.append("\r\n");
                buf.append(out.getRequestBody());
                buf.append("\r\n");
                buf.append("\r\n");
            }

            // r numbers the rows, rowCount counts rows in the current page, and i counts the page
            // summaries written.
            int r = 0, i = 0;
            int rowCount = 0;
            int pageSize = out.getPageSize();
            int totalSize = out.getTotal();

            List<List<DataBean>> dataList = out.getDataList();
            // With no extracted rows, the page text itself is shown instead.
            if (dataList == null || dataList.isEmpty()) {
                buf.append(out.getText());
                buf.append("\r\n");
            } else {
                String data;
                buf.append(Messages.getMessage("crawl.html.test.total", totalSize));
                buf.append("\r\n----------------------------------------------------------------------\r\n");
                for (List<DataBean> rows : dataList) {
                    r++;
                    buf.append(r + ".\r\n");
                    for (DataBean bean : rows) {
                        if (bean.getValue() != null) {
                            // <br> in a value becomes a line break, and null values print as
                            // empty.
                            data = bean.getValue().replaceAll("<br>", "\r\n");
                        } else {
                            data = "";
                        }
                        buf.append("Data:[" + bean.getName() + ">" + data + "]\r\n");
                    }
                    buf.append("----------------------------------------------------------------------\r\n");
                    rowCount++;
                    // A page summary follows every pageSize rows, and pageSize 0 means no paging.
                    // Example: 5 rows with pageSize 2 give summaries after rows 2 and 4 (i = 1,
                    // 2). The leftover row then triggers a third summary after the loop, with i =
                    // 3.
                    if (pageSize != 0 && rowCount % pageSize == 0) {
                        i++;
                        rowCount = 0;
                        buf.append(Messages.getMessage("crawl.html.test.result1", i, pageSize));
                        buf.append("\r\n");
                    }
                }
                // The trailing summary covers a partial last page, or all rows when pageSize is 0
                // (result2 with i = 1).
                if (rowCount != 0) {
                    i++;
                    if (pageSize == 0) {
                        buf.append(Messages.getMessage("crawl.html.test.result2", i));
                        buf.append("\r\n");
                    } else {
                        buf.append(Messages.getMessage("crawl.html.test.result1", i, pageSize));
                        buf.append("\r\n");
                    }
                }
                // The timeout note is added only in the branch that lists rows.
                if (out.isTimeout()) {
                    buf.append(Messages.getMessage("crawl.html.test.timeout"));
                    buf.append("\r\n");
                }
            }

            // The report goes into the message; this method does not change the result's text.
            out.setMessage(buf.toString());
            return out;
        } catch (IOException ex) {
            // On IOException a new empty result carries the exception text as its message, so both
            // paths return a non-null result.
            ErrorLogger.logError(ex);
            CrawlResult out = new CrawlResult();
            out.setMessage(ex.toString());
            return out;
        }
    }

    @Override
    public String runNextLinkTest(Long siteId, Long rulesVerId, String html, Long[] ruleIds) {
        // Builds crawl data for the site, version and chosen rules, crawls the supplied HTML
        // through a new client, and reports size, timing, text and next URL as plain text.
        CrawlResult result = new CrawlResult();
        SiteTableService service = this.manager.getSiteTableService();
        Crawler_SiteTable table = service.findById(siteId);
        // An unknown site returns the localized not-found message in place of a report.
        if (table == null) {
            return Messages.getMessage("site.not.found");
        }
        String message = "";
        CrawlDataBo data = this.manager.getCrawlDataFactory().buildCrawlData(table, rulesVerId, ruleIds);
        try {
            CrawlClient client = this.manager.getCrawlClientFactory().createClient(null);
            // The crawl data is passed to the client as JSON, together with the HTML.
            result = client.crawl(JsonUtil.toJson(data), html);
        } catch (Exception ex) {
            result.setMessage(ex.toString());
            ErrorLogger.logException(ex);
        }
        int kb = result.getText().length();
        long s = result.getStartTime();
        long e = result.getEndTime();
        long l = result.getElapsed();
        NumberFormat formatter = new DecimalFormat("#,##0.###");
        String nextCrawlUrl = null;
        // Shows the matched next URL, or a localized no-match note.
        if (result.getNextUrl() == null) {
            nextCrawlUrl = Messages.getMessage("crawlRules.test.next.url.notMatch");
        } else {
            nextCrawlUrl = result.getNextUrl();
        }
        if (result.getTotal() > 0) {
            message += "Content-Length：" + formatter.format(kb / 1024.0) + "KB\r\n";
        }
        message += Messages.getMessage("test.crawl.time", s, e, l) + "\r\n";
        message += result.getText() + "\r\n";
        // Unlike runCrawlTestText, a next URL line is appended after the text.
        message += Messages.getMessage("crawlRules.test.next.url", nextCrawlUrl);
        return message;
    }

    @Override
    public String unsupportedOperation(Long siteId, Long rulesVerId, String url) {
        // Logs a warning and returns null for every input.
        AppLogger.warn("not implements.");
        return null;
    }

    /**
     * 测试站点
     */
    public CrawlResult runSiteCrawl(Long siteId, String url, boolean defaultPlugin) {
        // This pre-built result, with the URL set, is what gets returned when the site is missing
        // or the crawl throws. On success it is replaced by the client's result.
        CrawlResult result = new CrawlResult();
        result.setUrl(url);
        CrawlDataBo data = null;
        // Without a site, crawl data is built from scratch. It has no request settings, and it
        // gets a plugin only when defaultPlugin is true and a default plugin exists.
        if (siteId == null) {
            data = new CrawlDataBo();
            data.setRequestBo(null);
            data.setPlugin(null);
            if (defaultPlugin) {
                Long defaultId = this.manager.getPluginService().findDefaultPluginId(null);
                if (defaultId != null) {
                    data.setPlugin(this.manager.getPluginService().getPluginDetail(defaultId));
                }
            }
        } else {
            SiteTableService service = this.manager.getSiteTableService();
            Crawler_SiteTable table = service.findById(siteId);
            if (table == null) {
                result.setMessage(Messages.getMessage("site.not.found"));
                return result;
            }
            // With a site, the factory's default crawl data for that site is used. An unknown id
            // ends early with the not-found message.
            data = this.manager.getCrawlDataFactory().createDefaultCrawlData(table);
        }
        // Data still without request settings gets the application's default user agent and
        // charset.
        if (data.getRequestBo() == null) {
            CrawlRequestBo request = new CrawlRequestBo();
            request.setUserAgent(this.manager.getDefaults().getHttpRequestUserAgent());
            request.setCharset(this.manager.getDefaults().getHttpRequestCharset());
            data.setRequestBo(request);
        }
        if (siteId != null) {
            // Stored requests for the site are attached when any are found. A null or empty list
            // leaves the request list untouched.
            List list = manager.getCrawlRequestService().findRequests(siteId, 3);
            if (list != null && !list.isEmpty()) {
                data.getRequestBo().setRequestList(list);
            }
        }
        // Created outside the try, so the finally block can read its spider id whether the crawl
        // succeeds or throws.
        CrawlClient client = this.manager.getCrawlClientFactory().createClient(null);
        try {
            result = client.crawlAndCollect(JsonUtil.toJson(data), url);
        } catch (Exception e) {
            result.setMessage(e.toString());
            ErrorLogger.logException(e);
        } finally {
            // Runs on both paths, so the returned result carries the client's spider id even after
            // an exception.
            result.setSpiderId(client.getSpiderId());
        }
        return result;
    }

    @Override
    public boolean existsRuleName(Long siteId, Long rulesVerId, Long ruleId, String name, String labelType) {
        return this.manager.getSiteRuleService().existsRuleName(siteId, rulesVerId, ruleId, name, labelType);
    }

    /**
     * 通过JS插件抓取页面后再测试规则
     */
    @Override
    public String fetchPageByPlugin(Long siteId, String url, String regex) {
        String spiderName = null;
        Map<String, String> headers = null;
        String cookie = null;
        String userAgent = null;
        Map<String, String> params = null;
        // Fetches the page through the URL-fetch plugin using the site's stored request settings,
        // then runs the rules test on the fetched HTML. It returns the plugin's result map as
        // JSON, with content replaced by the test result's text.
        Crawler_SiteTable siteTable = manager.getSiteTableService().findById(siteId);
        if (siteTable == null) {
            // An unknown site is thrown as BusinessException here, whereas the test methods return
            // a message.
            throw new BusinessException(Messages.getMessage("site.not.found"));
        }
        // Without a linked request, or when it is not found, spider name, headers, cookie, user
        // agent and params stay null.
        if (siteTable.getHttpRequestId() != null) {
            CrawlRequestBo httpRequest = this.manager.getHttpRequestService().findRequestBeanById(siteTable.getHttpRequestId());
            if (httpRequest != null) {
                spiderName = httpRequest.getSpiderName();
                headers = httpRequest.getHeaders();
                cookie = httpRequest.getCookie();
                userAgent = httpRequest.getUserAgent();
                params = httpRequest.getParams();
            }
        }
        Map<String, String> settings = new HashMap<String, String>();
        // The regex is passed as an exclude filter, and both timeouts are set to the string
        // "5000".
        settings.put("js.filter.regexs", regex);
        settings.put("js.filter.type", "exclude");
        settings.put("timeout.javascript", "5000");
        settings.put("timeout.connection", "5000");
        // A new plugin instance is created on every call.
        UrlFetchPlugin ufp = new UrlFetchPluginService();
        String content = null;
        Map<String, String> result = null;
        CrawlResult crawlResult = null;
        try {
            UrlFetchPluginBo upo = new UrlFetchPluginBo(settings, params, url, spiderName, headers, cookie, userAgent);
            result = ufp.execute(upo);
            content = result.get("content");
            // The fetched HTML is tested against the site's rules, with null passed for the
            // version and the rule ids.
            crawlResult = runCrawlTest(siteId, null, url, content, null);
        } catch (IOException ex) {
            // On IOException the plugin output is replaced by an empty map, and the crawl result
            // carries only the exception text.
            result = new HashMap<String, String>();
            crawlResult = new CrawlResult();
            crawlResult.setMessage(ex.toString());
            ErrorLogger.logException(ex);
        }
        // The plugin's own content value is overwritten by the test result's text.
        result.put("content", crawlResult.getText());
        return JsonUtil.toJson(result);
    }

    @Override
    public Object runCrawlTestAsObject(Long siteId, Long rulesVerId, String url, String html, Long[] ruleIds) {
        // Same result as runCrawlTest, typed as Object to match the interface.
        return runCrawlTest(siteId, rulesVerId, url, html, ruleIds);
    }

    @Override
    public Object runSiteCrawlAsObject(Long siteId, String url, boolean defaultPlugin) {
        // Same result as runSiteCrawl, typed as Object to match the interface.
        return runSiteCrawl(siteId, url, defaultPlugin);
    }

}
