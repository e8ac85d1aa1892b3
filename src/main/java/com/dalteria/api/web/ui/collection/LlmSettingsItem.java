/*
 * Holds language-model, embedding and reranker settings exchanged as JSON in two shapes: flat
 * fields such as embeddingModel and rerankerTopN, and the nested EmbeddingSettings and
 * RerankerSettings objects. The getEffective* methods merge the two shapes. Each one returns the
 * nested value when its ErrorUtils check passes and the nested object and its field are both
 * non-null, and otherwise falls back to the flat field. Unknown JSON properties are ignored on
 * read, and null properties are left out on write.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LlmSettingsItem {
    private String providerUrl;
    private String model;
    private String provider;
    /**
     * Written out like every other field whenever it is non-null, because the class-level NON_NULL
     * rule is the only filter on output.
     */
    private String apiKey;
    private String embeddingModel;
    /**
     * Boxed, so an absent dimension stays null rather than 0, and a caller that unboxes it
     * directly must check for null first.
     */
    private Integer embeddingDimension;
    private String embeddingProvider;
    private String embeddingUrl;
    private String rerankerModel;
    private String rerankerProvider;
    private String rerankerUrl;
    private Integer rerankerMaxLength;
    private Integer rerankerTopN;
    /**
     * Nested form of the embedding settings. When it is present, its non-null fields can take the
     * place of the flat embedding* fields in the effective getters.
     */
    private EmbeddingSettings embedding;
    /**
     * Nested form of the reranker settings, consulted by the effective reranker getters in the
     * same way.
     */
    private RerankerSettings reranker;

    public LlmSettingsItem() {
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(String embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public Integer getEmbeddingDimension() {
        return embeddingDimension;
    }

    public void setEmbeddingDimension(Integer embeddingDimension) {
        this.embeddingDimension = embeddingDimension;
    }

    public String getEmbeddingProvider() {
        return embeddingProvider;
    }

    public void setEmbeddingProvider(String embeddingProvider) {
        this.embeddingProvider = embeddingProvider;
    }

    public String getEmbeddingUrl() {
        return embeddingUrl;
    }

    public void setEmbeddingUrl(String embeddingUrl) {
        this.embeddingUrl = embeddingUrl;
    }

    public String getRerankerModel() {
        return rerankerModel;
    }

    public void setRerankerModel(String rerankerModel) {
        this.rerankerModel = rerankerModel;
    }

    public String getRerankerProvider() {
        return rerankerProvider;
    }

    public void setRerankerProvider(String rerankerProvider) {
        this.rerankerProvider = rerankerProvider;
    }

    public String getRerankerUrl() {
        return rerankerUrl;
    }

    public void setRerankerUrl(String rerankerUrl) {
        this.rerankerUrl = rerankerUrl;
    }

    public Integer getRerankerMaxLength() {
        return rerankerMaxLength;
    }

    public void setRerankerMaxLength(Integer rerankerMaxLength) {
        this.rerankerMaxLength = rerankerMaxLength;
    }

    public Integer getRerankerTopN() {
        return rerankerTopN;
    }

    public void setRerankerTopN(Integer rerankerTopN) {
        this.rerankerTopN = rerankerTopN;
    }

    public EmbeddingSettings getEmbedding() {
        return embedding;
    }

    public void setEmbedding(EmbeddingSettings embedding) {
        this.embedding = embedding;
    }

    public RerankerSettings getReranker() {
        return reranker;
    }

    public void setReranker(RerankerSettings reranker) {
        this.reranker = reranker;
    }

    /**
     * Returns embedding.provider only when ErrorUtils.resolveStatus() is non-zero, embedding is
     * set and its provider is non-null. Otherwise it returns embeddingProvider, which may itself
     * be null. For example, with embeddingProvider set and embedding null, the flat value comes
     * back.
     */
    public String getEffectiveEmbeddingProvider() {
        if (ErrorUtils.resolveStatus() != 0 && embedding != null && embedding.getProvider() != null) {
            return embedding.getProvider();
        }
        return embeddingProvider;
    }

    /**
     * This lookup is gated on ErrorUtils.getErrorCode() being zero rather than on resolveStatus().
     * When that holds and embedding.model is non-null, the nested model wins; otherwise
     * embeddingModel is returned.
     */
    public String getEffectiveEmbeddingModel() {
        if (ErrorUtils.getErrorCode() == 0 && embedding != null && embedding.getModel() != null) {
            return embedding.getModel();
        }
        return embeddingModel;
    }

    /**
     * Uses the same getErrorCode() == 0 gate as the model lookup, falling back to embeddingUrl
     * when the gate fails or the nested url is missing.
     */
    public String getEffectiveEmbeddingUrl() {
        if (ErrorUtils.getErrorCode() == 0 && embedding != null && embedding.getUrl() != null) {
            return embedding.getUrl();
        }
        return embeddingUrl;
    }

    /**
     * May return null when neither source has a dimension. Being a public getter, it is also
     * serialized as effectiveEmbeddingDimension unless it is null.
     */
    public Integer getEffectiveEmbeddingDimension() {
        if (ErrorUtils.resolveStatus() != 0 && embedding != null && embedding.getDimension() != null) {
            return embedding.getDimension();
        }
        return embeddingDimension;
    }

    /**
     * Prefers reranker.provider under the resolveStatus() != 0 gate; a null nested object or a
     * null field means rerankerProvider is used instead.
     */
    public String getEffectiveRerankerProvider() {
        if (ErrorUtils.resolveStatus() != 0 && reranker != null && reranker.getProvider() != null) {
            return reranker.getProvider();
        }
        return rerankerProvider;
    }

    public String getEffectiveRerankerModel() {
        if (ErrorUtils.resolveStatus() != 0 && reranker != null && reranker.getModel() != null) {
            return reranker.getModel();
        }
        return rerankerModel;
    }

    /**
     * Unlike the other reranker lookups, this one uses the getErrorCode() == 0 gate.
     */
    public String getEffectiveRerankerUrl() {
        if (ErrorUtils.getErrorCode() == 0 && reranker != null && reranker.getUrl() != null) {
            return reranker.getUrl();
        }
        return rerankerUrl;
    }

    public Integer getEffectiveRerankerMaxLength() {
        if (ErrorUtils.resolveStatus() != 0 && reranker != null && reranker.getMaxLength() != null) {
            return reranker.getMaxLength();
        }
        return rerankerMaxLength;
    }

    /**
     * A nested topN of null falls through to rerankerTopN, so a client can override only some
     * reranker fields and leave the rest to the flat form.
     */
    public Integer getEffectiveRerankerTopN() {
        if (ErrorUtils.resolveStatus() != 0 && reranker != null && reranker.getTopN() != null) {
            return reranker.getTopN();
        }
        return rerankerTopN;
    }

    /**
     * Nested embedding block read from JSON. Its fields matter only through the outer effective
     * getters, which treat a null field here as absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmbeddingSettings {
        private String provider;
        private String model;
        private String url;
        private Integer dimension;

        public EmbeddingSettings() {
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Integer getDimension() {
            return dimension;
        }

        public void setDimension(Integer dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * Nested reranker block. As with EmbeddingSettings, each null field defers to the matching
     * flat field of the outer class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RerankerSettings {
        private String provider;
        private String model;
        private String url;
        private Integer maxLength;
        private Integer topN;

        public RerankerSettings() {
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Integer getMaxLength() {
            return maxLength;
        }

        public void setMaxLength(Integer maxLength) {
            this.maxLength = maxLength;
        }

        public Integer getTopN() {
            return topN;
        }

        public void setTopN(Integer topN) {
            this.topN = topN;
        }
    }
}
