package crawler.task;

import com.soso.crawler.bean.DataBean;
import com.soso.crawler.model.Crawler_CrawlDataTable;
import com.soso.crawler.model.Crawler_DeployTable;
import com.soso.crawler.model.Crawler_PluginTable;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pushes crawled data rows to the ACTIVE deploy targets of their site (DeployTableDao). A webhook target
 * (type "4") gets an HTTP POST of the URL found in the row's field named by the target; any other target gets
 * the row JSON through the DataPush plugin named by its deployName, else as an HTTP POST of the JSON to its
 * deployUrl (or endpoints); a plugin's init runs before its first push to a target. Each outcome of a stored row
 * is appended to its deploy log (1 done, -1 failed); successes count SCHEDULE_URL_DEPLOY_SUCCESS of the crawl log.
 */
public final class DeployService {
	/**
	 * Category and DeployInfo type of webhook targets.
	 */
	private static final String WEBHOOK = "4";

	private final AppContext ctx;

	/** "target id:plugin id" of the plugin targets whose plugin init succeeded */
	private final Set<String> initialized = ConcurrentHashMap.newKeySet();

	public DeployService(AppContext ctx) {
		this.ctx = ctx;
	}

	/** POSTs url=...&amp;taskId=... to the webhook target; throws when the target refuses it */
	public String deployUrl(Long deployId, String url, Long taskId) throws IOException {
		Crawler_DeployTable target = ctx.getDeployInfoDao().findById(deployId);
		// A missing or non-ACTIVE target is refused before any request goes out.
		if (target == null || !DeployStatus.ACTIVE.name().equals(target.getStatus())) {
			throw new IOException("Deploy target " + deployId + " is not active.");
		}
		// The URL is encoded as UTF-8; taskId is left out when null.
		String body = "url=" + URLEncoder.encode(url, "UTF-8") + (taskId == null ? "" : "&taskId=" + taskId);
		return post(target, body, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	/** pushes the stored row to every non-webhook target of the site */
	public void deployBatch(Long siteId, Long dataId, String rawData, String queueName, Long accountId, Long taskId) {
		Crawler_CrawlDataTable data = ctx.getDaoFactory().getCrawlDataDao().getDataWithContent(dataId);
		// With no row or no data, nothing is pushed and no log entry is written.
		if (data == null || data.getData() == null) {
			return;
		}
		for (Crawler_DeployTable target : targets(siteId, accountId, false)) {
			boolean done = push(target, data.getData().getValue(), data.getCrawlUrl(), siteId, taskId);
			// One log entry per target: 1 when pushed, -1 when failed.
			ctx.getDaoFactory().getCrawlDataDao().appendDeployLogById(dataId, target.getId(), done ? 1 : -1);
		}
	}

	/** pushes a row that is not stored to every non-webhook target of the site */
	public void deployOne(Long siteId, Long parentCrawl, String content, String urlContent, String md5Digest,
			String rawData, String queueName, Long accountId, Long taskId) {
		// No stored row, so no deploy log; push still counts successes when taskId is given.
		for (Crawler_DeployTable target : targets(siteId, accountId, false)) {
			push(target, content, urlContent, siteId, taskId);
		}
	}

	/** pushes a row still pending (status 0) to every target of its site, webhook targets included (RETRY_DEPOLY) */
	public void deployPending(Crawler_CrawlDataTable data) {
		String content = data.getData() == null ? null : data.getData().getValue();
		for (Crawler_DeployTable target : targets(data.getSiteId(), null, true)) {
			boolean done = false;
			if (WEBHOOK.equals(target.getCategory())) {
				String url = fieldValue(content, target.getTagSelector());
				// Rows whose field value does not start with http are skipped and get no log
				// entry.
				if (url == null || !url.toLowerCase().startsWith("http")) {
					continue;
				}
				try {
					// taskId is null on this path, so no success counter is bumped.
					deployUrl(target.getId(), url, null);
					done = true;
				} catch (IOException e) {
					AppLogger.error("Deploy to '" + target.getName() + "' failed, url:" + url + ", log:" + e);
				}
			} else {
				done = push(target, content, data.getCrawlUrl(), data.getSiteId(), null);
			}
			ctx.getDaoFactory().getCrawlDataDao().appendDeployLogById(data.getId(), target.getId(), done ? 1 : -1);
		}
	}

	/** pushes a stored row to one target (deploy test); answers the target's answer or the failure */
	public String deployTo(Crawler_DeployTable target, Crawler_CrawlDataTable data) {
		String content = data.getData() == null ? null : data.getData().getValue();
		try {
			if (WEBHOOK.equals(target.getCategory())) {
				String url = fieldValue(content, target.getTagSelector());
				if (url == null) {
					return Messages.get("deploy.test.noData");
				}
				return deployUrl(target.getId(), url, null);
			}
			return send(target, content, data.getCrawlUrl(), data.getSiteId());
		} catch (Exception e) {
			return e.toString();
		}
	}

	private List<Crawler_DeployTable> targets(Long siteId, Long accountId, boolean webhooks) {
		List<Crawler_DeployTable> list = new ArrayList<Crawler_DeployTable>();
		// Only ACTIVE targets with engine "1" come back from the DAO.
		List<DeployInfo> infos = ctx.getDeployInfoDao().listBySiteAndType(siteId, "1");
		if (infos == null) {
			return list;
		}
		for (DeployInfo info : infos) {
			// Webhooks are dropped unless asked for; a target with an owner is dropped when the
			// account differs.
			if ((!webhooks && WEBHOOK.equals(info.getType()))
					|| (accountId != null && info.getOwnerId() != null && !accountId.equals(info.getOwnerId()))) {
				continue;
			}
			Crawler_DeployTable target = ctx.getDeployInfoDao().findById(info.getDeployId());
			// A target gone between listing and lookup is skipped.
			if (target != null) {
				list.add(target);
			}
		}
		return list;
	}

	private boolean push(Crawler_DeployTable target, String content, String crawlUrl, Long siteId, Long taskId) {
		try {
			send(target, content, crawlUrl, siteId);
			// Counted per task id, and only on success; with no taskId there is no count.
			if (taskId != null) {
				ctx.getCounterStore().increment(1, CounterKey.SCHEDULE_URL_DEPLOY_SUCCESS.name(), String.valueOf(taskId));
			}
			return true;
		} catch (Exception e) {
			AppLogger.error("Deploy to '" + target.getName() + "' failed, url:" + crawlUrl + ", log:" + e);
			return false;
		}
	}

	private String send(Crawler_DeployTable target, String content, String crawlUrl, Long siteId) throws IOException {
		Long pluginId = pluginId(target.getDeployName());
		if (pluginId != null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("url", crawlUrl);
			properties.put("siteId", String.valueOf(siteId));
			Map<String, String[]> params = deployParams(target.getDeployParams());
			String key = target.getId() + ":" + pluginId;
			// Keyed by target and plugin, so a new plugin on a target is initialised again. A
			// failed init is not recorded and is retried on the next push.
			if (!initialized.contains(key)) {
				String state = new PluginDeployer().init(ctx, pluginId, params);
				if (!"success".equals(state)) {
					throw new IOException("Init of plugin '" + target.getDeployName() + "' failed: " + state);
				}
				initialized.add(key);
			}
			String answer = new PluginDeployer().execute(ctx, pluginId, content, "application/json", 1, properties,
					params, crawlUrl);
			// The plugin reports failure with this message text rather than an exception.
			if (Messages.get("plugin.data.deploy.errors").equals(answer)) {
				throw new IOException(answer);
			}
			return answer;
		}
		return post(target, content, "application/json; charset=UTF-8");
	}

	private String post(Crawler_DeployTable target, String body, String contentType) throws IOException {
		// The first non-blank of deployUrl, endpoints and callbackUrl.
		String url = !isEmpty(target.getDeployUrl()) ? target.getDeployUrl()
				: !isEmpty(target.getEndpoints()) ? target.getEndpoints() : target.getCallbackUrl();
		if (isEmpty(url) || !url.trim().matches("(?i)^https?://.+")) {
			throw new IOException("Deploy target '" + target.getName() + "' has no URL.");
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("User-Agent", ctx.getConfig().getHttpRequestUserAgent());
		if (!isEmpty(target.getHeaders())) {
			// Each line is "Name: value", split at the first colon; lines without a name are
			// skipped. A User-Agent line replaces the default.
			for (String line : target.getHeaders().split("\n")) {
				int i = line.indexOf(':');
				if (i > 0) {
					headers.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		}
		// Put last so the configured headers cannot change the Content-Type.
		headers.put("Content-Type", contentType);
		HttpRequestBuilder builder = new HttpRequestBuilder(HttpClientFactory.getHttpClient());
		builder.setUrl(url.trim());
		builder.setHeaders(headers);
		builder.setToken(target.getToken());
		builder.setBody(body == null ? "" : body);
		builder.setCharset(isEmpty(target.getCharset()) ? "UTF-8" : target.getCharset());
		builder.setConnectTimeout(ctx.getConnectTimeout());
		builder.setReadTimeout(ctx.getReadTimeout());
		FetchRequest answer = ctx.getHttpExecutor().post(builder);
		// timeout carries the HTTP status code; 400 and above fail the push.
		if (answer.getTimeout() >= 400) {
			throw new IOException("HTTP " + answer.getTimeout() + " from " + url);
		}
		// url carries the text of the answer body.
		return answer.getUrl();
	}

	/** the DataPush plugin (type "4") with the given name */
	private Long pluginId(String name) {
		if (isEmpty(name)) {
			return null;
		}
		// The first DataPush plugin with exactly that name wins; plugins are listed again on every
		// push.
		for (Crawler_PluginTable plugin : ctx.getPluginService().listPlugins()) {
			if (name.equals(plugin.getName()) && "4".equals(plugin.getType())) {
				return plugin.getId();
			}
		}
		return null;
	}

	private static Map<String, String[]> deployParams(String json) {
		if (isEmpty(json)) {
			return null;
		}
		try {
			return new JsonUtil<Map<String, String[]>>() {
			}.fromJson(json);
		} catch (RuntimeException e) {
			// Fallback for flat string values: {"a":"b"} becomes a=[b]. A failure here propagates.
			Map<String, String> plain = new JsonUtil<Map<String, String>>() {
			}.fromJson(json);
			Map<String, String[]> params = new HashMap<String, String[]>();
			for (Map.Entry<String, String> entry : plain.entrySet()) {
				params.put(entry.getKey(), new String[] { entry.getValue() });
			}
			return params;
		}
	}

	private static String fieldValue(String content, String fieldName) {
		// Content is a JSON list of name/value beans; the first non-blank value under the name
		// wins.
		List<DataBean> row = isEmpty(content) ? null : new JsonUtil<List<DataBean>>() {
		}.fromJson(content);
		if (row != null) {
			for (DataBean bean : row) {
				if (bean.getName() != null && bean.getName().equals(fieldName) && !isEmpty(bean.getValue())) {
					return bean.getValue();
				}
			}
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
