/*
 * Stores and queries deploy targets through the PersistenceService. Most site-level reads load
 * every target of a site with findByGroup and then filter in memory. Writes stamp create and
 * update dates before saving. convert turns a row into the DeployInfo that DeployService iterates.
 * test pushes a site's newest row through DeployService.deployTo and caches the answer in
 * lastResponses. queryByXpath reads that cache, and deleteById clears it.
 */
package crawler.task;

import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_DeployTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The deploy targets of the sites (Crawler_DeployTable, formId = site id) through the PersistenceService.
 * A target's category is its type ("4" = webhook), its tagSelector the data field holding the URL pushed.
 */
public class DeployTableDaoImpl implements DeployTableDao {

	/**
	 * Base JDOQL query over the target class. Each finder appends its own where and order clauses.
	 */
	private static final String TARGETS = "select from " + Crawler_DeployTable.class.getName();

	private AppContext context;

	/** the answer of each target's last test push, by target id */
	private final Map<Long, String> lastResponses = new ConcurrentHashMap<Long, String>();

	public DeployTableDaoImpl(AppContext context) {
		this.context = context;
	}

	private PersistenceService store() {
		return context.getPersistenceService();
	}

	@Override
	public Crawler_DeployTable findById(Long id) {
		return store().getById(Crawler_DeployTable.class, id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_DeployTable> findAll() {
		return store().query(TARGETS + " order by id ascending");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_DeployTable> findByGroup(Long formId) {
		// formId is passed as the query parameter, and rows come back in ascending id order.
		// search, existsByName, listBySiteAndType and getSummary all build on this list.
		return store().query(TARGETS + " where formId == :formId order by id ascending", formId);
	}

	/**
	 * The site's targets of the category (null = all) whose name or description contains keys (null = all).
	 */
	@Override
	public List<Crawler_DeployTable> search(Long formId, String category, String keys) {
		List<Crawler_DeployTable> result = new ArrayList<Crawler_DeployTable>();
		for (Crawler_DeployTable one : findByGroup(formId)) {
			// Category is compared exactly and is case-sensitive.
			if (category != null && !category.equals(one.getCategory())) {
				continue;
			}
			// Example: keys "News" matches a name of "daily news feed". A null name or description
			// never matches, but a null keys accepts the row.
			if (keys == null || contains(one.getName(), keys) || contains(one.getDescription(), keys)) {
				result.add(one);
			}
		}
		return result;
	}

	private static boolean contains(String text, String keys) {
		// Both sides are lower-cased with the default locale before the substring test.
		return text != null && text.toLowerCase().contains(keys.toLowerCase());
	}

	/**
	 * The first template target (isTemplate = 1), else null.
	 */
	@Override
	public Crawler_DeployTable findDefault() {
		// The range 0 to 1 fetches at most one row, the lowest-id template.
		List<?> list = store().queryRange(TARGETS + " where isTemplate == 1 order by id ascending", 0, 1);
		return list.isEmpty() ? null : (Crawler_DeployTable) list.get(0);
	}

	@Override
	public boolean existsById(Long id) {
		return findById(id) != null;
	}

	@Override
	public Long insert(Crawler_DeployTable record) {
		// One Date serves both stamps, so a new row's create and update dates are equal.
		Date now = new Date();
		record.setCreateDate(now);
		record.setUpdateDate(now);
		// The id returned is read from the object save hands back, not from record.
		return store().save(record).getId();
	}

	@Override
	public boolean updateRecord(Crawler_DeployTable obj) {
		obj.setUpdateDate(new Date());
		// Success means the store returned a non-null result for the update.
		return store().update(Crawler_DeployTable.class, obj.getId(), obj) != null;
	}

	@Override
	public boolean deleteById(Long id) {
		// The cached test answer is dropped first, whether or not the delete succeeds.
		lastResponses.remove(id);
		return store().deleteById(Crawler_DeployTable.class, id);
	}

	@Override
	public boolean existsByName(Long id, Long formId, String name) {
		for (Crawler_DeployTable one : findByGroup(formId)) {
			// Looks for a duplicate name within one site, skipping the row whose id is being
			// edited; pass a null id on insert. A null name never counts as a duplicate.
			if (name != null && name.equals(one.getName()) && (id == null || !id.equals(one.getId()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DeployInfo convert(Crawler_DeployTable record) {
		if (record == null) {
			return null;
		}
		// The target's own id fills both deployId and taskId. ownerId stays null, so
		// DeployService's account filter never skips these infos.
		return new DeployInfo(record.getId(), null, record.getCategory(), record.getTagSelector(), record.getId());
	}

	/**
	 * The ACTIVE targets of the site with the given engine (null = any).
	 */
	@Override
	public List<DeployInfo> listBySiteAndType(Long formId, String engine) {
		List<DeployInfo> result = new ArrayList<DeployInfo>();
		for (Crawler_DeployTable one : findByGroup(formId)) {
			// Status is compared with ACTIVE.name(), so a null or any other status excludes the
			// row.
			if (DeployStatus.ACTIVE.name().equals(one.getStatus())
					&& (engine == null || engine.equals(one.getEngine()))) {
				result.add(convert(one));
			}
		}
		return result;
	}

	@Override
	public DeployInfo findStatus(Long id) {
		return convert(findById(id));
	}

	@Override
	public Long insertTask(CrawlTaskBuilder task) {
		Crawler_DeployTable record = toTable(task);
		// The id is cleared so the store assigns a new one even when the builder carries an id.
		record.setId(null);
		return insert(record);
	}

	/**
	 * Number of the site's targets with the given engine (null = any), in all and by status.
	 */
	@Override
	public Map<String, String> getSummary(Long formId, String engine) {
		Map<String, String> summary = new LinkedHashMap<String, String>();
		int total = 0;
		int active = 0;
		for (Crawler_DeployTable one : findByGroup(formId)) {
			if (engine == null || engine.equals(one.getEngine())) {
				// Example: 5 rows with a matching engine, 3 of them ACTIVE, give total "5", ACTIVE
				// "3" and INACTIVE "2". Any status other than ACTIVE, null included, counts as
				// INACTIVE.
				total++;
				if (DeployStatus.ACTIVE.name().equals(one.getStatus())) {
					active++;
				}
			}
		}
		summary.put("total", String.valueOf(total));
		summary.put(DeployStatus.ACTIVE.name(), String.valueOf(active));
		summary.put(DeployStatus.INACTIVE.name(), String.valueOf(total - active));
		return summary;
	}

	/**
	 * Copies the given (non-null) properties onto the stored target.
	 */
	@Override
	public boolean updateTask(CrawlTaskBuilder task) {
		// The row built from the builder keeps the builder's id, which selects the stored target.
		// updateRecord also refreshes updateDate.
		return updateRecord(toTable(task));
	}

	@Override
	public String query(Long id) {
		return JsonUtil.toJson(findById(id));
	}

	@Override
	public String queryAll() {
		return JsonUtil.toJson(findAll());
	}

	/**
	 * Pushes the latest data of site formId to the target searchFormId; answers the outcome.
	 */
	@Override
	public String test(Long formId, Long searchFormId) {
		// searchFormId is the target's id; formId is the site whose newest row is pushed.
		Crawler_DeployTable target = findById(searchFormId);
		if (target == null) {
			return Messages.get("deploy.test.noTarget");
		}
		Crawler_CrawlDataTable data = context.getDaoFactory().getCrawlDataDao().getLatestDataBySite(formId);
		if (data == null || data.getData() == null) {
			return Messages.get("deploy.test.noData");
		}
		// deployTo catches every exception and returns its text, so failure messages are cached as
		// well. A null answer leaves any earlier cached answer in place.
		String response = context.getDeployService().deployTo(target, data);
		if (response != null) {
			lastResponses.put(searchFormId, response);
		}
		return response;
	}

	/**
	 * Applies the XPath to the target's last test answer, else to the page at its URL; answers the
	 * matches, one a line.
	 */
	@Override
	public String queryByXpath(Long deployId, String xpath) {
		Crawler_DeployTable target = findById(deployId);
		if (target == null) {
			return Messages.get("deploy.test.noTarget");
		}
		try {
			Document page;
			String response = lastResponses.get(deployId);
			// A cached test answer is preferred, so the XPath runs on what the target returned
			// instead of a fresh fetch.
			if (response != null) {
				page = Jsoup.parse(response);
			} else {
				String url = target.getDeployUrl() != null ? target.getDeployUrl() : target.getEndpoints();
				if (url == null || !url.matches("(?i)^https?://.+")) {
					return Messages.get("deploy.test.noPage");
				}
				// Fetches with GET, using the connect timeout as jsoup's overall timeout.
				page = Jsoup.connect(url).timeout(context.getConnectTimeout()).get();
			}
			StringBuilder sb = new StringBuilder();
			for (Element match : page.selectXpath(xpath)) {
				// Each match's outerHtml is followed by CRLF; no matches give an empty string.
				sb.append(match.outerHtml()).append("\r\n");
			}
			return sb.toString();
		} catch (IOException e) {
			return e.toString();
		} catch (RuntimeException e) {
			return e.toString();
		}
	}

	private static Crawler_DeployTable toTable(CrawlTaskBuilder task) {
		// Arguments map to the constructor by position. Swapping two of the same type still
		// compiles but stores the values in the wrong fields.
		Crawler_DeployTable record = new Crawler_DeployTable(task.getId(), task.getCategory(), task.getEngine(),
				task.getScope(), task.getSiteId(), task.getName(), task.getDescription(), task.getGrantPublic(),
				task.getGrantPattern(), task.getDomain(), task.getGrantUsers(), task.getToken(),
				task.getRatePerMinute(), task.getLogFormat(), task.getAccessKey(), task.getExecutableType(),
				task.getStatus(), task.getLimit(), task.getScript(), task.getEndpoints(), task.getRetryCount(),
				task.getTagSelector(), task.getCredential(), task.getIsTemplate());
		// The remaining properties are copied one by one from the builder's getters.
		record.setRulesVerId(task.getRulesVerId());
		record.setRulesType(task.getRulesType());
		record.setRssJson(task.getRssJson());
		record.setDbType(task.getDbType());
		record.setDbHost(task.getDbHost());
		record.setDbPort(task.getDbPort());
		record.setDbName(task.getDbName());
		record.setDbUser(task.getDbUser());
		record.setDbPassword(task.getDbPassword());
		record.setDbCharset(task.getDbCharset());
		record.setDeployName(task.getDeployName());
		record.setDeployUrl(task.getDeployUrl());
		record.setDeployParams(task.getDeployParams());
		record.setUploadImage(task.getUploadImage());
		record.setImageLabels(task.getImageLabels());
		record.setExport2RSS(task.getExport2RSS());
		record.setMessage(task.getMessage());
		record.setCronExpression(task.getCronExpression());
		record.setCallbackUrl(task.getCallbackUrl());
		record.setHeaders(task.getHeaders());
		record.setBody(task.getBody());
		record.setCharset(task.getCharset());
		return record;
	}
}
