/*
 * Turns texts into float vectors by posting them as one JSON request to a remote HTTP endpoint
 * with OkHttp and parsing the JSON reply with Jackson. Request keys, header names and values, log
 * text and error messages all come from the STRINGS table, which the static initializer fills
 * before any other member is used. embed is a one-item call to embedBatch. isAvailable combines
 * the active flag with a non-empty key, and shutdown releases the client's threads and pooled
 * connections before clearing that flag.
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

/**
 * Embedding provider using Jina AI API.
 */
public class JinaEmbeddingProvider implements EmbeddingProvider {

    private static final SBLogger logger;

    private static final MediaType JSON;
    private static final String SPARE_TEXT;

    private final String apiKey;
    private final String model;
    private final int dimension;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Volatile so that a shutdown on one thread is seen by isAvailable on other threads; only
     * shutdown sets it to false.
     */
    private volatile boolean active = true;

    /**
     * Other static fields and every method read entries by fixed index, so the order in which the
     * table is filled matters.
     */
    private static final String[] STRINGS;

    // Decodes the string table: two packed blobs of length-prefixed chunks, each XOR-masked.
    static {
        String[] table = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk's length is set here; each later chunk's length is read from the
        // char just after the previous chunk.
        int chunkLength = 5;
        int position = -1;
        int seed = 30;
        boolean secondPart = false;
        while (true) {
            // Starting at -1 makes the first increment land on 0, because the first chunk has no
            // length char in front of it.
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles every seven chars of a chunk and is combined with the part's
                // seed; for example, k=8 gives k%7=1 and mask 32, so with seed 30 the char is
                // XORed with 30^32=62.
                switch (k % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Reaching the end of the first part switches to the second part, with its own first
            // length of 16 and seed of 60; reaching the end of the second part ends the loop.
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 16;
            position = -1;
            seed = 60;
        }
        STRINGS = table;
        // These fields are assigned only after the whole table is built, since they read entries
        // from it.
        SPARE_TEXT = STRINGS[2];
        logger = new SBLogger(STRINGS[7]);
        JSON = MediaType.parse(STRINGS[20]);
    }

    /**
     * Create a Jina embedding provider.
     *
     * @param apiKey Jina API key
     * @param model Model name
     * @param dimension Expected embedding dimension
     */
    public JinaEmbeddingProvider(String apiKey, String model, int dimension) {
        this.apiKey = apiKey;
        // A null or empty model falls back to a default name, and a dimension of 0 or below falls
        // back to 1024; for example, -5 becomes 1024.
        this.model = model != null && !model.isEmpty() ? model : STRINGS[3];
        this.dimension = dimension > 0 ? dimension : 1024;
        this.objectMapper = new ObjectMapper();
        // One client per provider is shared by all calls until shutdown.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        logger.info(STRINGS[5] + this.model + STRINGS[13] + this.dimension);
    }

    @Override
    public float[] embed(String text) throws EmbeddingException {
        // Returns the first vector of the one-text batch.
        List<float[]> results = embedBatch(List.of(text));
        return results.get(0);
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
        try {
            // The whole list goes out in a single request, so a batch costs one HTTP call.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(STRINGS[17], this.model);
            requestBody.put(STRINGS[0], texts);

            String jsonBody = objectMapper.writeValueAsString(requestBody);

            Request request = new Request.Builder()
                    .url(STRINGS[12])
                    .post(RequestBody.create(jsonBody, JSON))
                    .addHeader(STRINGS[10], STRINGS[14] + this.apiKey)
                    .addHeader(STRINGS[6], STRINGS[4])
                    .build();

            // Try-with-resources closes the response and its body on every path.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // The status code and body are put into the exception message, with fallback
                    // text when there is no body.
                    String errorBody = response.body() != null ? response.body().string() : STRINGS[11];
                    throw new EmbeddingException(STRINGS[21] + response.code() + STRINGS[16] + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);

                JsonNode data = root.get(STRINGS[1]);
                if (data == null || !data.isArray()) {
                    throw new EmbeddingException(STRINGS[9]);
                }

                // Vectors are kept in reply order, and each vector's length is whatever the reply
                // holds; dimension is not consulted.
                List<float[]> embeddings = new ArrayList<>();
                for (JsonNode item : data) {
                    JsonNode embeddingNode = item.get(STRINGS[15]);
                    if (embeddingNode == null || !embeddingNode.isArray()) {
                        throw new EmbeddingException(STRINGS[8]);
                    }

                    float[] embedding = new float[embeddingNode.size()];
                    for (int i = 0; i < embeddingNode.size(); i++) {
                        // Each number is read as a double and then narrowed to float.
                        embedding[i] = (float) embeddingNode.get(i).asDouble();
                    }
                    embeddings.add(embedding);
                }

                return embeddings;
            }

        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException(STRINGS[18] + e.getMessage(), e);
        }
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public String getName() {
        return STRINGS[19];
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public boolean isAvailable() {
        return active && apiKey != null && !apiKey.isEmpty();
    }

    @Override
    public void shutdown() {
        // The executor is stopped and pooled connections are evicted before active is cleared.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        this.active = false;
    }
}
