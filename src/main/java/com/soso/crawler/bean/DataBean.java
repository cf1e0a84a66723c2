package com.soso.crawler.bean;

import java.io.Serializable;

/**
 * One field of a stored data row: name and value (rows are stored as JSON List&lt;List&lt;DataBean&gt;&gt;).
 */
public class DataBean implements Serializable {

    /**
     * Keep fixed so instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public DataBean() {
    }

    /**
     * Either field may be null; nothing here checks them.
     */
    public DataBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
