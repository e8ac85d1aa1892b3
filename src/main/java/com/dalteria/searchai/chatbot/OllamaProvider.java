/*
 * Sends requests to an LLM server at baseUrl over OkHttp, building and reading JSON with Jackson.
 * generate builds its body from the document-enrichment model and a prompt taken from params, and
 * returns an LLMResponse with text, status and raw body even when the HTTP call fails. chat starts
 * from a caller payload, fills in the chat model only when the payload has none, forces its own
 * options, and returns just the message text, throwing on HTTP failure. Both methods share the
 * static lookup table, media type and two loggers set up once in the static initializer, so every
 * JSON key, URL path and log prefix comes from that table.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OllamaProvider implements LLMPlatform {

    /**
     * Media type attached to every request body, built from a table entry during class
     * initialization.
     */
    private static final MediaType jsonMediaType;
    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private static SBLogger chatLogger;
    private static SBLogger generateLogger;

    /**
     * Holds every key, path, model-independent message and logger name used below; the other
     * static fields read it, so it must be assigned before them.
     */
    private static final String[] lookupStrings;

    static {
        // Decodes the lookup string table in two passes, each pass with its own key
        String[] decoded = new String[31];
        int index = 0;
        String source = "";
        int sourceLength = "".length();
        int chunkSize = 7;
        int pos = -1;
        // Combined by XOR with the per-position mask for each character; the second pass uses a
        // different value here.
        int mode = 122;
        boolean secondPass = false;

        while (true) {
            ++pos;
            String chunk = source.substring(pos, pos + chunkSize);
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int charIndex = 0;

            while (charCount > charIndex) {
                char charValue = chars[charIndex];
                int keyMask;
                // The mask depends on the character's position within its chunk modulo 7, so equal
                // characters at different positions decode differently.
                switch (charIndex % 7) {
                    case 0:
                        keyMask = 27;
                        break;
                    case 1:
                        keyMask = 64;
                        break;
                    case 2:
                        keyMask = 90;
                        break;
                    case 3:
                        keyMask = 91;
                        break;
                    case 4:
                        keyMask = 69;
                        break;
                    case 5:
                        keyMask = 19;
                        break;
                    default:
                        keyMask = 118;
                        break;
                }

                chars[charIndex] = (char) (charValue ^ (mode ^ keyMask));
                ++charIndex;
            }

            decoded[index++] = (new String(chars)).intern();
            // The character right after each chunk gives the next chunk's length, so the source
            // interleaves lengths and data until its end.
            if ((pos += chunkSize) < sourceLength) {
                chunkSize = source.charAt(pos);
                continue;
            }

            // Runs exactly two passes over two sources, appending to the same array, then leaves
            // the loop.
            if (secondPass) {
                break;
            }

            secondPass = true;
            source = "";
            sourceLength = "".length();
            chunkSize = '\b';
            pos = -1;
            mode = 124;
        }

        lookupStrings = decoded;
        // These lookups run after the table is assigned on the previous line; moving them above it
        // would read a null array.
        jsonMediaType = MediaType.get(lookupStrings[16]);
        chatLogger = LogManager.getLogger(lookupStrings[21]);
        generateLogger = LogManager.getLogger(lookupStrings[6]);
    }

    /**
     * There are no null checks, so a null baseUrl throws NullPointerException on the next line.
     */
    public OllamaProvider(String baseUrl, OkHttpClient httpClient, ObjectMapper objectMapper) {
        this.baseUrl = baseUrl.endsWith("") ? baseUrl : baseUrl + "";
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public LLMResponse generate(Map<String, Object> params, boolean verbose) throws LLMServiceException {
        try {
            ObjectNode requestBody = objectMapper.createObjectNode();
            requestBody.put(lookupStrings[9], SearchAIManager.getDocumentEnrichmentModel());
            // The prompt entry is cast to String, so a non-String value in params throws
            // ClassCastException, which is not caught below.
            requestBody.put(lookupStrings[27], (String) params.get(lookupStrings[30]));
            requestBody.put(lookupStrings[24], false);
            requestBody.put(lookupStrings[14], 0);

            // A null thread count leaves that key out of the body entirely rather than sending
            // null.
            Integer numThreads = SearchAIManager.getOllamaThreads();
            if (numThreads != null) {
                requestBody.put(lookupStrings[23], numThreads);
            }

            String jsonBody = objectMapper.writeValueAsString(requestBody);
            if (verbose) {
                generateLogger.info(lookupStrings[7] + jsonBody);
            }

            RequestBody body = RequestBody.create(jsonBody, jsonMediaType);
            Request request = new Request.Builder()
                    .url(baseUrl + lookupStrings[11])
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                int statusCode = response.code();
                // The body is read once before the success check, so the raw text is available for
                // logging and for failed responses alike.
                String responseBody = response.body().string();
                if (verbose) {
                    generateLogger.info(lookupStrings[4] + responseBody);
                }
                boolean success = response.isSuccessful();

                // Failure does not throw here: the caller gets null text together with the status
                // code and raw body.
                if (!success) {
                    return new LLMResponse(null, statusCode, responseBody);
                }

                JsonNode responseJson = objectMapper.readTree(responseBody);
                String generatedText;
                if (responseJson.has(lookupStrings[2])) {
                    generatedText = responseJson.get(lookupStrings[19]).asText();
                } else {
                    // A successful reply without the expected key yields an empty string rather
                    // than null.
                    generatedText = "";
                }
                return new LLMResponse(generatedText, statusCode, responseBody);
            }
        } catch (IOException e) {
            // Jackson parse errors extend IOException, so malformed JSON is logged and wrapped
            // here along with network errors.
            generateLogger.error(lookupStrings[22] + e.getMessage(), e);
            throw new LLMServiceException(lookupStrings[28] + e.getMessage());
        }
    }

    @Override
    public String chat(Map<String, Object> payload, boolean verbose) throws LLMServiceException {
        try {
            // Converts the payload map into a JSON object node; a model already present in the
            // payload is kept.
            ObjectNode requestBody = (ObjectNode) objectMapper.valueToTree(payload);
            if (!requestBody.has(lookupStrings[25])) {
                requestBody.put(lookupStrings[25], SearchAIManager.getChatModel());
            }

            requestBody.put(lookupStrings[8], false);
            // with() returns the existing object under this key or creates one, so caller options
            // survive and only the thread count and the zero value below overwrite entries.
            ObjectNode options = requestBody.with(lookupStrings[13]);
            Integer numThreads = SearchAIManager.getOllamaThreads();
            if (numThreads != null) {
                options.put(lookupStrings[18], numThreads);
            }

            options.put(lookupStrings[1], 0.0);

            String jsonBody = objectMapper.writeValueAsString(requestBody);
            if (verbose) {
                chatLogger.info(lookupStrings[20] + jsonBody);
            }

            RequestBody body = RequestBody.create(jsonBody, jsonMediaType);
            Request request = new Request.Builder()
                    .url(baseUrl + lookupStrings[29])
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body().string();
                if (verbose) {
                    chatLogger.info(lookupStrings[10] + responseBody);
                }
                boolean success = response.isSuccessful();

                // Unlike generate, a failed status throws, after logging the model name taken from
                // the request body.
                if (!success) {
                    chatLogger.error(lookupStrings[17] + requestBody.get(lookupStrings[25]).asText());
                    int statusCode = response.code();
                    throw new LLMServiceException(lookupStrings[15] + statusCode + " " + responseBody);
                }

                JsonNode message = objectMapper.readTree(responseBody).get(lookupStrings[26]);
                // A reply without the message node yields an empty string.
                return message != null ? message.get(lookupStrings[0]).asText() : "";
            }
        } catch (IOException e) {
            chatLogger.error(lookupStrings[12] + e.getMessage(), e);
            throw new LLMServiceException(lookupStrings[5] + e.getMessage());
        }
    }

    @Override
    public String getName() {
        // The platform name also comes from the decoded table.
        return lookupStrings[3];
    }
}
