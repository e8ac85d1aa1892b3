/*
 * Holds the filter, paging and sort options of a document listing request that Jackson binds from
 * JSON, ignoring unknown properties on read and leaving null fields out on write. A static
 * initializer builds a two-entry table of default strings once, when the class loads, and the
 * no-argument constructor copies those into the sort field and sort order, so every instance
 * starts with the same sort defaults before any setter runs. Page starts at 1 and size at 20,
 * setSize caps the size at 100, and every other setter stores its argument unchanged.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentFilterRequest {

    /**
     * Defaults to 0 when the JSON omits it, since it is a primitive int, and nothing in this class
     * rejects that value.
     */
    private int collectionId;
    private int page = 1;
    private int size = 20;
    private String query;
    private String urlPrefix;
    /**
     * Date bounds are kept as raw strings, with no parsing or format check in this class.
     */
    private String indexDateFrom;
    private String indexDateTo;
    private String lastModifiedFrom;
    private String lastModifiedTo;
    private String contentType;
    /**
     * Boolean wrappers, unlike the primitive flags below, can stay null when a request leaves them
     * out, and NON_NULL then drops them from serialized output.
     */
    private Boolean approved;
    private Boolean needsReview;
    private Boolean hasKgData;
    private String sortField;
    private String sortOrder;
    private boolean includeContent;
    private boolean includeMetadata;

    /**
     * Filled once by the static initializer below: index 0 feeds sortField and index 1 feeds
     * sortOrder in the constructor.
     */
    private static final String[] defaultSortValues;

    // Decodes the obfuscated default values used by the constructor.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int offset = -1;
        // Reads the source string as a run of chunks: the first chunk's length is the initial
        // chunkLength, and after each chunk the character at the new offset gives the next chunk's
        // length, which offset++ then steps past; the loop ends once offset reaches the string's
        // length.
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int key = 69;
            // Each character is XORed with key ^ mask, and the mask cycles through seven values by
            // index % 7, so the same position in every chunk uses the same mask.
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Results are interned and stored in order, and count indexes straight into the
            // two-slot array.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        defaultSortValues = decoded;
    }

    /**
     * Starts includeContent false and includeMetadata true, so a request that omits these flags
     * still gets metadata but no content.
     */
    public DocumentFilterRequest() {
        this.sortField = defaultSortValues[0];
        this.sortOrder = defaultSortValues[1];
        this.includeContent = false;
        this.includeMetadata = true;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    /**
     * Caps only from above: setSize(250) stores 100 and setSize(50) stores 50, while zero or
     * negative values pass through unchanged.
     */
    public void setSize(int size) {
        this.size = Math.min(size, 100);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getIndexDateFrom() {
        return indexDateFrom;
    }

    public void setIndexDateFrom(String indexDateFrom) {
        this.indexDateFrom = indexDateFrom;
    }

    public String getIndexDateTo() {
        return indexDateTo;
    }

    public void setIndexDateTo(String indexDateTo) {
        this.indexDateTo = indexDateTo;
    }

    public String getLastModifiedFrom() {
        return lastModifiedFrom;
    }

    public void setLastModifiedFrom(String lastModifiedFrom) {
        this.lastModifiedFrom = lastModifiedFrom;
    }

    public String getLastModifiedTo() {
        return lastModifiedTo;
    }

    public void setLastModifiedTo(String lastModifiedTo) {
        this.lastModifiedTo = lastModifiedTo;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public Boolean getNeedsReview() {
        return needsReview;
    }

    public void setNeedsReview(Boolean needsReview) {
        this.needsReview = needsReview;
    }

    public Boolean getHasKgData() {
        return hasKgData;
    }

    public void setHasKgData(Boolean hasKgData) {
        this.hasKgData = hasKgData;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isIncludeContent() {
        return includeContent;
    }

    public void setIncludeContent(boolean includeContent) {
        this.includeContent = includeContent;
    }

    public boolean isIncludeMetadata() {
        return includeMetadata;
    }

    public void setIncludeMetadata(boolean includeMetadata) {
        this.includeMetadata = includeMetadata;
    }
}
