/*
 * Scores documents against a query by calling a remote reranking HTTP service, as an
 * implementation of RerankerProvider. A static initializer first builds a table of strings, and
 * every JSON key, URL, header, log text and error message used later is looked up from it by
 * index. Each rerank call turns a request map into JSON with Jackson, posts it through one shared
 * OkHttp client, and maps the JSON results array back to document positions. A volatile open flag,
 * cleared by shutdown, is checked by isAvailable along with the API key.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JinaRerankerProvider implements RerankerProvider {
    /**
     * Filled once in the static block below; later code reads fixed indices, so the order in which
     * entries are decoded decides what each index holds.
     */
    private static final String[] strings;
    static {
        // Decodes the string table: the first blob uses 35, the second 29 as the xor factor
        String[] encrypted = new String[43];
        // Next free slot in the table; each decoded chunk takes one slot in order.
        int index = 0;
        String raw = "";
        int length = raw.length();
        // Length of the first chunk; each later chunk's length is the character right after the
        // previous chunk, which the i += 1 at the top of the loop then skips.
        char seed = 22;
        int i = -1;
        int cipher = 35;
        while (true) {
            i += 1;
            String chunk = raw.substring(i, i + seed);
            char[] arr = chunk.toCharArray();
            int j;
            for (j = 0; j < arr.length; j += 1) {
                int key;
                // The key cycles through seven values by position in the chunk and is combined
                // with the pass's cipher, so a character decodes differently depending on where it
                // sits.
                switch (j % 7) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 82;
                        break;
                    case 4:
                        key = 3;
                        break;
                    case 5:
                        key = 17;
                        break;
                    default:
                        key = 118;
                }
                arr[j] ^= cipher ^ key;
            }
            // Interned so that equal decoded entries share one instance.
            String tmpStr = new String(arr).intern();
            encrypted[index++] = tmpStr;
            if ((i += seed) < length) {
                seed = raw.charAt(i);
                continue;
            }
            // Exactly two passes run; when the second blob is used up the loop ends.
            if (cipher == 29) {
                break;
            }
            // Resets the cursor, the first chunk length and the cipher for the second pass, which
            // keeps filling the same table after the first pass's entries.
            raw = "";
            length = raw.length();
            seed = 44;
            i = -1;
            cipher = 29;
        }
        // These static finals are assigned only here, after the table exists, because each one
        // reads from it.
        strings = encrypted;
        providerTag = strings[0];
        logger = new SBLogger(strings[19]);
        mediaType = MediaType.parse(strings[38]);
    }

    private static final String providerTag;
    private static final SBLogger logger;
    private static final MediaType mediaType;

    private final String apiKey;
    private final String model;
    private final int topN;

    private final ObjectMapper mapper;
    private final OkHttpClient httpClient;

    private volatile boolean open;

    public JinaRerankerProvider(String apiKey, String model, int topN) {
        this.open = true;
        this.apiKey = apiKey;
        // A null or empty model falls back to a default name from the table.
        this.model = (model == null || model.isEmpty()) ? strings[24] : model;
        // Zero or negative values become 10.
        this.topN = topN > 0 ? topN : 10;
        this.mapper = new ObjectMapper();
        // One client per provider, reused by every call so its connection pool and dispatcher are
        // shared until shutdown.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        logger.info(strings[18] + this.model);
    }

    @Override
    public List<Double> rerank(String query, List<String> documents)
            throws RerankerException {
        try{
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(strings[36], model);
            requestBody.put(strings[28], query);
            requestBody.put(strings[6], documents);
            // This flag is sent as false here and as true in rerankTopN; that is the only
            // difference in the request shape apart from the top-N count.
            requestBody.put(strings[8], false);

            String jsonBody = mapper.writeValueAsString(requestBody);

            Request request = new Request.Builder()
                    .url(strings[32])
                    .post(RequestBody.create(jsonBody, mediaType))
                    .addHeader(strings[25], strings[10] + apiKey)
                    .addHeader(strings[11], strings[5])
                    .build();

            // Try-with-resources closes the response and its body on every path, including the
            // throws below.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // The error body is read so the service's own message ends up in the
                    // exception; a fallback text is used when there is no body.
                    String errorBody = response.body() != null
                            ? response.body().string()
                            : strings[37];
                    throw new RerankerException(strings[14] + response.code() +
                            strings[12] + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode rootNode = mapper.readTree(responseBody);
                JsonNode resultsNode = rootNode.get(strings[40]);

                if (resultsNode == null || !resultsNode.isArray()) {
                    throw new RerankerException(strings[41]);
                }

                // One score per input, in input order; for three documents and results for indices
                // 2 and 0 only, the list is [s0, 0.0, s2].
                Double[] scores = new Double[documents.size()];
                java.util.Arrays.fill(scores, 0.0); // Default to 0.0 for missing results

                for (JsonNode resultNode : resultsNode) {
                    int index = resultNode.get(strings[17]).asInt();
                    double score = resultNode.get(strings[21]).asDouble();

                    // Indices outside the input range are dropped, not thrown.
                    if (index >= 0 && index < documents.size()) {
                        scores[index] = score;
                    }
                }

                // The list is fixed-size and backed by the array.
                return java.util.Arrays.asList(scores);
            }

        } catch (RerankerException e) {
            // Rethrown as is so that this method's own errors are not wrapped a second time below.
            throw e;
        } catch (Exception e) {
            // Wraps I/O, JSON and missing-field failures; Jackson's get returns null for an absent
            // field, so the asInt call throws and that error ends up here.
            throw new RerankerException(strings[34] + e.getMessage(), e);
        }
    }

    @Override
    public List<RankedResult> rerankTopN(String query, List<String> documents, int topN)
            throws RerankerException {
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(strings[20], model);
            requestBody.put(strings[13], query);
            requestBody.put(strings[33], documents);
            // Uses the method parameter, not the topN field set in the constructor.
            requestBody.put(strings[26], topN);
            requestBody.put(strings[29], true);

            String jsonBody = mapper.writeValueAsString(requestBody);

            Request request = new Request.Builder()
                    .url(strings[30])
                    .post(RequestBody.create(jsonBody, mediaType))
                    .addHeader(strings[3], strings[42] + apiKey)
                    .addHeader(strings[27], strings[5])
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null
                            ? response.body().string()
                            : strings[35];
                    throw new RerankerException(strings[16] + response.code() +
                            strings[9] + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode rootNode = mapper.readTree(responseBody);
                JsonNode resultsNode = rootNode.get(strings[4]);

                if (resultsNode == null || !resultsNode.isArray()) {
                    throw new RerankerException(strings[1]);
                }

                // Results keep the order the service returned them in, not input order.
                List<RankedResult> ranked = new ArrayList<>();

                for (JsonNode resultNode : resultsNode) {
                    int index = resultNode.get(strings[7]).asInt();
                    double score = resultNode.get(strings[2]).asDouble();

                    // An index the service returns outside the input range throws here and is
                    // wrapped at the end of the method.
                    String text = documents.get(index);
                    JsonNode docNode = resultNode.get(strings[22]);
                    // Text from the response replaces the input text only when the result carries
                    // a document node with the checked field.
                    if (docNode != null && docNode.has(strings[23])) {
                        text = docNode.get(strings[15]).asText();
                    }

                    ranked.add(new RankedResult(index, score, text));
                }

                return ranked;
            }

        } catch (RerankerException e) {
            throw e;
        } catch (Exception e) {
            throw new RerankerException(strings[31] + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return strings[39];
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public int getMaxLength() {
        return 8192;
    }

    @Override
    public boolean isAvailable() {
        // False after shutdown, or when the key is null or empty.
        return open && apiKey != null && !apiKey.isEmpty();
    }

    @Override
    public void shutdown() {
        // Stops the client's dispatcher threads and drops pooled connections, then marks the
        // provider closed so that isAvailable reports false.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        open = false;
    }
}
