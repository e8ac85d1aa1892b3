package com.dalteria.vfs.model;

import java.util.List;

/**
 * Immutable page of VFS search hits.
 */
public class VfsSearchPage {

    /** Search hits on this page. */
    private final List<VfsSearchHit> items;

    /** Page size. */
    private final int pageSize;

    /** One-based page number. */
    private final int page;

    /** Total hits matching the query. */
    private final long total;

    /**
     * Creates an immutable VFS search page.
     *
     * @param items page hits
     * @param total total hits
     * @param page one-based page number
     * @param pageSize page size
     */
    public VfsSearchPage(List<VfsSearchHit> items, long total, int page, int pageSize) {
        this.items = items;
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
    }

    /**
     * Returns page hits.
     *
     * @return search hits
     */
    public List<VfsSearchHit> getItems() {
        return items;
    }

    /**
     * Returns total matching hits.
     *
     * @return total hits
     */
    public long getTotal() {
        return total;
    }

    /**
     * Returns one-based page number.
     *
     * @return page number
     */
    public int getPage() {
        return page;
    }

    /**
     * Returns page size.
     *
     * @return page size
     */
    public int getPageSize() {
        return pageSize;
    }
}
