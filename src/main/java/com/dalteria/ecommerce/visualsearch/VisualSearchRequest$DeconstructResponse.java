package com.dalteria.ecommerce.visualsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from the visual deconstruction endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VisualSearchRequest$DeconstructResponse(@JsonProperty("success") boolean success, @JsonProperty("mode") String mode, @JsonProperty("imageDescription") String imageDescription, @JsonProperty("collection") String collection, @JsonProperty("itemCount") int itemCount, @JsonProperty("items") List<VisualSearchRequest$DeconstructedItem> items) {
}
