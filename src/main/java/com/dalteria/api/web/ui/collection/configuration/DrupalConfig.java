/*
 * Bean holding a Drupal site URL, login fields and a list of content-type maps, filled through its
 * setters.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.util.List;
import java.util.Map;

/**
 * Unlike its sibling beans it has no ignoreUnknown annotation. An unrecognised JSON key is
 * therefore handled by the mapper's own setting, which in Jackson's default fails the read.
 */
class DrupalConfig {
    private String username;
    private String password;
    private String drupalUrl;
    private List<Map<String, String>> contentTypes;

    public List<Map<String, String>> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(List<Map<String, String>> contentTypes) {
        this.contentTypes = contentTypes;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDrupalUrl() {
        return drupalUrl;
    }

    public void setDrupalUrl(String drupalUrl) {
        this.drupalUrl = drupalUrl;
    }
}
