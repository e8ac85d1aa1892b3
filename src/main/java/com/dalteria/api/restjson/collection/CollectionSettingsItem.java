/*
 * Carries a collection's full settings as one Jackson-bound JSON object. It holds search options
 * as strings, chunking options, and nested objects for HTML crawling, form and basic
 * authentication, proxy, text analytics and permission sync under hyphenated keys. Unknown input
 * keys are ignored and null fields are omitted on output. Values are stored as sent; nothing here
 * parses or validates them.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionSettingsItem {

    private String apikey;
    private String colname;
    /**
     * boost and keywordInContext start non-null, so a request that omits them keeps these
     * defaults, and both are always serialized unless a caller sets them to null.
     */
    private String boost="1";
    @JsonProperty("keyword-in-context")
    private String keywordInContext="";
    /**
     * These four options stay null when absent and then disappear from the response.
     */
    private String logging;
    @JsonProperty("remove-duplicates")
    private String removeDuplicates;
    private String stemming;
    private String spelling;
    /**
     * Nested objects are bound from the JSON objects under these keys; an absent key leaves the
     * field null.
     */
    @JsonProperty("html-settings")
    private CollectionHTMLSettingsItem htmlSettings;
    @JsonProperty("form-auth-settings")
    private FormDefinition formAuthSettings;
    @JsonProperty("proxy-settings")
    private ServerConnection proxySettings;
    @JsonProperty("basic-auth-settings")
    private LoginCredentials basicAuthSettings;
    @JsonProperty("text-analytics")
    private AnalysisSettings textAnalytics;
    @JsonProperty("permission-settings")
    private SyncSettings permissionSettings;
    
    // Chunking configuration fields
    @JsonProperty("chunking-unit")
    private String chunkingUnit;
    /**
     * Chunking sizes and overlap are kept as strings, so nothing here rejects a non-numeric or
     * negative value.
     */
    @JsonProperty("chunking-max-size")
    private String chunkingMaxSize;
    @JsonProperty("chunking-overlap")
    private String chunkingOverlap;
    @JsonProperty("chunking-strategy")
    private String chunkingStrategy;
    @JsonProperty("chunking-preserve-structure")
    private String chunkingPreserveStructure;

    // Chunking configuration getters and setters
    public String getChunkingUnit() {
        return chunkingUnit;
    }

    public void setChunkingUnit(String chunkingUnit) {
        this.chunkingUnit = chunkingUnit;
    }

    public String getChunkingMaxSize() {
        return chunkingMaxSize;
    }

    public void setChunkingMaxSize(String chunkingMaxSize) {
        this.chunkingMaxSize = chunkingMaxSize;
    }

    public String getChunkingOverlap() {
        return chunkingOverlap;
    }

    public void setChunkingOverlap(String chunkingOverlap) {
        this.chunkingOverlap = chunkingOverlap;
    }

    public String getChunkingStrategy() {
        return chunkingStrategy;
    }

    public void setChunkingStrategy(String chunkingStrategy) {
        this.chunkingStrategy = chunkingStrategy;
    }

    public String getChunkingPreserveStructure() {
        return chunkingPreserveStructure;
    }

    public void setChunkingPreserveStructure(String chunkingPreserveStructure) {
        this.chunkingPreserveStructure = chunkingPreserveStructure;
    }

    public AnalysisSettings getTextAnalytics() {
        return textAnalytics;
    }

    public void setTextAnalytics(AnalysisSettings textAnalytics) {
        this.textAnalytics = textAnalytics;
    }

    public SyncSettings getPermissionSettings() {
        return permissionSettings;
    }

    public void setPermissionSettings(SyncSettings permissionSettings) {
        this.permissionSettings = permissionSettings;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getBoost() {
        return boost;
    }

    public void setBoost(String boost) {
        this.boost = boost;
    }

    public String getKeywordInContext() {
        return keywordInContext;
    }

    public void setKeywordInContext(String keywordInContext) {
        this.keywordInContext = keywordInContext;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getRemoveDuplicates() {
        return removeDuplicates;
    }

    public void setRemoveDuplicates(String removeDuplicates) {
        this.removeDuplicates = removeDuplicates;
    }

    public String getStemming() {
        return stemming;
    }

    public void setStemming(String stemming) {
        this.stemming = stemming;
    }

    public String getSpelling() {
        return spelling;
    }

    public void setSpelling(String spelling) {
        this.spelling = spelling;
    }

    /**
     * Accessor names differ from the field names here and for the form, proxy and basic-auth
     * fields, so searching for htmlSettings will not find these methods; they read and write the
     * same fields.
     */
    public CollectionHTMLSettingsItem getCollectionHTMLSettingsItem() {
        return htmlSettings;
    }

    public void setCollectionHTMLSettingsItem(CollectionHTMLSettingsItem collectionHTMLSettingsItem) {
        this.htmlSettings = collectionHTMLSettingsItem;
    }

    public FormDefinition getFormAuth() {
        return formAuthSettings;
    }

    public void setFormAuth(FormDefinition formAuth) {
        this.formAuthSettings = formAuth;
    }

    /**
     * Returns the object bound from proxy-settings, or null when the request had no proxy block.
     */
    public ServerConnection getProxy() {
        return proxySettings;
    }

    public void setProxy(ServerConnection proxy) {
        this.proxySettings = proxy;
    }

    public LoginCredentials getBasicAuth() {
        return basicAuthSettings;
    }

    /**
     * Replaces the basic-auth-settings object by reference; passing null removes it from
     * serialized output.
     */
    public void setBasicAuth(LoginCredentials basicAuth) {
        this.basicAuthSettings = basicAuth;
    }

}
