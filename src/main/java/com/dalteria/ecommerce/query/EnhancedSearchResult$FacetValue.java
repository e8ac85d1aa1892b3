package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$FacetValue(@JsonProperty("value") String value, @JsonProperty("count") int count, @JsonProperty("selected") boolean selected) {
}
