package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
public record VisualSearchRequest$ProductResult(@JsonProperty("entityId") String entityId, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("productUrl") String productUrl, @JsonProperty("price") Double price, @JsonProperty("salePrice") Double salePrice, @JsonProperty("currency") String currency, @JsonProperty("rating") Double rating, @JsonProperty("reviewCount") Integer reviewCount, @JsonProperty("brand") String brand, @JsonProperty("features") List<String> features, @JsonProperty("useCases") List<String> useCases, @JsonProperty("score") double score, @JsonProperty("recommendationType") String recommendationType, @JsonProperty("reason") String reason) {
}
