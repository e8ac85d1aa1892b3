/*
 * Holds the global language-model settings in three groups, each with an active provider,
 * platform, URL, API key and model: a generation group with one model name per feature plus a
 * feature-to-provider map, an embedding group with dimension, model path and pooling mode, and a
 * reranker group with model path, maximum length and top-N. Jackson binds it from JSON, ignoring
 * unknown properties, and omits any null field when writing. Every accessor is a plain get or set
 * with no validation, defaulting or cross-field checks, so keeping the groups consistent is left
 * to the callers.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GlobalLlmSettingsItem {
    /**
     * All fields start null, and nothing here picks a default provider or model, so callers must
     * handle a group that was never set.
     */
    private String activeProvider;
    private String platform;
    private String providerUrl;
    private String apiKey;
    private String modelType;
    /**
     * One model name per feature, each independent: leaving one null does not fall back to
     * chatModel or to any other field in this class.
     */
    private String chatModel;
    private String documentEnrichmentModel;
    private String smartFaqModel;
    private String searchaiAssistTextModel;
    private String searchaiAssistImageModel;
    private String recommendationsModel;
    private String knowledgeGraphModel;

    // taskProviders: map of feature to provider name.
    private Map<String, String> taskProviders;

    /**
     * The embedding and reranker groups each carry a model path next to their URL, and this class
     * does not require that only one of the two is set.
     */
    private String activeEmbeddingProvider;
    private String embeddingPlatform;
    private String embeddingUrl;
    private String embeddingApiKey;
    private String embeddingModel;
    /**
     * Integer rather than int, so an absent dimension stays null and is omitted on write instead
     * of appearing as 0.
     */
    private Integer embeddingDimension;
    private String embeddingModelPath;
    private String embeddingPoolingMode;

    private String activeRerankerProvider;
    private String rerankerPlatform;
    private String rerankerUrl;
    private String rerankerApiKey;
    private String rerankerModel;
    private String rerankerModelPath;
    /**
     * Both are Integer and stored as given, so null, zero or negative values are accepted without
     * checks.
     */
    private Integer rerankerMaxLength;
    private Integer rerankerTopN;

    public String getActiveProvider() { return activeProvider; }

    public void setActiveProvider(String activeProvider) {
        this.activeProvider = activeProvider;
    }


    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }


    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }




    /**
     * Kept as a plain string and, like the other fields, written out by Jackson whenever it is
     * non-null.
     */
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * modelType is stored separately from the per-feature model names, and no accessor here
     * consults it.
     */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getChatModel() {
        return chatModel;
    }

    public void setChatModel(String chatModel) {
        this.chatModel = chatModel;
    }


    public String getDocumentEnrichmentModel() {
        return documentEnrichmentModel;
    }

    public void setDocumentEnrichmentModel(String documentEnrichmentModel) {
        this.documentEnrichmentModel = documentEnrichmentModel;
    }

    public String getSmartFaqModel() {
        return smartFaqModel;
    }

    public void setSmartFaqModel(String smartFaqModel) {
        this.smartFaqModel = smartFaqModel;
    }

    public String getSearchaiAssistTextModel() {
        return searchaiAssistTextModel;
    }

    public void setSearchaiAssistTextModel(String searchaiAssistTextModel) {
        this.searchaiAssistTextModel = searchaiAssistTextModel;
    }


    public String getSearchaiAssistImageModel() {
        return searchaiAssistImageModel;
    }

    public void setSearchaiAssistImageModel(String searchaiAssistImageModel) {
        this.searchaiAssistImageModel = searchaiAssistImageModel;
    }
    public String getRecommendationsModel() {
        return recommendationsModel;
    }

    public void setRecommendationsModel(String recommendationsModel) {
        this.recommendationsModel = recommendationsModel;
    }

    public String getKnowledgeGraphModel() {
        return knowledgeGraphModel;
    }

    public void setKnowledgeGraphModel(String knowledgeGraphModel) {
        this.knowledgeGraphModel = knowledgeGraphModel;
    }


    public Map<String, String> getTaskProviders() {
        return taskProviders;
    }

    /**
     * Stores the caller's map reference rather than a copy, so changes the caller makes to that
     * map afterwards are visible through getTaskProviders.
     */
    public void setTaskProviders(Map<String, String> taskProviders) {
        this.taskProviders = taskProviders;
    }

    // ── Embedding fields ─────────────────────────────────────────────────────

    public String getActiveEmbeddingProvider() { return activeEmbeddingProvider; }
    /**
     * Embedding settings are separate from the generation group above: they have their own
     * provider, platform, URL and key, and none of them read the generation fields.
     */
    public void setActiveEmbeddingProvider(String activeEmbeddingProvider) { this.activeEmbeddingProvider = activeEmbeddingProvider; }

    public String getEmbeddingPlatform() { return embeddingPlatform; }
    public void setEmbeddingPlatform(String embeddingPlatform) { this.embeddingPlatform = embeddingPlatform; }

    public String getEmbeddingUrl() { return embeddingUrl; }
    public void setEmbeddingUrl(String embeddingUrl) { this.embeddingUrl = embeddingUrl; }

    public String getEmbeddingApiKey() { return embeddingApiKey; }
    public void setEmbeddingApiKey(String embeddingApiKey) { this.embeddingApiKey = embeddingApiKey; }

    public String getEmbeddingModel() { return embeddingModel; }
    public void setEmbeddingModel(String embeddingModel) { this.embeddingModel = embeddingModel; }

    public Integer getEmbeddingDimension() { return embeddingDimension; }
    public void setEmbeddingDimension(Integer embeddingDimension) { this.embeddingDimension = embeddingDimension; }

    public String getEmbeddingModelPath() { return embeddingModelPath; }
    public void setEmbeddingModelPath(String embeddingModelPath) { this.embeddingModelPath = embeddingModelPath; }

    public String getEmbeddingPoolingMode() { return embeddingPoolingMode; }
    public void setEmbeddingPoolingMode(String embeddingPoolingMode) { this.embeddingPoolingMode = embeddingPoolingMode; }

    // ── Reranker fields ──────────────────────────────────────────────────────

    public String getActiveRerankerProvider() { return activeRerankerProvider; }
    /**
     * Reranker settings follow the same pattern, with their own provider, platform, URL, key,
     * model and local path.
     */
    public void setActiveRerankerProvider(String activeRerankerProvider) { this.activeRerankerProvider = activeRerankerProvider; }

    public String getRerankerPlatform() { return rerankerPlatform; }
    public void setRerankerPlatform(String rerankerPlatform) { this.rerankerPlatform = rerankerPlatform; }

    public String getRerankerUrl() { return rerankerUrl; }
    public void setRerankerUrl(String rerankerUrl) { this.rerankerUrl = rerankerUrl; }

    public String getRerankerApiKey() { return rerankerApiKey; }
    public void setRerankerApiKey(String rerankerApiKey) { this.rerankerApiKey = rerankerApiKey; }

    public String getRerankerModel() { return rerankerModel; }
    public void setRerankerModel(String rerankerModel) { this.rerankerModel = rerankerModel; }

    public String getRerankerModelPath() { return rerankerModelPath; }
    public void setRerankerModelPath(String rerankerModelPath) { this.rerankerModelPath = rerankerModelPath; }

    public Integer getRerankerMaxLength() { return rerankerMaxLength; }
    public void setRerankerMaxLength(Integer rerankerMaxLength) { this.rerankerMaxLength = rerankerMaxLength; }

    public Integer getRerankerTopN() { return rerankerTopN; }
    public void setRerankerTopN(Integer rerankerTopN) { this.rerankerTopN = rerankerTopN; }
}
