/*
 * Holds the settings of one deploy target as plain properties, with no checks or defaults. Every
 * field has a getter and a setter. Two extra getters, getRulesType and getRssJson, read dbType and
 * export2RSS under other names, so setting either field changes what its alias returns. The
 * 24-argument constructor fills only the general settings; rulesVerId and the database, deploy,
 * RSS, schedule and callback fields start null and are filled through setters when needed.
 */
package crawler.task;

import java.io.Serializable;

/**
 * One deploy target (publish settings) of a site: what DeployApi, CronTaskServlet and CrawlRulesApi fill
 * and Crawler_DeployTable stores. formId of the constructor is the site id; dbType is the rules type
 * ("RSS" or a deploy type) and export2RSS the RSS field mapping JSON, as CrawlRulesImpl reads them.
 */
public class CrawlTaskBuilder implements Serializable {

	/**
	 * Fixed so that serialized targets stay readable after fields change. Fields missing from an
	 * older stream come back null, and changing this value makes older streams fail to read.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private String category;
	private String engine;
	private String scope;
	private Long siteId;
	/**
	 * Not a constructor parameter, so a builder made with the full constructor has no rules
	 * version until setRulesVerId is called.
	 */
	private Long rulesVerId;
	private String name;
	private String description;
	/**
	 * grantPublic, grantPattern and grantUsers are Long and may be null; nothing here supplies a
	 * default.
	 */
	private Long grantPublic;
	private Long grantPattern;
	private String domain;
	private Long grantUsers;
	private String token;
	private Long ratePerMinute;
	private String logFormat;
	private String accessKey;
	private String executableType;
	private String status;
	private Long limit;
	private String script;
	private String endpoints;
	private Long retryCount;
	private String tagSelector;
	private String credential;
	/**
	 * An Integer rather than an int, so an unset template flag reads back as null, and unboxing it
	 * into an int would throw NullPointerException.
	 */
	private Integer isTemplate;
	/**
	 * Backs both getDbType and getRulesType. There is no separate rules-type field, so a database
	 * type written with setDbType is also what getRulesType reports.
	 */
	private String dbType;
	private String dbHost;
	private String dbPort;
	private String dbName;
	private String dbUser;
	private String dbPassword;
	private String dbCharset;
	private String deployName;
	private String deployUrl;
	private String deployParams;
	private String uploadImage;
	private String imageLabels;
	/**
	 * Backs both getExport2RSS and getRssJson. The text is kept as given and not parsed here, so a
	 * malformed JSON string is only noticed by whoever reads it.
	 */
	private String export2RSS;
	private String message;
	private String cronExpression;
	private String callbackUrl;
	private String headers;
	private String body;
	private String charset;

	/**
	 * Leaves every field null, for callers that fill the target through setters.
	 */
	public CrawlTaskBuilder() {
	}

	/**
	 * Takes the general settings as 24 arguments in a fixed order. Many neighbouring arguments are
	 * String or Long, so swapped arguments compile without error and land in the wrong fields.
	 */
	public CrawlTaskBuilder(Long id, String category, String engine, String scope, Long formId,
			String name, String description, Long grantPublic, Long grantPattern, String domain,
			Long grantUsers, String token, Long ratePerMinute, String logFormat, String accessKey,
			String executableType, String status, Long limit, String script, String endpoints,
			Long retryCount, String tagSelector, String credential, Integer isTemplate) {
		this.id = id;
		this.category = category;
		this.engine = engine;
		this.scope = scope;
		// The only constructor argument stored under a different name: formId goes into siteId and
		// is read back by getSiteId.
		this.siteId = formId;
		this.name = name;
		this.description = description;
		this.grantPublic = grantPublic;
		this.grantPattern = grantPattern;
		this.domain = domain;
		this.grantUsers = grantUsers;
		this.token = token;
		this.ratePerMinute = ratePerMinute;
		this.logFormat = logFormat;
		this.accessKey = accessKey;
		this.executableType = executableType;
		this.status = status;
		this.limit = limit;
		this.script = script;
		this.endpoints = endpoints;
		this.retryCount = retryCount;
		this.tagSelector = tagSelector;
		this.credential = credential;
		// Every field after isTemplate in the field list, together with rulesVerId, is left null
		// by this constructor.
		this.isTemplate = isTemplate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getEngine() {
		return engine;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getGrantPublic() {
		return grantPublic;
	}

	public void setGrantPublic(Long grantPublic) {
		this.grantPublic = grantPublic;
	}

	public Long getGrantPattern() {
		return grantPattern;
	}

	public void setGrantPattern(Long grantPattern) {
		this.grantPattern = grantPattern;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Long getGrantUsers() {
		return grantUsers;
	}

	public void setGrantUsers(Long grantUsers) {
		this.grantUsers = grantUsers;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getRatePerMinute() {
		return ratePerMinute;
	}

	public void setRatePerMinute(Long ratePerMinute) {
		this.ratePerMinute = ratePerMinute;
	}

	public String getLogFormat() {
		return logFormat;
	}

	public void setLogFormat(String logFormat) {
		this.logFormat = logFormat;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getExecutableType() {
		return executableType;
	}

	public void setExecutableType(String executableType) {
		this.executableType = executableType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * A Long, so a missing limit is null rather than zero; callers must check it before unboxing.
	 */
	public Long getLimit() {
		return limit;
	}

	public void setLimit(Long limit) {
		this.limit = limit;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(String endpoints) {
		this.endpoints = endpoints;
	}

	public Long getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Long retryCount) {
		this.retryCount = retryCount;
	}

	public String getTagSelector() {
		return tagSelector;
	}

	public void setTagSelector(String tagSelector) {
		this.tagSelector = tagSelector;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public Integer getIsTemplate() {
		return isTemplate;
	}

	public void setIsTemplate(Integer isTemplate) {
		this.isTemplate = isTemplate;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * Also changes getRulesType, which returns this same field; for example, setDbType("RSS")
	 * makes getRulesType return "RSS".
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbHost() {
		return dbHost;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getDeployName() {
		return deployName;
	}

	public void setDeployName(String deployName) {
		this.deployName = deployName;
	}

	public String getDeployUrl() {
		return deployUrl;
	}

	public void setDeployUrl(String deployUrl) {
		this.deployUrl = deployUrl;
	}

	public String getDeployParams() {
		return deployParams;
	}

	public void setDeployParams(String deployParams) {
		this.deployParams = deployParams;
	}

	public String getUploadImage() {
		return uploadImage;
	}

	public void setUploadImage(String uploadImage) {
		this.uploadImage = uploadImage;
	}

	public String getImageLabels() {
		return imageLabels;
	}

	public void setImageLabels(String imageLabels) {
		this.imageLabels = imageLabels;
	}

	public String getExport2RSS() {
		return export2RSS;
	}

	/**
	 * Also sets what getRssJson returns afterwards, since both read export2RSS.
	 */
	public void setExport2RSS(String export2RSS) {
		this.export2RSS = export2RSS;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Has no field or setter of its own and reads dbType. It is therefore null until setDbType is
	 * called, including after the full constructor.
	 */
	public String getRulesType() {
		return dbType;
	}

	/**
	 * Reads export2RSS, so it is null until setExport2RSS is called; no constructor parameter
	 * fills it.
	 */
	public String getRssJson() {
		return export2RSS;
	}
}
