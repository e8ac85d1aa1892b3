package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.index.SBLogger;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VisualSearchRequest {

    // Base64-encoded image data
    @JsonProperty("imageBase64")
    private String imageBase64;

    // URL of the image to analyze
    @JsonProperty("imageUrl")
    private String imageUrl;

    // Collection name containing products
    @JsonProperty("collection")
    private String collection;

    // Visual search mode
    @JsonProperty("mode")
    private String mode;

    // Maximum number of results to return
    @JsonProperty("limit")
    private int limit = 10;

    // Optional occasion context
    @JsonProperty("occasion")
    private String occasion;

    private static SBLogger[] loggers;
    static {
        // The field has no initializer, so this check always passes at class load and leaves an
        // array of two null slots.
        if (VisualSearchRequest.getLoggers() == null) {
            VisualSearchRequest.setLoggers(new SBLogger[2]);
        }
    }

    // Getters and Setters

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Stored as given, zero or negative included; a request that omits "limit" keeps the default
     * of 10.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }

    /**
     * Replaces the one array shared by all instances.
     */
    public static void setLoggers(SBLogger[] loggers) {
        VisualSearchRequest.loggers = loggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
