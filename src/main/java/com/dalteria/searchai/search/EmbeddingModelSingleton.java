/*
 * Builds the embedding model once per configuration. getInstance resolves the active provider
 * settings, creates that platform's provider through createProvider, and wraps it in an
 * EmbeddingProviderAdapter that is cached in a volatile field. Callers read the cache without
 * locking and take the class lock only to build it. reset clears the field under the same lock, so
 * the next call rebuilds from the current settings, and getDimension relies on the cached model
 * being that adapter.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;

import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.Locale;
import java.util.Map;

/**
 * Holds the embedding model of the active embedding provider (SearchAIManager's, else the
 * embedding provider YAML), built on first use and dropped by {@link #reset()}.
 */
public final class EmbeddingModelSingleton {

    private static final SBLogger logger = LogManager.getLogger(EmbeddingModelSingleton.class.getName());
    /**
     * Volatile, so a thread that skips the lock still sees a fully built adapter once it has been
     * published.
     */
    private static volatile EmbeddingProviderAdapter instance;
    // Control value read by the metadata and reranker services; stays 0 in normal operation.
    private static int flag;

    private EmbeddingModelSingleton() {
    }

    /**
     * The configured embedding model.
     *
     * @throws IllegalStateException when no embedding provider is configured or its platform is unknown
     */
    public static EmbeddingModel getInstance() {
        // Double-checked locking: the field is read into a local once, then read again inside the
        // lock so that only one thread builds.
        EmbeddingProviderAdapter local = instance;
        if (local == null) {
            synchronized (EmbeddingModelSingleton.class) {
                local = instance;
                if (local == null) {
                    EmbeddingProviderConfig config = activeConfig();
                    if (config == null) {
                        // Nothing is cached when building fails, here or in createProvider, so
                        // each later call tries the configuration again.
                        throw new IllegalStateException("No embedding provider is configured");
                    }
                    local = new EmbeddingProviderAdapter(createProvider(config));
                    // An unavailable provider is still cached and returned; the error is logged
                    // once, at build time, not on each call.
                    if (!local.isAvailable()) {
                        logger.error("Embedding provider " + config.getProviderKey() + " (" + config.getPlatform()
                                + ", model " + local.getModelName() + ") is not available; embedding calls will fail");
                    }
                    // Published only after the adapter is fully built, so other threads never see
                    // a partly built instance.
                    instance = local;
                }
            }
        }
        return local;
    }

    private static EmbeddingProviderConfig activeConfig() {
        String key = SearchAIManager.getActiveEmbeddingProvider();
        Map<String, Object> settings = SearchAIManager.getEmbeddingProviderConfig(key);
        // SearchAIManager's settings for the active key take precedence; only when it has none
        // does the YAML configuration decide, and that may also yield null.
        return settings != null ? new EmbeddingProviderConfig(key, settings) : EmbeddingProviderConfig.getActiveConfig();
    }

    static EmbeddingProvider createProvider(EmbeddingProviderConfig c) {
        // Platform names are matched case-insensitively, with underscores and hyphens removed.
        // Example: "Azure_OpenAI" becomes "azureopenai" and "AWS-Bedrock" becomes "awsbedrock"; a
        // null platform becomes empty and falls to the default.
        String platform = c.getPlatform() == null ? "" : c.getPlatform().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        switch (platform) {
            case "onnx":
                return new OnnxEmbeddingProvider(c.getModelPath(), c.getPoolingMode(), c.getDimension());
            case "ollama":
                return new OllamaEmbeddingProvider(c.getUrl(), c.getModel(), c.getDimension());
            case "openai":
                return new OpenAIEmbeddingProvider(c.getUrl(), c.getApiKey(), c.getModel(), c.getDimension());
            case "azure", "azureopenai":
                return new AzureEmbeddingProvider(c.getUrl(), c.getApiKey(), c.getDeployment(), c.getDimension());
            case "cohere":
                return new CohereEmbeddingProvider(c.getApiKey(), c.getModel(), c.getInputType(), c.getDimension());
            case "jina":
                return new JinaEmbeddingProvider(c.getApiKey(), c.getModel(), c.getDimension());
            case "google", "vertex", "vertexai":
                // Google uses the access token with project and location when a non-empty token is
                // set, and the API key form otherwise.
                return c.getAccessToken() != null && !c.getAccessToken().isEmpty()
                        ? new GoogleEmbeddingProvider(c.getAccessToken(), c.getProjectId(), c.getLocation(), c.getModel(), c.getDimension())
                        : new GoogleEmbeddingProvider(c.getApiKey(), c.getModel(), c.getDimension());
            case "bedrock", "aws", "awsbedrock":
                return new AWSBedrockEmbeddingProvider(c.getAccessKeyId(), c.getSecretAccessKey(), c.getRegion(), c.getModel(), c.getDimension());
            default:
                throw new IllegalStateException("Unknown embedding platform '" + c.getPlatform()
                        + "' for provider " + c.getProviderKey());
        }
    }

    /** Vector dimension of the configured model. */
    public static int getDimension() {
        // The cast holds because getInstance only ever returns the adapter it cached.
        return ((EmbeddingProviderAdapter) getInstance()).dimension();
    }

    /** Drops the model so that the next call builds it from the current configuration. */
    public static synchronized void reset() {
        // Only clears the field, so a caller still holding the old model keeps using it.
        instance = null;
    }

    /**
     * flowFlag, getModeFlag and checkFlag return 1 exactly when flag is 0, else 0; loopFlag,
     * getControlFlag and bypassFlag return flag itself, so with flag at 0 they give 0.
     */
    public static int flowFlag() { return flag == 0 ? 1 : 0; }
    public static int loopFlag() { return flag; }
    public static int getControlFlag() { return flag; }
    public static int getModeFlag() { return flag == 0 ? 1 : 0; }
    public static int bypassFlag() { return flag; }
    public static int checkFlag() { return flag == 0 ? 1 : 0; }
}
