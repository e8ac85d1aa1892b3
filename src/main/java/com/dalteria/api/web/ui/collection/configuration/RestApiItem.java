/*
 * Carries the settings of one REST API connection as a plain mutable bean with no serialization
 * annotations. A mapper that uses it matches properties by the names derived from its getters and
 * setters. Only the fields' values are held here; nothing is checked or converted.
 */
package com.dalteria.api.web.ui.collection.configuration;

/**
 * No constructor is declared, so the implicit no-argument one leaves id at 0 and every String
 * field null until a setter runs.
 */
public class RestApiItem {
    /**
     * A primitive int, so an id that was never set reads as 0 and cannot be told apart from a
     * stored 0.
     */
    private int id;
    private String username;
    /**
     * Held as a plain String and returned unchanged by getApiSecret; this class neither masks nor
     * encodes it.
     */
    private String apiSecret;
    private String baseUrl;
    private String tokenUrl;
    private String descriptor;
    /**
     * This field and the four after it are Strings rather than booleans, so any text or null is
     * accepted, and the caller must interpret the value.
     */
    private String autoRelevance;
    private String generateLlmTitle;
    private String generateLlmDescription;
    private String generateLlmTopics;
    private String permissionsEnabled;
    private String resourceName;
    private String pageToken;

    /**
     * Every accessor below reads or writes its field directly, so a setter overwrites the previous
     * value with no checks, and null is stored as given.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getApiSecret() { return apiSecret; }
    public void setApiSecret(String apiSecret) { this.apiSecret = apiSecret; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getTokenUrl() { return tokenUrl; }
    public void setTokenUrl(String tokenUrl) { this.tokenUrl = tokenUrl; }
    public String getDescriptor() { return descriptor; }
    public void setDescriptor(String descriptor) { this.descriptor = descriptor; }
    public String getAutoRelevance() { return autoRelevance; }
    public void setAutoRelevance(String autoRelevance) { this.autoRelevance = autoRelevance; }
    public String getGenerateLlmTitle() { return generateLlmTitle; }
    public void setGenerateLlmTitle(String generateLlmTitle) { this.generateLlmTitle = generateLlmTitle; }
    public String getGenerateLlmDescription() { return generateLlmDescription; }
    public void setGenerateLlmDescription(String generateLlmDescription) { this.generateLlmDescription = generateLlmDescription; }
    public String getGenerateLlmTopics() { return generateLlmTopics; }
    public void setGenerateLlmTopics(String generateLlmTopics) { this.generateLlmTopics = generateLlmTopics; }
    public String getPermissionsEnabled() { return permissionsEnabled; }
    public void setPermissionsEnabled(String permissionsEnabled) { this.permissionsEnabled = permissionsEnabled; }
    public String getResourceName() { return resourceName; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; }
    public String getPageToken() { return pageToken; }
    public void setPageToken(String pageToken) { this.pageToken = pageToken; }
}
