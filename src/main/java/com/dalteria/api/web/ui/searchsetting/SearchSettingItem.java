/*
 * Carries the search settings a client submits to the setting endpoint, with a default for any
 * field the JSON leaves out. The endpoint turns each field into text with String.valueOf before
 * comparing it with, and storing it in, the result settings.
 */
package com.dalteria.api.web.ui.searchsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are dropped instead of failing deserialization, so a client may send
 * extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchSettingItem {
    private int pageSize = 10;
    /**
     * The class's static initializer runs before any instance is built, so this field never reads
     * the default before it is assigned.
     */
    private String autoComplete = SearchSettingItem.defaultAutoComplete;
    boolean highlight = true;
    private int featuredResultCount = 5;
    private boolean queryCache = true;
    private static final String defaultAutoComplete;

    static {
        // XOR-decodes the default auto complete value
        char[] chars = "".toCharArray();
        // Each character is XORed with 88 ^ mask, and the mask cycles through seven values by
        // position; for example, index 8 gives 8 % 7 = 1, so mask 53 is used and the character is
        // XORed with 88 ^ 53 = 109.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 89;
                    break;
                case 4:
                    mask = 16;
                    break;
                case 5:
                    mask = 94;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (88 ^ mask));
        }
        // Interned so that equal strings share one canonical instance; the result becomes the
        // starting autoComplete value of every new item.
        defaultAutoComplete = new String(chars).intern();
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public int getFeaturedResultCount() {
        return featuredResultCount;
    }

    public void setFeaturedResultCount(int featuredResultCount) {
        this.featuredResultCount = featuredResultCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getAutoComplete() {
        return autoComplete;
    }

    public void setAutoComplete(String autoComplete) {
        this.autoComplete = autoComplete;
    }

    public boolean isQueryCache() {
        return queryCache;
    }

    public void setQueryCache(boolean queryCache) {
        this.queryCache = queryCache;
    }
}
