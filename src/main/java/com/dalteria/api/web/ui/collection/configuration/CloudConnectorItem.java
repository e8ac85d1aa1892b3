/*
 * Carries cloud connector settings for Jackson binding: tenant, client, redirect URI, secret,
 * region, and lists of sites and folders. It only stores values and has no logic. The accessors
 * use snake_case names, so the bound JSON keys are tenant_id, client_id, redirect_uri,
 * client_secret, site_names, folder_names and region rather than the camelCase field names.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Keys that match no accessor are ignored rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CloudConnectorItem {
    private String tenantId;
    private String clientId;
    private String redirectUri;
    private String clientSecret;
    /**
     * Each site is a free-form key-value map, and the list stays null when its key is absent.
     */
    private List<Map<String, Object>> siteNames;
    private String region;
    private String[] folderNames;

    public String[] getFolder_names() {
        return folderNames;
    }

    public void setFolder_names(String[] folder_names) {
        this.folderNames = folder_names;
    }

    public List<Map<String, Object>> getSite_names() {
        return siteNames;
    }

    public void setSite_names(List<Map<String, Object>> site_names) {
        this.siteNames = site_names;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getTenant_id() {
        return tenantId;
    }

    public void setTenant_id(String tenant_id) {
        this.tenantId = tenant_id;
    }

    public String getClient_id() {
        return clientId;
    }

    public void setClient_id(String client_id) {
        this.clientId = client_id;
    }

    public String getRedirect_uri() {
        return redirectUri;
    }

    public void setRedirect_uri(String redirect_uri) {
        this.redirectUri = redirect_uri;
    }

    public String getClient_secret() {
        return clientSecret;
    }

    public void setClient_secret(String client_secret) {
        this.clientSecret = client_secret;
    }
}
