/*
 * Sends single-prompt and multi-message requests to a deployment-scoped HTTP completion endpoint,
 * and returns the generated text either whole or as a stream of tokens. Every literal comes from a
 * string table built once when the class loads, and methods index into it; this covers field
 * names, URL pieces, headers and log texts. generate and chat build a JSON body and hand it to
 * post, which sends it with OkHttp and passes the reply to parseContent. chatStream builds the
 * same message body with one extra flag and reads the reply line by line, feeding tokens to a
 * callback.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AzureOpenAIProvider implements LLMPlatform {

    private final String endpoint;
    private final String apiKey;
    private final String apiVersion;

    /**
     * The client and mapper are supplied by the caller and reused for every call; this class never
     * closes them.
     */
    private final OkHttpClient  httpClient;
    private final ObjectMapper  objectMapper;

    // Encrypted string table, decoded once on class load
    private static final String[] STRINGS = decodeStrings();

    /**
     * Static fields initialise in textual order, so STRINGS is filled before these lines index
     * into it; declaring them above STRINGS would make them read a null array.
     */
    private static final String DEFAULT_API_VERSION = STRINGS[5];
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get(STRINGS[25]);

    private static SBLogger LOGGER = LogManager.getLogger(STRINGS[50]);

    /**
     * Fills a fixed 56-slot table from two segments, with the second starting at the index the
     * first returned so their entries sit back to back; slots neither segment reaches stay null.
     */
    private static String[] decodeStrings() {
        String[] strings = new String[56];
        int count = decodeSegment("", 30, 18, strings, 0);
        decodeSegment("", 3, 80, strings, count);
        return strings;
    }

    // Each segment is a run of length-prefixed chunks; the first chunk length is passed in
    private static int decodeSegment(String data, int firstLength, int key, String[] out, int count) {
        // Each character j of a chunk is XORed with key ^ mask[j % 7], so the mask restarts with
        // every chunk. The character after a chunk is read as the next chunk's length, and pos++
        // at the loop top skips it: with firstLength 3 the chunk is 0..2, the length sits at 3 and
        // the next chunk starts at 4. The method returns the next free index once pos reaches the
        // end.
        int[] mask = {82, 28, 38, 19, 72, 68, 68};
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            // Interned so equal decoded entries share one instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    // ── Constructor 1: endpoint only ──────────────────────────────────────────

    public AzureOpenAIProvider(String baseUrl,
                               String apiKey,
                               OkHttpClient httpClient,
                               ObjectMapper objectMapper) {
        this.endpoint     = baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
        this.apiKey       = apiKey;
        this.apiVersion   = DEFAULT_API_VERSION;
        this.httpClient   = httpClient;
        this.objectMapper = objectMapper;
    }

    // ── Constructor 2: endpoint + custom API version ──────────────────────────

    public AzureOpenAIProvider(String baseUrl,
                               String apiKey,
                               String apiVersion,
                               OkHttpClient httpClient,
                               ObjectMapper objectMapper) {
        this.endpoint     = baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
        this.apiKey       = apiKey;
        // A null or empty version falls back to a table entry, so apiVersion is never null when
        // data is built.
        this.apiVersion   = (apiVersion != null && !apiVersion.isEmpty()) ? apiVersion : STRINGS[11];
        this.httpClient   = httpClient;
        this.objectMapper = objectMapper;
    }

    // ── LLMPlatform ───────────────────────────────────────────────────────────

    @Override
    public String getName() { return STRINGS[26]; }

    @Override
    public LLMResponse generate(Map<String, Object> json, boolean isLog) {
        try {
            String deployment=(String) json.getOrDefault(STRINGS[29], "");
            // The status is fixed at 200 with an empty third argument because post throws for any
            // unsuccessful reply, so an LLMResponse is only built from a successful call.
            return new LLMResponse(post(deployment, buildPromptBody(getPrompt(json)),isLog),200,"") ;
        } catch (Exception e) {
            // Every failure is logged and rethrown unchecked with the original as cause, including
            // a non-String deployment or prompt (ClassCastException).
            LOGGER.error(STRINGS[51]+e.getMessage(),e);
            throw new RuntimeException(STRINGS[47]+e.getMessage(),e);
        }
    }

    @Override
    public String chat(Map<String, Object> json, boolean isLog) {
        try {
        // chat reads the deployment under a different table key from the one generate and
        // chatStream use.
        String deployment=(String) json.getOrDefault(STRINGS[3], "");
            return post(deployment, buildMessagesBody(getMessages(json)), isLog);
        } catch (Exception e) {
            LOGGER.error(STRINGS[27]+e.getMessage(),e);
            throw new RuntimeException(STRINGS[36]+e.getMessage(),e);
        }
    }

    // ── Request body builders ─────────────────────────────────────────────────

    private ObjectNode buildPromptBody(String prompt) {
        ObjectNode root = objectMapper.createObjectNode();
        // Two fixed numbers, 0.7 and 1000, go into every body; the prompt becomes the only element
        // of a one-entry array, paired with a fixed value from the table.
        root.put(STRINGS[30], 0.7);
        root.put(STRINGS[14],  1000);
        root.putArray(STRINGS[49]).addObject()
                .put(STRINGS[1], STRINGS[32])
                .put(STRINGS[12], prompt);
        return root;
    }

    private ObjectNode buildMessagesBody(List<Map<String, String>> messages) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put(STRINGS[23], 0.7);
        root.put(STRINGS[41],  1000);
        ArrayNode arr = root.putArray(STRINGS[7]);
        // Entries with null or whitespace-only content are dropped: three messages with one blank
        // yield an array of two, and an empty list gives an empty array. The role is copied
        // without a check.
        for (Map<String, String> msg : messages) {
            String role    = msg.get(STRINGS[15]);
            String content = msg.get(STRINGS[12]);
            if (content != null && !content.trim().isEmpty()) {
                ObjectNode node = arr.addObject();
                node.put(STRINGS[15],    role);
                node.put(STRINGS[12], content);
            }
        }
        return root;
    }

    // ── HTTP POST ─────────────────────────────────────────────────────────────

    private String post(String deployment,ObjectNode body, boolean isLog) throws IOException {
        // The URL is endpoint, table piece, deployment, table piece, apiVersion; an empty
        // deployment from the default leaves nothing between the first two pieces.
        String url = endpoint + STRINGS[17] + deployment
                + STRINGS[0] + apiVersion;
// With isLog set, the full request body is written to the log, prompt included.
if(isLog) {
    LOGGER.info(getName() + STRINGS[33] + url + STRINGS[37] + body.toString());
}
        RequestBody reqBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);

        Request request = new Request.Builder()
                .url(url)
                .post(reqBody)
                .addHeader(STRINGS[8], STRINGS[10])
                .addHeader(STRINGS[53],       apiKey)
                .build();

        // try-with-resources closes the response on every path; the body is read only once because
        // an OkHttp body can be consumed once.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // When there is no body the error text falls back to a table entry; the status
                // code and text go into the IOException message.
                String err = response.body()  != null ? response.body().string() : STRINGS[52];
                throw new IOException(STRINGS[2] + response.code() + STRINGS[54] + err);
            }
            String resBody=response.body().string();
            if(isLog) {
                LOGGER.info(getName() + STRINGS[19] + resBody);
            };
            return parseContent(resBody);
        }
    }

    // ── Response parser ───────────────────────────────────────────────────────

    private String parseContent(String responseBody) throws IOException {
        // Walks from the first array element to a nested object and its text field. An empty array
        // or any missing step ends in an IOException, so callers never receive null; readTree
        // itself throws on malformed JSON.
        JsonNode root = objectMapper.readTree(responseBody);

        JsonNode choicesNode = root.get(STRINGS[20]);
        if (choicesNode != null && choicesNode.isArray() && choicesNode.size() > 0) {
            JsonNode messageNode  = choicesNode.get(0).get(STRINGS[39]);
            if (messageNode != null) {
                JsonNode contentNode = messageNode.get(STRINGS[24]);
                if (contentNode != null) {
                    return contentNode.asText();
                }
            }
        }
        throw new IOException(STRINGS[55]);
    }

    /**
     * Returns "" when the key is absent; a non-String value throws ClassCastException, which
     * generate catches.
     */
    private String getPrompt(Map<String, Object> json) {
        return (String) json.getOrDefault(STRINGS[44], "");
    }

    /**
     * The cast is unchecked, so element types are only checked when buildMessagesBody reads the
     * entries.
     */
    private List<Map<String, String>> getMessages(Map<String, Object> json) {
        return (List<Map<String, String>>) json.getOrDefault(STRINGS[7], Collections.emptyList());
    }


    @Override
    public boolean supportsStreaming() { return true; }

    @Override
    public void chatStream(Map<String, Object> json, StreamCallback callback, boolean isLog) throws LLMServiceException{
        String deployment=(String) json.getOrDefault(STRINGS[29], "");
        ObjectNode body = buildMessagesBody(getMessages(json));
        // The stream flag is added after building, so this body differs from chat's only by this
        // field.
        body.put(STRINGS[46], true);
        String url = endpoint + STRINGS[34] + deployment
                + STRINGS[16] + apiVersion;

        if(isLog) {
            LOGGER.info(getName() + STRINGS[45] + url + STRINGS[48] + body.toString());
        }

        RequestBody reqBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url).post(reqBody)
                .addHeader(STRINGS[35],        STRINGS[40])
                .addHeader(STRINGS[42],  STRINGS[4])
                .addHeader(STRINGS[31],       apiKey)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            // Unlike post, a failed status is reported through callback.onError and the method
            // returns without throwing, so onComplete is not called.
            if (!response.isSuccessful()) {
                String err = response.body() != null
                        ? response.body().string() : STRINGS[18];
                callback.onError(new LLMServiceException(STRINGS[28] + response.code() + " " + err));
                return;
            }

            // full collects every token so onComplete receives the whole text; both counts passed
            // to onComplete are zero.
            StringBuilder full = new StringBuilder();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(
                            response.body().byteStream(), StandardCharsets.UTF_8))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) continue;

                    // Only lines with the data prefix carry a payload; strip the prefix
                    if (!line.startsWith(STRINGS[38])) continue;
                    // Keeps everything after the sixth character, trimmed.
                    String data = line.substring(6).trim();
                    // On the end marker the accumulated text is completed and reading stops, so
                    // any later lines are never read.
                    if (STRINGS[43].equals(data)) {
                        callback.onComplete(full.toString(), 0,0);
                        return;
                    }

                    // Each payload is parsed on its own. A malformed line, or any exception thrown
                    // by callback.onToken inside this block, is swallowed and logged only when
                    // isLog is set, and reading continues.
                    try {
                        JsonNode root = objectMapper.readTree(data);

                        JsonNode deltaContent = root.get(STRINGS[6]);

                        if (deltaContent != null && deltaContent.isArray()
                                && deltaContent.size() > 0) {
                            // The token comes from the first array element's delta object; empty
                            // tokens are skipped, so neither full nor the callback sees them.
                            JsonNode delta = deltaContent.get(0).get(STRINGS[21]);

                            if (delta != null && delta.has(STRINGS[12])) {
                                String token = delta.get(STRINGS[12]).asText();
                                if (token != null && !token.isEmpty()) {
                                    full.append(token);
                                    callback.onToken(token);
                                }
                            }
                        }
                    } catch (Exception parseEx) {
                        if(isLog) {
                                      LOGGER.warn(STRINGS[22] + data, parseEx);

                        }
                    }
                }
            }
            // Stream ended without an end marker
            callback.onComplete(full.toString(), 0, 0);
        } catch (IOException e) {
            // I/O failures while connecting or reading are logged and reported via onError; tokens
            // already delivered stay delivered.
            LOGGER.error(STRINGS[13]+e.getMessage(),e);
            callback.onError(new LLMServiceException(STRINGS[9] + e.getMessage()));
        }
    }
}
