/*
 * Sends prompt and chat requests as JSON over HTTP with OkHttp and parses the replies with
 * Jackson. generate wraps one prompt into a single-message body and returns an LLMResponse with
 * the status and raw body. chat posts the caller's map unchanged and returns the first choice's
 * text. chatStream adds a streaming flag, posts to another path and passes each token to a
 * StreamCallback. All three share the constructor's base URL, client and mapper, plus a static
 * media type, loggers and a string table that the static initializer builds before any instance
 * exists.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * LLM platform backed by a llama.cpp server.
 */
public class LlamaCppProvider implements LLMPlatform {

    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    private static final MediaType mediaType;
    private static SBLogger chatLogger;
    private static SBLogger requestLogger;

    public LlamaCppProvider(String baseUrl, OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.baseUrl = baseUrl.endsWith("") ? baseUrl : baseUrl + "";
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    /**
     * A non-success status is returned, not thrown: the LLMResponse then has a null answer plus
     * the status and body, so callers must check it.
     */
    @Override
    public LLMResponse generate(Map<String, Object> llmRequest, boolean isDebug) throws LLMServiceException {
        try {
            // Wrap the prompt as a single message of a chat request
            ObjectNode body = objectMapper.createObjectNode();
            ObjectNode msg = body.putArray(strings[26]).addObject();
            msg.put(strings[6], strings[14]);
            // A prompt value that is not a String fails the cast with a ClassCastException, which
            // the IOException handler below does not catch.
            msg.put(strings[27], (String) llmRequest.get(strings[11]));
            body.put(strings[3], false);
            // A missing value defaults to 0, but a value stored as another numeric type, such as
            // Long, also fails the cast.
            body.put(strings[34], ((Integer) llmRequest.getOrDefault(strings[1], 0)).intValue());

            String jsonRequest = objectMapper.writeValueAsString(body);
            if (isDebug) requestLogger.info(strings[33] + jsonRequest);

            RequestBody requestBody = RequestBody.create(jsonRequest, mediaType);
            Request request = new Request.Builder()
                    .url(baseUrl + strings[36])
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                int statusCode = response.code();
                // The body must be read into a String here, because try-with-resources closes the
                // response when this block exits.
                String responseBody = response.body().string();

                if (isDebug) requestLogger.info(strings[24] + responseBody);

                if (!response.isSuccessful()) {
                    return new LLMResponse(null, statusCode, responseBody);
                }

                JsonNode rootNode = objectMapper.readTree(responseBody);
                JsonNode choices = rootNode.get(strings[4]);
                // Only the first choice is used; a missing, non-array or empty choices node falls
                // through to the exception below.
                if (choices != null && choices.isArray() && choices.size() > 0) {
                    JsonNode message = choices.get(0);
                    String answer = message.get(strings[5]).get(strings[27]).asText();
                    return new LLMResponse(answer, statusCode, responseBody);
                }

                throw new LLMServiceException(strings[23]);

            }
        } catch (IOException e) {
            requestLogger.error(strings[8] + e.getMessage(), e);
            throw new LLMServiceException(strings[7] + e.getMessage());
        }
    }

    /**
     * Unlike generate, any non-success status is thrown as an LLMServiceException whose message
     * holds the status code and error body.
     */
    @Override
    public String chat(Map<String, Object> body, boolean isDebug) throws LLMServiceException {
        try {
            String jsonRequest = objectMapper.writeValueAsString(body);
            if (isDebug) chatLogger.info(strings[25] + jsonRequest);

            RequestBody requestBody = RequestBody.create(jsonRequest, mediaType);
            Request request = new Request.Builder()
                    .url(baseUrl + strings[36])
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    int statusCode = response.code();
                    String errorBody = response.body().string();
                    throw new LLMServiceException(strings[35] + statusCode + " " + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode rootNode = objectMapper.readTree(responseBody);
                JsonNode choices = rootNode.get(strings[4]);
                if (choices != null && choices.isArray() && choices.size() > 0) {
                    return choices.get(0).get(strings[40]).get(strings[27]).asText();
                }

                throw new LLMServiceException(strings[15]);

            }
        } catch (IOException e) {
            chatLogger.error(strings[37] + e.getMessage(), e);
            throw new LLMServiceException(strings[13] + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return strings[18];
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    /**
     * Failures reach the caller through callback.onError instead of being thrown. onComplete runs
     * at most once, because the sentinel branch returns before the code after the loop.
     */
    @Override
    public void chatStream(Map<String, Object> body, StreamCallback callback, boolean isDebug) throws LLMServiceException {
        try {
            // valueToTree builds a separate tree, so adding the streaming flag leaves the caller's
            // map unchanged.
            ObjectNode streamBody = (ObjectNode) objectMapper.valueToTree(body);
            streamBody.put(strings[30], true);
            String jsonRequest = objectMapper.writeValueAsString(streamBody);
            if (isDebug) chatLogger.info(strings[39] + jsonRequest);

            RequestBody requestBody = RequestBody.create(jsonRequest, mediaType);
            Request request = new Request.Builder()
                    .url(baseUrl + strings[2])
                    .post(requestBody)
                    .addHeader(strings[28], strings[38])
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A response without a body reports fallback text instead of failing with a
                    // NullPointerException.
                    String errorBody = response.body() != null ? response.body().string() : strings[0];
                    callback.onError(new LLMServiceException(strings[17] + response.code() + " " + errorBody));
                    return;
                }

                // Collects every emitted token so that onComplete receives the whole reply; the
                // token counts passed alongside it are always 0.
                StringBuilder fullText = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty()) continue;
                        // Only prefixed event lines carry data
                        if (!line.startsWith(strings[22])) continue;
                        // Drops the first six characters and any surrounding whitespace; what
                        // remains is either the end sentinel or a JSON chunk.
                        String data = line.substring(6).trim();
                        if (strings[19].equals(data)) {
                            callback.onComplete(fullText.toString(), 0, 0);
                            return;
                        }

                        // A chunk that fails to parse or lacks the expected nodes is skipped and
                        // is logged only in debug mode, so one bad line does not end the stream.
                        try {
                            JsonNode chunk = objectMapper.readTree(data);
                            JsonNode choices = chunk.get(strings[20]);
                            if (choices != null && choices.isArray() && choices.size() > 0) {
                                JsonNode delta = choices.get(0).get(strings[29]);
                                if (delta != null && delta.has(strings[16])) {
                                    String token = delta.get(strings[27]).asText();
                                    // Empty tokens are neither appended nor sent to the callback.
                                    if (token != null && !token.isEmpty()) {
                                        fullText.append(token);
                                        callback.onToken(token);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (isDebug) chatLogger.warn(strings[21] + data, e);
                        }
                    }
                }
                // Reached when the server closes the stream without sending the sentinel; the text
                // gathered so far is still delivered as complete.
                callback.onComplete(fullText.toString(), 0, 0);
            }
        } catch (IOException e) {
            // Tokens already passed to onToken stay delivered, and the callback then gets onError
            // with the I/O message.
            chatLogger.error(strings[31] + e.getMessage(), e);
            callback.onError(new LLMServiceException(strings[9] + e.getMessage()));
        }
    }

    private static final String[] strings;

    static {
        // The 41 slots cover indexes 0 to 40, the highest index read above.
        String[] strArray = new String[41];
        // The first segment fills the table from index 0, and its returned count is the next free
        // slot, where the second segment starts.
        int count = decodeSegment("", 13, 99, strArray, 0);
        decodeSegment("", 25, 51, strArray, count);
        strings = strArray;
        // These assignments must follow strings = strArray, because each one reads from the table.
        mediaType = MediaType.get(strings[10]);
        chatLogger = LogManager.getLogger(strings[32]);
        requestLogger = LogManager.getLogger(strings[12]);
    }

    // A segment is a run of chunks; each chunk after the first is preceded by a char holding its length.
    private static int decodeSegment(String encoded, int firstLength, int key, String[] out, int index) {
        int chunkLength = firstLength;
        // pos starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // chunk and later steps past each length char. For example, with firstLength 13 the chunk
        // is chars 0 to 12, pos becomes 13, the char at 13 gives the next length, and the next
        // chunk starts at 14.
        int pos = -1;
        while (true) {
            pos++;
            out[index++] = decodeChunk(encoded.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            // The segment ends once pos reaches or passes the end after a chunk, and index is
            // returned as the next free slot.
            if (pos >= encoded.length()) {
                return index;
            }
            chunkLength = encoded.charAt(pos);
        }
    }

    private static String decodeChunk(String chunk, int key) {
        int[] masks = {74, 110, 66, 13, 95, 20, 64};
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with key ^ masks[i % 7], so the effective mask repeats every
            // seven chars. With key 99 and i = 0 the value is 99 ^ 74 = 41, and i = 7 uses the
            // same 41. Applying the same XOR a second time restores the input.
            chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
