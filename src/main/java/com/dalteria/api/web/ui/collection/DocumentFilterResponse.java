/*
 * Carries the result of a document filter call back to the client: a success flag and message,
 * paging totals, the collection's id and name, one page of document entries, and string-to-count
 * buckets in a nested type. Jackson ignores unknown properties when reading it and omits null
 * fields when writing it.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentFilterResponse {

    private boolean success;
    private String message;
    /**
     * The totals are long while currentPage and pageSize are int, so a total can exceed the int
     * range that a page index or page size uses.
     */
    private long totalDocuments;
    private int currentPage;
    private int pageSize;
    private long totalPages;
    private int collectionId;
    private String collectionName;
    private List<DocumentDetailItem> documents;
    private ContentTypeAggregation contentTypeAggregation;

    public DocumentFilterResponse() {
    }

    /**
     * Sets only the status pair, for replies with no results: the list and aggregation stay null
     * and are omitted, while the primitive counters still serialize as 0 because NON_NULL skips
     * only nulls.
     */
    public DocumentFilterResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    public void setTotalDocuments(long totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public List<DocumentDetailItem> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentDetailItem> documents) {
        this.documents = documents;
    }

    public ContentTypeAggregation getContentTypeAggregation() {
        return contentTypeAggregation;
    }

    public void setContentTypeAggregation(ContentTypeAggregation contentTypeAggregation) {
        this.contentTypeAggregation = contentTypeAggregation;
    }

    /**
     * Nested static type, so it can be built and deserialized without an outer instance, and its
     * map is stored and returned as the same reference, not copied.
     */
    public static class ContentTypeAggregation {

        private Map<String, Long> buckets;

        public Map<String, Long> getBuckets() {
            return buckets;
        }

        public void setBuckets(Map<String, Long> buckets) {
            this.buckets = buckets;
        }
    }
}
