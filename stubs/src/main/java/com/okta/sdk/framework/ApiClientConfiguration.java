package com.okta.sdk.framework;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stands in for ApiClientConfiguration of the Okta Java SDK 0.x (no Maven Central artifact):
 * the org's base URL and API token, and the JSON calls to the Okta REST API made with them.
 * Not the whole SDK: only what the callers use.
 */
public class ApiClientConfiguration {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String baseUrl;
    private final String apiToken;

    public ApiClientConfiguration(String baseUrl, String apiToken) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiToken = apiToken;
    }

    /** GET (body null) or POST a JSON body to an API path; the response object, or IOException on an error status. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String path, Object body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("Authorization", "SSWS " + apiToken);
        if (body != null) {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        }
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 300) {
                throw new IOException("Okta API " + path + " returned " + response.statusCode() + ": " + response.body());
            }
            return JSON.readValue(response.body(), Map.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
