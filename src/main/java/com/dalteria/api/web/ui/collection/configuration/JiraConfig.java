/*
 * Jackson-bound bean holding Atlassian login fields, the domain and a list of project maps;
 * unknown JSON keys are skipped.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
class JiraConfig {
    private String username;
    private String apiToken;
    private String atlassianDomain;
    /**
     * Map values are Object here rather than String as in ConfluenceConfig, so a project entry may
     * carry numbers, booleans, lists or nested maps as Jackson reads them.
     */
    private List<Map<String, Object>> projects;

    public List<Map<String, Object>> getProjects() {
        return projects;
    }

    public void setProjects(List<Map<String, Object>> projects) {
        this.projects = projects;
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
