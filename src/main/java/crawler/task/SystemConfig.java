/*
 * Holds the settings loaded from the system properties file in a lazily created singleton and
 * exposes typed getters with defaults. Every getter goes through getProperty, which returns an
 * empty string for a missing key, so the defaulting getters treat absent and empty values alike as
 * unset. setProperty changes only the in-memory copy until save writes it back.
 */
package crawler.task;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class SystemConfig {
    public final static String SYSTEM_PROPERTIES_PATH = "/system.properties";

    /**
     * Initialised here so that a failed load in the constructor still leaves an empty Properties,
     * and every getter falls back to its default or to an empty string.
     */
    private Properties properties = new Properties();
    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it in the unsynchronized first check.
     */
    private static volatile SystemConfig instance = null;

    // 私有化构造方法
    private SystemConfig() {
        try {
            this.properties = PropertiesUtil.load(SYSTEM_PROPERTIES_PATH);
        } catch (IOException e) {
            ErrorLogger.logError(e);
        }
    }

    // 双重检验锁，安全加载单例实例模式
    public static SystemConfig getInstance() {
        if (instance == null) {
            synchronized (SystemConfig.class) {
                if (instance == null) {
                    instance = new SystemConfig();
                }
            }
        }
        return instance;
    }

    public int getQueueCacheSize() {
        String value = this.getProperty("queue.cache.size");
        if (value != null && !"".equals(value)) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException; the same
            // holds for every numeric getter below.
            return Integer.parseInt(value);
        }
        return 1000;
    }

    public int getUrlFetchExceptionTimes() {
        String value = this.getProperty("url.fetch.exception.times");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 1;
    }

    public int getUrlFetchRedirectsTimes() {
        String value = this.getProperty("url.fetch.redirects.times");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 15;
    }

    public int getUrlFetchTimeout() {
        String value = this.getProperty("url.fetch.timeout");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 60;
    }

    public String getUrlFetchEncoding() {
        String value = this.getProperty("url.fetch.encoding");
        if (value != null && !"".equals(value)) {
            return value;
        }
        return "UTF-8";
    }

    public int getUrlExceptionFetchTimes() {
        String value = this.getProperty("url.exception.fetch.times");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 2;
    }

    public int getRedirectsTimes() {
        String value = this.getProperty("redirects.times");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 15;
    }

    public int getFileDownloadRetryTimes() {
        String value = this.getProperty("file.download.rety.times");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 3;
    }

    public int getQueueShutdownTimeout() {
        String value = this.getProperty("queue.shutdown.timeout");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 10;
    }

    public int getDbRemoveLimit() {
        String value = this.getProperty("db.remove.limit");
        if (value != null && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return 1000;
    }

    /**
     * Returns an empty string rather than null when system.env is unset, as do the other getters
     * without a default.
     */
    public String getSystemEnv() {
        return this.getProperty("system.env");
    }

    public String getQueueStore() {
        return this.getProperty("queue.store");
    }

    public Map<String, String> getQueueStoreRedis() {
        String value = this.getProperty("queue.store.redis");
        if (value != null && !"".equals(value)) {
            // Only the first comma-separated entry is used, split at ':' into host and port:
            // "host1:6379,host2:6380" gives ip host1 and port 6379. An entry without ':' throws
            // ArrayIndexOutOfBoundsException.
            String[] cfg = value.split(",");
            for (String c : cfg) {
                String[] tmp = c.split(":");
                Map<String, String> map = new HashMap<String, String>();
                map.put("queue.store.redis.ip", tmp[0]);
                map.put("queue.store.redis.port", tmp[1]);
                return map;
            }
        }
        // null means no value is configured.
        return null;
    }

    public Map<String, String> getQueueStoreActiveMq() {
        // Wraps the whole raw value under its own key, and returns null when the setting is unset.
        Map<String, String> map = null;
        String value = this.getProperty("queue.store.activeMQ");
        if (value != null && !"".equals(value)) {
            map = new HashMap<String, String>();
            map.put("queue.store.activeMQ", value);
        }
        return map;
    }

    public String getSystemCache() {
        return this.getProperty("system.cache");
    }

    public Map<String, String> getSystemCacheRedis() {
        String value = this.getProperty("system.cache.redis");
        if (value != null && !"".equals(value)) {
            // Parses the same way as getQueueStoreRedis: the first entry only, with the host
            // before ':' and the port after it.
            String[] cfg = value.split(",");
            for (String c : cfg) {
                String[] tmp = c.split(":");
                Map<String, String> map = new HashMap<String, String>();
                map.put("system.cache.redis.ip", tmp[0]);
                map.put("system.cache.redis.port", tmp[1]);
                return map;
            }
        }
        return null;
    }

    public Map<String, String> getProxoolConfig() {
        Map<String, String> map = new HashMap<String, String>();
        // Maps the queue settings onto keys prefixed with jdbc-0; unset settings are stored as
        // empty strings rather than left out.
        map.put("jdbc-0.proxool.alias", this.getProperty("queue.proxool.alias"));
        map.put("jdbc-0.proxool.driver-url", this.getProperty("queue.proxool.driver-url"));
        map.put("jdbc-0.user", this.getProperty("queue.user"));
        map.put("jdbc-0.password", this.getProperty("queue.password"));
        map.put("jdbc-0.proxool.maximum-connection-count", this.getProperty("queue.proxool.maximum-connection-count"));
        map.put("jdbc-0.proxool.minimum-connection-count", this.getProperty("queue.proxool.minimum-connection-count"));
        map.put("jdbc-0.proxool.simultaneous-build-throttle", this.getProperty("queue.proxool.simultaneous-build-throttle"));
        map.put("jdbc-0.table", this.getProperty("queue.table"));

        return map;
    }

    public String getBasePath() {
        return this.getProperty("base.path");
    }


    public String getContextPath() {
        return this.getProperty("context.path");
    }


    public Properties getProperties() {
        return this.properties;
    }


    public String getProperty(String key) {
        // A missing key yields an empty string instead of null, so callers never receive null from
        // this method.
        Object obj = this.properties.get(key);
        if (obj == null)  {
            return "";
        }
        return obj.toString();
    }


    public void setProperty(String key, String value) {
        this.properties.put(key, value);
    }


    public void save() {
        // Writes the current in-memory properties, including any setProperty changes, back to the
        // same path.
        PropertiesUtil.store(SYSTEM_PROPERTIES_PATH, this.properties);
    }


    public String getHttpRequestMethod() {
        return this.getProperty("http.request.method");
    }


    public String getHttpRequestCharset() {
        return this.getProperty("http.request.charset");
    }


    public String getHttpRequestUserAgent() {
        return this.getProperty("http.request.userAgent");
    }


    public String getDatePattern() {
        String value = this.getProperty("date.pattern");
        if (value != null && !"".equals(value)) {
            return value;
        }
        return "yyyy-MM-dd HH:mm:ss";
    }


    public Map<String, String> getDefaultHeaders() {
        // LinkedHashMap keeps the headers in the order they appear in the setting.
        Map<String, String> map = new LinkedHashMap<String, String>();
        String value = this.getProperty("http.request.headers");
        if (value != null && !"".equals(value)) {
            // Expects one name:value header per line. Lines with no ':' or with ':' at position 0
            // are skipped, both parts are trimmed, and a repeated name keeps its last value:
            // "Accept: text/html" gives Accept mapped to text/html.
            for (String line : value.split("\n")) {
                int i = line.indexOf(':');
                if (i > 0) {
                    map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        }
        return map;
    }


}
