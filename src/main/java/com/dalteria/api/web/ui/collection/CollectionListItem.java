/*
 * Wraps one page of collections together with paging numbers: the total count, the current page
 * and the last page. Jackson skips unknown keys. The numbers and the list are set independently,
 * so nothing here keeps the list size and page values consistent with one another.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionListItem {

    private int totalCollections;
    private int lastPage;
    private int currentPage;
    /**
     * Null when absent, not an empty list.
     */
    private List<CollectionItem> collectionItem;

    public int getTotalCollections() {
        return totalCollections;
    }

    public void setTotalCollections(int totalCollections) {
        this.totalCollections = totalCollections;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public List<CollectionItem> getCollectionItem() {
        return collectionItem;
    }

    public void setCollectionItem(List<CollectionItem> collectionItem) {
        this.collectionItem = collectionItem;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }
}
