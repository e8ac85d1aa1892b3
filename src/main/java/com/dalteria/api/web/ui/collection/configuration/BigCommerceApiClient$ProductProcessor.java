package com.dalteria.api.web.ui.collection.configuration;

import org.json.JSONArray;

/**
 * Callback interface for processing batches of products.
 */
@FunctionalInterface
public interface BigCommerceApiClient$ProductProcessor {
    void process(JSONArray products) throws Exception;
}
