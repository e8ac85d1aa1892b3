/*
 * Carries one page of node results together with the paging figures a client needs to show that
 * page and to know how many pages remain. It is a plain mutable bean, filled either through the
 * full constructor or through the no-argument constructor and then the setters.
 */
package com.dalteria.vfs.api.dto.response;

import java.util.List;

/** Paginated list response envelope. */
public class VfsListResponse {

    /**
     * Count across all pages, held as a long so it is not bounded by the int page fields.
     */
    private long total;
    private int currentPage;
    private int lastPage;
    private int pageSize;
    private List<VfsNodeDTO> items;

    /**
     * Leaves every field at its default, with items null and the numbers 0, until the setters run.
     */
    public VfsListResponse() {}

    public VfsListResponse(long total, int currentPage, int lastPage,
                           int pageSize, List<VfsNodeDTO> items) {
        this.total = total;
        this.currentPage = currentPage;
        this.lastPage = lastPage;
        this.pageSize = pageSize;
        // The list reference is stored as given, not copied, so later changes to the caller's list
        // show in this response.
        this.items = items;
    }

    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }

    public int getCurrentPage() { return currentPage; }
    public void setCurrentPage(int currentPage) { this.currentPage = currentPage; }

    public int getLastPage() { return lastPage; }
    public void setLastPage(int lastPage) { this.lastPage = lastPage; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public List<VfsNodeDTO> getItems() { return items; }
    public void setItems(List<VfsNodeDTO> items) { this.items = items; }
}
