/*
 * Holds a page of documents for a listing view together with its totals: the document count, the
 * last and current page numbers, and the rows in two forms, a typed DocumentItem list and a list
 * of generic key-value maps. It has no Jackson annotations, and every setter stores its argument
 * as given.
 */
package com.dalteria.api.web.ui.collection;

import java.util.List;
import java.util.Map;

public class DocumentListItem {
    private long totalDocuments;
    private long lastPage;
    private long currentPage;
    private List<DocumentItem> documentItem;
    /**
     * Untyped rows, and like the typed list they are kept by reference, so later changes by the
     * caller show through.
     */
    private List<Map<String, Object>> dataItem;
    private String nameField;

    public List<Map<String, Object>> getDataItem() {
        return dataItem;
    }

    public void setDataItem(List<Map<String, Object>> dataItem) {
        this.dataItem = dataItem;
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    public void setTotalDocuments(long totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    public long getLastPage() {
        return lastPage;
    }

    public void setLastPage(long lastPage) {
        this.lastPage = lastPage;
    }

    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public List<DocumentItem> getDocumentItem() {
        return documentItem;
    }

    public void setDocumentItem(List<DocumentItem> documentItem) {
        this.documentItem = documentItem;
    }

    public String getNameField() {
        return nameField;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

}
