/*
 * Carries a tabular preview as JSON: a header list, rows as string-to-string maps, a row count and
 * a size string. Each of these is set and read on its own, and unknown properties are ignored on
 * read.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PreviewItem {
    private List<String> headers;
    private List<Map<String, String>> value;
    /**
     * Being a primitive int, it reads as 0 when the JSON omits it; nothing here ties it to the
     * number of entries in value.
     */
    private int totalRows;
    private String size;

    public PreviewItem() {
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
