package com.dalteria.searchai.inference;

import com.dalteria.searchai.inference.config.NativeInferenceConfig;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves model identifiers for native inference requests.
 *
 * <p>Supports:
 * <ul>
 *   <li>Default model resolution</li>
 *   <li>Task-specific model routing</li>
 *   <li>A set of known models for validation</li>
 * </ul>
 *
 * <p>Created from {@link NativeInferenceConfig}.</p>
 *
 * @see NativeInferenceConfig
 * @see SearchAINativeInferenceRuntime
 */
public final class SearchAINativeModelRegistry {

    private final String defaultModelId;
    private final Set<String> knownModelIds;
    private final Map<String, String> taskModelMap;

    public SearchAINativeModelRegistry(NativeInferenceConfig config) {
        this.defaultModelId = config.model();
        this.taskModelMap = new LinkedHashMap<>(config.taskModels());
        Set<String> known = new LinkedHashSet<>();
        known.add(config.model());
        known.addAll(config.taskModels().values());
        this.knownModelIds = known;
    }

    /**
     * Returns the default model identifier.
     *
     * @return default model name
     */
    public String defaultModel() {
        return defaultModelId;
    }

    /**
     * Returns all known model identifiers.
     *
     * @return set of model IDs (the default model and all task models)
     */
    public Set<String> knownModels() {
        return knownModelIds;
    }

    /**
     * Check if a model identifier is recognized.
     *
     * @param modelId model identifier to check
     * @return true if the model is known
     */
    public boolean isKnown(String modelId) {
        return modelId != null && knownModelIds.contains(modelId);
    }

    /**
     * Resolve the model to use for a request.
     *
     * <p>Returns {@code modelId} if non-blank; otherwise the default.</p>
     *
     * @param modelId model from request, may be null or blank
     * @return resolved model identifier
     */
    public String resolve(String modelId) {
        if (modelId != null && !modelId.isBlank()) {
            return modelId;
        }
        return defaultModelId;
    }

    /**
     * Resolve the model for a specific task type.
     *
     * <p>Checks task-specific routing first; falls back to default.</p>
     *
     * @param taskType task identifier (may be null)
     * @return model identifier for the task
     */
    public String resolveForTask(String taskType) {
        if (taskType != null && taskModelMap.containsKey(taskType)) {
            return taskModelMap.get(taskType);
        }
        return defaultModelId;
    }
}
