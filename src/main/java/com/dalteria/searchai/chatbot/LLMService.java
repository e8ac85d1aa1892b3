/*
 * Gives chat access to one configured LLM provider per provider key. Each instance is cached in a
 * static map and rebuilt whenever SearchAIManager returns a different configuration for that key.
 * The constructor resolves the configuration to a platform object through the native provider or
 * createPlatform. It never throws: a failure is kept as a message and raised as
 * LLMServiceException on the first call. Every call except streaming is timed and recorded in
 * LLMMetricsService, whether it succeeds or not. The nested class wraps a service with an A/B test
 * id and variant for reporting results.
 */
package com.dalteria.searchai.chatbot;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.logging.LLMMetricsService;
import com.dalteria.searchai.inference.SearchAINativeProvider;
import com.dalteria.searchai.llm.LLMABTestManager;
import com.dalteria.searchai.utils.SearchAIManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Chat LLM service over one configured provider (SearchAIManager's LLM providers); one instance per
 * provider key, rebuilt when that provider's configuration changes.
 */
public class LLMService {

    private static final SBLogger logger = LogManager.getLogger(LLMService.class.getName());
    /**
     * The cache key is the provider key, or "" when the key is null; entries are only replaced,
     * never removed, until shutdown.
     */
    private static final Map<String, LLMService> services = new ConcurrentHashMap<>();
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One client is shared by every platform that takes an HTTP client. Reads may wait up to 300
     * seconds, five times the connect and write limits.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private static final String PLATFORM = "platform";

    private final String providerKey;
    private final Map<String, Object> config;
    private final LLMPlatform provider;
    private final String configError;

    /**
     * Package-private, so instances come through forProvider and its cache. A null config, an
     * unknown platform or a build error leaves provider null and fills configError.
     */
    LLMService(String providerKey, Map<String, Object> config) {
        this.providerKey = providerKey;
        this.config = config;
        LLMPlatform platform = null;
        String error = null;
        if (config == null) {
            error = "No LLM provider is configured" + (providerKey == null ? "" : " under the key '" + providerKey + "'");
        } else {
            try {
                // A native platform is looked up by provider key, not built from the configuration
                // map.
                platform = SearchAINativeProvider.isNativePlatform(config)
                        ? SearchAINativeProvider.forProviderKey(providerKey) : createPlatform(config);
                if (platform == null) {
                    error = "Unknown LLM platform '" + config.get(PLATFORM) + "' for provider '" + providerKey + "'";
                }
            } catch (RuntimeException e) {
                error = "Cannot create LLM provider '" + providerKey + "': " + e.getMessage();
            }
        }
        if (error != null) {
            logger.error(error);
        }
        this.provider = platform;
        this.configError = error;
    }

    private static String text(Map<String, Object> config, String key) {
        Object value = config.get(key);
        // A blank value counts as missing, and any other value is trimmed; for example, "  " gives
        // null and " x " gives "x".
        return value == null || value.toString().isBlank() ? null : value.toString().trim();
    }

    /** Builds the platform named by the configuration's "platform" entry; null for an unknown platform. */
    static LLMPlatform createPlatform(Map<String, Object> config) {
        String platform = text(config, PLATFORM);
        String url = text(config, "url");
        String apiKey = text(config, "api_key");
        if (platform == null) {
            return null;
        }
        // Separators and case are removed before matching. For example, "Azure_OpenAI" becomes
        // "azureopenai", "llama.cpp" becomes "llamacpp" and "AWS-Bedrock" becomes "awsbedrock".
        String p = platform.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(".", "");
        switch (p) {
            // This first switch holds the platforms that can be built without a url; Bedrock takes
            // a region instead.
            case "anthropic", "claude":
                return new AnthropicClaudeProvider(url, apiKey, httpClient, objectMapper);
            case "google", "gemini", "googlegemini":
                return new GoogleGeminiProvider(url, apiKey, httpClient, objectMapper);
            case "bedrock", "aws", "awsbedrock":
                return new AWSBedrockProvider(text(config, "region"), apiKey, objectMapper);
            default:
                break;
        }
        // Every other name needs a url, so an unknown platform with no url throws here instead of
        // returning null.
        if (url == null) {
            throw new IllegalArgumentException("the platform " + platform + " needs a url");
        }
        switch (p) {
            case "openai":
                return new OpenAIProvider(url, apiKey, httpClient, objectMapper);
            case "azure", "azureopenai":
                return new AzureOpenAIProvider(url, apiKey, text(config, "api_version"), httpClient, objectMapper);
            case "ollama":
                // Ollama and llama.cpp are built without the api_key value.
                return new OllamaProvider(url, httpClient, objectMapper);
            case "llamacpp":
                return new LlamaCppProvider(url, httpClient, objectMapper);
            case "vllm":
                return new VLLMProvider(url, apiKey, httpClient, objectMapper);
            case "sglang":
                return new SGLangProvider(url, apiKey, httpClient, objectMapper);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- instances

    static LLMService forProvider(String providerKey) {
        // The configuration is read again on every call, which lets a changed provider be noticed
        // without a restart.
        Map<String, Object> config = SearchAIManager.getLLMProviderConfig(providerKey);
        String cacheKey = providerKey == null ? "" : providerKey;
        // compute runs atomically per key. The cached service is kept only while its config equals
        // the current one by Objects.equals, so any change, or a provider that was removed, builds
        // a new service.
        return services.compute(cacheKey, (k, cached) ->
                cached != null && Objects.equals(cached.config, config) ? cached : new LLMService(providerKey, config));
    }

    /** Service of the active LLM provider. */
    public static LLMService getInstance() {
        return forProvider(SearchAIManager.getLLMProvider());
    }

    /** Service of the provider the task is mapped to (the active provider when it has none). */
    public static LLMService getInstanceForTask(String task) {
        // The task's provider key may be null, which forProvider resolves through the "" cache
        // entry.
        return forProvider(SearchAIManager.getTaskProviderConfig(task).getProviderKey());
    }

    private static String collectionSetting(Collection collection, String name) {
        // Both settings are read from the collection's scanner settings. A missing collection,
        // missing settings or a blank value all give null.
        Properties settings = collection == null ? null : collection.getScannerSettings();
        String value = settings == null ? null : settings.getProperty(name);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The collection's own provider when it names a configured one, else the task's provider. */
    public static LLMService getInstanceForCollectionOrTask(Collection collection, String task) {
        String key = collectionSetting(collection, "provider");
        // A provider key is only used if SearchAIManager still has a configuration for it. A
        // collection naming a removed provider therefore falls back to the task's provider.
        if (key != null && SearchAIManager.getLLMProviderConfig(key) != null) {
            return forProvider(key);
        }
        return getInstanceForTask(task);
    }

    /** The collection's own model when set, else the task's model. */
    public static String getModelForCollectionOrTask(Collection collection, String task) {
        // The model is not checked against the chosen provider, so a collection can set a model
        // while its provider comes from the task.
        String model = collectionSetting(collection, "model");
        return model != null ? model : SearchAIManager.getTaskProviderConfig(task).getModel();
    }

    /** Drops all services and releases the shared HTTP client. */
    public static void shutdown() {
        services.clear();
        // The client is static and final and is not rebuilt here, so services created after
        // shutdown still use this same client.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }

    // ---------------------------------------------------------------- calls

    private LLMPlatform platform() throws LLMServiceException {
        // This is where a configuration failure surfaces: the stored configError becomes the
        // detail of a PROVIDER_NOT_CONFIGURED exception.
        if (provider == null) {
            throw new LLMServiceException(LLMErrorCode.PROVIDER_NOT_CONFIGURED, providerKey, null, configError);
        }
        return provider;
    }

    public LLMPlatform getProvider() {
        return provider;
    }

    public String getProviderKey() {
        return providerKey;
    }

    /** Platform name of the provider, or the provider key when it could not be built. */
    public String getProviderName() {
        return provider != null ? provider.getName() : providerKey;
    }

    /** Counts a model call in the LLM metrics, under the model it names (else the provider key). */
    private void count(Map<String, Object> requestBody, long start, boolean success) {
        LLMMetricsService.LLMMetric metric = new LLMMetricsService.LLMMetric();
        // The metric uses the request's "model" entry when present; a body without one is counted
        // under the provider key.
        Object model = requestBody == null ? null : requestBody.get("model");
        metric.model = model != null ? model.toString() : providerKey;
        // The latency is measured from the caller's start time, so it includes resolving the
        // platform as well as the model call.
        metric.totalLatencyMs = System.currentTimeMillis() - start;
        metric.success = success;
        LLMMetricsService.record(metric);
    }

    public String chat(Map<String, Object> requestBody, boolean debug) throws LLMServiceException {
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            // platform() is called inside the try, so a provider that could not be built is also
            // recorded as a failed call.
            String answer = platform().chat(requestBody, debug);
            // success is set only after the platform returns, so any exception leaves it false
            // when finally records the metric.
            success = true;
            return answer;
        } finally {
            count(requestBody, start, success);
        }
    }

    public LLMResponse chatWithUsage(Map<String, Object> requestBody, boolean debug) throws LLMServiceException {
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            LLMResponse response = platform().chatWithUsage(requestBody, debug);
            success = true;
            return response;
        } finally {
            count(requestBody, start, success);
        }
    }

    /** A chat in the platform's thinking (reasoning) mode; platforms without one answer as a plain chat. */
    public LLMResponse chatWithThinking(Map<String, Object> requestBody, ThinkingConfig thinkingConfig, boolean debug)
            throws LLMServiceException {
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            LLMResponse response = platform().chatWithThinking(requestBody, thinkingConfig, debug);
            success = true;
            return response;
        } finally {
            count(requestBody, start, success);
        }
    }

    /** Also declares the I/O failures (connect timeouts, refused connections) callers tell apart. */
    public LLMResponse generate(Map<String, Object> requestBody, boolean debug) throws LLMServiceException, java.io.IOException {
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            // The same timing pattern as chat applies; I/O exceptions also leave success false and
            // are counted.
            LLMResponse response = platform().generate(requestBody, debug);
            success = true;
            return response;
        } finally {
            count(requestBody, start, success);
        }
    }

    public void chatStream(Map<String, Object> requestBody, LLMPlatform.StreamCallback callback, boolean debug)
            throws LLMServiceException {
        // Streaming is neither timed nor recorded in the metrics, unlike the other calls.
        platform().chatStream(requestBody, callback, debug);
    }

    /**
     * LLM Service wrapper for A/B testing
     */
    public static class LLMServiceWithABTest {
        private final LLMService service;
        private final String testId;
        private final String variant;
        /**
         * The model is only stored and returned; none of the record methods pass it on.
         */
        private final String model;

        /**
         * No argument is validated; a null test id turns off all recording.
         */
        public LLMServiceWithABTest(LLMService service, String testId, String variant, String model) {
            this.service = service;
            this.testId = testId;
            this.variant = variant;
            this.model = model;
        }

        public LLMService getService() {
            return service;
        }

        public String getTestId() {
            return testId;
        }

        public String getVariant() {
            return variant;
        }

        public String getModel() {
            return model;
        }

        /**
         * A null test id is the only sign that this call is outside an A/B test; variant and model are
         * never checked.
         */
        public boolean isInABTest() {
            return testId != null;
        }

        /**
         * Every record method does nothing outside a test, so callers can report results without
         * checking isInABTest first.
         */
        public void recordMetrics(long latencyMs, int inputTokens, int outputTokens, double cost) {
            if (testId != null) {
                LLMABTestManager.getInstance().recordMetrics(testId, variant, latencyMs, inputTokens, outputTokens, cost);
            }
        }

        public void recordEvaluation(double relevance, double coherence, double accuracy) {
            if (testId != null) {
                LLMABTestManager.getInstance().recordEvaluation(testId, variant, relevance, coherence, accuracy);
            }
        }

        public void recordFeedback(boolean positive) {
            if (testId != null) {
                LLMABTestManager.getInstance().recordFeedback(testId, variant, positive);
            }
        }

        public void recordError(String errorType) {
            if (testId != null) {
                LLMABTestManager.getInstance().recordError(testId, variant, errorType);
            }
        }
    }
}
