package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DrupalItem - Represents configuration for a Drupal collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DrupalItem {

    private int collectionId;
    private String query;
    private String contentType;
    private int offset;

    /**
     * @return the collection ID associated with this Drupal configuration.
     */
    public int getCollectionId() {
        return collectionId;
    }

    /**
     * Set collection ID associated with this config.
     */
    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * @return the query string.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Set query string.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @return the content type.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Set content type.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the offset.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Set offset value.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
