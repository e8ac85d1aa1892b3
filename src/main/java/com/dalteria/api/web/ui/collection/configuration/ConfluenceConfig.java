/*
 * Mutable bean that Jackson fills from JSON through its setters, holding login fields, a domain
 * and a list of spaces. JSON keys with no matching setter are skipped because of ignoreUnknown.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
class ConfluenceConfig {
    private String username;
    private String apiToken;
    private String atlassianDomain;
    /**
     * Each space is a map from string keys to string values; this stays null when the JSON has no
     * spaces key.
     */
    private List<Map<String, String>> spaces;

    public List<Map<String, String>> getSpaces() {
        return spaces;
    }

    public void setSpaces(List<Map<String, String>> spaces) {
        this.spaces = spaces;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getAtlassianDomain() {
        return atlassianDomain;
    }

    public void setAtlassianDomain(String atlassianDomain) {
        this.atlassianDomain = atlassianDomain;
    }
}
