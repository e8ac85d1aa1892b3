/*
 * Holds the parameters of one collection query as a Jackson-mapped bean. Unknown JSON properties
 * are ignored when reading, and null fields (siteId, query) are left out when writing; the int
 * fields are always written.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlfrescoItem {

    private int collectionId;
    private String siteId;
    private String query;
    /**
     * Defaults to 0 when absent from the JSON, since it is a primitive int.
     */
    private int skipCount;

    /**
     * Jackson uses this no-argument constructor before calling the setters.
     */
    public AlfrescoItem() {

    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }
}
