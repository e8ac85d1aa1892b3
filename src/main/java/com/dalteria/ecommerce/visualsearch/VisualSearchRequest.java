package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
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

    /**
     * Response from the visual deconstruction endpoint.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DeconstructResponse(@JsonProperty("success") boolean success, @JsonProperty("mode") String mode, @JsonProperty("imageDescription") String imageDescription, @JsonProperty("collection") String collection, @JsonProperty("itemCount") int itemCount, @JsonProperty("items") List<DeconstructedItem> items) {
    }

    /**
     * Represents a single detected item in a look/outfit.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DeconstructedItem(@JsonProperty("index") int index, @JsonProperty("itemType") String itemType, @JsonProperty("description") String description, @JsonProperty("resultCount") int resultCount, @JsonProperty("products") List<ProductResult> products) {
    }

    /**
     * Represents a single product result.
     *
     * Key fields:
     * - entityId: Reference ID for product lookup/recommendation
     * - name, description: Product details
     * - imageUrl, productUrl: Links for visualization and purchase
     * - price: Displayed price
     * - features: Specific product capabilities
     * - useCases: Occasions/requirements the product fits
     * - score: Relevance/similarity score for ranking
     * - recommendationType: Kind of recommendation
     * - reason: Human-readable explanation of the recommendation
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ProductResult(@JsonProperty("entityId") String entityId, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("productUrl") String productUrl, @JsonProperty("price") Double price, @JsonProperty("salePrice") Double salePrice, @JsonProperty("currency") String currency, @JsonProperty("rating") Double rating, @JsonProperty("reviewCount") Integer reviewCount, @JsonProperty("brand") String brand, @JsonProperty("features") List<String> features, @JsonProperty("useCases") List<String> useCases, @JsonProperty("score") double score, @JsonProperty("recommendationType") String recommendationType, @JsonProperty("reason") String reason) {
    }

    /**
     * Response from the visual search endpoint.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record VisualSearchResponse(@JsonProperty("success") boolean success, @JsonProperty("mode") String mode, @JsonProperty("imageDescription") String imageDescription, @JsonProperty("collection") String collection, @JsonProperty("totalResults") int totalResults, @JsonProperty("queryIntent") String queryIntent, @JsonProperty("explanation") String explanation, @JsonProperty("products") List<ProductResult> products) {
    }
}
