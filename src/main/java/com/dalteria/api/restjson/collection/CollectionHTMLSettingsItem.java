/*
 * Holds the crawl and enrichment settings of an HTML collection as a Jackson-bound JSON object,
 * which CollectionSettingsItem nests under its html-settings key. Unknown incoming keys are
 * skipped rather than failing the parse, and null fields are left out of the output. Wrapper
 * Boolean fields stay null when a request omits them, so they drop out of responses and a caller
 * can tell "not given" from false. Primitive boolean fields default to false and are always
 * written.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionHTMLSettingsItem {
    /**
     * Has no annotation, so its JSON key is simply the field name.
     */
    private String description;
    /**
     * Limits are carried as strings exactly as sent; nothing here parses or range-checks them, so
     * a non-numeric value passes through to whatever reads it.
     */
    @JsonProperty("max-doc-age")
    private String maxDocAge;
    @JsonProperty("max-doc-size")
    private String maxDocSize;
    @JsonProperty("spider-max-depth")
    private String spiderMaxDepth;
    @JsonProperty("spider-max-delay")
    private String spiderDelay;
    @JsonProperty("user-agent")
    private String userAgent;
    @JsonProperty("referer")
    private String referer;
    @JsonProperty("ignore-robots")
    private Boolean ignoreRobots;
    /**
     * The key is singular follow-sitemap while the field is plural, so clients must send the
     * singular form.
     */
    @JsonProperty("follow-sitemap")
    private Boolean followSitemaps;
    @JsonProperty("follow-redirect")
    private Boolean followRedirects;
    @JsonProperty("ignore-canonical")
    private Boolean ignoreCanonical;
    @JsonProperty("auto-relevance")
    private Boolean autoRelevance;
    /**
     * These explicit keys keep camel case, unlike the hyphenated keys above, so both styles live
     * in one object. The flags are primitives, so an absent key reads as false and every response
     * includes them.
     */
    @JsonProperty("generateLLMTitle")
    private boolean generateLLMTitle = false;
    @JsonProperty("generateLLMDescription")
    private boolean generateLLMDescription = false;
    @JsonProperty("generateLLMTopics")
    private boolean generateLLMTopics = false;
    @JsonProperty("generateImageDescription")
    private boolean generateImageDescription = false;
    @JsonProperty("ocr")
    private boolean ocr = false;
    /**
     * Null when not sent, and then omitted from output; the setter stores the given list reference
     * as is.
     */
    @JsonProperty("allowedFormats")
    private java.util.List<String> allowedFormats;
    @JsonProperty("llmEnabledFormats")
    private java.util.List<String> llmEnabledFormats;
    @JsonProperty("storeImages")
    private boolean storeImages = false;

    public java.util.List<String> getAllowedFormats() {
        return allowedFormats;
    }

    public void setAllowedFormats(java.util.List<String> allowedFormats) {
        this.allowedFormats = allowedFormats;
    }

    public java.util.List<String> getLlmEnabledFormats() {
        return llmEnabledFormats;
    }

    public void setLlmEnabledFormats(java.util.List<String> llmEnabledFormats) {
        this.llmEnabledFormats = llmEnabledFormats;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMaxDocAge() {
        return maxDocAge;
    }

    public void setMaxDocAge(String maxDocAge) {
        this.maxDocAge = maxDocAge;
    }

    public String getMaxDocSize() {
        return maxDocSize;
    }

    public void setMaxDocSize(String maxDocSize) {
        this.maxDocSize = maxDocSize;
    }

    public String getSpiderMaxDepth() {
        return spiderMaxDepth;
    }

    public void setSpiderMaxDepth(String spiderMaxDepth) {
        this.spiderMaxDepth = spiderMaxDepth;
    }

    public String getSpiderDelay() {
        return spiderDelay;
    }

    public void setSpiderDelay(String spiderDelay) {
        this.spiderDelay = spiderDelay;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public Boolean getIgnoreRobots() {
        return ignoreRobots;
    }

    public void setIgnoreRobots(Boolean ignoreRobots) {
        this.ignoreRobots = ignoreRobots;
    }

    public Boolean getFollowSitemaps() {
        return followSitemaps;
    }

    public void setFollowSitemaps(Boolean followSitemaps) {
        this.followSitemaps = followSitemaps;
    }

    public Boolean getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(Boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public Boolean getIgnoreCanonical() {
        return ignoreCanonical;
    }

    public void setIgnoreCanonical(Boolean ignoreCanonical) {
        this.ignoreCanonical = ignoreCanonical;
    }

    public Boolean getAutoRelevance() {
        return autoRelevance;
    }

    public void setAutoRelevance(Boolean autoRelevance) {
        this.autoRelevance = autoRelevance;
    }

    public boolean isGenerateLLMTitle() {
        return generateLLMTitle;
    }

    public void setGenerateLLMTitle(boolean generateLLMTitle) {
        this.generateLLMTitle = generateLLMTitle;
    }

    public boolean isGenerateLLMDescription() {
        return generateLLMDescription;
    }

    public void setGenerateLLMDescription(boolean generateLLMDescription) {
        this.generateLLMDescription = generateLLMDescription;
    }

    public boolean isGenerateLLMTopics() {
        return generateLLMTopics;
    }

    public void setGenerateLLMTopics(boolean generateLLMTopics) {
        this.generateLLMTopics = generateLLMTopics;
    }

    public boolean isGenerateImageDescription() {
        return generateImageDescription;
    }

    public void setGenerateImageDescription(boolean generateImageDescription) {
        this.generateImageDescription = generateImageDescription;
    }

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    /**
     * Like the other primitive flags, this is false unless the JSON sets it to true.
     */
    public boolean isStoreImages() {
        return storeImages;
    }

    public void setStoreImages(boolean storeImages) {
        this.storeImages = storeImages;
    }
}
