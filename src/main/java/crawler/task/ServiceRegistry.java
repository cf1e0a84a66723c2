/*
 * Holds one instance of each service the crawler task uses, all built eagerly from a single
 * AppContext when the registry is constructed. Callers share these instances through the getters.
 * Most of them can be swapped afterwards through setters, which simply overwrite the field, so
 * later getter calls see the replacement. The crawl rules service is the exception: it has a
 * getter but no setter, so the instance built in the constructor stays for the registry's
 * lifetime. Nothing here links one service to another, so each is independent once built.
 */
package crawler.task;

public class ServiceRegistry {
   private NetworkClient networkClient;
   private SessionStore sessionStore;
   private UserRepository userRepository;
   private ImageLoader imageLoader;
   private Logger logger;
   private ConfigReader configReader;
   private EventBus eventBus;
   private TaskQueue taskQueue;
   private CacheManager cacheManager;
   private FileStore fileStore;
   private Scheduler scheduler;
   private MailSender mailSender;
   private TextParser textParser;
   private JsonMapper jsonMapper;
   private DateFormatter dateFormatter;
   private KeyHasher keyHasher;
   private PathResolver pathResolver;
   private CdlcSettingsStore cdlcSettings;
   private IdGenerator idGenerator;
   private HttpClient httpClient;
   private XmlParser xmlParser;
   private Notifier notifier;
   private PluginConfigStore pluginConfigStore;
   private Clock clock;
   private FileWatcher fileWatcher;
   private Compressor compressor;
   private Encryptor encryptor;
   private Cipher cipher;
   private TokenIssuer tokenIssuer;  
   private CacheService cacheService;
   private MetricsCollector metrics;
   private Profiler profiler;
   private WebCrawlerSettings webCrawlerSettings;
   /**
    * Assigned only in the constructor, because this class offers no setter for it.
    */
   private CrawlRulesService crawlRulesService;
   /**
    * Every service receives the same AppContext and nothing else. The fields built with new are
    * non-null once this finishes, while idGenerator holds whatever IdGenerator.create returns.
    */
   public ServiceRegistry(AppContext appContext) {
       // httpClient is built first, ahead of its place among the field declarations. Each
       // constructor call takes only the context and no other service, so reordering these lines
       // passes no service into another.
       this.httpClient = new HttpClient(appContext);
       this.networkClient = new NetworkClient(appContext);
       this.sessionStore = new SessionStore(appContext);
       this.userRepository = new UserRepository(appContext);
       this.imageLoader = new ImageLoader(appContext);
       this.logger = new Logger(appContext);
       this.configReader = new ConfigReader(appContext);
       this.eventBus = new EventBus(appContext);
       this.taskQueue = new TaskQueue(appContext);
       this.cacheManager = new CacheManager(appContext);
       this.fileStore = new ProcessMonitor(appContext);
       this.scheduler = new Scheduler(appContext);
       this.mailSender = new MailSender(appContext);
       this.textParser = new TextParser(appContext);
       this.jsonMapper = new JsonMapper(appContext);
       this.dateFormatter = new DateFormatter(appContext);
       // The field and its getter use the KeyHasher type, while the concrete object is a
       // DefaultKeyHasher. Through setKeyHasher a caller can put in any other KeyHasher without
       // changing the getter's signature.
       this.keyHasher = new DefaultKeyHasher(appContext);
       this.pathResolver = new PathResolver(appContext);
       this.cdlcSettings = new CdlcSettingsStore(appContext);
       // Built through a static factory rather than new, so the type of the returned object
       // depends on IdGenerator.create.
       this.idGenerator = IdGenerator.create(appContext);
       this.xmlParser = new XmlParser(appContext);
       this.notifier = new Notifier(appContext);
       this.pluginConfigStore = new PluginConfigStore(appContext);
       this.clock = new Clock(appContext);
       this.fileWatcher = new FileWatcher(appContext);
       this.compressor = new Compressor(appContext);
       this.encryptor = new Encryptor(appContext);
       this.cipher = new Cipher(appContext);
       this.tokenIssuer = new TokenIssuer(appContext);
       this.cacheService = new CacheService(appContext);
       this.metrics = new MetricsCollector(appContext);
       this.profiler = new Profiler(appContext);
       this.webCrawlerSettings = new WebCrawlerSettings(appContext);
       // The concrete CrawlRulesImpl is fixed here and exposed only as CrawlRulesService. Because
       // there is no setter, choosing a different implementation means changing this line or
       // building a new registry.
       this.crawlRulesService = new CrawlRulesImpl(appContext);
   }

   public NetworkClient getNetworkClient() {
      return networkClient;
   }

   /**
    * Each setter in this class follows the same rule. It overwrites the field with no null check,
    * so passing null makes the matching getter return null. Any object that already fetched the
    * previous instance keeps using it, because the setter only changes what later getter calls
    * return.
    */
   public void setNetworkClient(NetworkClient networkClient) {
      this.networkClient = networkClient;
   }

   public SessionStore getSessionStore() {
      return sessionStore;
   }

   public void setSessionStore(SessionStore value) {
      this.sessionStore = value;
   }

   public UserRepository getUserRepository() {
      return userRepository;
   }

   public void setUserRepository(UserRepository userRepository) {
      this.userRepository = userRepository;
   }

   public ImageLoader getImageLoader() {
      return imageLoader;
   }

   public void setImageLoader(ImageLoader imageLoader) {
      this.imageLoader = imageLoader;
   }

   public Logger getLogger() {
      return logger;
   }

   public void setLogger(Logger value) {
      this.logger = value;
   }

   public ConfigReader getConfigReader() {
      return configReader;
   }

   public void setConfigReader(ConfigReader value) {
      this.configReader = value;
   }

   public EventBus getEventBus() {
      return eventBus;
   }

   public void setEventBus(EventBus value) {
      this.eventBus = value;
   }

   public TaskQueue getTaskQueue() {
      return taskQueue;
   }

   public void setTaskQueue(TaskQueue taskQueue) {
      this.taskQueue = taskQueue;
   }

   /**
    * cacheManager and cacheService are separate fields, each built from the context. Replacing one
    * through its setter leaves the other untouched, so code that reads both can end up with a mix
    * of old and new instances.
    */
   public CacheManager getCacheManager() {
      return cacheManager;
   }

   public void setCacheManager(CacheManager cacheManager) {
      this.cacheManager = cacheManager;
   }

   public FileStore getFileStore() {
      return fileStore;
   }

   public void setFileStore(FileStore value) {
      this.fileStore = value;
   }

   public Scheduler getScheduler() {
      return scheduler;
   }

   public void setScheduler(Scheduler scheduler) {
      this.scheduler = scheduler;
   }

   public MailSender getMailSender() {
      return mailSender;
   }

   public void setMailSender(MailSender value) {
      this.mailSender = value;
   }

   public TextParser getTextParser() {
      return textParser;
   }

   public void setTextParser(TextParser textParser) {
      this.textParser = textParser;
   }

   public JsonMapper getJsonMapper() {
      return jsonMapper;
   }

   public void setJsonMapper(JsonMapper value) {
      this.jsonMapper = value;
   }

   public DateFormatter getDateFormatter() {
      return dateFormatter;
   }

   public void setDateFormatter(DateFormatter value) {
      this.dateFormatter = value;
   }

   public KeyHasher getKeyHasher() {
      return keyHasher;
   }

   public void setKeyHasher(KeyHasher keyHasher) {
      this.keyHasher = keyHasher;
   }

   public PathResolver getPathResolver() {
      return pathResolver;
   }

   public void setPathResolver(PathResolver value) {
      this.pathResolver = value;
   }

   public CdlcSettingsStore getCdlcSettings() {
      return cdlcSettings;
   }

   public void setCdlcSettings(CdlcSettingsStore cdlcSettings) {
      this.cdlcSettings = cdlcSettings;
   }

   public IdGenerator getIdGenerator() {
      return idGenerator;
   }

   public void setIdGenerator(IdGenerator value) {
      this.idGenerator = value;
   }

   /**
    * Returns the instance built first in the constructor, or whatever setHttpClient last stored.
    * networkClient is a separate object and does not follow changes to this one.
    */
   public HttpClient getHttpClient() {
      return httpClient;
   }

   public void setHttpClient(HttpClient value) {
      this.httpClient = value;
   }

   public XmlParser getXmlParser() {
      return xmlParser;
   }

   public void setXmlParser(XmlParser xmlParser) {
      this.xmlParser = xmlParser;
   }

   public Notifier getNotifier() {
      return notifier;
   }

   public void setNotifier(Notifier notifier) {
      this.notifier = notifier;
   }

   public PluginConfigStore getPluginConfigStore() {
      return pluginConfigStore;
   }

   public void setPluginConfigStore(PluginConfigStore value) {
      this.pluginConfigStore = value;
   }

   public Clock getClock() {
      return clock;
   }

   /**
    * Swapping the clock reaches only code that asks the registry for it after this call. Services
    * built in the constructor were given the context, not this Clock, by the calls shown here.
    */
   public void setClock(Clock value) {
      this.clock = value;
   }

   public FileWatcher getFileWatcher() {
      return fileWatcher;
   }

   public void setFileWatcher(FileWatcher value) {
      this.fileWatcher = value;
   }

   public Compressor getCompressor() {
      return compressor;
   }

   public void setCompressor(Compressor value) {
      this.compressor = value;
   }

   public Encryptor getEncryptor() {
      return encryptor;
   }

   public void setEncryptor(Encryptor value) {
      this.encryptor = value;
   }

   /**
    * Cipher and Encryptor are distinct fields with their own setters. Replacing one does not
    * replace the other.
    */
   public Cipher getCipher() {
      return cipher;
   }

   public void setCipher(Cipher value) {
      this.cipher = value;
   }

   public TokenIssuer getTokenIssuer() {
      return tokenIssuer;
   }

   public void setTokenIssuer(TokenIssuer value) {
      this.tokenIssuer = value;
   }

   public CacheService getCacheService() {
      return cacheService;
   }

   public void setCacheService(CacheService value) {
      this.cacheService = value;
   }

   public MetricsCollector getMetrics() {
      return metrics;
   }

   /**
    * The field is named metrics but typed MetricsCollector, so this setter and getMetrics are the
    * pair to use. There is no getMetricsCollector.
    */
   public void setMetrics(MetricsCollector value) {
      this.metrics = value;
   }

   public Profiler getProfiler() {
      return profiler;
   }

   public void setProfiler(Profiler value) {
      this.profiler = value;
   }

   public WebCrawlerSettings getWebCrawlerSettings() {
      return webCrawlerSettings;
   }

   /**
    * Replaces the settings object only for later readers. crawlRulesService was built from the
    * context alone, not from this object, so it is not rebuilt here.
    */
   public void setWebCrawlerSettings(WebCrawlerSettings value) {
      this.webCrawlerSettings = value;
   }

   /**
    * This is the only accessor for the crawl rules service. It always returns the CrawlRulesImpl
    * created in the constructor, because no method in this class assigns the field again.
    */
   public CrawlRulesService getCrawlRulesService() {
      return crawlRulesService;
   }
}
