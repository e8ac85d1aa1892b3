/*
 * Adapts OpenAI-style request maps to the in-process native inference runtime behind the
 * LLMPlatform interface. Providers are cached per configured provider key and reused while the
 * model and backend stay the same. The factory creates the runtime lazily on the first generation
 * call, and a failed start is remembered for health reports. toRequest turns each request body
 * into a native request by merging sampling fields, stop rules, structured-output hints and the
 * thinking flag. Chat answers have any leading think block stripped before they are returned.
 */
package com.dalteria.searchai.inference;

import com.dalteria.searchai.chatbot.LLMPlatform;
import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.inference.config.NativeInferenceConfig;
import com.dalteria.searchai.inference.runtime.SearchAINativeInferenceRuntimeFactory;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LLM platform served by the in-process native inference runtime: maps OpenAI-style request bodies to
 * {@link NativeInferenceRequest}s and starts the runtime on first use.
 */
public final class SearchAINativeProvider implements LLMPlatform {
    /** Platform names (normalised: lower case, no '-', '_' or '.') that select this provider. */
    static final Set<String> PLATFORM_NAMES = Set.of("native", "searchainative", "searchai");
    private static final String THINK_OPEN = "<think>";
    private static final String THINK_CLOSE = "</think>";
    /**
     * Holds one provider per provider key; forProviderKey replaces entries but never removes them.
     */
    private static final Map<String, SearchAINativeProvider> INSTANCES = new ConcurrentHashMap<>();

    private final NativeInferenceConfig config;
    private final SearchAINativeModelRegistry registry;
    private final SearchAINativeInferenceRuntimeFactory factory;
    /**
     * Null until the first successful start and again after shutdown; it is volatile so the
     * unsynchronised fast path in runtime() sees a fully published value.
     */
    private volatile SearchAINativeInferenceRuntime runtime;
    /**
     * Holds the message of the last failed start, and a successful start clears it; health()
     * reports it instead of asking the factory again.
     */
    private volatile String startError;

    public SearchAINativeProvider(NativeInferenceConfig config) {
        this(config, new SearchAINativeInferenceRuntimeFactory());
    }

    SearchAINativeProvider(NativeInferenceConfig config, SearchAINativeInferenceRuntimeFactory factory) {
        this.config = config;
        // The registry is built from the same config, so model names in requests resolve against
        // this provider's settings.
        this.registry = new SearchAINativeModelRegistry(config);
        this.factory = factory;
    }

    /** Whether a provider configuration names the native platform. */
    public static boolean isNativePlatform(Map<String, Object> providerConfig) {
        Object platform = providerConfig == null ? null : providerConfig.get("platform");
        // Normalisation lower-cases the name and then strips '-', '_', '.' and spaces, so
        // "SearchAI-Native" and "searchai_native" both become "searchainative".
        return platform != null && PLATFORM_NAMES.contains(
                platform.toString().toLowerCase(Locale.ROOT).replaceAll("[-_. ]", ""));
    }

    /**
     * The provider for a configured provider key; with a null key, the active LLM provider when it is native,
     * else the first native one. Null when no native provider is configured.
     */
    public static SearchAINativeProvider forProviderKey(String providerKey) {
        String key = providerKey;
        // A blank key is treated like null and starts the search for a native provider.
        if (key == null || key.isBlank()) {
            key = null;
            String active = SearchAIManager.getActiveLLMProviderKey();
            // The active provider is chosen only when it is itself native; otherwise the first
            // native entry in the iteration order of getAllLLMProviders is taken.
            if (active != null && isNativePlatform(SearchAIManager.getLLMProviderConfig(active))) {
                key = active;
            } else {
                for (Map.Entry<String, Map<String, Object>> e : SearchAIManager.getAllLLMProviders().entrySet()) {
                    if (isNativePlatform(e.getValue())) {
                        key = e.getKey();
                        break;
                    }
                }
            }
        }
        if (key == null) {
            return null;
        }
        Map<String, Object> providerConfig = SearchAIManager.getLLMProviderConfig(key);
        // An explicit key that names a non-native provider, or no provider at all, yields null
        // rather than an exception.
        if (!isNativePlatform(providerConfig)) {
            return null;
        }
        // A fresh config is parsed on every call, so changed settings are compared against the
        // cached instance.
        NativeInferenceConfig fresh = NativeInferenceConfig.fromProviderConfig(key, providerConfig);
        // ConcurrentHashMap.compute runs atomically per key, so two callers cannot both build a
        // provider for the same key.
        return INSTANCES.compute(key, (k, existing) -> {
            // Only a change of model or backend replaces the provider; any other setting change
            // keeps the existing instance with its old config and running runtime.
            if (existing != null && existing.config.model().equals(fresh.model())
                    && existing.config.backend() == fresh.backend()) {
                return existing;
            }
            if (existing != null) {
                // Stops the replaced provider's runtime, because the map will no longer hand that
                // provider out.
                existing.shutdown();
            }
            return new SearchAINativeProvider(fresh);
        });
    }

    public NativeInferenceConfig config() {
        return config;
    }

    public SearchAINativeModelRegistry models() {
        return registry;
    }

    /** The running runtime, started on first use. */
    public SearchAINativeInferenceRuntime runtime() throws NativeInferenceException {
        // This is the lock-free path once the runtime exists; the synchronized block below checks
        // again so that only one thread calls the factory.
        SearchAINativeInferenceRuntime r = runtime;
        if (r != null) {
            return r;
        }
        synchronized (this) {
            if (runtime == null) {
                try {
                    // If the factory throws, runtime stays null and the next call tries again; the
                    // message is kept for health().
                    runtime = factory.create(config);
                    startError = null;
                } catch (NativeInferenceException e) {
                    startError = e.getMessage();
                    throw e;
                }
            }
            return runtime;
        }
    }

    /** Health of the runtime, or an unavailable report when it has not started. */
    public NativeInferenceHealth health() {
        // A started runtime reports its own health; otherwise a report is assembled from the
        // configuration.
        SearchAINativeInferenceRuntime r = runtime;
        if (r != null) {
            return r.health();
        }
        // The reason comes from the last start failure if there is one, else from what
        // factory.evaluate says about the config without starting it; a null reason becomes an
        // empty string below.
        String reason = startError != null ? startError : factory.evaluate(config).reason();
        return NativeInferenceHealth.builder()
                .available(false)
                .backend(config.backend().wire())
                .model(config.model())
                .textEnabled(config.enableText())
                .visionEnabled(config.enableVision())
                .maxContext(config.maxContext())
                .maxInflight(config.maxInflight())
                .reason(reason == null ? "" : reason)
                .build();
    }

    public synchronized void shutdown() {
        // This is synchronized like the start path in runtime(), so shutdown and start cannot
        // interleave; because runtime is reset to null, the next generation call starts a new
        // runtime.
        if (runtime != null) {
            runtime.shutdown();
            runtime = null;
        }
    }

    /** Generates a complete chat answer for an OpenAI-style chat request body. */
    public NativeInferenceResult chatResult(Map<String, Object> body) throws NativeInferenceException {
        // Chat mode reads the messages array and does not stream.
        return runtime().generate(toRequest(body, true, false));
    }

    /** Generates a completion for an OpenAI-style text completion body ({@code prompt}). */
    public NativeInferenceResult completionResult(Map<String, Object> body) throws NativeInferenceException {
        // Non-chat mode reads prompt instead of messages.
        return runtime().generate(toRequest(body, false, false));
    }

    /** Streams a chat answer token by token. */
    public void chatStreamResult(Map<String, Object> body, NativeTokenCallback callback) throws NativeInferenceException {
        runtime().generateStream(toRequest(body, true, true), callback);
    }

    /** Maps an OpenAI-style request body to a native request. */
    public NativeInferenceRequest toRequest(Map<String, Object> body, boolean chat, boolean stream) {
        // The requested model name is resolved through the registry, and max tokens is capped by
        // the config. With a config limit of 2048, a body asking for 4096 gets 2048 and one asking
        // for 512 gets 512; a missing, zero or negative value gets 2048. max_completion_tokens is
        // preferred over max_tokens when both are non-null.
        NativeInferenceRequest.Builder b = NativeInferenceRequest.builder()
                .model(registry.resolve(str(body.get("model"))))
                .chat(chat)
                .stream(stream)
                .maxTokens(Math.min(config.maxTokens(), intOr(first(body, "max_completion_tokens", "max_tokens"), config.maxTokens())));
        if (chat) {
            b.messages(messages(body.get("messages")));
        } else {
            Object prompt = body.get("prompt");
            // An array prompt uses only its first element, any other value is used as text, and a
            // missing prompt stays null.
            b.prompt(prompt instanceof List<?> l && !l.isEmpty() ? String.valueOf(l.get(0)) : str(prompt));
        }
        // Sampling fields are copied only when they are JSON numbers; strings and other types are
        // skipped, which leaves the builder's defaults in place.
        if (body.get("temperature") instanceof Number n) b.temperature(n.doubleValue());
        if (body.get("top_p") instanceof Number n) b.topP(n.doubleValue());
        if (body.get("top_k") instanceof Number n) b.topK(n.intValue());
        if (body.get("min_p") instanceof Number n) b.minP(n.doubleValue());
        if (body.get("frequency_penalty") instanceof Number n) b.frequencyPenalty(n.doubleValue());
        if (body.get("presence_penalty") instanceof Number n) b.presencePenalty(n.doubleValue());
        if (body.get("repetition_penalty") instanceof Number n) b.repetitionPenalty(n.doubleValue());
        if (body.get("seed") instanceof Number n) b.seed(n.longValue());
        if (body.get("min_tokens") instanceof Number n) b.minTokens(n.intValue());
        if (body.get("ignore_eos") instanceof Boolean v) b.ignoreEos(v);
        // stop may be a single string or a list; null list entries are dropped and the rest are
        // converted to strings.
        Object stop = body.get("stop");
        if (stop instanceof String s) {
            b.stop(List.of(s));
        } else if (stop instanceof List<?> l) {
            b.stop(l.stream().filter(x -> x != null).map(String::valueOf).toList());
        }
        if (body.get("stop_token_ids") instanceof List<?> l) {
            // The LinkedHashSet keeps first-seen order and drops duplicate ids; non-numeric
            // entries are ignored.
            Set<Integer> ids = new LinkedHashSet<>();
            l.forEach(x -> { if (x instanceof Number n) ids.add(n.intValue()); });
            b.stopTokenIds(ids);
        }
        if (body.get("logit_bias") instanceof Map<?, ?> m) {
            Map<Integer, Double> bias = new LinkedHashMap<>();
            // JSON object keys arrive as strings, so each key is parsed as an integer token id;
            // entries whose value is not a number are skipped.
            m.forEach((k, v) -> { if (v instanceof Number n) bias.put(Integer.parseInt(String.valueOf(k)), n.doubleValue()); });
            b.logitBias(bias);
        }
        // Structured-output hints are passed through as maps without their contents being checked.
        if (body.get("response_format") instanceof Map<?, ?> m) b.responseFormat(castMap(m));
        if (body.get("guided_json") instanceof Map<?, ?> m) b.guidedJson(castMap(m));
        if (body.get("guided_regex") instanceof String s) b.guidedRegex(s);
        b.thinking(thinking(body));
        return b.build();
    }

    /**
     * Resolves thinking from a top-level enable_thinking first, then
     * chat_template_kwargs.enable_thinking, and finally the config's choice for the body's task. A
     * Boolean is used as is, and any other value goes through Boolean.parseBoolean, so "TRUE"
     * enables thinking while "yes" or 1 disables it.
     */
    private Boolean thinking(Map<String, Object> body) {
        Object v = body.get("enable_thinking");
        if (v == null && body.get("chat_template_kwargs") instanceof Map<?, ?> kw) {
            v = kw.get("enable_thinking");
        }
        if (v instanceof Boolean flag) {
            return flag;
        }
        return v != null ? Boolean.parseBoolean(v.toString()) : config.thinkingForTask(str(body.get("task")));
    }

    /** OpenAI messages (string or content-part content) to native messages with their images. */
    static List<NativeInferenceMessage> messages(Object raw) {
        List<NativeInferenceMessage> out = new ArrayList<>();
        // A missing or non-list messages value gives an empty list rather than an error.
        if (!(raw instanceof List<?> list)) {
            return out;
        }
        for (Object item : list) {
            // Entries that are not objects are skipped.
            if (!(item instanceof Map<?, ?> m)) {
                continue;
            }
            // A missing role defaults to user.
            String role = m.get("role") == null ? "user" : m.get("role").toString();
            Object content = m.get("content");
            if (!(content instanceof List<?> parts)) {
                // String content, or any other non-list value, becomes a text-only message, and
                // null content becomes empty text.
                out.add(NativeInferenceMessage.of(role, content == null ? "" : content.toString()));
                continue;
            }
            StringBuilder text = new StringBuilder();
            List<NativeInferenceImage> images = new ArrayList<>();
            for (Object p : parts) {
                if (!(p instanceof Map<?, ?> part)) {
                    continue;
                }
                // A part that has text is taken as text even if it also has image_url. Several
                // text parts are joined with one newline between them, so parts "a" and "b" give
                // "a", a newline, then "b".
                if (part.get("text") != null) {
                    text.append(text.isEmpty() ? "" : "\n").append(part.get("text"));
                } else if (part.get("image_url") != null) {
                    // image_url may be an object holding url, or a bare string.
                    Object u = part.get("image_url") instanceof Map<?, ?> im ? im.get("url") : part.get("image_url");
                    images.add(image(String.valueOf(u)));
                }
            }
            out.add(new NativeInferenceMessage(role, text.toString(), images));
        }
        return out;
    }

    /** A data: URL becomes inline bytes; anything else stays a URL. */
    private static NativeInferenceImage image(String url) {
        int comma = url.indexOf(',');
        // Only base64 data URLs are decoded. For "data:image/png;base64,..." the part before the
        // comma ends with ";base64", and the MIME type is the text between "data:" and the first
        // ';', here image/png.
        if (url.startsWith("data:") && comma > 0 && url.substring(0, comma).endsWith(";base64")) {
            String mime = url.substring(5, url.indexOf(';'));
            // The MIME decoder skips line separators and other characters outside the base64
            // alphabet, so a wrapped payload still decodes.
            return NativeInferenceImage.ofBytes(Base64.getMimeDecoder().decode(url.substring(comma + 1)), mime);
        }
        // Data URLs without base64 and ordinary URLs are passed on unchanged as URLs.
        return NativeInferenceImage.ofUrl(url);
    }

    /**
     * Splits a leading {@code <think>...</think>} block (or text before a lone {@code </think>}, when the template
     * opened the block) from the answer.
     */
    public static ThinkSplit splitLeadingThink(String text) {
        if (text == null) {
            // Null text gives an empty answer and no reasoning.
            return new ThinkSplit("", null);
        }
        // Leading whitespace is ignored only while looking for tags; when no tag is found, the
        // original unstripped text is returned with null reasoning.
        String t = text.stripLeading();
        int close = t.indexOf(THINK_CLOSE);
        if (t.startsWith(THINK_OPEN)) {
            if (close < 0) {
                // An unclosed block, such as output cut off mid-reasoning, is treated entirely as
                // reasoning with an empty answer.
                return new ThinkSplit("", t.substring(THINK_OPEN.length()).strip());
            }
            // For example, "<think>plan</think> Hi" gives the answer "Hi" and the reasoning
            // "plan", both stripped.
            return new ThinkSplit(t.substring(close + THINK_CLOSE.length()).strip(),
                    t.substring(THINK_OPEN.length(), close).strip());
        }
        // A close tag with no open tag before it is taken to mean the template opened the block,
        // so "plan</think>Hi" gives the reasoning "plan" and the answer "Hi".
        if (close >= 0 && !t.substring(0, close).contains(THINK_OPEN)) {
            return new ThinkSplit(t.substring(close + THINK_CLOSE.length()).strip(),
                    t.substring(0, close).strip());
        }
        return new ThinkSplit(text, null);
    }

    // ---------------------------------------------------------------- LLMPlatform

    @Override
    public LLMResponse generate(Map<String, Object> requestBody, boolean debug) throws LLMServiceException {
        // Wraps the chat answer with status 200; failures surface as the LLMServiceException
        // thrown by chat().
        return new LLMResponse(chat(requestBody, debug), 200, null);
    }

    @Override
    public String chat(Map<String, Object> requestBody, boolean debug) throws LLMServiceException {
        try {
            Map<String, Object> body = requestBody;
            // A prompt-only body is copied rather than modified and given a single user message
            // holding the prompt text, so completion-style callers still go through chat mode.
            if (!(body.get("messages") instanceof List<?>) && body.get("prompt") != null) {
                body = new LinkedHashMap<>(body);
                body.put("messages", List.of(Map.of("role", "user", "content", String.valueOf(body.get("prompt")))));
            }
            // Only the answer is returned; any leading reasoning block is discarded.
            return splitLeadingThink(chatResult(body).text()).answer();
        } catch (NativeInferenceException e) {
            // Runtime failures, including a failed start, are rethrown as LLMServiceException with
            // the cause kept.
            throw new LLMServiceException("Native inference failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "SearchAI Native";
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    @Override
    public void chatStream(Map<String, Object> requestBody, LLMPlatform.StreamCallback callback, boolean debug)
            throws LLMServiceException {
        try {
            // Unlike chat(), this passes the body on unchanged, so a prompt-only body yields a
            // request with no messages.
            chatStreamResult(requestBody, new StreamCallbackAdapter(this, callback));
        } catch (NativeInferenceException e) {
            throw new LLMServiceException("Native inference failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value of the first key whose value is not null, so an explicit null for the
     * first key falls through to the next.
     */
    private static Object first(Map<String, Object> body, String... keys) {
        for (String key : keys) {
            if (body.get(key) != null) {
                return body.get(key);
            }
        }
        return null;
    }

    private static int intOr(Object value, int fallback) {
        // Only positive numbers count; zero, negatives, strings and null all give the fallback.
        return value instanceof Number n && n.intValue() > 0 ? n.intValue() : fallback;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> map) {
        // The cast is unchecked and takes the keys to be strings, as JSON object keys are.
        return (Map<String, Object>) map;
    }

    /** Generated text split into answer and reasoning parts.
     * @param answer     the answer text
     * @param reasoning  the reasoning content
     */
    public record ThinkSplit(String answer, String reasoning) {}
}
