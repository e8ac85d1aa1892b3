package com.dalteria.vfs.model;

import java.util.List;

/**
 * Immutable page of VFS metadata nodes.
 */
public class VfsPage {

    /** Nodes on this page. */
    private final List<VfsNode> items;

    /** Total nodes matching the query. */
    private final long total;

    /** One-based page number. */
    private final int page;

    /** Page size. */
    private final int pageSize;

    /**
     * Creates an immutable VFS page.
     *
     * @param items page items
     * @param total total hits
     * @param page one-based page number
     * @param pageSize page size
     */
    public VfsPage(List<VfsNode> items, long total, int page, int pageSize) {
        this.items = items;
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
    }

    /**
     * Returns page items.
     *
     * @return nodes
     */
    public List<VfsNode> getItems() {
        return items;
    }

    /**
     * Returns total matching nodes.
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

    /**
     * Returns last page number.
     *
     * @return last page
     */
    public int getLastPage() {
        if (pageSize <= 0) {
            return 1;
        }
        return (int) Math.max(1L, (total + pageSize - 1L) / pageSize);
    }
}
