package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.document.Document;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlockDelta;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponseHandler;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.Message;

/**
 * AWS Bedrock LLM provider — uses the AWS SDK v2 Bedrock Runtime (Converse API).
 *
 * Credentials
 * -----------
 * A non-blank apiKey is split into an access key id and a secret key and used as
 * static credentials. A blank apiKey uses the DefaultCredentialsProvider chain.
 */
public class AWSBedrockProvider implements LLMPlatform {

    private static SBLogger logger;

    /** Models that expose extended-thinking / reasoning capability. */
    private static final String[] THINKING_SUPPORTED_MODELS;

    /** Decoded string table used throughout this class. */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[70];
        int count = 0;
        String[] packedParts = {"", ""};
        int[] firstLengths = {7, 25};
        int[] keys = {29, 75};
        int[] mask = {103, 42, 71, 96, 40, 69, 59};
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (chars[i] ^ (keys[part] ^ mask[i % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) break;
                // Each following chunk is prefixed with its length
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
        THINKING_SUPPORTED_MODELS = new String[]{STRINGS[39], STRINGS[5], STRINGS[36], STRINGS[1]};
        logger = LogManager.getLogger(STRINGS[4]);
    }

    private final BedrockRuntimeClient  syncClient;
    private volatile BedrockRuntimeAsyncClient asyncClient;  // lazy — only built if converseStream() is called
    private final ObjectMapper          mapper;
    private final String                region;
    private final String                apiKey;              // used to build the async client

    /**
     * @param region     AWS region (or a value containing it), normalized by normalizeRegion()
     * @param credential access key id and secret key in one string;
     *                   blank uses the DefaultCredentialsProvider chain
     */
    public AWSBedrockProvider(String region, String credential, ObjectMapper mapper) {
        this.mapper = mapper;
        this.apiKey = credential;
        this.region = normalizeRegion(region);
        this.syncClient = createSyncClient(this.region, credential);
        // asyncClient is built lazily in getAsyncClient() — only needed for converseStream()
    }

    /** Returns the async client, building it on first call (double-checked locking). */
    private BedrockRuntimeAsyncClient getAsyncClient() {
        BedrockRuntimeAsyncClient local = this.asyncClient;
        if (local == null) {
            synchronized (this) {
                local = this.asyncClient;
                if (local == null) {
                    BedrockRuntimeAsyncClientBuilder b = BedrockRuntimeAsyncClient.builder()
                        .region(Region.of(this.region));
                    String key = this.apiKey;
                    if (key != null && !key.trim().isEmpty() && key.contains("")) {
                        String[] parts = key.split("", 2);
                        if (parts.length == 2) {
                            b.credentialsProvider(StaticCredentialsProvider.create(
                                AwsBasicCredentials.create(parts[0].trim(), parts[1].trim())));
                        }
                    } else {
                        b.credentialsProvider(DefaultCredentialsProvider.create());
                    }
                    local = b.build();
                    this.asyncClient = local;
                }
            }
        }
        return local;
    }

    /**
     * Normalize the region field to a bare region string.
     * A null or blank value yields the default region. A value with separators is
     * split, and the part following the first part with the marker is returned;
     * otherwise the trimmed value is used.
     */
    private String normalizeRegion(String raw) {
        if (raw == null || raw.trim().isEmpty()) return STRINGS[41];
        if (raw.contains(STRINGS[18])) {
            String[] parts = raw.split(STRINGS[22]);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].contains(STRINGS[37]) && i + 1 < parts.length) {
                    return parts[i + 1];
                }
            }
        }
        return raw.trim();
    }

    private BedrockRuntimeClient createSyncClient(String region, String credential) {
        BedrockRuntimeClientBuilder b = BedrockRuntimeClient.builder()
            .region(Region.of(region));

        // Static credentials only when the credential can be split into a key pair.
        if (credential != null && !credential.trim().isEmpty() && credential.contains("")) {
            String[] parts = credential.split("", 2);
            if (parts.length == 2) {
                b.credentialsProvider(StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(parts[0].trim(), parts[1].trim())));
                logger.info(STRINGS[55] + region);
            }
        } else {
            // No credential pair — use DefaultCredentialsProvider.
            b.credentialsProvider(DefaultCredentialsProvider.create());
            logger.info(STRINGS[64] + region);
        }

        return b.build();
    }

    @Override
    public String getName() {
        return STRINGS[44];
    }

    /**
     * Non-streaming text generation.
     * Sends a single-turn user message and returns the assistant reply.
     */
    @Override
    public LLMResponse generate(Map<String, Object> requestBody, boolean debug) {
        try {
            String modelId = (String) requestBody.getOrDefault(STRINGS[8], STRINGS[30]);
            String prompt  = extractPrompt(requestBody);

            List<Message> messages = new ArrayList<>();
            messages.add(Message.builder()
                .role(ConversationRole.USER)
                .content(ContentBlock.fromText(prompt))
                .build());

            String response = converse(modelId, messages, debug);
            return new LLMResponse(response, 200, "");
        } catch (Exception e) {
            logger.error(STRINGS[25] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[3] + e.getMessage(), e);
        }
    }

    /**
     * Multi-turn chat using the Bedrock Converse API.
     */
    @Override
    public String chat(Map<String, Object> requestBody, boolean debug) {
        try {
            String modelId = (String) requestBody.getOrDefault(STRINGS[10], STRINGS[51]);
            List<Map<String, String>> history = extractHistory(requestBody);
            List<Message> messages = toMessages(history);
            return converse(modelId, messages, debug);
        } catch (Exception e) {
            logger.error(STRINGS[14] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[23] + e.getMessage(), e);
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private List<Message> toMessages(List<Map<String, String>> history) {
        List<Message> messages = new ArrayList<>();

        // Content of a held-back turn is prefixed to the next user message.
        String pendingUserContent = null;

        for (Map<String, String> turn : history) {
            String role    = turn.get(STRINGS[46]);
            String content = turn.get(STRINGS[34]);
            if (content == null || content.trim().isEmpty()) continue;

            if (STRINGS[63].equals(role)) {
                pendingUserContent = content;
            } else if (STRINGS[27].equals(role)) {
                String text = content;
                if (pendingUserContent != null) {
                    text = pendingUserContent + STRINGS[56] + content;
                    pendingUserContent = null;
                }
                messages.add(Message.builder()
                    .role(ConversationRole.USER)
                    .content(ContentBlock.fromText(text))
                    .build());
            } else if (STRINGS[11].equals(role)) {
                messages.add(Message.builder()
                    .role(ConversationRole.ASSISTANT)
                    .content(ContentBlock.fromText(content))
                    .build());
            }
        }

        return messages;
    }

    private String converse(String modelId, List<Message> messages, boolean debug) {
        if (debug) {
            logger.info(getName() + STRINGS[17] + region + STRINGS[48] + modelId
                + STRINGS[62] + messages.size() + STRINGS[33]);
        }

        ConverseRequest converseRequest = ConverseRequest.builder()
            .modelId(modelId)
            .messages(messages)
            .inferenceConfig(InferenceConfiguration.builder()
                .temperature(0.7f)
                .maxTokens(1000)
                .build())
            .build();

        ConverseResponse response = syncClient.converse(converseRequest);

        if (debug) {
            logger.info(getName() + STRINGS[50] + response.stopReason()
                + STRINGS[12] + response.usage());
        }

        // Extract text from the output
        Message outputMessage = response.output().message();
        return outputMessage.content().get(0).text();
    }

    private String extractPrompt(Map<String, Object> requestBody) {
        return (String) requestBody.getOrDefault(STRINGS[32], "");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> extractHistory(Map<String, Object> requestBody) {
        return (List<Map<String, String>>) requestBody.getOrDefault(
            STRINGS[69], Collections.emptyList());
    }

    public void shutdown() {
        if (syncClient != null) syncClient.close();
        if (asyncClient != null) asyncClient.close();
    }

    // ── Extended Thinking / Reasoning ─────────────────────────────────────────

    @Override
    public boolean supportsThinkingMode() { return true; }

    @Override
    public String[] getThinkingSupportedModels() { return THINKING_SUPPORTED_MODELS; }

    /**
     * Returns true if the given Bedrock model ID supports extended thinking.
     */
    private boolean supportsThinking(String modelId) {
        if (modelId == null) return false;
        String m = modelId.toLowerCase();
        return m.contains(STRINGS[26])
            || m.contains(STRINGS[35])
            || m.contains(STRINGS[9])
            || m.contains(STRINGS[28]);
    }

    /**
     * Multi-turn chat with extended thinking / reasoning trace.
     * Thinking is requested through the Converse API's additionalModelRequestFields.
     *
     * Falls back to standard chat() if the model does not support thinking.
     */
    @Override
    public LLMResponse chatWithThinking(Map<String, Object> requestBody,
                                         ThinkingConfig    thinkingConfig,
                                         boolean           debug)
            throws LLMServiceException {
        try {
            String modelId = (String) requestBody.getOrDefault(STRINGS[10], STRINGS[51]);
            List<Map<String, String>> history  = extractHistory(requestBody);

            if (!supportsThinking(modelId)) {
                logger.info(STRINGS[29] + modelId + STRINGS[31]);
                String plain = chat(requestBody, debug);
                return new LLMResponse(plain, 200, "");
            }

            List<Message> messages = toMessages(history);
            return converseWithThinking(modelId, messages, thinkingConfig, debug);

        } catch (Exception e) {
            logger.error(STRINGS[57] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[66] + e.getMessage(), e);
        }
    }

    /**
     * Single-turn generation with extended thinking / reasoning trace.
     * Mirrors generate() but requests extended thinking.
     */
    @Override
    public LLMResponse generateWithThinking(Map<String, Object> requestBody,
                                             ThinkingConfig    thinkingConfig,
                                             boolean           debug)
            throws LLMServiceException {
        try {
            String modelId = (String) requestBody.getOrDefault(STRINGS[10], STRINGS[51]);
            String prompt  = extractPrompt(requestBody);

            if (!supportsThinking(modelId)) {
                logger.info(STRINGS[24] + modelId + STRINGS[45]);
                return generate(requestBody, debug);
            }

            List<Message> messages = new ArrayList<>();
            messages.add(Message.builder()
                .role(ConversationRole.USER)
                .content(ContentBlock.fromText(prompt))
                .build());

            return converseWithThinking(modelId, messages, thinkingConfig, debug);

        } catch (Exception e) {
            logger.error(STRINGS[53] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[54] + e.getMessage(), e);
        }
    }

    /**
     * Core converse call with thinking enabled.
     *
     * The thinking block is passed via additionalModelRequestFields (Document),
     * a passthrough field understood by the underlying model.
     * maxTokens is kept within the standard inferenceConfig field.
     */
    private LLMResponse converseWithThinking(String                    modelId,
                                              List<Message>             messages,
                                              ThinkingConfig            config,
                                              boolean                   debug) {
        if (debug) {
            logger.info(getName() + STRINGS[43] + region + STRINGS[48] + modelId
                + STRINGS[47] + messages.size()
                + STRINGS[16] + config.getBudgetTokens());
        }

        // Build thinking block as a Document (JSON-compatible map) for
        // additionalModelRequestFields — this is NOT part of InferenceConfiguration.
        Document thinkingBlock = Document.mapBuilder()
            .putString(STRINGS[49], STRINGS[0])
            .putNumber(STRINGS[58], config.getBudgetTokens())
            .build();
        Document additionalFields = Document.mapBuilder()
            .putDocument(STRINGS[13], thinkingBlock)
            .build();

        // maxTokens must exceed the thinking budget.
        // Use Math.max to guarantee this regardless of what the caller sets.
        int effectiveMaxTokens = Math.max(
            config.getMaxTokens(),
            config.getBudgetTokens() + 1000   // +1000 for actual response text
        );
        ConverseRequest request = ConverseRequest.builder()
            .modelId(modelId)
            .messages(messages)
            .inferenceConfig(InferenceConfiguration.builder()
                .maxTokens(effectiveMaxTokens)
                .build())
            .additionalModelRequestFields(additionalFields)
            .build();

        ConverseResponse response = syncClient.converse(request);

        if (debug) {
            logger.info(getName() + STRINGS[21] + response.stopReason()
                + STRINGS[12] + response.usage());
        }

        return toLLMResponse(response);
    }

    /**
     * Maps a Bedrock ConverseResponse to LLMResponse.
     * Text blocks are joined with newlines; output token count comes from the usage.
     */
    private LLMResponse toLLMResponse(ConverseResponse response) {
        StringBuilder textBuilder     = new StringBuilder();
        StringBuilder reasoningBuilder = new StringBuilder();

        for (ContentBlock block : response.output().message().content()) {
            if (block.text() != null) {
                if (textBuilder.length() > 0) {
                    textBuilder.append("\n");
                }
                textBuilder.append(block.text());
            }
        }

        int    reasoningTokenCount = 0;
        String plainText           = null;
        String reasoning           = null;

        if (response.usage() != null) {
            reasoningTokenCount = response.usage().outputTokens();
        }
        if (reasoningBuilder.length() > 0) {
            reasoning = reasoningBuilder.toString();
        }
        plainText = textBuilder.length() > 0 ? textBuilder.toString() : "";

        String meta = STRINGS[42] + response.stopReason()
            + STRINGS[60] + response.usage();

        return new LLMResponse(plainText, 200, meta, reasoning, reasoningTokenCount);
    }


    // ── Streaming (Bedrock Converse Stream) ──────────────────────────────────

    @Override
    public boolean supportsStreaming() { return true; }

    /**
     * Token streaming using the ConverseStream API.
     *
     * Uses BedrockRuntimeAsyncClient.converseStream() with a
     * ConverseStreamResponseHandler.Visitor. Each token arrives via
     * onContentBlockDelta(). The calling thread blocks on
     * CompletableFuture.join() until the stream completes.
     */
    @Override
    public void chatStream(Map<String, Object> requestBody,
                           StreamCallback callback,
                           boolean debug)
            throws LLMServiceException {
        try {
            String modelId = (String) requestBody.getOrDefault(STRINGS[10], STRINGS[51]);

            List<Map<String, String>> history  = extractHistory(requestBody);
            List<Message> messages = toMessages(history);

            // If history empty use the prompt
            if (messages.isEmpty()) {
                String prompt = extractPrompt(requestBody);
                if (prompt != null && !prompt.isEmpty()) {
                    messages.add(Message.builder()
                        .role(ConversationRole.USER)
                        .content(ContentBlock.fromText(prompt))
                        .build());
                }
            }

            int maxTokens = toInt(requestBody.get(STRINGS[15]), 1000);

            // Pass thinking config if requested and model supports it.
            boolean thinkingEnabled = isThinkingRequested(requestBody)
                && supportsThinking(modelId);

            // Build request — use builder to conditionally add additionalModelRequestFields
            ConverseStreamRequest.Builder reqBuilder = ConverseStreamRequest.builder()
                .modelId(modelId)
                .messages(messages);

            if (thinkingEnabled) {
                int budgetTokens = toInt(requestBody.get(STRINGS[67]),
                    Math.max(1024, maxTokens - 1000));
                Document thinkingBlock = Document.mapBuilder()
                    .putString(STRINGS[20], STRINGS[7])
                    .putNumber(STRINGS[38], budgetTokens)
                    .build();
                Document additionalFields = Document.mapBuilder()
                    .putDocument(STRINGS[19], thinkingBlock)
                    .build();
                reqBuilder.additionalModelRequestFields(additionalFields);
                // Must exceed the thinking budget
                reqBuilder.inferenceConfig(InferenceConfiguration.builder()
                    .maxTokens(Math.max(maxTokens, budgetTokens + 1000))
                    .build());
            } else {
                reqBuilder.inferenceConfig(InferenceConfiguration.builder()
                    .temperature(0.7f)
                    .maxTokens(maxTokens)
                    .build());
            }

            ConverseStreamRequest request = reqBuilder.build();

            // Accumulate tokens for onComplete
            StringBuilder fullText = new StringBuilder();
            // Token counts populated by onMetadata visitor — must be effectively final
            // for lambda capture, so use a two-element int[] array.
            final int[] counts = {0, 0};

            // Build visitor
            ConverseStreamResponseHandler.Visitor visitor =
                ConverseStreamResponseHandler.Visitor.builder()
                    .onContentBlockDelta(event -> {
                        ContentBlockDelta delta = event.delta();
                        if (delta == null) return;

                        // Thought token — reasoning trace (model thinking)
                        if (delta.reasoningContent() != null
                                && delta.reasoningContent().text() != null
                                && !delta.reasoningContent().text().isEmpty()) {
                            callback.onReasoningToken(delta.reasoningContent().text());
                        }

                        // Normal text token
                        String token = delta.text();
                        if (token != null && !token.isEmpty()) {
                            fullText.append(token);
                            callback.onToken(token);
                        }
                    })
                    .onMetadata(event -> {
                        if (event.usage() != null) {
                            // inputTokens() returns Integer (nullable) in the SDK —
                            // assign to Integer first, then unbox with null guard.
                            // Direct int assignment from Integer auto-unbox can NPE if value is null.
                            Integer inByst  = event.usage().inputTokens();
                            Integer outByst = event.usage().outputTokens();
                            counts[0] = (inByst  != null) ? inByst  : 0;
                            counts[1] = (outByst != null) ? outByst : 0;
                        }
                    })
                    .build();

            ConverseStreamResponseHandler handler = ConverseStreamResponseHandler.builder()
                .subscriber(visitor)
                .build();

            if (debug) {
                logger.info(getName() + STRINGS[68] + region
                    + STRINGS[61] + modelId + STRINGS[40] + thinkingEnabled);
            }

            // Bridge: block calling thread until stream completes
            getAsyncClient().converseStream(request, handler).join();

            callback.onComplete(fullText.toString(), counts[0], counts[1]);

        } catch (Exception e) {
            logger.error(STRINGS[52] + e.getMessage(), e);
            callback.onError(new LLMServiceException(STRINGS[65] + e.getMessage(), e));
        }
    }

    private static boolean isThinkingRequested(Map<String, Object> requestBody) {
        Object flag = requestBody.get(STRINGS[59]);
        if (flag instanceof Boolean && (Boolean) flag) return true;
        if (STRINGS[6].equalsIgnoreCase(String.valueOf(flag))) return true;
        Object budget = requestBody.get(STRINGS[2]);
        if (budget instanceof Number) return ((Number) budget).intValue() > 0;
        return false;
    }

    private static int toInt(Object v, int defaultVal) {
        if (v instanceof Number) return ((Number) v).intValue();
        try { return v != null ? Integer.parseInt(String.valueOf(v).trim()) : defaultVal; }
        catch (NumberFormatException e) { return defaultVal; }
    }
}
