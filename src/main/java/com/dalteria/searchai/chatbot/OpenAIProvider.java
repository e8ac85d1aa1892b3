/*
 * Turns generic request maps into JSON chat-completion bodies, posts them with OkHttp and extracts
 * the reply with Jackson. generate and chat build a body, call sendRequest and get back the first
 * choice's text. The two thinking methods build a body carrying a token limit and an effort level,
 * then call sendForResponse, which also returns the raw JSON and a token count. chatStream adds a
 * streaming flag and feeds each parsed chunk to a StreamCallback. isReasoningModel decides which
 * path runs, with plain chat as the fallback. Every key, header, path suffix and log text is read
 * from a static string table filled when the class loads.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;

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
import okhttp3.ResponseBody;

/**
 * Instance state is four final fields set once in the constructor; every call builds its own
 * request and reads its own response, sharing nothing else between calls.
 */
public class OpenAIProvider implements LLMPlatform {

    /**
     * Content type given to every RequestBody the class creates, parsed once from table entry 4.
     */
    private static final MediaType JSON_MEDIA_TYPE;
    /**
     * Returned as-is by getThinkingSupportedModels; isReasoningModel does not consult it and
     * checks name prefixes instead.
     */
    private static final String[] THINKING_MODELS;
    /**
     * Shared static logger; its name comes from table entry 96, so it is assigned only after the
     * table is filled.
     */
    private static SBLogger logger;
    /**
     * Filled once in the static block; every lookup below indexes it by a fixed position, so the
     * order of decoded segments defines what each index means.
     */
    private static final String[] STRINGS;

    static {
        // Decode the string table from two encoded blocks of length-prefixed segments
        String[] table = new String[101];
        // Running index into the table; the second block continues from wherever the first
        // stopped, keeping the positions of both blocks contiguous.
        int count = 0;
        // Each call passes its own first segment length and key; the returned count is the next
        // free slot.
        count = decodeBlock(table, count, "", 12, 32);
        decodeBlock(table, count, "", 7, 36);
        STRINGS = table;

        // Must follow the table assignment because the media type, the model list and the logger
        // all read from STRINGS.
        JSON_MEDIA_TYPE = MediaType.get(STRINGS[4]);
        // Six table entries, in this order, form the list reported to callers.
        THINKING_MODELS = new String[]{
            STRINGS[79],
            STRINGS[75],
            STRINGS[19],
            STRINGS[34],
            STRINGS[49],
            STRINGS[16]
        };
        logger = LogManager.getLogger(STRINGS[96]);
    }

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * A null baseUrl throws NullPointerException here at construction; apiKey may be null or
     * blank, in which case no key header is sent.
     */
    public OpenAIProvider(String baseUrl, String apiKey, OkHttpClient httpClient, ObjectMapper objectMapper) {
        // Drop the last character of the base URL when it ends with the suffix
        this.baseUrl = baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public String getName() {
        // Also used as the prefix of the debug request and response logs in this class.
        return STRINGS[78];
    }

    /**
     * Generate text from a single prompt.
     */
    @Override
    public LLMResponse generate(Map<String, Object> requestBody, boolean debug) {
        // Uses the map's model entry when present, else the document-enrichment model; a missing
        // prompt becomes an empty string through getPrompt.
        try {
            // Build the request from the generic request map (document enrichment model by default)
            ObjectNode openAIRequest = buildSimpleRequest(
                (String) requestBody.getOrDefault(STRINGS[23], SearchAIManager.getDocumentEnrichmentModel()),
                getPrompt(requestBody)
            );

            // Throws IOException on a network failure, a non-success HTTP status or a reply
            // without text; the catch below logs it and rethrows unchecked, so callers never see a
            // checked exception.
            String response = sendRequest(openAIRequest, debug);
            
            // The status is fixed at 200 because any failure has already thrown by this point.
            return new LLMResponse(response, 200, "");
        } catch (Exception e) {
            logger.error(STRINGS[71] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[33] + e.getMessage(), e);
        }
    }

    /**
     * Chat with a list of messages.
     */
    @Override
    public String chat(Map<String, Object> requestBody, boolean debug) {
        // Same flow as generate but with the chat model as default and the whole message list; a
        // missing list becomes empty, which sends a body with no messages.
        try {
            // Build the chat request from the generic request map (chat model by default)
            ObjectNode openAIRequest = buildChatRequest(
                (String) requestBody.getOrDefault(STRINGS[23], SearchAIManager.getChatModel()),
                getMessages(requestBody)
            );

            String response = sendRequest(openAIRequest, debug);
            
            return response;
        } catch (Exception e) {
            logger.error(STRINGS[60] + e.getMessage(), e);
            throw new RuntimeException(STRINGS[69] + e.getMessage(), e);
        }
    }

    /**
     * Body for a single prompt: the model, a fixed 0.7 and a fixed 1000 under two keys, and a
     * one-element message array whose role is a fixed table entry.
     */
    private ObjectNode buildSimpleRequest(String model, String prompt) {
        ObjectNode request = objectMapper.createObjectNode();
        request.put(STRINGS[9], model);
        request.put(STRINGS[63], 0.7);
        request.put(STRINGS[57], 1000);

        ArrayNode messages = request.putArray(STRINGS[46]);
        ObjectNode message = messages.addObject();
        message.put(STRINGS[1], STRINGS[12]);
        message.put(STRINGS[21], prompt);

        return request;
    }

    /**
     * Messages with null or blank content are dropped, even when they carry an image list. Content
     * is taken via toString, so non-string values are sent as their text form. A null role is
     * written as JSON null, since ObjectNode.put stores null strings that way.
     */
    private ObjectNode buildChatRequest(String model, List<Map<String, Object>> messages) {
        ObjectNode request = objectMapper.createObjectNode();
        request.put(STRINGS[23], model);
        request.put(STRINGS[58], 0.7);

        // A larger token limit is used when any message carries the extra key
        boolean hasImages = messages.stream().anyMatch(msg -> msg.containsKey(STRINGS[52]));
        // The limit is 2000 if any message map contains table entry 52 and 1000 otherwise; this is
        // checked before the blank-content filter, so even a message that is later dropped can
        // raise it.
        request.put(STRINGS[85], hasImages ? 2000 : 1000);

        ArrayNode messagesArray = request.putArray(STRINGS[36]);
        for (Map<String, Object> msg : messages) {
            String role = (String) msg.get(STRINGS[39]);
            Object contentObj = msg.get(STRINGS[21]);
            String content = contentObj != null ? contentObj.toString() : null;

            // Only add message if it has non-empty content
            if (content != null && !content.trim().isEmpty()) {
                ObjectNode message = messagesArray.addObject();
                message.put(STRINGS[39], role);

                @SuppressWarnings("unchecked")
                List<String> images = (List<String>) msg.get(STRINGS[98]);
                // With a non-empty list the content becomes an array: one text part first, then
                // one part per entry. Example: content plus two entries yields a three-element
                // array; a null or empty list keeps content as a plain string.
                if (images != null && !images.isEmpty()) {
                    ArrayNode contentArray = message.putArray(STRINGS[21]);

                    // Add text part
                    ObjectNode textPart = contentArray.addObject();
                    textPart.put(STRINGS[11], STRINGS[14]);
                    textPart.put(STRINGS[31], content);

                    // Add one part per entry of the list
                    for (String imageUrl : images) {
                        ObjectNode imagePart = contentArray.addObject();
                        imagePart.put(STRINGS[66], STRINGS[94]);
                        ObjectNode imageUrlObj = imagePart.putObject(STRINGS[89]);

                        // Entries that already start with table entry 59 pass unchanged; all
                        // others get entry 84 prepended.
                        if (imageUrl.startsWith(STRINGS[59])) {
                            // Already carries the prefix, use as-is
                            imageUrlObj.put(STRINGS[22], imageUrl);
                        } else {
                            // Prepend the prefix
                            imageUrlObj.put(STRINGS[43], STRINGS[84] + imageUrl);
                        }
                    }
                } else {
                    // Text-only message
                    message.put(STRINGS[21], content);
                }
            }
        }
        
        return request;
    }

    /**
     * Shared by generate and chat: logs the outgoing body when debug is on, posts it, and hands
     * the reply text to parseContent.
     */
    private String sendRequest(ObjectNode request, boolean debug) throws IOException {
        if (debug) {
            logger.info(getName() + STRINGS[27] + baseUrl + STRINGS[64] + request.toString());
        }

        // Append the endpoint path unless the base URL already ends with it
        String apiUrl = baseUrl.endsWith(STRINGS[81]) ?
                baseUrl :
                baseUrl + STRINGS[92];
        
        // The ObjectNode is serialized once here, so later changes to request would not reach the
        // wire.
        RequestBody body = RequestBody.create(request.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url(apiUrl)
                .post(body)
                .addHeader(STRINGS[0], STRINGS[3]);

        // Add the API key header when a key is set
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            // The header value is a table prefix followed by the key; a null or whitespace-only
            // key skips the header entirely.
            requestBuilder.addHeader(STRINGS[48], STRINGS[68] + apiKey);
        }

        Request httpRequest = requestBuilder.build();

        // try-with-resources closes the response and its body on every path, including the thrown
        // error.
        try (Response response = httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                // The error body is put into the exception message together with the status code,
                // so the server's explanation reaches the log written by the caller.
                String errorBody = response.body() != null ? response.body().string() : STRINGS[87];
                throw new IOException(STRINGS[33] + response.code() + STRINGS[38] + errorBody);
            }

            // The body can be read only once, so it is kept as a string for both the debug log and
            // parsing.
            String jsonResponse = response.body().string();
            
            if (debug) {
                logger.info(getName() + STRINGS[28] + jsonResponse);
            }

            return parseContent(jsonResponse);
        }
    }

    /**
     * Walks choices, then the first element, then its message, then content; any missing step, a
     * non-array or an empty array ends in IOException rather than null. Example: a reply whose
     * choices array is empty throws.
     */
    private String parseContent(String jsonResponse) throws IOException {
        JsonNode outerNode = objectMapper.readTree(jsonResponse);
        JsonNode choicesNode = outerNode.get(STRINGS[10]);
        
        if (choicesNode != null && choicesNode.isArray() && choicesNode.size() > 0) {
            JsonNode firstChoice = choicesNode.get(0);
            JsonNode messageNode = firstChoice.get(STRINGS[80]);
            if (messageNode != null) {
                JsonNode contentNode = messageNode.get(STRINGS[100]);
                if (contentNode != null) {
                    // asText turns scalar nodes such as numbers into their text form, so
                    // non-string content still yields a string.
                    return contentNode.asText();
                }
            }
        }
        
        throw new IOException(STRINGS[26]);
    }

    private String getPrompt(Map<String, Object> request) {
        // The cast assumes the prompt entry is a String; any other type throws ClassCastException,
        // which the callers' catch blocks wrap.
        return (String) request.getOrDefault(STRINGS[95], "");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getMessages(Map<String, Object> request) {
        // Unchecked cast: element types are not verified here, so a wrong shape fails later when a
        // builder reads the maps.
        return (List<Map<String, Object>>) request.getOrDefault(STRINGS[36], Collections.emptyList());
    }

    @Override
    public boolean supportsThinkingMode() {
        // Always true; whether a given model actually uses reasoning is decided per call by
        // isReasoningModel.
        return true;
    }

    @Override
    public String[] getThinkingSupportedModels() {
        return THINKING_MODELS;
    }

    /**
     * Check if a model supports reasoning/thinking mode based on its name prefix
     */
    private boolean isReasoningModel(String model) {
        // Case-insensitive: the name is lowercased before comparing against three table prefixes,
        // and matching any one counts.
        if (model == null) return false;
        String lowerModel = model.toLowerCase();
        return lowerModel.startsWith(STRINGS[53]) ||
               lowerModel.startsWith(STRINGS[88]) ||
               lowerModel.startsWith(STRINGS[18]);
    }

    // ===== Reasoning Mode Support =====

    /**
     * Chat with reasoning mode enabled. Falls back to regular chat when the model is not a reasoning model.
     */
    @Override
    public LLMResponse chatWithThinking(Map<String, Object> requestBody, ThinkingConfig thinkingConfig, boolean debug) throws LLMServiceException {
        try {
            // Defaults to the chat model, the same default chat uses, so the fallback below sends
            // to the model that was tested.
            String model = (String) requestBody.getOrDefault(STRINGS[23], SearchAIManager.getChatModel());
            List<Map<String, Object>> messages = getMessages(requestBody);

            // Check if current model supports reasoning
            if (!isReasoningModel(model)) {
                // Current model doesn't support reasoning - fall back to regular chat
                logger.info(STRINGS[55] + model + STRINGS[13]);
                // The fallback returns plain text only, wrapped with status 200 and no token
                // count. A RuntimeException from chat is caught below and rewrapped as
                // LLMServiceException.
                String response = chat(requestBody, debug);
                return new LLMResponse(response, 200, "");
            }

            ObjectNode openAIRequest = buildThinkingChatRequest(model, messages, thinkingConfig);
            // sendForResponse returns text, raw JSON and token usage, unlike sendRequest.
            return sendForResponse(openAIRequest, debug);
        } catch (Exception e) {
            logger.error(STRINGS[6] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[77] + e.getMessage(), e);
        }
    }

    /**
     * Generate with reasoning mode enabled. Falls back to regular generate when the model is not a reasoning model.
     */
    @Override
    public LLMResponse generateWithThinking(Map<String, Object> requestBody, ThinkingConfig thinkingConfig, boolean debug) throws LLMServiceException {
        try {
            // Defaults to the document-enrichment model, matching generate, so the fallback keeps
            // the same model.
            String model = (String) requestBody.getOrDefault(STRINGS[23], SearchAIManager.getDocumentEnrichmentModel());
            String prompt = getPrompt(requestBody);

            // Check if current model supports reasoning
            if (!isReasoningModel(model)) {
                // Current model doesn't support reasoning - fall back to regular generate
                logger.info(STRINGS[72] + model + STRINGS[41]);
                // The fallback's response comes straight from generate, so it also lacks token
                // usage.
                return generate(requestBody, debug);
            }

            ObjectNode openAIRequest = buildThinkingRequest(model, prompt, thinkingConfig);
            return sendForResponse(openAIRequest, debug);
        } catch (Exception e) {
            logger.error(STRINGS[51] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[17] + e.getMessage(), e);
        }
    }

    /**
     * Build chat request with reasoning mode enabled
     */
    private ObjectNode buildThinkingChatRequest(String model, List<Map<String, Object>> messages, ThinkingConfig config) {
        // Unlike buildChatRequest there is no fixed 0.7 entry, the token limit comes from config,
        // and image lists are ignored: content is always sent as a single string.
        ObjectNode request = objectMapper.createObjectNode();
        request.put(STRINGS[23], model);
        request.put(STRINGS[50], config.getMaxTokens());
        request.put(STRINGS[32], config.getReasoningEffort().getValue());

        ArrayNode messagesArray = request.putArray(STRINGS[36]);
        for (Map<String, Object> msg : messages) {
            String role = (String) msg.get(STRINGS[39]);
            Object contentObj = msg.get(STRINGS[21]);
            String content = contentObj != null ? contentObj.toString() : null;

            // Only add message if it has non-empty content
            if (content != null && !content.trim().isEmpty()) {
                // The role comparison is called on the table entry, so a null role simply fails it
                // and is written as JSON null.
                ObjectNode message = messagesArray.addObject();
                // Replace one role name with another, keep the rest
                message.put(STRINGS[39], STRINGS[24].equals(role) ? STRINGS[44] : role);
                message.put(STRINGS[21], content);
            }
        }
        
        return request;
    }

    /**
     * Build regular request with reasoning mode enabled
     */
    private ObjectNode buildThinkingRequest(String model, String prompt, ThinkingConfig config) {
        // Builds a one-message body for a single prompt with a fixed role entry, the config's
        // token limit and the effort level's string value.
        ObjectNode request = objectMapper.createObjectNode();
        request.put(STRINGS[23], model);
        request.put(STRINGS[8], config.getMaxTokens());
        request.put(STRINGS[97], config.getReasoningEffort().getValue());

        ArrayNode messages = request.putArray(STRINGS[36]);
        ObjectNode message = messages.addObject();
        message.put(STRINGS[39], STRINGS[65]);
        message.put(STRINGS[21], prompt);

        return request;
    }

    /**
     * Send request and return full LLMResponse (for reasoning mode)
     */
    private LLMResponse sendForResponse(ObjectNode request, boolean debug) throws IOException {
        // Mirrors sendRequest step by step but parses with parseResponse, so a reply without text
        // yields an empty string instead of an exception.
        if (debug) {
            logger.info(getName() + STRINGS[45] + baseUrl + STRINGS[86] + request.toString());
        }

        // Append the endpoint path unless the base URL already ends with it
        String apiUrl = baseUrl.endsWith(STRINGS[90]) ?
                baseUrl :
                baseUrl + STRINGS[20];
        
        RequestBody body = RequestBody.create(request.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url(apiUrl)
                .post(body)
                .addHeader(STRINGS[70], STRINGS[7]);

        if (apiKey != null && !apiKey.trim().isEmpty()) {
            requestBuilder.addHeader(STRINGS[42], STRINGS[99] + apiKey);
        }

        Request httpRequest = requestBuilder.build();

        try (Response response = httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : STRINGS[47];
                // Status code and server error body go into the message; the calling thinking
                // method wraps this in LLMServiceException.
                throw new IOException(STRINGS[54] + response.code() + STRINGS[15] + errorBody);
            }

            String jsonResponse = response.body().string();
            
            if (debug) {
                logger.info(getName() + STRINGS[30] + jsonResponse);
            }

            // Parse response with token usage
            return parseResponse(jsonResponse);
        }
    }

    /**
     * Parse response with token usage information
     */
    private LLMResponse parseResponse(String jsonResponse) throws IOException {
        // Missing choice text leaves text empty rather than failing; the raw JSON is kept in the
        // response for callers needing more fields.
        JsonNode rootNode = objectMapper.readTree(jsonResponse);

        // Extract text from the first choice
        String text = "";
        JsonNode choicesNode = rootNode.get(STRINGS[93]);
        if (choicesNode != null && choicesNode.isArray() && choicesNode.size() > 0) {
            JsonNode firstChoice = choicesNode.get(0);
            JsonNode messageNode = firstChoice.get(STRINGS[56]);
            if (messageNode != null) {
                JsonNode contentNode = messageNode.get(STRINGS[21]);
                if (contentNode != null) {
                    text = contentNode.asText();
                }
            }
        }

        // Extract token usage
        int tokensUsed = 0;
        // tokensUsed stays 0 when the usage object or the checked field is absent. Example: a
        // reply with no usage object yields 0.
        JsonNode usageNode = rootNode.get(STRINGS[2]);
        if (usageNode != null && usageNode.has(STRINGS[61])) {
            tokensUsed = usageNode.get(STRINGS[35]).asInt();
        }

        // Status is fixed at 200 since sendForResponse throws on any non-success code before
        // parsing.
        return new LLMResponse(text, 200, jsonResponse, null, tokensUsed);
    }

    @Override
    public boolean supportsStreaming() {
        // Always true; chatStream itself falls back to a single non-streamed reply for reasoning
        // models.
        return true;
    }

    @Override
    public void chatStream(Map<String, Object> requestBody, StreamCallback callback, boolean debug) throws LLMServiceException {
        // Only IOException is caught here and routed to callback.onError; unchecked exceptions,
        // including those chat throws in the fallback, propagate to the caller instead.
        try {
            String model = (String) requestBody.getOrDefault(STRINGS[23], SearchAIManager.getChatModel());

            // Reasoning models fall back to non-streaming chat
            if (isReasoningModel(model)) {
                logger.info(STRINGS[29] + model + STRINGS[5]);
                // The whole reply is delivered as one token followed by onComplete with zero
                // counts, so callers see the same callback order as a real stream.
                String response = chat(requestBody, debug);
                callback.onToken(response);
                callback.onComplete(response, 0, 0);
                return;
            }

            List<Map<String, Object>> messages = getMessages(requestBody);
            ObjectNode openAIRequest = buildChatRequest(model, messages);
            // Sets a boolean flag on the body built by buildChatRequest, so the streamed request
            // keeps its image handling and token limit.
            openAIRequest.put(STRINGS[62], true);

            if (debug) {
                logger.info(getName() + STRINGS[25] + openAIRequest.toString());
            }

            // Append the endpoint path unless the base URL already ends with it
            String apiUrl = baseUrl.endsWith(STRINGS[81]) ?
                    baseUrl :
                    baseUrl + STRINGS[92];
            
            RequestBody body = RequestBody.create(openAIRequest.toString(), JSON_MEDIA_TYPE);
            // Adds one more header than sendRequest, built from two table entries.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .addHeader(STRINGS[0], STRINGS[3])
                    .addHeader(STRINGS[73], STRINGS[67]);

            // Add the API key header when a key is set
            if (apiKey != null && !apiKey.trim().isEmpty()) {
                requestBuilder.addHeader(STRINGS[48], STRINGS[68] + apiKey);
            }

            Request httpRequest = requestBuilder.build();

            try (Response response = httpClient.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : STRINGS[87];
                    // A non-success status is reported through onError and the method returns
                    // without calling onComplete.
                    callback.onError(new LLMServiceException(STRINGS[76] + response.code() + " " + errorBody));
                    return;
                }

                // Collects every delivered token so onComplete receives the whole text.
                StringBuilder fullText = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines separate events and carry no data.
                        if (line.isEmpty()) continue;
                        
                        // Only lines with the data prefix carry chunks
                        if (line.startsWith(STRINGS[82])) {
                            // Drops the first six characters of a matching line, then trims,
                            // leaving the chunk payload.
                            String data = line.substring(6).trim();
                            
                            // Check for completion
                            if (STRINGS[91].equals(data)) {
                                // The completion marker ends the stream at once: onComplete gets
                                // the text so far and the method returns, so the onComplete after
                                // the loop is not reached.
                                callback.onComplete(fullText.toString(), 0, 0);
                                return;
                            }
                            
                            // Parse JSON chunk
                            try {
                                // A chunk that fails to parse is skipped and logged only in debug
                                // mode; reading continues with the next line.
                                JsonNode dataNode = objectMapper.readTree(data);
                                JsonNode choicesNode = dataNode.get(STRINGS[93]);
                                
                                if (choicesNode != null && choicesNode.isArray() && choicesNode.size() > 0) {
                                    JsonNode firstChoice = choicesNode.get(0);
                                    JsonNode deltaNode = firstChoice.get(STRINGS[83]);
                                    
                                    if (deltaNode != null && deltaNode.has(STRINGS[21])) {
                                        String token = deltaNode.get(STRINGS[21]).asText();
                                        // Empty tokens are neither appended nor sent, so onToken
                                        // only sees non-empty text.
                                        if (token != null && !token.isEmpty()) {
                                            fullText.append(token);
                                            callback.onToken(token);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Skip unparseable chunks
                                if (debug) {
                                    logger.warn(STRINGS[74] + data, e);
                                }
                            }
                        }
                    }
                }
                
                // Report the collected text when the stream ends
                callback.onComplete(fullText.toString(), 0, 0);
            }

        } catch (IOException e) {
            // Read or connection failures land here; the error passed to onError carries the
            // message but not the cause.
            logger.error(STRINGS[40] + e.getMessage(), e);
            callback.onError(new LLMServiceException(STRINGS[37] + e.getMessage()));
        }
    }

    /**
     * Decodes one block of length-prefixed segments into the table, starting at the given count.
     * Returns the count after the last decoded segment.
     */
    private static int decodeBlock(String[] table, int count, String encoded, int firstLength, int key) {
        // Segment layout: the first length comes from firstLength, and after each segment the next
        // char gives the following segment's length. Example: with firstLength 3, chars 0 to 2
        // form one entry, char 3 is the next length n, and chars 4 to 3+n form the next.
        int length = encoded.length();
        int segmentLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each char is XORed with key ^ mask(j % 7), so the mask repeats every seven
                // positions and restarts at each segment.
                chars[j] = (char) (chars[j] ^ (key ^ mask(j % 7)));
            }
            // Interned so decoded entries share the string pool with equal literals.
            table[count++] = new String(chars).intern();
            pos += segmentLength;
            // Stops when the position reaches the end of the input; the count returned tells the
            // caller where the next block starts.
            if (pos >= length) {
                return count;
            }
            segmentLength = encoded.charAt(pos);
        }
    }

    /**
     * Seven-position cycle: cases 0 to 5 each return their own value, and position 6 falls to the
     * default.
     */
    private static int mask(int position) {
        switch (position) {
            case 0:
                return 37;
            case 1:
                return 35;
            case 2:
                return 33;
            case 3:
                return 83;
            case 4:
                return 6;
            case 5:
                return 30;
            default:
                return 82;
        }
    }
}
