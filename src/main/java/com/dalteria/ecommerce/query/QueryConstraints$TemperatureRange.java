package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Temperature range.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints$TemperatureRange(
        @JsonProperty("min") Integer minFahrenheit,
        @JsonProperty("max") Integer maxFahrenheit,
        @JsonProperty("description") String description
) {
    public static QueryConstraints$TemperatureRange empty() {
        return new QueryConstraints$TemperatureRange(null, null, null);
    }
}
