package com.dalteria.ecommerce.abtest;

import java.util.Map;

/** A query of the evaluation sample with its category and how often it is searched. */
public class OfflineEvaluator$QuerySample {
    public final String query;
    public final OfflineEvaluator$QueryCategory category;
    public final int frequency;
    public final Map<String, Object> metadata;

    public OfflineEvaluator$QuerySample(String query, OfflineEvaluator$QueryCategory category, int frequency,
            Map<String, Object> metadata) {
        this.query = query;
        this.category = category;
        this.frequency = frequency;
        this.metadata = metadata == null ? Map.of() : metadata;
    }
}
