/*
 * Carries Confluence request or paging state for one collection: a collection id, a next value,
 * page and blog cursors, a space id and a query. Each constructor fills a different subset of
 * these fields, and Jackson leaves out null fields when writing the object and skips unknown keys
 * when reading it.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfluenceItem {
    /**
     * A primitive int, so NON_NULL never leaves it out; it is written as 0 when nothing set it.
     */
    private int collectionId;
    private String next;

    private String pageCursor;

    private String blogCursor;
    private String spaceId;

    private String query;

    public ConfluenceItem(int collectionId, String next, String pageCursor, String blogCursor, String spaceId, String query) {
        this.collectionId = collectionId;
        this.next = next;
        this.pageCursor = pageCursor;
        this.blogCursor = blogCursor;
        this.spaceId = spaceId;
        this.query = query;
    }

    public ConfluenceItem(String spaceId) {
        this.spaceId = spaceId;
    }

    public ConfluenceItem(String next, String pageCursor, String blogCursor) {
        this.next = next;
        this.pageCursor = pageCursor;
        this.blogCursor = blogCursor;
    }


    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * The cursor argument is stored in next, not in pageCursor or blogCursor; those stay null and
     * are therefore left out of the serialized output.
     */
    public ConfluenceItem(int collectionId, String cursor) {
        this.collectionId = collectionId;
        this.next = cursor;
    }

    /**
     * Jackson uses this no-argument constructor to create the object before calling setters when
     * reading JSON.
     */
    public ConfluenceItem() {
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getPageCursor() {
        return pageCursor;
    }

    public void setPageCursor(String pageCursor) {
        this.pageCursor = pageCursor;
    }

    public String getBlogCursor() {
        return blogCursor;
    }

    public void setBlogCursor(String blogCursor) {
        this.blogCursor = blogCursor;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
