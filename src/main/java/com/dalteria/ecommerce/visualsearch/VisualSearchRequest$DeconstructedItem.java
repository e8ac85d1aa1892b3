package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents a single detected item in a look/outfit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VisualSearchRequest$DeconstructedItem(@JsonProperty("index") int index, @JsonProperty("itemType") String itemType, @JsonProperty("description") String description, @JsonProperty("resultCount") int resultCount, @JsonProperty("products") List<VisualSearchRequest$ProductResult> products) {
}
