/*
 * Turns text into float vectors by calling a remote HTTP embedding service with OkHttp and
 * Jackson, behind the EmbeddingProvider interface. The constructor builds the client and
 * immediately probes the server, and that probe sets the shared available flag. embed reads the
 * flag and re-probes while it is false, then POSTs a JSON body and converts the returned JSON
 * array into a float array. embedBatch simply loops over embed, and shutdown releases the client's
 * threads and pooled connections. Every literal the class uses comes from a string table that the
 * static initializer fills before anything else runs.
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
 * Ollama-based embedding provider for real vector embeddings.
 * Connects to an Ollama instance for embedding generation.
 */
public class OllamaEmbeddingProvider implements EmbeddingProvider {
    private static final SBLogger logger;

    private static final MediaType jsonMediaType;

    private final String baseUrl;
    private final String model;
    private final int dimension;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Volatile because checkAvailability, embed and shutdown may write it from different threads
     * while callers read it through isAvailable.
     */
    private volatile boolean available;

    private static final String[] strings;

    static {
        // The table must be filled before logger and jsonMediaType are built, since both read
        // entries from it; the table holds 18 slots.
        String[] decoded = new String[18];
        int count = 0;
        count = decodeSegment(decoded, count, "", 33, 105);
        decodeSegment(decoded, count, "", '\t', 125);
        strings = decoded;
        logger = new SBLogger(strings[2]);
        jsonMediaType = MediaType.parse(strings[17]);
    }

    /**
     * Create Ollama provider with default settings (768 dimensions).
     */
    public OllamaEmbeddingProvider() {
        this(strings[7], 
             strings[15], 
             768);
    }

    /**
     * Create Ollama provider with custom settings.
     *
     * @param baseUrl Ollama server URL
     * @param model   Ollama embedding model name
     * @param dimension Embedding dimension (must match model output)
     */
    public OllamaEmbeddingProvider(String baseUrl, String model, int dimension) {
        this.available = false;
        this.baseUrl = baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.model = model;
        this.dimension = dimension;
        this.objectMapper = new ObjectMapper();

        // Every call in this class uses the blocking execute, so these timeouts cap how long the
        // constructor's probe or a single embed call can stall the caller.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // Construction performs network I/O. A failed probe is only logged and leaves the provider
        // usable, because embed retries the probe later.
        checkAvailability();
    }

    /**
     * The flag becomes true only for a 2xx reply to the GET. Any exception, including a connection
     * refusal, is logged and turns it false.
     */
    private void checkAvailability() {
        try {
            Request request = new Request.Builder()
                    .url(baseUrl + strings[14])
                    .get()
                    .build();

            // The try-with-resources closes the response so its connection goes back to the pool
            // even when the body is never read.
            try (Response response = httpClient.newCall(request).execute()) {
                available = response.isSuccessful();
                if (available) {
                    logger.info(strings[10] 
                              + baseUrl + strings[9] + model);
                }
            }
        } catch (Exception e) {
            logger.info(strings[12] 
                      + baseUrl + strings[13] + e.getMessage());
            available = false;
        }
    }

    @Override
    public float[] embed(String text) throws EmbeddingException {
        // This is a lazy recovery: a server that was down at construction is probed again on each
        // embed call, and the call throws only if that probe also fails.
        if (!available) {
            checkAvailability();
            if (!available) {
                throw new EmbeddingException(strings[5] + baseUrl);
            }
        }

        try {
            // Build request body
            Map<String, Object> body = new HashMap<>();
            body.put(strings[8], model);
            body.put(strings[6], text);

            String jsonBody = objectMapper.writeValueAsString(body);

            Request request = new Request.Builder()
                    .url(baseUrl + strings[3])
                    .post(RequestBody.create(jsonBody, jsonMediaType))
                    .build();

            // A non-2xx status and a missing or non-array result field each throw their own
            // EmbeddingException.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new EmbeddingException(strings[0] + response.code());
                }

                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);
                JsonNode embeddingNode = root.get(strings[16]);

                if (embeddingNode == null || !embeddingNode.isArray()) {
                    throw new EmbeddingException(strings[4]);
                }

                // The vector length comes from the response array itself. For example, a
                // three-element array yields a float[3] holding each number narrowed from double.
                float[] vector = new float[embeddingNode.size()];
                for (int i = 0; i < embeddingNode.size(); i++) {
                    vector[i] = (float) embeddingNode.get(i).asDouble();
                }

                return vector;
            }
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException(strings[1] + e.getMessage(), e);
        }
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
        // Texts are embedded one request at a time, in list order. The first failure propagates
        // and discards the vectors already computed.
        List<float[]> results = new ArrayList<>();
        for (String text : texts) {
            results.add(embed(text));
        }
        return results;
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public String getName() {
        return strings[11];
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void shutdown() {
        // This stops the dispatcher's executor and drops idle pooled connections. Clearing the
        // flag makes a later embed attempt a fresh probe.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        available = false;
    }

    /**
     * Splits a packed segment into length-prefixed chunks and decodes each one
     * into the string table, returning the next free index.
     */
    private static int decodeSegment(String[] out, int count, String packed, int firstLength, int key) {
        // pos starts at -1 so that the first increment lands on index 0. For example, with
        // firstLength 3 the chunk covers chars 0–2, and the char at 3 gives the next length. The
        // loop's pos++ then skips that length char, so the next chunk starts at 4.
        int pos = -1;
        int chunkLength = firstLength;
        while (true) {
            pos++;
            out[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(pos);
        }
    }

    private static String decode(String s, int key) {
            int i = -1;
            char[] arr = s.toCharArray();
            while (arr.length > ++i) {
                int c = arr[i];

                // Each char is XORed with the key and with one of seven constants chosen by its
                // index modulo 7. The result is interned so equal strings share a single instance.
                switch (i % 7) {
                    case 0:  c ^= key ^ 0x65; break;
                    case 1:  c ^= key ^ 0x74; break;
                    case 2:  c ^= key ^ 0x6a; break;
                    case 3:  c ^= key ^ 0x7c; break;
                    case 4:  c ^= key ^ 0x3a; break;
                    case 5:  c ^= key ^ 0x06; break;
                    default: c ^= key ^ 0x41; break;
                }

                arr[i] = (char) c;
            }
            return new String(arr).intern();
    }
}
