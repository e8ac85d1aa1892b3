package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Inferred requirement from contextual reasoning.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints$InferredRequirement(
        @JsonProperty("attribute") String attribute,
        @JsonProperty("operator") String operator,
        @JsonProperty("value") String value,
        @JsonProperty("unit") String unit,
        @JsonProperty("reasoning") String reasoning,
        @JsonProperty("confidence") Double confidence
) {
    /**
     * Create an inferred requirement with default confidence.
     */
    public static QueryConstraints$InferredRequirement of(String attribute, String operator, String value, String reasoning) {
        return new QueryConstraints$InferredRequirement(attribute, operator, value, null, reasoning, 0.8);
    }
}
