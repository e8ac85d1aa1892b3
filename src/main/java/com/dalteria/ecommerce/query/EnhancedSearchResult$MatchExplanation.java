package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$MatchExplanation(@JsonProperty("summary") String summary, @JsonProperty("matchedConstraints") List<EnhancedSearchResult$ConstraintMatch> matchedConstraints, @JsonProperty("partialMatches") List<EnhancedSearchResult$ConstraintMatch> partialMatches, @JsonProperty("unmetConstraints") List<EnhancedSearchResult$ConstraintMatch> unmetConstraints, @JsonProperty("kgInsights") List<String> kgInsights, @JsonProperty("overallFit") String overallFit) {
   public static EnhancedSearchResult$MatchExplanation$Builder builder() {
      return new EnhancedSearchResult$MatchExplanation$Builder();
   }
}
