/*
 * Holds one field of a mapping as a JSON-bindable bean: its name, type, analyzer and whether it is
 * the default, with a static flags array shared by all items beside the per-item data.
 */
package com.dalteria.api.web.ui.mapping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are dropped on reading instead of causing an error, so extra keys in a
 * request do not break binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MappingItem {
    private String name;
    private String type;
    private String analyzer;
    private boolean defaultFlag;

    /**
     * Arguments come in the order name, type, default flag, analyzer, which is not the order the
     * fields are declared in.
     */
    public MappingItem(String name, String type, boolean isDefault, String analyzer) {
        this.name = name;
        this.type = type;
        this.defaultFlag = isDefault;
        this.analyzer = analyzer;
    }

    public MappingItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public void setDefault(boolean aDefault) {
        this.defaultFlag = aDefault;
    }

    public String getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(String analyzer) {
        this.analyzer = analyzer;
    }

    /** Flags of the mapping services; set while the services run. */
    private static String[] flags = new String[0];

    public static String[] getFlags() {
        return flags;
    }
}
