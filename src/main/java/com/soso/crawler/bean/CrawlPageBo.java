/*
 * Mutable serializable bean whose fields all start null and change only through the two-argument
 * constructor or the setters; no method checks, converts or copies a value. Its rule fields have
 * the same names and String types as fields of the rules record, so the two can be paired by name.
 */
package com.soso.crawler.bean;

import java.io.Serializable;

/**
 * One extraction rule of a page group (key = rule name, value unused) and one extracted cell of a row
 * (key = rule name, value = text). The rule properties are those of Crawler_DataRulesTable:
 * searchMode csspath|xpath|regex|string|label, selectExpress, selectType text|html|outerHtml,
 * selectAttr, labelType ("1" data field, "2" link label / system variable), labelCombination with ${name},
 * defaultValue, isCantNull, isTemp, excludeTags.
 */
public class CrawlPageBo implements Serializable {

    /**
     * Fixed at 1, so a serialized instance stays readable after compatible field changes; change
     * it when a field change breaks the old serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Neither constructor sets it; it stays null unless setId is called.
     */
    private Long id;
    private String key;
    private String value;
    private String labelType;
    private String searchMode;
    private String selectExpress;
    private String selectType;
    private String selectAttr;
    private String labelCombination;
    private String defaultValue;
    /**
     * isCantNull and isTemp are strings, not booleans; compare them with the literal on the left
     * of equals, because either may be null.
     */
    private String isCantNull;
    private String isTemp;
    private String[] excludeTags;

    public CrawlPageBo() {
    }

    /**
     * Sets only key and value; id and every rule property stay null.
     */
    public CrawlPageBo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }

    public String getSelectExpress() {
        return selectExpress;
    }

    public void setSelectExpress(String selectExpress) {
        this.selectExpress = selectExpress;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getSelectAttr() {
        return selectAttr;
    }

    public void setSelectAttr(String selectAttr) {
        this.selectAttr = selectAttr;
    }

    public String getLabelCombination() {
        return labelCombination;
    }

    public void setLabelCombination(String labelCombination) {
        this.labelCombination = labelCombination;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getIsCantNull() {
        return isCantNull;
    }

    public void setIsCantNull(String isCantNull) {
        this.isCantNull = isCantNull;
    }

    public String getIsTemp() {
        return isTemp;
    }

    public void setIsTemp(String isTemp) {
        this.isTemp = isTemp;
    }

    /**
     * Returns the stored array itself, not a copy, so edits through it change this object.
     */
    public String[] getExcludeTags() {
        return excludeTags;
    }

    /**
     * Keeps the caller's array by reference; null is accepted.
     */
    public void setExcludeTags(String[] excludeTags) {
        this.excludeTags = excludeTags;
    }

}
