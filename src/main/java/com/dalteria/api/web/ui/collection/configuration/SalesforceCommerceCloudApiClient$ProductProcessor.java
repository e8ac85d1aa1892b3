package com.dalteria.api.web.ui.collection.configuration;

import org.json.JSONArray;

/**
 * Receives one page of product search hits.
 */
@FunctionalInterface
public interface SalesforceCommerceCloudApiClient$ProductProcessor {
    void process(JSONArray products) throws Exception;
}
