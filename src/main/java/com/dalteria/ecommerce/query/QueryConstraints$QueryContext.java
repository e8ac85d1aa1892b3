package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Query context for environmental and situational factors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints$QueryContext(
        @JsonProperty("location") String location,
        @JsonProperty("locationType") String locationType,
        @JsonProperty("season") String season,
        @JsonProperty("month") String month,
        @JsonProperty("weatherConditions") List<String> weatherConditions,
        @JsonProperty("temperature") QueryConstraints$TemperatureRange temperature,
        @JsonProperty("environment") String environment,
        @JsonProperty("occasion") String occasion,
        @JsonProperty("travelContext") String travelContext
) {
    public static QueryConstraints$QueryContext empty() {
        return new QueryConstraints$QueryContext(null, null, null, null, List.of(), null, null, null, null);
    }

    public boolean hasContext() {
        return location != null || season != null || month != null
                || weatherConditions != null && !weatherConditions.isEmpty()
                || environment != null || occasion != null;
    }
}
