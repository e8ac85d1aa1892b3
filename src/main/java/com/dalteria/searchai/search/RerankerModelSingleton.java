/*
 * Lazily builds one shared OnnxScoringModel with double-checked locking. The model path and max
 * length come from the active reranker's settings in SearchAIManager, falling back to
 * RerankerProviderConfig's own active config and then to OnnxRerankerProvider's defaults. reset
 * clears the cached model so the configuration is read again.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;

import dev.langchain4j.model.scoring.onnx.OnnxScoringModel;

import java.util.Map;

/**
 * Holds the local ONNX cross-encoder of the active reranker configuration, loaded on first use
 * through {@link OnnxRerankerProvider}.
 */
public final class RerankerModelSingleton {

    private static final SBLogger logger = LogManager.getLogger(RerankerModelSingleton.class.getName());
    /**
     * volatile makes a model assigned inside the lock visible to readers on the fast path.
     */
    private static volatile OnnxScoringModel instance;

    private RerankerModelSingleton() {
    }

    /**
     * The loaded ONNX scoring model, or null (with an error logged) when the configured model files
     * cannot be loaded; callers fall back to lexical scoring then. A failed load is retried on the next call.
     */
    public static OnnxScoringModel getInstance() {
        OnnxScoringModel local = instance;
        if (local == null) {
            synchronized (RerankerModelSingleton.class) {
                // Re-read under the lock so two threads that both saw null load the model only
                // once.
                local = instance;
                if (local == null) {
                    RerankerProviderConfig config = activeConfig();
                    OnnxRerankerProvider provider = config != null
                            ? new OnnxRerankerProvider(config.getModelPath(), config.getMaxLength())
                            : new OnnxRerankerProvider();
                    local = provider.getScoringModel();
                    if (local == null) {
                        logger.error("No ONNX reranker model loaded from " + provider.getModel());
                    }
                    // Null is stored too, so the outer check finds nothing and the next call loads
                    // again.
                    instance = local;
                }
            }
        }
        return local;
    }

    private static RerankerProviderConfig activeConfig() {
        String key = SearchAIManager.getActiveRerankerProvider();
        Map<String, Object> settings = SearchAIManager.getRerankerProviderConfig(key);
        // SearchAIManager's stored settings take precedence; only when it has none for the key is
        // RerankerProviderConfig.getActiveConfig used.
        return settings != null ? new RerankerProviderConfig(key, settings) : RerankerProviderConfig.getActiveConfig();
    }

    /** Drops the model so that the next call loads it from the current configuration. */
    public static synchronized void reset() {
        // Synchronized on the class, the same lock getInstance loads under, so a reset cannot
        // interleave with a load.
        instance = null;
    }
}
