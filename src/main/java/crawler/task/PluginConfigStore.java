/*
 * Wraps the configuration store taken from the application context and scopes every read, write,
 * check, removal and clear to one fixed namespace. The store is passed to the parent class in the
 * constructor and reached through getStore.
 */
package crawler.task;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>配置参数存储</p>
 */
public final class PluginConfigStore extends AbstractConfigStore {

    public PluginConfigStore(AppContext host) {
        super(host.getConfigStore());
    }

    public String getValue(String key) {
        return getStore().getValue(getNamespace(), key);
    }

    /**
     * A null map writes nothing. Each Integer is turned into text with String.valueOf, so 5
     * becomes "5" and a null value becomes the text "null", and all entries go to the store in one
     * call.
     */
    public void setValues(Map<String, Integer> values) {
        if (values == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String key : values.keySet()) {
            map.put(key, String.valueOf(values.get(key)));
        }
        getStore().setValues(getNamespace(), map);
    }

    public void setValue(String key, String value) {
        getStore().setValue(getNamespace(), key, value);
    }

    public boolean hasValue(String key) {
        return getStore().hasValue(getNamespace(), key);
    }

    public void removeValue(String key) {
        getStore().removeValue(getNamespace(), key);
    }

    public void clearAll() {
        getStore().clearAll(getNamespace());
    }

    public boolean isEmpty() {
        return getStore().isEmpty(getNamespace());
    }

    @Override
    public String getNamespace() {
        return CrawlerSettingKey.PC.name();
    }

}
