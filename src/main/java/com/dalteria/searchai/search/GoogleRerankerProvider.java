/*
 * Scores documents against a query by posting them to a remote ranking endpoint over HTTP, with
 * each document's list position as its id, and maps the returned scores back to those positions.
 * One public constructor stores an API key and the other a project id, location and access token,
 * and only the second mode can actually rerank. A static block fills a shared string table used
 * for the logger name, media type, URL parts, JSON field names and messages. rerankTopN builds on
 * rerank, and shutdown releases the HTTP client and makes isAvailable report false.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Google reranker. Scoring is only supported in project mode
 * (project id, location and access token); the API key mode reports
 * itself but refuses to rerank.
 */
public class GoogleRerankerProvider implements RerankerProvider {

    private static final SBLogger logger;
    private static final MediaType jsonMediaType;

    private final String apiKey;
    private final String accessToken;
    private final String projectId;
    private final String location;
    private final String model;
    private final int topN;
    private final int maxLength;
    private final boolean vertexMode;

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Volatile so that a shutdown on one thread is seen by isAvailable calls on other threads.
     */
    private volatile boolean running = true;

    private static final String[] strings;

    static {
        String[] decoded = new String[32];
        // Both blobs write into one table, and the second call starts at the count returned by the
        // first, so its entries follow on without overwriting any.
        int count = decodeStrings("", 4, 118, decoded, 0);
        decodeStrings("", '8', 108, decoded, count);
        strings = decoded;
        logger = new SBLogger(strings[26]);
        jsonMediaType = MediaType.parse(strings[17]);
    }

    // Decodes a blob of length-prefixed, XOR-masked strings into out, starting at count.
    private static int decodeStrings(String blob, int firstLength, int key, String[] out, int count) {
        int length = blob.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            // pos starts at -1 and is advanced past the length char before each chunk, so every
            // chunk after the first begins just after its own length prefix.
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions, so index 7 uses the same mask as index 0.
                chars[i] = (char) (chars[i] ^ (key ^ maskFor(i)));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            // The char right after a chunk gives the length of the next one, and decoding stops as
            // soon as the position reaches the end of the blob.
            chunkLength = blob.charAt(pos);
        }
    }

    private static int maskFor(int index) {
        switch (index % 7) {
            case 0:
                return 125;
            case 1:
                return 90;
            case 2:
                return 53;
            case 3:
                return 72;
            case 4:
                return 52;
            case 5:
                return 107;
            default:
                return 52;
        }
    }

    /**
     * Constructor for API key usage.
     */
    public GoogleRerankerProvider(String apiKey, String model, int topN) {
        this(apiKey, null, null, null, model, topN, false);
    }

    /**
     * Constructor for project-based usage with an access token.
     *
     * @param accessToken  access token sent with each request
     * @param projectId    Google Cloud project ID
     * @param location     region; a default is used when null
     * @param model        model name; a default is used when null
     * @param topN         Default top-N
     */
    public GoogleRerankerProvider(String accessToken, String projectId, String location,
                                  String model, int topN) {
        this(null, accessToken, projectId, location, model, topN, true);
    }

    private GoogleRerankerProvider(String apiKey, String accessToken, String projectId,
                                   String location, String model, int topN, boolean vertexMode) {
        this.apiKey      = apiKey;
        this.accessToken = accessToken;
        this.projectId   = projectId;
        this.location    = (location != null) ? location : strings[20];
        this.model       = (model != null)    ? model     : strings[7];
        // A non-positive topN falls back to 10, so both 0 and -3 become 10, while maxLength is
        // always fixed at 512.
        this.topN        = (topN > 0)         ? topN      : 10;
        this.maxLength   = 512;
        this.vertexMode  = vertexMode;
        this.objectMapper = new ObjectMapper();

        // The read timeout is twice as long as the connect and write timeouts, which leaves room
        // for slow scoring responses.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

        if (vertexMode) {
            logger.info(strings[30] + projectId + strings[10] + location + strings[21] + this.model);
        } else {
            logger.info(strings[28] + this.model);
        }
    }

    @Override
    public List<Double> rerank(String query, List<String> documents) throws RerankerException {
        try {
            if (!vertexMode) {
                // API key mode fails here before any request is built, and the catch below
                // rethrows this exception unchanged rather than wrapping it.
                throw new RerankerException(strings[15]);
            }

            String url = strings[8] + projectId + strings[14] + location + strings[19] +
                  this.model + strings[18];

            // One record per document, keyed by its index
            List<Map<String, String>> records = new ArrayList<>();
            for (int i = 0; i < documents.size(); i++) {
                Map<String, String> record = new HashMap<>();
                // The id is the document's list position as text, so the third document gets id 2
                // and its score can be placed back by index.
                record.put(strings[3], String.valueOf(i));
                record.put(strings[22], documents.get(i));
                records.add(record);
            }

            Map<String, Object> content = new HashMap<>();
            content.put(strings[9], query);
            content.put(strings[4], records);
            content.put(strings[0], documents.size());

            String jsonBody = objectMapper.writeValueAsString(content);

            okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, jsonMediaType))
                .addHeader(strings[1], strings[27]);

            // The authorization header is sent only when a token is present, so a null token
            // results in a request with no credentials.
            if (vertexMode && accessToken != null) {
                reqBuilder.addHeader(strings[6], strings[16] + accessToken);
            }

            okhttp3.Request request = reqBuilder.build();

            // Try-with-resources closes the response on every path, including the error branch
            // that reads the body.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : strings[23];
                    throw new RerankerException(strings[29] + response.code() +
                        strings[11] + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);

                // Documents without a returned score keep 0.0
                Double[] scores = new Double[documents.size()];
                Arrays.fill(scores, 0.0);

                JsonNode recordsNode = root.get(strings[25]);
                if (recordsNode != null && recordsNode.isArray()) {
                    for (JsonNode record : recordsNode) {
                        // Ids that are not numeric or fall outside the document range are skipped
                        // silently, and a repeated id overwrites the earlier score.
                        String id = record.get(strings[24]).asText();
                        double score = record.has(strings[13])
                            ? record.get(strings[2]).asDouble() : 0.0;
                        try {
                            int idx = Integer.parseInt(id);
                            if (idx >= 0 && idx < scores.length) {
                                scores[idx] = score;
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }

                // The list always has one entry per input document, in input order, whatever order
                // the response used.
                return Arrays.asList(scores);
            }

        } catch (RerankerException e) {
            // Typed failures pass through as they are, while anything else, such as I/O or JSON
            // parsing errors, is wrapped with its message and cause.
            throw e;
        } catch (Exception e) {
            throw new RerankerException(strings[12] + e.getMessage(), e);
        }
    }

    @Override
    public List<RankedResult> rerankTopN(String query, List<String> documents, int topN)
            throws RerankerException {

        List<Double> scores = rerank(query, documents);
        // This uses the topN argument rather than the field. Scores [0.2, 0.9, 0.5] with topN 2
        // give indices 1 then 2, ties keep input order because the sort is stable, and a negative
        // topN makes limit throw.
        return IntStream.range(0, documents.size())
            .mapToObj(i -> new RankedResult(i, scores.get(i), documents.get(i)))
            .sorted(Comparator.comparingDouble(RankedResult::getScore).reversed())
            .limit(topN)
            .collect(Collectors.toList());
    }

    @Override
    public String getName() {
        return vertexMode ? strings[5] : strings[31];
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public boolean isAvailable() {
        // Availability depends on the running flag together with non-empty credentials for the
        // active mode; the location and model always have values because the constructor supplies
        // defaults.
        if (vertexMode) {
            return running && accessToken != null && !accessToken.isEmpty()
                   && projectId != null && !projectId.isEmpty();
        }
        return running && apiKey != null && !apiKey.isEmpty();
    }

    @Override
    public void shutdown() {
        // Stops the dispatcher's executor and evicts pooled connections, then clears running so
        // later isAvailable calls return false.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        running = false;
    }
}
