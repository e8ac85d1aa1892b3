/*
 * Sends single-prompt and chat-history requests to a remote language-model HTTP API and returns
 * the answer text, optionally with separated reasoning output or as a token stream. Public entry
 * points read the model name, prompt or message list from a config map, build a JSON body with
 * Jackson, and post it through the supplied OkHttpClient with the API key and version headers. The
 * plain paths reduce the reply to its first text block, while the thinking paths collect every
 * block into an LLMResponse, falling back to the plain path when the model is not in the supported
 * list. Every literal comes from a string table filled once in the static initializer, which must
 * complete before any constant that reads it. Errors are logged and rethrown wrapped, except in
 * streaming, where they are handed to the callback.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * After construction an instance holds no mutable state; the same client and mapper are reused by
 * every request it sends.
 */
public class AnthropicClaudeProvider implements LLMPlatform {
    /**
     * Assigned last in the static initializer, because its logger name is read from the string
     * table.
     */
    private static SBLogger LOGGER;

    private static final String DEFAULT_MODEL;
    private static final String ANTHROPIC_VERSION;

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    private static final MediaType MEDIA_TYPE_JSON;
    /**
     * Handed out by getThinkingSupportedModels as this same array instance, not a copy.
     */
    private static final String[] THINKING_SUPPORTED_MODELS;

    // String table decoded at class initialization
    private static final String[] STRINGS;

    static {
        // Sized for 105 entries; the highest index read anywhere in the class is 104.
        String[] decoded = new String[105];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first section is read with an initial chunk length of 50 and key 97, and the second
        // section starts with 16 and key 109.
        int chunkLength = 50;
        int pos = -1;
        int key = 97;
        boolean secondPart = false;
        while (true) {
            // Starting pos at -1 makes the first chunk begin at 0; on later passes the increment
            // steps over the length character read below, so each chunk starts just after its
            // prefix.
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 95;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                // Each character is XORed with the section key combined with one of seven masks
                // picked by its position modulo 7, so the mask cycle restarts at every chunk.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Entries are stored in read order across both sections, so an index below is the
            // chunk's position in that combined sequence.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // After a chunk of 50 ending at 50, the character at 50 gives the next length and the
            // next chunk starts at 51.
            if (pos < dataLength) {
                // Each following chunk is prefixed by its length
                chunkLength = data.charAt(pos);
                continue;
            }
            // Two sections are read in turn; once the second is exhausted the loop ends.
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = 16;
            pos = -1;
            key = 109;
        }
        // These constants are set only after the table is complete, since each one reads from it.
        STRINGS = decoded;
        DEFAULT_MODEL = STRINGS[54];
        ANTHROPIC_VERSION = STRINGS[78];
        MEDIA_TYPE_JSON = MediaType.get(STRINGS[36]);
        THINKING_SUPPORTED_MODELS = new String[]{STRINGS[90], STRINGS[63], STRINGS[8], STRINGS[80]};
        LOGGER = LogManager.getLogger(STRINGS[102]);
    }

    /**
     * The base URL is fixed here; every request method appends an endpoint suffix from the table
     * to it.
     */
    public AnthropicClaudeProvider(String baseUrl, String apiKey, OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.apiKey = apiKey;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        // Set default base URL if not provided
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            // A null, empty or whitespace-only argument falls back to a default from the table.
            this.baseUrl = STRINGS[48];
        } else {
            // Drop the last character of the base URL
            this.baseUrl = baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
    }

    @Override
    public String getName() {
        return STRINGS[103];
    }

    /**
     * Sends the config's prompt as a single user message with a fixed limit of 1000 tokens; any
     * failure, including an HTTP error turned into IOException, is logged and rethrown as an
     * unchecked RuntimeException.
     */
    @Override
    public LLMResponse generate(Map<String, Object> config, boolean debug) {
        try {
            // A non-String value under the model key fails the cast, which the catch below turns
            // into the wrapped exception.
            String modelName = (String) config.getOrDefault(STRINGS[1], STRINGS[58]);
            String systemPrompt = extractSystemPrompt(config);

            ObjectNode requestBody = buildRequest(modelName, systemPrompt);
            String response = sendRequest(requestBody, debug);
            // The status is always reported as 200 with an empty error string, since failures
            // leave by exception before this point.
            return new LLMResponse(response, 200, "");
        } catch (Exception e) {
            LOGGER.error(STRINGS[5] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[40] + e.getMessage(), e);
        }
    }

    /**
     * Same flow as generate, but sends the message history and returns the bare answer text rather
     * than an LLMResponse.
     */
    @Override
    public String chat(Map<String, Object> config, boolean debug) {
        try {
            String modelName = (String) config.getOrDefault(STRINGS[1], STRINGS[58]);
            List<Map<String, String>> messages = extractMessages(config);

            ObjectNode requestBody = buildRequestWithHistory(modelName, messages);
            String response = sendRequest(requestBody, debug);
            return response;
        } catch (Exception e) {
            LOGGER.error(STRINGS[27] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[7] + e.getMessage(), e);
        }
    }

    /**
     * The prompt taken from the config is sent as the one and only user-role message, not as a
     * separate system field.
     */
    private ObjectNode buildRequest(String model, String systemPrompt) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put(STRINGS[1], model);
        root.put(STRINGS[75], 1000);

        ArrayNode messages = root.putArray(STRINGS[89]);
        ObjectNode userMsg = messages.addObject();
        userMsg.put(STRINGS[41], STRINGS[92]);
        userMsg.put(STRINGS[24], systemPrompt);

        return root;
    }

    /**
     * Copies role and content pairs in list order; entries whose role equals STRINGS[11] are kept
     * out of the array and moved to a top-level field.
     */
    private ObjectNode buildRequestWithHistory(String model, List<Map<String, String>> messages) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put(STRINGS[1], model);
        root.put(STRINGS[99], 1000);

        String systemContent = null;
        ArrayNode messagesArray = root.putArray(STRINGS[89]);
        
        // For roles [STRINGS[11], user, STRINGS[11]] with contents "A", "hi", "B", the array holds
        // only "hi" and the top-level field gets "B", because a later match overwrites an earlier
        // one.
        for (Map<String, String> msg : messages) {
            String role = msg.get(STRINGS[35]);
            String content = msg.get(STRINGS[24]);
            // Messages without text are skipped
            if (content == null || content.trim().isEmpty()) {
                continue;
            }
            if (STRINGS[11].equals(role)) {
                systemContent = content;
                continue;
            }
            ObjectNode msgNode = messagesArray.addObject();
            msgNode.put(STRINGS[41], role);
            msgNode.put(STRINGS[24], content);
        }
        // Content reaching this point is never blank, so the check in practice only tells whether
        // any matching entry was seen.
        if (systemContent != null && !systemContent.isEmpty()) {
            root.put(STRINGS[68], systemContent);
        }
        return root;
    }

    /**
     * Shared by generate and chat: posts the body, turns any non-2xx status into an IOException
     * carrying the code and error body, and reduces a success to its first text block.
     */
    private String sendRequest(ObjectNode requestBody, boolean debug) throws IOException {
        String apiUrl = baseUrl + STRINGS[43];

        if (debug) {
            // The request body, including prompt text, is logged in full when debugging; the API
            // key is sent only as a header and is not part of this line.
            LOGGER.info(getName() + STRINGS[15] + apiUrl + STRINGS[28] + requestBody.toString());
        }

        RequestBody body = RequestBody.create(requestBody.toString(), MEDIA_TYPE_JSON);

        Request.Builder requestBuilder = new Request.Builder()
                .url(apiUrl)
                .post(body)
                .addHeader(STRINGS[79], STRINGS[53])
                .addHeader(STRINGS[29], apiKey)
                .addHeader(STRINGS[16], ANTHROPIC_VERSION);

        // Try-with-resources closes the response on both the error and success paths.
        try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : STRINGS[38];
                throw new IOException(STRINGS[13] + response.code() + STRINGS[71] + errorBody);
            }

            // A successful response is read assuming it has a body; it is consumed once here, then
            // logged and parsed from the string.
            String responseBody = response.body().string();
            if (debug) {
                LOGGER.info(getName() + STRINGS[39] + responseBody);
            }
            return extractText(responseBody);
        }
    }

    /**
     * A top-level error object becomes an IOException, using placeholder text where its type or
     * message is missing.
     */
    private String extractText(String response) throws IOException {
        JsonNode root = objectMapper.readTree(response);

        JsonNode error = root.get(STRINGS[30]);
        if (error != null) {
            String type = error.has(STRINGS[23]) ? error.get(STRINGS[23]).asText() : STRINGS[56];
            String message = error.has(STRINGS[55]) ? error.get(STRINGS[55]).asText() : STRINGS[38];
            throw new IOException(STRINGS[52] + type + STRINGS[28] + message);
        }

        JsonNode content = root.get(STRINGS[24]);
        // Only the first element of the content array is read; later blocks are ignored, and an
        // empty array, a missing array or a first block without a text field all reach the
        // exception below.
        if (content != null && content.isArray() && content.size() > 0) {
            JsonNode first = content.get(0);
            if (first.has(STRINGS[21])) {
                return first.get(STRINGS[21]).asText();
            }
        }

        throw new IOException(STRINGS[100]);
    }

    private String extractSystemPrompt(Map<String, Object> config) {
        // A missing prompt becomes an empty string, which is still sent as the user message
        // content.
        return (String) config.getOrDefault(STRINGS[97], "");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> extractMessages(Map<String, Object> config) {
        // The cast is unchecked, so a value of the wrong shape fails only when its elements are
        // iterated in the request builder.
        return (List<Map<String, String>>) config.getOrDefault(STRINGS[44], Collections.emptyList());
    }

    @Override
    public boolean supportsThinkingMode() {
        // Always true; whether a given model really gets a thinking request is decided per call in
        // the two thinking methods.
        return true;
    }

    @Override
    public String[] getThinkingSupportedModels() {
        return THINKING_SUPPORTED_MODELS;
    }

    /**
     * Sends the history with a thinking block when the model is supported; otherwise it reuses
     * chat and wraps its text with status 200 and no reasoning content. Every exception, including
     * the RuntimeException chat throws, is rethrown as LLMServiceException.
     */
    @Override
    public LLMResponse chatWithThinking(Map<String, Object> requestBody, 
                                        ThinkingConfig thinkingConfig, 
                                        boolean debug) throws LLMServiceException {
        try {
            String model = (String) requestBody.getOrDefault(STRINGS[9], STRINGS[67]);
            List<Map<String, String>> messages = extractMessages(requestBody);

            // Check if model supports thinking
            if (!modelSupportsThinking(model)) {
                LOGGER.info(STRINGS[37] + model + STRINGS[85]);
                String response = chat(requestBody, debug);
                return new LLMResponse(response, 200, "");
            }

            // Build request with thinking configuration
            ObjectNode requestBodyNode = buildThinkingRequest(model, messages, thinkingConfig);
            // The full response parser is used here so that reasoning text and its token count
            // reach the caller.
            return sendRequestForResponse(requestBodyNode, debug);

        } catch (Exception e) {
            LOGGER.error(STRINGS[104] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[93] + e.getMessage(), e);
        }
    }

    /**
     * Single-prompt counterpart of chatWithThinking; an unsupported model is passed to generate,
     * whose LLMResponse is returned as it is.
     */
    @Override
    public LLMResponse generateWithThinking(Map<String, Object> requestBody, 
                                           ThinkingConfig thinkingConfig, 
                                           boolean debug) throws LLMServiceException {
        try {
            String model = (String) requestBody.getOrDefault(STRINGS[1], STRINGS[14]);
            String systemPrompt = extractSystemPrompt(requestBody);

            // Check if model supports thinking
            if (!modelSupportsThinking(model)) {
                LOGGER.info(STRINGS[82] + model + STRINGS[65]);
                return generate(requestBody, debug);
            }

            // Build request with thinking configuration
            ObjectNode requestBodyNode = buildThinkingSingleRequest(model, systemPrompt, thinkingConfig);
            return sendRequestForResponse(requestBodyNode, debug);

        } catch (Exception e) {
            LOGGER.error(STRINGS[0] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[64] + e.getMessage(), e);
        }
    }

    /**
     * Builds the same filtered history as buildRequestWithHistory, plus a thinking object carrying
     * the budget and a token limit raised to fit it.
     */
    private ObjectNode buildThinkingRequest(String model, List<Map<String, String>> messages, 
                                            ThinkingConfig thinkingConfig) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put(STRINGS[1], model);
        
        // Ensure the token limit is at least the thinking budget plus 1000
        int maxTokens = Math.max(thinkingConfig.getMaxTokens(), thinkingConfig.getBudgetTokens() + 1000);
        // With a max of 4000 and a budget of 8000 the limit sent is 9000; with a max of 16000 and
        // the same budget it stays 16000.
        root.put(STRINGS[75], maxTokens);

        // Add thinking configuration
        ObjectNode thinking = root.putObject(STRINGS[26]);
        thinking.put(STRINGS[23], STRINGS[22]);
        thinking.put(STRINGS[49], thinkingConfig.getBudgetTokens());

        String systemContent = null;
        ArrayNode messagesArray = root.putArray(STRINGS[89]);
        
        // The same filtering as buildRequestWithHistory: blank content is dropped and the last
        // matching role moves to the top-level field.
        for (Map<String, String> msg : messages) {
            String role = msg.get(STRINGS[41]);
            String content = msg.get(STRINGS[24]);
            // Messages without text are skipped
            if (content == null || content.trim().isEmpty()) {
                continue;
            }
            if (STRINGS[68].equals(role)) {
                systemContent = content;
                continue;
            }
            ObjectNode msgNode = messagesArray.addObject();
            msgNode.put(STRINGS[41], role);
            msgNode.put(STRINGS[24], content);
        }

        if (systemContent != null && !systemContent.isEmpty()) {
            root.put(STRINGS[68], systemContent);
        }

        return root;
    }

    /**
     * Like buildRequest, but adds the thinking object and the raised token limit; the prompt is
     * again the only user message.
     */
    private ObjectNode buildThinkingSingleRequest(String model, String systemPrompt, ThinkingConfig thinkingConfig) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put(STRINGS[1], model);
        
        // Ensure the token limit is at least the thinking budget plus 1000
        int maxTokens = Math.max(thinkingConfig.getMaxTokens(), thinkingConfig.getBudgetTokens() + 1000);
        root.put(STRINGS[75], maxTokens);

        // Add thinking configuration
        ObjectNode thinking = root.putObject(STRINGS[26]);
        thinking.put(STRINGS[23], STRINGS[84]);
        thinking.put(STRINGS[42], thinkingConfig.getBudgetTokens());

        ArrayNode messagesArray = root.putArray(STRINGS[89]);
        ObjectNode userMsg = messagesArray.addObject();
        userMsg.put(STRINGS[41], STRINGS[60]);
        userMsg.put(STRINGS[24], systemPrompt);

        return root;
    }

    /**
     * Same HTTP exchange as sendRequest, but the successful body is parsed into a full LLMResponse
     * instead of just its first text.
     */
    private LLMResponse sendRequestForResponse(ObjectNode requestBody, boolean debug) throws IOException {
        String apiUrl = baseUrl + STRINGS[43];

        if (debug) {
            LOGGER.info(getName() + STRINGS[19] + apiUrl + STRINGS[28] + requestBody.toString());
        }

        RequestBody body = RequestBody.create(requestBody.toString(), MEDIA_TYPE_JSON);

        Request.Builder requestBuilder = new Request.Builder()
                .url(apiUrl)
                .post(body)
                .addHeader(STRINGS[79], STRINGS[53])
                .addHeader(STRINGS[29], apiKey)
                .addHeader(STRINGS[16], ANTHROPIC_VERSION);

        try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : STRINGS[38];
                throw new IOException(STRINGS[72] + response.code() + STRINGS[10] + errorBody);
            }

            String responseBody = response.body().string();
            if (debug) {
                LOGGER.info(getName() + STRINGS[91] + responseBody);
            }
            return parseLLMResponse(responseBody);
        }
    }

    /**
     * An error object becomes an IOException; otherwise the content array is required, though an
     * empty one is accepted and gives an empty answer with null reasoning.
     */
    private LLMResponse parseLLMResponse(String response) throws IOException {
        JsonNode root = objectMapper.readTree(response);

        JsonNode errorNode = root.get(STRINGS[86]);
        if (errorNode != null) {
            String type = errorNode.has(STRINGS[17]) ? errorNode.get(STRINGS[23]).asText() : STRINGS[87];
            String message = errorNode.has(STRINGS[32]) ? errorNode.get(STRINGS[55]).asText() : STRINGS[6];
            throw new IOException(STRINGS[61] + type + STRINGS[57] + message);
        }

        JsonNode contentNode = root.get(STRINGS[25]);
        if (contentNode == null || !contentNode.isArray()) {
            throw new IOException(STRINGS[50]);
        }

        // Reasoning blocks are joined with the table separator and answer blocks with a newline;
        // blocks of other types, or without the expected field, are skipped.
        StringBuilder thinkingSteps = new StringBuilder();
        StringBuilder textContent = new StringBuilder();

        // Collect thinking and answer blocks separately
        for (JsonNode block : contentNode) {
            String type = block.has(STRINGS[23]) ? block.get(STRINGS[23]).asText() : "";

            if (STRINGS[94].equals(type)) {
                if (block.has(STRINGS[26])) {
                    if (thinkingSteps.length() > 0) {
                        thinkingSteps.append(STRINGS[12]);
                    }
                    thinkingSteps.append(block.get(STRINGS[26]).asText());
                }
            } else if (STRINGS[88].equals(type)) {
                if (block.has(STRINGS[21])) {
                    if (textContent.length() > 0) {
                        textContent.append("\n");
                    }
                    textContent.append(block.get(STRINGS[21]).asText());
                }
            }
        }

        // Stays 0 when the response carries no usage object or lacks the checked field.
        int thinkingTokens = 0;

        // Read the token count when present
        JsonNode usageNode = root.get(STRINGS[3]);
        if (usageNode != null && usageNode.has(STRINGS[83])) {
            thinkingTokens = usageNode.get(STRINGS[69]).asInt();
        }

        // Null instead of an empty string lets callers tell that no reasoning was returned at all.
        String thinkingContent = thinkingSteps.length() > 0 ? thinkingSteps.toString() : null;
        String finalAnswer = textContent.length() > 0 ? textContent.toString() : "";

        // Status is fixed at 200 with a null error, since every failure has already been thrown.
        return new LLMResponse(finalAnswer, 200, null, thinkingContent, thinkingTokens);
    }

    @Override
    public boolean supportsStreaming() {
        // Always true; only the chat form has a streaming implementation here.
        return true;
    }

    /**
     * Streams a history request; failures are reported through callback.onError and the method
     * returns normally. Only IOException is caught, so other exceptions, such as a failed cast of
     * a config value, propagate to the caller.
     */
    @Override
    public void chatStream(Map<String, Object> requestBody, StreamCallback callback, boolean debug) 
            throws LLMServiceException {
        try {
            String model = (String) requestBody.getOrDefault(STRINGS[1], STRINGS[73]);
            List<Map<String, String>> messages = extractMessages(requestBody);

            // Build request with streaming enabled
            ObjectNode root = buildRequestWithHistory(model, messages);
            // The body is the plain history request with the stream flag added; no thinking block
            // is sent on this path.
            root.put(STRINGS[77], true);

            String apiUrl = baseUrl + STRINGS[95];

            if (debug) {
                LOGGER.info(getName() + STRINGS[34] + apiUrl + STRINGS[28] + root.toString());
            }

            RequestBody body = RequestBody.create(root.toString(), MEDIA_TYPE_JSON);

            Request.Builder requestBuilder = new Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .addHeader(STRINGS[81], STRINGS[66])
                    .addHeader(STRINGS[74], STRINGS[20])
                    .addHeader(STRINGS[101], apiKey)
                    .addHeader(STRINGS[51], STRINGS[2]);

            // On a non-2xx status onError is called once and onComplete is never called.
            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : STRINGS[38];
                    callback.onError(new LLMServiceException(STRINGS[46] + response.code() + " " + errorBody));
                    return;
                }

                // Read the event stream line by line
                StringBuilder accumulated = new StringBuilder();
                // Both counts stay 0 unless the matching usage events arrive; a later event
                // overwrites an earlier value.
                int thinkingTokens = 0;
                int completionTokens = 0;

                // The body is decoded as UTF-8 line by line, and closing the reader and response
                // ends the stream.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                    
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines separate events and carry no data.
                        if (line.isEmpty()) continue;
                        
                        // Lines without the data prefix are ignored; for a matching line the first
                        // six characters are dropped and the rest is trimmed before parsing.
                        if (line.startsWith(STRINGS[62])) {
                            String data = line.substring(6).trim();
                            
                            // Parse the JSON event
                            try {
                                JsonNode event = objectMapper.readTree(data);
                                String type = event.has(STRINGS[23]) ? event.get(STRINGS[23]).asText() : "";
                                
                                // Each non-empty delta text is appended to the running answer and
                                // passed to onToken in arrival order.
                                if (STRINGS[70].equals(type)) {
                                    JsonNode delta = event.get(STRINGS[33]);
                                    if (delta != null && delta.has(STRINGS[21])) {
                                        String token = delta.get(STRINGS[21]).asText();
                                        if (token != null && !token.isEmpty()) {
                                            accumulated.append(token);
                                            callback.onToken(token);
                                        }
                                    }
                                } else if (STRINGS[45].equals(type)) {
                                    // The completion count is taken from this event's usage
                                    // object, defaulting to 0 when the field is missing.
                                    JsonNode usage = event.get(STRINGS[76]);
                                    if (usage != null) {
                                        completionTokens = usage.has(STRINGS[69])
                                                ? usage.get(STRINGS[69]).asInt() : 0;
                                    }
                                } else if (STRINGS[4].equals(type)) {
                                    // The thinking count is read from the usage nested inside the
                                    // message object of this event.
                                    JsonNode message = event.get(STRINGS[55]);
                                    if (message != null && message.has(STRINGS[76])) {
                                        JsonNode usage = message.get(STRINGS[76]);
                                        thinkingTokens = usage.has(STRINGS[59])
                                                ? usage.get(STRINGS[31]).asInt() : 0;
                                    }
                                } else if (STRINGS[96].equals(type)) {
                                    // The terminal event completes the call once and returns, so
                                    // the fallback completion after the loop is not reached.
                                    callback.onComplete(accumulated.toString(), thinkingTokens, completionTokens);
                                    return;
                                }
                            } catch (Exception e) {
                                // An event that fails to parse is dropped and reading continues;
                                // it is logged only when debugging.
                                if (debug) {
                                    LOGGER.warn(STRINGS[47] + data, e);
                                }
                            }
                        }
                    }
                }
                // Stream ended without a final event
                callback.onComplete(accumulated.toString(), thinkingTokens, completionTokens);
            }

        } catch (IOException e) {
            // An IOException while connecting or reading reports onError; tokens already delivered
            // through onToken are not retracted, and onComplete is not called.
            LOGGER.error(STRINGS[18] + e.getMessage(), e);
            callback.onError(new LLMServiceException(STRINGS[98] + e.getMessage()));
        }
    }
}
