/*
 * Stores and reads crawled data records through the persistence service held by the shared
 * AppContext, and decides what happens to each record parsed from a crawled page. saveCrawlResults
 * is the main path. It parses the JSON rows and fingerprints each one with computeMd5Key. It
 * checks the fingerprint against the URL's previous digest and existsByMd5, saves new rows with
 * saveCrawlData, and hands rows to deploy targets, recording per-field deploy outcomes through
 * appendDeployLog. Lookups by digest first filter on computeHash, the same value saveCrawlData
 * stores in md5DigestHash. Readers that need the serialized data field add the "serializedField"
 * fetch group to a fresh PersistenceManager, detach the results and close the manager in a finally
 * block.
 */
package crawler.task;

import com.soso.common.datastore.Text;
import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class CrawlDataStore implements CrawlDataRepository {

    /**
     * Source of the persistence service, DAOs, deploy service and counters used throughout this
     * class.
     */
    private AppContext dataManager;

    public CrawlDataStore(AppContext appContext) {
        this.dataManager = appContext;
    }

    @Override
    public Crawler_CrawlDataTable getDataById(Long dataId) {

        // Unlike the other readers, this one adds no fetch group. A missing id raises
        // BusinessException instead of returning null.
        Crawler_CrawlDataTable crawlData = dataManager.getPersistence().getById(
                Crawler_CrawlDataTable.class, dataId);
        if (crawlData == null) {
            throw new BusinessException("Object with id \"" + dataId + "\" not found ! ");
        }
        return crawlData;
    }

    @Override
    public Crawler_CrawlDataTable getDataWithContent(Long id) {

        Crawler_CrawlDataTable value = null;
        PersistenceService persistenceService = dataManager.getPersistence();
        PersistenceManager pm = persistenceService.getManager();
        try {
            // load the serialized "data" field together with the entity
            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchPlan().addGroup("serializedField");
            // The lookup runs inside this pm, so the fetch plan configured above applies to it.
            value = persistenceService.getById(pm, Crawler_CrawlDataTable.class, id);
            if (value != null) {

                // Detaching before pm.close() in the finally block lets the caller read the loaded
                // fields afterwards. An unknown id returns null.
                value = pm.detachCopy(value);
            }
        }
        finally {
            pm.close();
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Crawler_CrawlDataTable> listPendingData(Long onlyDeploySiteId, int maxIterator, int pageSize) {
        // Works in two steps: it pages over the ids of status 0 rows, then loads those entities in
        // one query. Status 0 is what saveCrawlData is given by saveCrawlResults.
        final String queryString = "select id from " + Crawler_CrawlDataTable.class.getName()
                + " where status==0";
        String pendingQueryString = null;

        if (onlyDeploySiteId != null) {
            // A null site id means pending rows from all sites. Otherwise the id is appended to
            // the filter text.
            pendingQueryString = queryString + " & siteId==" + onlyDeploySiteId;
        }
        else {
            pendingQueryString = queryString;
        }
        PersistenceService persistenceService = dataManager.getPersistence();
        List<Long> idsResultList = persistenceService.queryIds(pendingQueryString, maxIterator, pageSize);
        if (idsResultList == null || idsResultList.isEmpty()) {
            // With no pending ids the result is null, not an empty list, so callers must check for
            // null.
            return null;
        }

        PersistenceManager pm = persistenceService.getManager();
        List<Crawler_CrawlDataTable> value = null;
        try {

            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchPlan().addGroup("serializedField");
            // The ids are bound to :p. The returned order follows createDate ascending, not the
            // order of the id list, and ids with no row are simply absent.
            value = persistenceService.queryByIds(pm, "select from " + Crawler_CrawlDataTable.class.getName()
                    + " where :p.contains(id) order by createDate asc", idsResultList);
            if (value != null && !value.isEmpty()) {
                value = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(value);
            }
        }
        finally {
            pm.close();
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Crawler_CrawlDataTable> getDataByIds(Long[] ids) {
        // A null or empty array gives null rather than an empty list.
        if (ids == null || ids.length == 0) {
            return null;
        }
        List<Long> idsList = Arrays.asList(ids);

        List<Crawler_CrawlDataTable> value = null;
        PersistenceService persistenceService = dataManager.getPersistence();
        PersistenceManager pm = persistenceService.getManager();
        try {
            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchPlan().addGroup("serializedField");
            value = persistenceService.queryByIds(pm, "select from " + Crawler_CrawlDataTable.class.getName()
                    + " where :p.contains(id) order by createDate asc", idsList);
            if (value != null && !value.isEmpty()) {
                value = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(value);
            }
        }
        finally {
            pm.close();
        }
        return value;
    }

    @Override
    public String resolveWithCache(Map<Long, String> cache, Long urlId) {
        String url = null;
        // Misses are cached as well. If getUrlById returns null, that null is stored, and
        // containsKey then returns it on later calls without another DAO query. The caller owns
        // the map, and this method mutates it.
        if (cache.containsKey(urlId)) {
            url = cache.get(urlId);
        }
        else {
            url = dataManager.getCrawlUrlDao().getUrlById(urlId);
            cache.put(urlId, url);
        }
        return url;
    }

    @Override
    public boolean saveCrawlResults(Crawler_SiteTable siteInfo, Crawler_CrawlUrlTable crawlUrlInfo,
            Long parentCrawl, String sourceUrl, String urlContent, String jsonAttrs, Integer crawlFrequency,
            Integer step, Long accountId, String rawData, Long taskId, boolean updateMd5) {

        // The anonymous subclass passes the full generic type to fromJson. Each inner list is one
        // record made of name/value beans.
        List<List<DataBean>> valueList = new JsonUtil<List<List<DataBean>>>() {
        }.fromJson(jsonAttrs);

        boolean noSavedRecord = true;

        if (valueList != null && !valueList.isEmpty()) {

            List<DeployInfo> deployInfos = dataManager.getDeployInfoDao().listBySiteAndType(siteInfo.getId(),
                    "1");

            List<DeployInfo> webhookInfos = null;
            List<DeployInfo> otherDeployInfos = null;
            if (deployInfos != null && !deployInfos.isEmpty()) {
                webhookInfos = new ArrayList<DeployInfo>();
                otherDeployInfos = new ArrayList<DeployInfo>();
                for (DeployInfo deployInfo : deployInfos) {

                    // A target with an owner is used only when that owner equals accountId.
                    // Targets without an owner apply to every account. accountId must be non-null
                    // once an owned target appears.
                    if (deployInfo.getOwnerId() != null && !accountId.equals(deployInfo.getOwnerId())) {
                        continue;
                    }

                    String type = deployInfo.getType();
                    // Targets of type "4" go to the per-field URL deployment below. Every other
                    // type goes to deployBatch or deployOne.
                    if ("4".equals(type)) {
                        webhookInfos.add(deployInfo);
                    }
                    else {
                        otherDeployInfos.add(deployInfo);
                    }
                }
            }

            // Reversing makes the loop handle the newest rows first when the site places new data
            // at the end of the page. This matters because a duplicate can break out of the loop,
            // so processing stops at the first already-known row.
            if (siteInfo.isNewDataInEndPage()) {
                Collections.reverse(valueList);
            }

            int len = valueList.size();
            for (int i = 0; i < len; i++) {

                List<DataBean> data = valueList.get(i);
                if (data == null || data.isEmpty()) {
                    continue;
                }

                String content = JsonUtil.toJson(data);

                // The digest covers the site id, the source URL and this row's JSON. The same row
                // under a different sourceUrl therefore counts as new.
                String md5Digest = computeMd5Key(siteInfo.getId(), sourceUrl, content);
                boolean duplicated = false;
                // A row is a duplicate if it matches the URL's previous digest. Otherwise it is a
                // duplicate if any stored row of this site has the same digest.
                if (crawlUrlInfo != null && md5Digest.equals(crawlUrlInfo.getOldMd5Digest())) {
                    duplicated = true;
                }
                else if (existsByMd5(siteInfo.getId(), md5Digest)) {
                    duplicated = true;
                }

                // The URL's new digest is taken only from position 0 (after any reversal), only on
                // step 1 where sourceUrl equals urlContent, and only when that row is new. If row
                // 0 is empty it is skipped, and no digest is recorded for this call. step must be
                // non-null.
                if (crawlUrlInfo != null && i == 0 && updateMd5
                        && step.intValue() == 1 && sourceUrl.equals(urlContent)
                        && !duplicated) {
                    crawlUrlInfo.setNewMd5Digest(md5Digest);
                    dataManager.getCrawlUrlDao().updateUrl(crawlUrlInfo);
                }

                if (duplicated) {

                    // If the site allows repeat data, a duplicate is dropped only when
                    // notSaveRepeatData is set. Otherwise it falls through to saving and deploying
                    // like a new row.
                    if (siteInfo.isRepeatData()) {
                        if (siteInfo.isNotSaveRepeatData()) {
                            continue;
                        }
                    }
                    else {

                        // without a previous digest keep looking, otherwise stop at known data
                        if (crawlUrlInfo != null && crawlUrlInfo.getOldMd5Digest() == null) {
                            continue;
                        }

                        // A null crawlUrlInfo also ends up here, so every later row in this call
                        // is dropped.
                        break;
                    }

                }
                else {
                    // The flag is cleared as soon as a row is judged new, before it is saved. A
                    // row whose save then fails still counts.
                    noSavedRecord = false;
                }

                Crawler_CrawlDataTable dataTable = null;
                if (siteInfo.isSaveData()) {
                    // An existing record with the same digest is reused rather than inserted
                    // again. This also covers duplicates let through by the repeat-data setting.
                    dataTable = findByHashAndMd5(siteInfo.getId(), md5Digest);
                    if (dataTable == null) {
                        // avoid error
                        try {
                            dataTable = saveCrawlData(parentCrawl, content, urlContent, md5Digest,
                                    siteInfo.getId(), 0, null, taskId,
                                    null);
                        }
                        catch (Exception e) {
                            // A failed save is logged and the row is skipped, including all of its
                            // deployments.
                            AppLogger.logFailure("Save data failure, url:" + urlContent + ", log:"
                                    + e.toString());
                            continue;
                        }
                    }
                }

                // deploy
                if (webhookInfos != null && !webhookInfos.isEmpty()) {
                    Map<String, String> dataMap = new HashMap<String, String>();
                    if (data != null) {
                        for (DataBean one : data) {
                            // If bean names repeat, the last value for a name wins.
                            dataMap.put(one.getName(), one.getValue());
                        }
                    }

                    for (DeployInfo deployInfo : webhookInfos) {
                        Long deployTaskId = deployInfo.getDeployId();
                        String deployValue = dataMap.get(deployInfo.getFieldName());
                        // Only values starting with "http" (compared in lower case) are deployed.
                        // Other values are skipped with no log entry.
                        if (deployValue != null && !"".equals(deployValue)
                                && deployValue.toLowerCase().startsWith("http")) {

                            // The state stays -1 when deployUrl throws and becomes 1 on success.
                            // The error is logged, and the loop moves on to the next target.
                            int deployState = -1;
                            try {
                                dataManager.getDeployService()
                                        .deployUrl(deployTaskId, deployValue, taskId);
                                if (taskId != null) {
                                    dataManager.getStatCounter().increment(1,
                                            CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(),
                                            String.valueOf(taskId));
                                }
                                deployState = 1;

                            }
                            catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                            if (dataTable != null) {
                                // The log entry is keyed by the target's getTaskId(). It is
                                // written only when a record was saved or found above.
                                appendDeployLog(dataTable, deployInfo.getTaskId(), deployState);
                            }
                        }

                    }
                }

                if (otherDeployInfos != null && !otherDeployInfos.isEmpty()) {
                    if (dataTable != null) {
                        // When a record is stored, only its id goes to deployBatch. Otherwise, for
                        // example when the site does not save data, deployOne receives the row
                        // content and digest directly.
                        dataManager
                                .getDeployService()
                                .deployBatch(siteInfo.getId(), dataTable.getId(), rawData,
                                        siteInfo.getDeployQueueName(), accountId, taskId);
                    }
                    else {
                        dataManager
                                .getDeployService()
                                .deployOne(siteInfo.getId(), parentCrawl, content, urlContent, md5Digest,
                                        rawData, siteInfo.getDeployQueueName(), accountId, taskId);
                    }
                }
            }

        }

        if (noSavedRecord) {
            // The method returns true only when no row was judged new, the site disallows repeat
            // data, and the URL either is absent or already had a digest. Example: all rows match,
            // repeatData is false and the old digest is set, so the result is true. A site
            // allowing repeats always gets false.
            if (!siteInfo.isRepeatData() && (crawlUrlInfo == null || crawlUrlInfo.getOldMd5Digest() != null)) {
                return true;
            }
            return false;
        }

        return false;
    }

    @Override
    public String computeMd5Key(Long siteId, String url, String data) {
        String key = siteId + ">" + url + data;

        String hashCode = null;
        try {
            // If Md5Utils.md5 throws, the exception is dropped and null is returned.
            hashCode = Md5Utils.md5(key);
        }
        catch (Exception e) {

        }

        return hashCode;
    }

    @Override
    public Crawler_CrawlDataTable findByHashAndMd5(Long siteId, String md5Digest) {

        // The 64-bit hash narrows the match. siteId and md5Digest then confirm it, since different
        // digests can share a hash. When several rows match, the first in query order is returned.
        final String queryString = "select from " + Crawler_CrawlDataTable.class.getName()
                + " where md5DigestHash==" + computeHash(siteId, md5Digest) + " && siteId==" + siteId
                + "  & md5Digest=='" + md5Digest + "'";

        PersistenceService persistenceService = dataManager.getPersistence();
        List<Crawler_CrawlDataTable> list = (List<Crawler_CrawlDataTable>) persistenceService
                .queryList(queryString);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public boolean existsByMd5(Long siteId, String md5Digest) {

        // Uses the same match as findByHashAndMd5 but only counts rows.
        final String queryString = "select from " + Crawler_CrawlDataTable.class.getName()
                + " where md5DigestHash==" + computeHash(siteId, md5Digest) + " && siteId==" + siteId
                + " && md5Digest=='" + md5Digest + "'";

        PersistenceService dm = dataManager.getPersistence();
        long count = dm.count(queryString);
        if (count > 0) {
            return true;
        }

        return false;
    }

    private Long computeHash(Long siteId, String md5Digest) {
        // The hash input is plain concatenation, so site 7 and digest "ab" hash "7ab". Rows store
        // this value in saveCrawlData, so changing the formula would make existing rows unfindable
        // by digest.
        return HashFunctions.FNV1_64_HASH.hash(siteId + md5Digest);
    }

    @Override
    public Crawler_CrawlDataTable saveCrawlData(Long crawlUrlId, String content, String urlContent,
            String md5Digest, Long siteId, Integer status, Date createDate, Long taskId, String tipLogs) {
        Crawler_CrawlDataTable dataTable = new Crawler_CrawlDataTable();
        // The content is wrapped in Text. The create date is the current server time.
        dataTable.setData(new Text(content));

        dataTable.setCrawlUrl(urlContent);
        dataTable.setMd5Digest(md5Digest);

        dataTable.setCreateDate(new Date());
        dataTable.setSiteId(siteId);
        dataTable.setMd5DigestHash(computeHash(siteId, md5Digest));
        dataTable.setCrawlUrlId(crawlUrlId);

        dataTable.setStatus(status);

        dataTable.setCheckLog(tipLogs);
        // Saving happens before the counters, so a save that throws leaves all three counters
        // untouched. siteId must be non-null for toString() below.
        dataManager.getPersistence().save(dataTable);
        dataManager.getDailyCounter().increment(1, CounterKey.DAY_NEW_DATA.name(), siteId);
        dataManager.getStatCounter().increment(1, CounterKey.CRAWL_DATA.name(), siteId.toString());

        if (taskId != null) {
            dataManager.getStatCounter().increment(1, CounterKey.SCHEDULE_DATA_COUNT.name(),
                    String.valueOf(taskId));
        }

        return dataTable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Crawler_CrawlDataTable getLatestDataBySite(Long siteId) {
        Crawler_CrawlDataTable crawlDataTable = null;
        PersistenceService persistenceService = dataManager.getPersistence();
        PersistenceManager pm = persistenceService.getManager();
        try {

            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchPlan().addGroup("serializedField");

            // Asks for the range 0 to 1 in newest-first order, which yields the single latest
            // record, or null if the site has none.
            List<Crawler_CrawlDataTable> list = persistenceService.queryRange(pm,
                    "select from " + Crawler_CrawlDataTable.class.getName() + " where siteId==" + siteId
                            + " order by createDate desc", 0, 1);

            if (list != null && !list.isEmpty()) {
                crawlDataTable = list.get(0);
            }
        }
        finally {

            pm.close();
        }

        return crawlDataTable;
    }

    /**
     * must order by createDate, search by limit
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Crawler_CrawlDataTable> listDataBySiteAndDate(Long siteId, Integer start, Integer itemSize,
            Date begin, Date end) {

        PersistenceService persistenceService = dataManager.getPersistence();

        // Uses the same two-step id-then-entity loading as listPendingData. The trailing id
        // ordering keeps paging stable among rows with equal createDate.
        String queryString = "select id from " + Crawler_CrawlDataTable.class.getName() + " where siteId=="
                + siteId;

        // Holds the query parameters in the order they are declared in the query text.
        List<Object> argArray = new ArrayList<Object>(2);
        if (begin != null && end != null) {
            // With both dates set, the range is inclusive at both ends.
            queryString = queryString
                    + " & createDate >= startTimeParam  & createDate <= endTimeParam parameters java.util.Date startTimeParam, java.util.Date endTimeParam";
            argArray.add(begin);
            argArray.add(end);
        }
        else if (begin != null) {
            // With only begin set, it acts as an upper bound: rows created at or before begin. If
            // begin is null, end is ignored and no date filter applies.
            queryString = queryString
                    + " & createDate <= startTimeParam parameters java.util.Date startTimeParam";
            argArray.add(begin);
        }

        queryString = queryString + " order by createDate desc, id desc";

        List<Long> resultList = null;

        if (argArray.isEmpty()) {
            // The range runs from start to start + itemSize. For example, start 20 and itemSize 10
            // request positions 20 to 30. Both values must be non-null because they are unboxed.
            resultList = persistenceService.queryIds(queryString, start, start + itemSize);
        }
        else {
            resultList = persistenceService.queryIdsWithParams(queryString, start, start + itemSize,
                    argArray.toArray());
        }

        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        PersistenceManager pm = persistenceService.getManager();
        List<Crawler_CrawlDataTable> value = null;
        try {
            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchPlan().addGroup("serializedField");
            // sort the data table by createDate
            value = persistenceService.queryByIds(pm, "select from " + Crawler_CrawlDataTable.class.getName()
                    + " where :p.contains(id) order by createDate desc, id desc", resultList);
            if (value != null && !value.isEmpty()) {
                value = (List<Crawler_CrawlDataTable>) pm.detachCopyAll(value);
            }
        }
        finally {
            pm.close();
        }
        return value;
    }

    @Override
    public void appendDeployLogById(Long dataId, Long deployId, int state) {
        // Each entry has the form deployId:state:currentMillis, and entries are joined with ";".
        String newDeployLog = deployId + ":" + state + ":" + System.currentTimeMillis();
        PersistenceService persistenceService = dataManager.getPersistence();
        PersistenceManager pm = persistenceService.getManager();
        try {
            Crawler_CrawlDataTable dataTable = persistenceService.getById(pm,
                    Crawler_CrawlDataTable.class, dataId);
            // The stored record is looked up again by id, and an unknown id leaves everything
            // unchanged.
            if (dataTable == null) {
                return;
            }

            String currentDeployLog = dataTable.getDeployLog();
            if (currentDeployLog == null || "".equals(currentDeployLog)) {
                // The first entry is always stored, and status becomes 1 along with it.
                dataTable.setStatus(1);
                dataTable.setDeployLog(newDeployLog);
                return;
            }

            currentDeployLog = currentDeployLog + ";" + newDeployLog;
            // logs longer than 200 characters are not stored
            if (currentDeployLog.length() <= 200) {
                dataTable.setStatus(1);
                dataTable.setDeployLog(currentDeployLog);
            }
        }

        finally {
            pm.close();
        }

    }

    @Override
    public void appendDeployLog(Crawler_CrawlDataTable dataTable, Long deployId, int state) {
        String newDeployLog = deployId + ":" + state + ":" + System.currentTimeMillis();
        // The new log is built from the caller's copy first, so an over-long result returns before
        // any database access.
        String currentDeployLog = dataTable.getDeployLog();
        if (currentDeployLog != null && !"".equals(currentDeployLog)) {
            newDeployLog = currentDeployLog + ";" + newDeployLog;
            if (newDeployLog.length() > 200) {
                return;
            }
        }
        PersistenceService dm = dataManager.getPersistence();
        PersistenceManager pm = dm.getManager();
        try {
            Crawler_CrawlDataTable ct = dm.getById(pm,
                    Crawler_CrawlDataTable.class, dataTable.primaryKey());

            ct.setStatus(1);
            ct.setDeployLog(newDeployLog);
            // Mirroring the log onto the caller's object lets later appends for the same record,
            // such as one per webhook target in saveCrawlResults, build on this entry.
            dataTable.setDeployLog(newDeployLog);
        }
        finally {
            pm.close();
        }

    }
}
