package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from the visual search endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VisualSearchRequest$VisualSearchResponse(@JsonProperty("success") boolean success, @JsonProperty("mode") String mode, @JsonProperty("imageDescription") String imageDescription, @JsonProperty("collection") String collection, @JsonProperty("totalResults") int totalResults, @JsonProperty("queryIntent") String queryIntent, @JsonProperty("explanation") String explanation, @JsonProperty("products") List<VisualSearchRequest$ProductResult> products) {
}
