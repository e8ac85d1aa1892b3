/*
 * Builds JSON request payloads from caller-supplied request maps, posts them to a remote
 * text-generation API through OkHttp, and turns the replies into plain text, LLMResponse objects
 * or streamed callback tokens. Each public entry point reads the model name from the map with a
 * default, builds a payload with one of the builder methods, and sends it through postRequest,
 * postWithResponse or the streaming loop in chatStream. Instances hold only immutable
 * configuration plus a shared client and mapper. Every key, path, header and message comes from a
 * static table that the static initializer fills before any other static field is set. The
 * thinking variants fall back to chat or generate when the model name matches neither thinking
 * marker.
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
 * Google Gemini LLM Platform implementation.
 *
 * Calls the Gemini API over OkHttp, supporting plain generation, chat,
 * thinking mode and streamed chat.
 */
public class GoogleGeminiProvider implements LLMPlatform {
    /**
     * Media type attached to every request body. It is assigned in the static initializer once the
     * table exists.
     */
    private static final MediaType JSON;
    private static final String UNUSED_TEXT;
    /**
     * One logger shared by all instances. It is assigned in the static initializer, so every
     * method can use it once the class is loaded.
     */
    private static SBLogger logger;
    /**
     * Root of every request URL. The constructor removes one trailing slash, because each endpoint
     * appends a path segment, the model name and a query part to it.
     */
    private final String baseUrl;
    /**
     * Appended to request URLs only. The URLs built for debug logging leave it out.
     */
    private final String apiKey;
    /**
     * Supplied by the caller and shared. This class neither creates nor closes the client.
     */
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Interned strings looked up by position throughout the class. The array is filled once in the
     * static initializer.
     */
    private static final String[] STRINGS;

    static {
        // Decode the string table: two encoded blocks of length-prefixed chunks
        String[] table = new String[107];
        // Next free slot in the table. It keeps growing across both blocks, so the second block
        // continues where the first block stopped.
        int count = 0;
        String[] blocks = {"", ""};
        int[] keys = {126, 96};
        int[] firstLengths = {8, 2};
        // Each block has its own key and its own first-chunk length. Every later chunk length is
        // read from the block data itself.
        for (int block = 0; block < blocks.length; block++) {
            String data = blocks[block];
            int chunkLength = firstLengths[block];
            // Starting at -1 lets the increment at the top of the loop place the first chunk at
            // index 0. On later passes the same increment skips the length character.
            int pos = -1;
            while (true) {
                pos++;
                // The chunk is copied into an array so its characters can be replaced in place.
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    // The mask repeats every seven positions within a chunk, so position 7 reuses
                    // the mask of position 0. Each mask is combined with the block key by XOR
                    // before it is applied.
                    switch (j % 7) {
                        case 0:
                            mask = 69;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 86;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 85;
                            break;
                        case 5:
                            mask = 37;
                            break;
                        default:
                            mask = 23;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (keys[block] ^ mask));
                }
                // Strings are interned so equal entries share one instance. The slot counter
                // advances after each store.
                table[count++] = new String(chars).intern();
                // Skipping past the chunk leaves pos on the character that holds the next chunk's
                // length.
                pos += chunkLength;
                // A block ends when no length character follows the last chunk.
                if (pos >= data.length()) {
                    break;
                }
                // A length is one char value, so a single character can give a chunk length of up
                // to 65535.
                chunkLength = data.charAt(pos);
            }
        }
        // The table must be assigned before any of the following lines read entries from it.
        STRINGS = table;
        UNUSED_TEXT = STRINGS[95];
        JSON = MediaType.get(STRINGS[65]);
        THINKING_SUPPORTED_MODELS = new String[]{STRINGS[8], STRINGS[59]};
        logger = LogManager.getLogger(STRINGS[92]);
    }

    /**
     * Constructor with shared HTTP client and object mapper
     *
     * @param baseUrl Base URL for Google API (optional, can be null)
     * @param apiKey Google Cloud API key
     * @param httpClient Shared OkHttpClient instance
     * @param objectMapper Shared ObjectMapper instance
     */
    public GoogleGeminiProvider(String baseUrl, String apiKey,
                               OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.apiKey = apiKey;
        // Handle null or empty baseUrl - use default
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            this.baseUrl = STRINGS[70];
        } else if (baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        } else {
            this.baseUrl = baseUrl;
        }
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public String getName() {
        // This name is the prefix of every debug log line the class writes.
        return STRINGS[55];
    }

    @Override
    public LLMResponse generate(Map<String, Object> requestBody, boolean debug) {
        // Any failure is logged and rethrown as a RuntimeException that wraps the cause. That
        // covers I/O errors, non-success statuses, unparsable replies, and a ClassCastException
        // when the model value is not a String.
        try {
            String modelName = (String) requestBody.getOrDefault(STRINGS[45], STRINGS[44]);
            String promptText = extractPrompt(requestBody);

            // Build contents array from prompt
            ObjectNode payload = buildPromptBody(promptText);

            // Always 200, because postRequest throws on any non-success status instead of
            // returning.
            String result = postRequest(modelName, payload, debug);
            return new LLMResponse(result, 200, "");
        } catch (Exception e) {
            logger.error(STRINGS[71] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[88] + e.getMessage(), e);
        }
    }

    @Override
    public String chat(Map<String, Object> requestBody, boolean debug) {
        try {
            // Uses its own default model entry and returns the bare text rather than an
            // LLMResponse.
            String modelName = (String) requestBody.getOrDefault(STRINGS[45], STRINGS[10]);
            return postRequest(modelName, buildContentsBody(extractMessages(requestBody)), debug);
        } catch (Exception e) {
            logger.error(STRINGS[91] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[15] + e.getMessage(), e);
        }
    }

    @Override
    public void chatStream(Map<String, Object> requestBody,
                        LLMPlatform.StreamCallback callback, boolean debug) throws LLMServiceException {
        // Failures here are reported through callback.onError rather than thrown. Only IOException
        // is caught.
        try {
            String modelName = (String) requestBody.getOrDefault(STRINGS[45], STRINGS[44]);
            List<Map<String, String>> messages = extractMessages(requestBody);

            ObjectNode payload = buildContentsBody(messages);
            // The request URL carries the key. The debug URL below is built from the same parts
            // with a different suffix and without the key.
            String url = baseUrl + STRINGS[99] + modelName + STRINGS[82] + apiKey;

            // Log API request details if debug is enabled
            if (debug) {
                String maskedUrl = baseUrl + STRINGS[99] + modelName + STRINGS[106];
                logger.info(getName() + STRINGS[69] + maskedUrl + STRINGS[66] + payload.toString());
            }

            RequestBody body = RequestBody.create(payload.toString(), JSON);
            Request httpRequest = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader(STRINGS[86], STRINGS[18])
                    .addHeader(STRINGS[22], STRINGS[61])
                    .build();

            // Try-with-resources closes the response and its stream on every exit, including the
            // early return after an error.
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    // A missing error body is replaced by a fixed table message. This path calls
                    // onError and returns, so onComplete is never called for a failed status.
                    String errorBody = response.body() != null ? response.body().string() : STRINGS[36];
                    callback.onError(new LLMServiceException(STRINGS[94] + response.code() + " " + errorBody));
                    return;
                }

                StringBuilder fullContent = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8)
                )) {
                    String line;
                    // The body is read one line at a time as it arrives. Blank lines and lines
                    // without the expected prefix carry no chunk.
                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty()) continue;

                        // Only prefixed data lines carry a JSON chunk
                        if (!line.startsWith(STRINGS[1])) continue;
                        // The first six characters are dropped and the rest is trimmed before it
                        // is parsed as JSON.
                        String data = line.substring(6).trim();

                        try {
                            // Only the first candidate is read. Parts carrying a true flag are
                            // skipped, and each non-empty text part is forwarded as a token and
                            // also collected.
                            JsonNode candidates = objectMapper.readTree(data).get(STRINGS[27]);
                            if (candidates != null && candidates.isArray() && candidates.size() > 0) {
                                JsonNode content = candidates.get(0).get(STRINGS[42]);
                                if (content != null) {
                                    JsonNode parts = content.get(STRINGS[102]);
                                    if (parts != null && parts.isArray()) {
                                        for (JsonNode part : parts) {
                                            if (part.has(STRINGS[57]) && part.get(STRINGS[57]).asBoolean()) {
                                                continue;
                                            }
                                            JsonNode textNode = part.get(STRINGS[90]);
                                            String text = textNode != null ? textNode.asText() : null;
                                            if (text != null && !text.isEmpty()) {
                                                fullContent.append(text);
                                                callback.onToken(text);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A chunk that fails to parse is skipped and the stream continues. The
                            // failure is logged only in debug mode.
                            if (debug) {
                                logger.warn(STRINGS[62] + data, e);
                            }
                        }
                    }
                }

                // Receives the concatenation of every forwarded token, in order. Both counts
                // passed here are always 0.
                callback.onComplete(fullContent.toString(), 0, 0);
            }

        } catch (IOException e) {
            // Connection and read failures are logged and handed to the callback, not thrown, so
            // the caller sees them only through onError.
            logger.error(STRINGS[9] + e.getMessage(), e);
            callback.onError(new LLMServiceException(STRINGS[25] + e.getMessage()));
        }
    }

    /**
     * Builds a single-entry contents array with a fixed role and one text part holding the prompt.
     * A fixed decimal and integer go into the generation config, and nothing from the request map
     * affects them.
     */
    private ObjectNode buildPromptBody(String prompt) {
        ObjectNode requestBody = objectMapper.createObjectNode();

        // Add contents array
        ArrayNode contents = requestBody.putArray(STRINGS[0]);
        ObjectNode content = contents.addObject();
        content.put(STRINGS[100], STRINGS[33]);
        ArrayNode parts = content.putArray(STRINGS[102]);
        ObjectNode part = parts.addObject();
        part.put(STRINGS[90], prompt);

        // Add generation config
        ObjectNode generationConfig = requestBody.putObject(STRINGS[41]);
        generationConfig.put(STRINGS[29], 0.7);
        generationConfig.put(STRINGS[76], 1000);

        return requestBody;
    }

    /**
     * Adds one entry per message whose content is non-blank. Messages with null or blank content
     * are dropped with their role, so three messages with a blank middle one yield two entries.
     */
    private ObjectNode buildContentsBody(List<Map<String, String>> messages) {
        ObjectNode requestBody = objectMapper.createObjectNode();

        // Add contents array from messages
        ArrayNode contents = requestBody.putArray(STRINGS[0]);

        for (Map<String, String> msg : messages) {
            String role = msg.get(STRINGS[100]);
            String content = msg.get(STRINGS[42]);
            if (content != null && !content.trim().isEmpty()) {
                ObjectNode contentObj = contents.addObject();
                // Map chat roles to the API's roles; other roles pass through
                if (STRINGS[47].equals(role)) {
                    contentObj.put(STRINGS[100], STRINGS[45]);
                } else if (STRINGS[83].equals(role)) {
                    contentObj.put(STRINGS[100], STRINGS[33]);
                } else {
                    contentObj.put(STRINGS[100], role);
                }
                ArrayNode parts = contentObj.putArray(STRINGS[102]);
                ObjectNode part = parts.addObject();
                part.put(STRINGS[90], content);
            }
        }

        // Add generation config
        ObjectNode generationConfig = requestBody.putObject(STRINGS[41]);
        // These config values are fixed and ignore the request map.
        generationConfig.put(STRINGS[24], 0.7);
        generationConfig.put(STRINGS[76], 1000);

        return requestBody;
    }

    /**
     * Sends a non-streaming request and returns only the extracted text. A non-success status
     * becomes an IOException carrying the status code and the error body.
     */
    private String postRequest(String modelName, ObjectNode body, boolean debug) throws IOException {
        String url = baseUrl + STRINGS[67] + modelName + STRINGS[93] + apiKey;

        // Log API request details if debug is enabled
        if (debug) {
            String maskedUrl = baseUrl + STRINGS[99] + modelName + STRINGS[101];
            logger.info(getName() + STRINGS[96] + maskedUrl + STRINGS[13] + body.toString());
        }

        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader(STRINGS[17], STRINGS[7])
                .build();

        // Closing the response releases the connection on both the error path and the success
        // path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : STRINGS[36];
                throw new IOException(STRINGS[78] + response.code() + STRINGS[97] + errorBody);
            }

            // The body can be read only once, so it is kept as a string for both the debug log and
            // the parsing.
            String jsonResponse = response.body().string();
            if (debug) {
                logger.info(getName() + STRINGS[63] + jsonResponse);
            }
            return extractTextFromJson(jsonResponse);
        }
    }

    /**
     * Returns the text of the first part of the first candidate; later parts and candidates are
     * ignored. When no such text exists, it throws an IOException built from the reply's error
     * object, or a generic IOException when there is no error object.
     */
    private String extractTextFromJson(String json) throws IOException {
        JsonNode root = objectMapper.readTree(json);

        // Return the text of the first part of the first candidate
        JsonNode candidates = root.get(STRINGS[104]);
        if (candidates != null && candidates.isArray() && candidates.size() > 0) {
            JsonNode content = candidates.get(0).get(STRINGS[98]);
            if (content != null) {
                JsonNode parts = content.get(STRINGS[14]);
                if (parts != null && parts.isArray() && parts.size() > 0) {
                    JsonNode textNode = parts.get(0).get(STRINGS[38]);
                    if (textNode != null) {
                        return textNode.asText();
                    }
                }
            }
        }

        // No text found: report the error object of the response
        JsonNode error = root.get(STRINGS[3]);
        if (error == null) {
            throw new IOException(STRINGS[11]);
        }
        String message = error.has(STRINGS[34]) ? error.get(STRINGS[85]).asText() : STRINGS[64];
        throw new IOException(STRINGS[74] + message);
    }

    /**
     * Build request prompt from request map
     */
    private String extractPrompt(Map<String, Object> request) {
        // A missing prompt becomes an empty string. A non-String value throws ClassCastException,
        // which the callers' catch blocks wrap.
        return (String) request.getOrDefault(STRINGS[2], "");
    }

    /**
     * Extract messages array from request map
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> extractMessages(Map<String, Object> request) {
        // The cast is unchecked, so wrongly typed entries fail only when the builders iterate
        // them. A missing entry yields an empty list and an empty contents array.
        return (List<Map<String, String>>) request.getOrDefault(STRINGS[37],
            Collections.emptyList());
    }

    // ==================== Thinking Mode Support ====================

    // Models that support thinking mode
    private static final String[] THINKING_SUPPORTED_MODELS;

    @Override
    public boolean supportsThinkingMode() {
        // Always true whatever the model. The per-model decision is made by supportsThinking.
        return true;
    }

    @Override
    public String[] getThinkingSupportedModels() {
        // Returns the static array itself, so a change to its elements is seen by every instance.
        return THINKING_SUPPORTED_MODELS;
    }

    /**
     * Check if a model is configured by thinking level rather than thinking budget
     */
    private boolean usesThinkingLevel(String modelName) {
        // The match ignores case by lowercasing the name before the substring test. A null name
        // returns false.
        if (modelName == null) return false;
        String lower = modelName.toLowerCase();
        return lower.contains(STRINGS[51]);
    }

    /**
     * Check if a model supports thinking mode
     */
    private boolean supportsThinking(String modelName) {
        if (modelName == null) return false;
        String lower = modelName.toLowerCase();
        // Any name that passes usesThinkingLevel also passes here, so level-configured models
        // always take the thinking path.
        return lower.contains(STRINGS[89]) || lower.contains(STRINGS[51]);
    }

    @Override
    public LLMResponse chatWithThinking(Map<String, Object> requestBody, ThinkingConfig thinkingConfig, boolean debug) throws LLMServiceException {
        try {
            // A model without thinking support falls back to chat, and its text is wrapped with
            // status 200 and no thinking text. Every exception, including the RuntimeException
            // thrown by chat, is rewrapped as LLMServiceException.
            String modelName = (String) requestBody.getOrDefault(STRINGS[45], STRINGS[54]);
            List<Map<String, String>> messages = extractMessages(requestBody);

            // Check if model supports thinking mode
            if (!supportsThinking(modelName)) {
                logger.info(STRINGS[73] + modelName + STRINGS[53]);
                String result = chat(requestBody, debug);
                return new LLMResponse(result, 200, "");
            }

            // Build contents body with thinking support
            ObjectNode payload = buildThinkingContentsBody(modelName, messages, thinkingConfig);

            return postWithResponse(modelName, payload, debug);

        } catch (Exception e) {
            logger.error(STRINGS[80] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[39] + e.getMessage(), e);
        }
    }

    @Override
    public LLMResponse generateWithThinking(Map<String, Object> requestBody, ThinkingConfig thinkingConfig, boolean debug) throws LLMServiceException {
        try {
            // The fallback returns generate's response directly. A RuntimeException from generate
            // is caught below and wrapped again.
            String modelName = (String) requestBody.getOrDefault(STRINGS[45], STRINGS[50]);
            String promptText = extractPrompt(requestBody);

            // Check if model supports thinking mode
            if (!supportsThinking(modelName)) {
                logger.info(STRINGS[21] + modelName + STRINGS[84]);
                return generate(requestBody, debug);
            }

            // Build request with thinking config
            ObjectNode payload = buildThinkingPromptBody(promptText, thinkingConfig, modelName);

            return postWithResponse(modelName, payload, debug);

        } catch (Exception e) {
            logger.error(STRINGS[49] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[20] + e.getMessage(), e);
        }
    }

    /**
     * Build thinking request with thinking configuration
     */
    private ObjectNode buildThinkingContentsBody(String modelName, List<Map<String, String>> messages, ThinkingConfig config) {
        // Messages are filtered and roles mapped as in buildContentsBody. The token limit and
        // thinking settings come from config, which must not be null.
        ObjectNode requestBody = objectMapper.createObjectNode();

        // Add contents array from messages
        ArrayNode contents = requestBody.putArray(STRINGS[6]);

        for (Map<String, String> msg : messages) {
            String role = msg.get(STRINGS[26]);
            String content = msg.get(STRINGS[42]);
            if (content != null && !content.trim().isEmpty()) {
                ObjectNode contentObj = contents.addObject();
                if (STRINGS[56].equals(role)) {
                    contentObj.put(STRINGS[100], STRINGS[48]);
                } else if (STRINGS[32].equals(role)) {
                    contentObj.put(STRINGS[100], STRINGS[43]);
                } else {
                    contentObj.put(STRINGS[100], role);
                }
                ArrayNode parts = contentObj.putArray(STRINGS[102]);
                ObjectNode part = parts.addObject();
                part.put(STRINGS[90], content);
            }
        }

        // Add generation config with thinking config
        ObjectNode generationConfig = requestBody.putObject(STRINGS[31]);
        generationConfig.put(STRINGS[4], config.getMaxTokens());

        // Add thinking config based on model type
        ObjectNode thinkingConfig = generationConfig.putObject(STRINGS[77]);
        // Names matching the level marker send the config's thinking level, whose getter must not
        // return null. All other names send the numeric budget, and the boolean flag is always set
        // to true.
        if (usesThinkingLevel(modelName)) {
            thinkingConfig.put(STRINGS[35], config.getThinkingLevel().getValue());
        } else {
            thinkingConfig.put(STRINGS[52], config.getThinkingBudget());
        }
        thinkingConfig.put(STRINGS[23], true);

        return requestBody;
    }

    /**
     * Single-prompt counterpart of buildThinkingContentsBody, shaped like buildPromptBody but with
     * config-driven limits.
     */
    private ObjectNode buildThinkingPromptBody(String prompt, ThinkingConfig config, String modelName) {
        ObjectNode requestBody = objectMapper.createObjectNode();

        // Add contents array
        ArrayNode contents = requestBody.putArray(STRINGS[0]);
        ObjectNode content = contents.addObject();
        content.put(STRINGS[100], STRINGS[33]);
        ArrayNode parts = content.putArray(STRINGS[102]);
        ObjectNode part = parts.addObject();
        part.put(STRINGS[90], prompt);

        // Add generation config with thinking
        ObjectNode generationConfig = requestBody.putObject(STRINGS[41]);
        generationConfig.put(STRINGS[76], config.getMaxTokens());

        // Add thinking config based on model type
        ObjectNode thinkingConfig = generationConfig.putObject(STRINGS[75]);
        // Chooses level or budget by model name, just as the contents variant does.
        if (usesThinkingLevel(modelName)) {
            thinkingConfig.put(STRINGS[5], config.getThinkingLevel().getValue());
        } else {
            thinkingConfig.put(STRINGS[103], config.getThinkingBudget());
        }
        thinkingConfig.put(STRINGS[81], true);

        return requestBody;
    }

    /**
     * Post request and return LLMResponse with usage metadata
     */
    private LLMResponse postWithResponse(String modelName, ObjectNode body, boolean debug) throws IOException {
        // Same request flow as postRequest, but the reply is parsed into a full LLMResponse with
        // thinking text and token count.
        String url = baseUrl + STRINGS[99] + modelName + STRINGS[60] + apiKey;

        if (debug) {
            String maskedUrl = baseUrl + STRINGS[99] + modelName + STRINGS[79];
            logger.info(getName() + STRINGS[12] + maskedUrl + STRINGS[66] + body.toString());
        }

        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader(STRINGS[86], STRINGS[18])
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : STRINGS[36];
                // A non-success status becomes an IOException carrying the code and the error
                // body. The caller wraps it as LLMServiceException.
                throw new IOException(STRINGS[28] + response.code() + STRINGS[58] + errorBody);
            }

            String jsonResponse = response.body().string();
            if (debug) {
                logger.info(getName() + STRINGS[19] + jsonResponse);
            }

            // Parse thinking content and Content from response
            return parseResponse(jsonResponse);
        }
    }

    /**
     * Parse Gemini response with thinking content and Usage metadata
     */
    private LLMResponse parseResponse(String json) throws IOException {
        // An error object is checked before anything else, so a reply that contains one throws
        // even if it also has candidates. A missing or empty candidates array also throws.
        JsonNode root = objectMapper.readTree(json);

        // An error object in the response is reported as an exception
        JsonNode error = root.get(STRINGS[87]);
        if (error != null) {
            String message = error.has(STRINGS[85]) ? error.get(STRINGS[85]).asText() : STRINGS[36];
            throw new IOException(STRINGS[16] + message);
        }

        JsonNode candidates = root.get(STRINGS[27]);

        if (candidates == null || !candidates.isArray() || candidates.size() == 0) {
            throw new IOException(STRINGS[72]);
        }

        int thinkingTokens = 0;

        StringBuilder fullThinking = new StringBuilder();
        StringBuilder fullContent = new StringBuilder();
        JsonNode textNode = candidates.get(0).get(STRINGS[42]);
        if (textNode != null) {
            JsonNode parts = textNode.get(STRINGS[102]);
            if (parts != null && parts.isArray()) {
                // Parts are split by their flag. For example, parts [thinking "a", answer "b",
                // answer "c"] give thinking "a" and content "b\nc". Thinking parts are joined with
                // a table separator instead of a newline.
                for (JsonNode part : parts) {
                    boolean thinking = part.has(STRINGS[40]) && part.get(STRINGS[57]).asBoolean();
                    JsonNode textPart = part.get(STRINGS[90]);
                    if (textPart != null) {
                        if (thinking) {
                            // Collect thinking text separately from the answer
                            if (fullThinking.length() > 0) {
                                fullThinking.append(STRINGS[105]);
                            }
                            fullThinking.append(textPart.asText());
                        } else {
                            if (fullContent.length() > 0) {
                                fullContent.append("\n");
                            }
                            fullContent.append(textPart.asText());
                        }
                    }
                }
            }
        }

        // Thinking token count from the usage metadata
        JsonNode usageMetadata = root.get(STRINGS[30]);
        // The thinking token count stays 0 when the usage metadata or its field is absent.
        if (usageMetadata != null && usageMetadata.has(STRINGS[68])) {
            thinkingTokens = usageMetadata.get(STRINGS[46]).asInt();
        }

        // Thinking is null when no thinking part had text, while content falls back to an empty
        // string.
        String thinking = fullThinking.length() > 0
            ? fullThinking.toString()
            : null;

        String content = fullContent.length() > 0
            ? fullContent.toString()
            : "";

        // The raw reply JSON goes into the third field, unlike generate, which passes an empty
        // string there.
        return new LLMResponse(content, 200, json, thinking, thinkingTokens);
    }

    @Override
    public boolean supportsStreaming() {
        // Always true, matching the streaming path implemented in chatStream.
        return true;
    }

}
