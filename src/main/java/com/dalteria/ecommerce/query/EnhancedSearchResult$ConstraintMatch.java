package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$ConstraintMatch(@JsonProperty("constraint") String constraint, @JsonProperty("type") String type, @JsonProperty("expected") String expected, @JsonProperty("actual") String actual, @JsonProperty("matched") boolean matched, @JsonProperty("details") String details) {
   public static EnhancedSearchResult$ConstraintMatch matched(String type, String constraint, String expected, String actual) {
      return new EnhancedSearchResult$ConstraintMatch(constraint, type, expected, actual, true, null);
   }

   public static EnhancedSearchResult$ConstraintMatch partial(String type, String constraint, String expected, String actual, String details) {
      return new EnhancedSearchResult$ConstraintMatch(constraint, type, expected, actual, false, details);
   }

   public static EnhancedSearchResult$ConstraintMatch unmet(String type, String constraint, String expected, String actual) {
      return new EnhancedSearchResult$ConstraintMatch(constraint, type, expected, actual, false, null);
   }
}
