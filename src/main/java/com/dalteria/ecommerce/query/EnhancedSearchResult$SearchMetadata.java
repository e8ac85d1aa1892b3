package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$SearchMetadata(@JsonProperty("totalResults") int totalResults, @JsonProperty("returnedResults") int returnedResults, @JsonProperty("searchTimeMs") long searchTimeMs, @JsonProperty("queryType") String queryType, @JsonProperty("searchStrategy") String searchStrategy, @JsonProperty("filtersApplied") List<String> filtersApplied, @JsonProperty("constraintConfidence") double constraintConfidence) {
   public static EnhancedSearchResult$SearchMetadata$Builder builder() {
      return new EnhancedSearchResult$SearchMetadata$Builder();
   }
}
