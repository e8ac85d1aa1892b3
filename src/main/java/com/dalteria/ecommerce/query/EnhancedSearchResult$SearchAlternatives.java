package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$SearchAlternatives(@JsonProperty("ifBudgetFlexible") List<EnhancedSearchResult$AlternativeProduct> ifBudgetFlexible, @JsonProperty("ifSizeFlexible") List<EnhancedSearchResult$AlternativeProduct> ifSizeFlexible, @JsonProperty("ifFeatureFlexible") List<EnhancedSearchResult$AlternativeProduct> ifFeatureFlexible, @JsonProperty("relaxedSearch") List<EnhancedSearchResult$AlternativeProduct> relaxedSearch, @JsonProperty("suggestions") List<String> suggestions) {
   public static EnhancedSearchResult$SearchAlternatives empty() {
      return new EnhancedSearchResult$SearchAlternatives(List.of(), List.of(), List.of(), List.of(), List.of());
   }

   public static EnhancedSearchResult$SearchAlternatives$Builder builder() {
      return new EnhancedSearchResult$SearchAlternatives$Builder();
   }
}
