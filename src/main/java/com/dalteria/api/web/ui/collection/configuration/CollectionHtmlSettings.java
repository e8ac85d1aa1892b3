/*
 * Holds the crawl and enrichment options of an HTML collection as a plain bean that Jackson fills
 * from JSON and callers read back through its getters. Each field starts at the default written on
 * it, and Jackson calls a setter only for a key present in the JSON, so an option the body leaves
 * out keeps that default. No setter checks a range or a null, so every value is kept as given,
 * including a negative number or a null list. The type has no behaviour of its own beyond storing
 * what it is given.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing the binding, so a body carrying more fields
 * than this bean defines still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CollectionHtmlSettings {
    private String description;
    private String extractContent;
    /**
     * The numeric limits below are stored as sent; nothing here gives a meaning to a negative
     * value such as the -1 default, so whatever reads the value decides how it is treated.
     */
    private int maxDocAge = -1;
    private int maxDocSize = 100240;
    private int spiderMaxDepth = 6;
    private int spiderDelay = 0;
    private String userAgent;
    private String referer;
    /**
     * These options are boxed Booleans: a JSON null reaches the Boolean setters as null, so a
     * caller that unboxes getIgnoreRobots, getFollowSitemaps, getFollowRedirects or
     * getIgnoreCanonical must allow for null.
     */
    private Boolean ignoreRobots = false;                    //default:false
    private Boolean followSitemaps = false;
    private Boolean followRedirects = true;                //default:true
    private Boolean ignoreCanonical = true;                //default:true
    private Boolean specialMetadataParser = false;                    //default:false
    /**
     * From here on the flags are primitives, so they can only be true or false.
     */
    private boolean autoRelevance = false;
    private boolean generateLLMTitle = false;
    private boolean generateLLMDescription = false;
    private boolean generateLLMTopics = false;
    private boolean generateImageDescription = false;
    private boolean ocr = false;
    private boolean enableReview = false;
    /**
     * The three lists stay null until set; the setter keeps the caller's list itself and the
     * getter returns that same list, so a change made to it after binding shows through this bean.
     */
    private List<String> reviewUrlPatterns;
    private List<String> allowedFormats;
    private List<String> llmEnabledFormats;
    private boolean storeImages = false;
    /**
     * The four Playwright values are only held here; none is checked, so zero or a negative
     * timeout passes through unchanged to whatever reads it.
     */
    private int playwrightSlowmo = 50;
    private int playwrightDefaultTimeout = 120000;
    private int playwrightNavigationTimeout = 120000;
    private int playwrightPageLoadWait = 5;

    /**
     * Declared apart from the other fields but bound like them: absent from the JSON, it stays
     * false.
     */
    private boolean dynamicRendering = false;
    public boolean isDynamicRendering() { return dynamicRendering; }

    public void setDynamicRendering(boolean dynamicRendering) {
        this.dynamicRendering = dynamicRendering;
    }

    public int getPlaywrightSlowmo() {
        return playwrightSlowmo;
    }

    public void setPlaywrightSlowmo(int playwrightSlowmo) {
        this.playwrightSlowmo = playwrightSlowmo;
    }

    public int getPlaywrightDefaultTimeout() {
        return playwrightDefaultTimeout;
    }

    public void setPlaywrightDefaultTimeout(int playwrightDefaultTimeout) {
        this.playwrightDefaultTimeout = playwrightDefaultTimeout;
    }

    public int getPlaywrightNavigationTimeout() {
        return playwrightNavigationTimeout;
    }

    public void setPlaywrightNavigationTimeout(int playwrightNavigationTimeout) {
        this.playwrightNavigationTimeout = playwrightNavigationTimeout;
    }

    public int getPlaywrightPageLoadWait() {
        return playwrightPageLoadWait;
    }

    public void setPlaywrightPageLoadWait(int playwrightPageLoadWait) {
        this.playwrightPageLoadWait = playwrightPageLoadWait;
    }

    public boolean isStoreImages() {
        return storeImages;
    }

    public void setStoreImages(boolean storeImages) {
        this.storeImages = storeImages;
    }

    /**
     * Returns null, not an empty list, when the JSON had no allowedFormats key.
     */
    public List<String> getAllowedFormats() {
        return allowedFormats;
    }

    public void setAllowedFormats(List<String> allowedFormats) {
        this.allowedFormats = allowedFormats;
    }

    public List<String> getLlmEnabledFormats() {
        return llmEnabledFormats;
    }

    public void setLlmEnabledFormats(List<String> llmEnabledFormats) {
        this.llmEnabledFormats = llmEnabledFormats;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtractContent() {
        return extractContent;
    }

    public void setExtractContent(String extractContent) {
        this.extractContent = extractContent;
    }

    public int getMaxDocAge() {
        return maxDocAge;
    }

    public void setMaxDocAge(int maxDocAge) {
        this.maxDocAge = maxDocAge;
    }

    public int getMaxDocSize() {
        return maxDocSize;
    }

    public void setMaxDocSize(int maxDocSize) {
        this.maxDocSize = maxDocSize;
    }

    public int getSpiderMaxDepth() {
        return spiderMaxDepth;
    }

    public void setSpiderMaxDepth(int spiderMaxDepth) {
        this.spiderMaxDepth = spiderMaxDepth;
    }

    public int getSpiderDelay() {
        return spiderDelay;
    }

    public void setSpiderDelay(int spiderDelay) {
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

    /**
     * The field is a Boolean, but the only setter takes a primitive, so the field is never null
     * and this unboxing getter cannot throw; Jackson still treats the get prefix as this
     * property's accessor.
     */
    public boolean getSpecialMetadataParser() { return specialMetadataParser; }

    public void setSpecialMetadataParser(boolean specialMetadataParser) {
        this.specialMetadataParser = specialMetadataParser;
    }

    public boolean isAutoRelevance() {
        return autoRelevance;
    }

    public void setAutoRelevance(boolean autoRelevance) {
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

    public boolean isEnableReview() { return enableReview; }

    public void setEnableReview(boolean enableReview) { this.enableReview = enableReview; }

    /**
     * Null when the JSON had no reviewUrlPatterns key, whatever enableReview is; the two values
     * are stored independently.
     */
    public List<String> getReviewUrlPatterns() { return reviewUrlPatterns; }

    public void setReviewUrlPatterns(List<String> reviewUrlPatterns) { this.reviewUrlPatterns = reviewUrlPatterns; }
}
