/*
 * Turns text into float vectors by posting JSON to a remote embedding service over HTTP, in either
 * an API-key mode or an access-token (Vertex) mode fixed at construction. embed delegates to
 * embedBatch, which picks one of three request and response shapes from the mode and the number of
 * texts, sends them through one shared OkHttpClient and parses the returned number arrays. Every
 * URL piece, JSON field name, header and message is read by index from a static string table
 * filled once at class load, before any instance exists. shutdown releases the client's resources
 * and clears the flag that isAvailable reports.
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
 * Google embedding provider that authenticates either with an API key
 * or, for Vertex AI, with an access token for a project and location.
 */
public class GoogleEmbeddingProvider implements EmbeddingProvider {

    private static final SBLogger logger;
    private static final MediaType mediaType;
    /**
     * Holds 49 entries filled by the static block and read only through getString, so every index
     * used in this class must stay below 49.
     */
    private static final String[] strings;

    // Strings are stored encoded and decoded once when the class is loaded.
    static {
        String[] decoded = new String[49];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // A char widens to its code, so the first chunk is 56 chars long; each later length is
        // read as the char that precedes its chunk in the packed text.
        int chunkLength = '8';
        // Starts at -1 so the increment at the top of the loop lands on 0; after that the same
        // increment steps past the length char to the start of the next chunk.
        int position = -1;
        int key = 46;
        boolean secondPart = false;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), key);
            position += chunkLength;
            // A remaining char means another chunk follows; otherwise the current block is
            // finished and the code either moves to the second block or stops.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // the remaining strings come from a second block with another key
            secondPart = true;
            // The second block is read with the same layout but its own key and a first chunk
            // length of 7.
            packed = "";
            packedLength = "".length();
            chunkLength = 7;
            position = -1;
            key = 57;
        }
        // The table must be assigned before the logger and media type below, because both read
        // their values from it.
        strings = decoded;
        logger = new SBLogger(strings[4]);
        mediaType = MediaType.parse(strings[21]);
    }

    private final String apiKey;        // API key (null when using Vertex)
    private final String accessToken;   // Vertex AI access token (null when using an API key)
    private final String projectId;     // Vertex AI project ID
    private final String location;      // Vertex AI region
    private final String model;
    private final int dimension;
    private final boolean useVertex;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Volatile so that a shutdown on one thread is seen by isAvailable calls on other threads.
     */
    private volatile boolean active = true;

    /** Creates a provider that authenticates with an API key. */
    public GoogleEmbeddingProvider(String apiKey, String model, int dimension) {
        this(apiKey, null, null, null, model, dimension, false);
    }

    /** Creates a Vertex AI provider that authenticates with an access token. */
    public GoogleEmbeddingProvider(String accessToken, String projectId, String location, String model, int dimension) {
        this(null, accessToken, projectId, location, model, dimension, true);
    }

    private GoogleEmbeddingProvider(String apiKey, String accessToken, String projectId,
                                    String location, String model, int dimension, boolean useVertex) {
        this.apiKey = apiKey;
        this.accessToken = accessToken;
        this.projectId = projectId;
        // A null location falls back to table entry 27, but the log line below prints the
        // constructor argument rather than this stored value.
        this.location = location != null ? location : GoogleEmbeddingProvider.getString(27);
        this.model = model;
        this.dimension = dimension;
        this.useVertex = useVertex;
        this.objectMapper = new ObjectMapper();
        // Each call may wait up to 60 seconds to connect or send and up to 120 seconds for the
        // response to be read.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        if (useVertex) {
            logger.info(GoogleEmbeddingProvider.getString(23) + projectId + GoogleEmbeddingProvider.getString(5) + location + GoogleEmbeddingProvider.getString(47) + model);
        } else {
            logger.info(GoogleEmbeddingProvider.getString(41) + model);
        }
    }

    @Override
    public float[] embed(String text) throws EmbeddingException {
        // Sends a one-element batch; if the parsed response holds no vectors, get(0) throws
        // IndexOutOfBoundsException, which is not wrapped as an EmbeddingException.
        List<float[]> result = embedBatch(List.of(text));
        return result.get(0);
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
        try {
            String url;
            String json;

            // The shape is chosen by mode first, then by count: Vertex always sends an instances
            // list, even for one text, while API-key mode uses the batch form for two or more
            // texts and the single form for exactly one.
            if (useVertex) {
                // Vertex AI request
                url = GoogleEmbeddingProvider.getString(45) + location + GoogleEmbeddingProvider.getString(22) + projectId + GoogleEmbeddingProvider.getString(1) + location + GoogleEmbeddingProvider.getString(38) + model + GoogleEmbeddingProvider.getString(11);

                List<Map<String, String>> instances = new ArrayList<>();
                for (String text : texts) {
                    Map<String, String> instance = new HashMap<>();
                    instance.put(GoogleEmbeddingProvider.getString(20), text);
                    instances.add(instance);
                }
                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put(GoogleEmbeddingProvider.getString(43), instances);
                json = objectMapper.writeValueAsString(requestBody);
            } else if (texts.size() > 1) {
                // API key batch request
                url = GoogleEmbeddingProvider.getString(0) + model + GoogleEmbeddingProvider.getString(33) + apiKey;

                // For three texts this builds three request entries, each naming the model and
                // carrying its own content, in the same order as the input list.
                List<Map<String, Object>> requests = new ArrayList<>();
                for (String text : texts) {
                    Map<String, Object> contentMap = new HashMap<>();
                    contentMap.put(GoogleEmbeddingProvider.getString(24), List.of(Map.of(GoogleEmbeddingProvider.getString(14), text)));
                    Map<String, Object> req = new HashMap<>();
                    req.put(GoogleEmbeddingProvider.getString(16), GoogleEmbeddingProvider.getString(28) + model);
                    req.put(GoogleEmbeddingProvider.getString(36), contentMap);
                    requests.add(req);
                }
                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put(GoogleEmbeddingProvider.getString(3), requests);
                json = objectMapper.writeValueAsString(requestBody);
            } else {
                // API key single request
                url = GoogleEmbeddingProvider.getString(29) + model + GoogleEmbeddingProvider.getString(31) + apiKey;

                Map<String, Object> contentMap = new HashMap<>();
                // An empty input list reaches this branch and get(0) throws; the outer catch turns
                // that into an EmbeddingException.
                contentMap.put(GoogleEmbeddingProvider.getString(48), List.of(Map.of(GoogleEmbeddingProvider.getString(46), texts.get(0))));
                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put(GoogleEmbeddingProvider.getString(25), GoogleEmbeddingProvider.getString(10) + model);
                requestBody.put(GoogleEmbeddingProvider.getString(36), contentMap);
                json = objectMapper.writeValueAsString(requestBody);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(json, mediaType))
                    .addHeader(GoogleEmbeddingProvider.getString(12), GoogleEmbeddingProvider.getString(8));

            // Only Vertex mode sends a bearer-style token header; API-key mode carries its key in
            // the URL query built above.
            if (useVertex) {
                if (accessToken != null) {
                    requestBuilder.addHeader(GoogleEmbeddingProvider.getString(32), GoogleEmbeddingProvider.getString(44) + accessToken);
                }
            }

            Request httpRequest = requestBuilder.build();

            // Try-with-resources closes the response and its body on every path, including the
            // error throw below.
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    // When the failed response has no body, a fixed table entry stands in for it
                    // so the message still names the status code.
                    String errBody = response.body() != null ? response.body().string() : GoogleEmbeddingProvider.getString(2);
                    throw new EmbeddingException(GoogleEmbeddingProvider.getString(9) + response.code() + GoogleEmbeddingProvider.getString(37) + errBody);
                }

                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);
                // Vectors are appended in the order the response arrays list them; their count is
                // not compared with the number of input texts.
                List<float[]> result = new ArrayList<>();

                if (useVertex) {
                    // Vertex AI response
                    JsonNode predictions = root.get(GoogleEmbeddingProvider.getString(34));
                    if (predictions != null && predictions.isArray()) {
                        for (JsonNode prediction : predictions) {
                            JsonNode embeddingsNode = prediction.get(GoogleEmbeddingProvider.getString(7));
                            JsonNode values = embeddingsNode != null ? embeddingsNode.get(GoogleEmbeddingProvider.getString(6)) : null;
                            if (values != null && values.isArray()) {
                                float[] vector = new float[values.size()];
                                for (int i = 0; i < values.size(); i++) {
                                    // Each value is read as a double and narrowed to float, so
                                    // digits beyond float precision are lost.
                                    vector[i] = (float) values.get(i).asDouble();
                                }
                                result.add(vector);
                            } else {
                                // One prediction without a values array fails the whole batch;
                                // vectors already parsed are discarded.
                                throw new EmbeddingException(GoogleEmbeddingProvider.getString(13));
                            }
                        }
                    } else {
                        throw new EmbeddingException(GoogleEmbeddingProvider.getString(30));
                    }
                } else if (texts.size() > 1) {
                    // API key batch response
                    JsonNode embeddings = root.get(GoogleEmbeddingProvider.getString(40));
                    if (embeddings != null && embeddings.isArray()) {
                        for (JsonNode emb : embeddings) {
                            JsonNode values = emb.get(GoogleEmbeddingProvider.getString(42));
                            if (values != null && values.isArray()) {
                                float[] vector = new float[values.size()];
                                for (int i = 0; i < values.size(); i++) {
                                    vector[i] = (float) values.get(i).asDouble();
                                }
                                result.add(vector);
                            } else {
                                // As in the Vertex branch, any entry missing its values array
                                // aborts the batch.
                                throw new EmbeddingException(GoogleEmbeddingProvider.getString(15));
                            }
                        }
                    } else {
                        throw new EmbeddingException(GoogleEmbeddingProvider.getString(26));
                    }
                } else {
                    // API key single response
                    JsonNode embedding = root.get(GoogleEmbeddingProvider.getString(17));
                    // The single response holds one object rather than an array, so at most one
                    // vector is produced here.
                    JsonNode values = embedding != null ? embedding.get(GoogleEmbeddingProvider.getString(42)) : null;
                    if (values != null && values.isArray()) {
                        float[] vector = new float[values.size()];
                        for (int i = 0; i < values.size(); i++) {
                            vector[i] = (float) values.get(i).asDouble();
                        }
                        result.add(vector);
                    } else {
                        throw new EmbeddingException(GoogleEmbeddingProvider.getString(35));
                    }
                }

                return result;
            }
        } catch (EmbeddingException e) {
            // Rethrown unchanged so messages built above are not wrapped a second time by the
            // general handler below.
            throw e;
        } catch (Exception e) {
            // Network, serialization and parsing failures all arrive here and keep the original
            // exception as the cause.
            throw new EmbeddingException(GoogleEmbeddingProvider.getString(19) + e.getMessage(), e);
        }
    }

    @Override
    public int getDimension() {
        // Returns the configured size only; the length of the vectors the service actually returns
        // is never checked against it.
        return dimension;
    }

    @Override
    public String getName() {
        // The name comes from one of two table entries, chosen by mode.
        return useVertex ? GoogleEmbeddingProvider.getString(39) : GoogleEmbeddingProvider.getString(18);
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public boolean isAvailable() {
        if (useVertex) {
            // Vertex mode needs a non-empty token and project ID, but location is not checked
            // because the constructor always supplies one.
            return active && accessToken != null && !accessToken.isEmpty()
                    && projectId != null && !projectId.isEmpty();
        }
        // Once shutdown has run this returns false, although embedBatch itself never reads the
        // flag.
        return active && apiKey != null && !apiKey.isEmpty();
    }

    @Override
    public void shutdown() {
        // Stops the dispatcher's executor and drops pooled idle connections before marking the
        // provider inactive.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        active = false;
    }

    private static String getString(int index) {
        // No bounds check is made here, so an index of 49 or more throws
        // ArrayIndexOutOfBoundsException.
        return strings[index];
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends only on the char's position modulo 7, so chars 0, 7 and 14 of a
            // chunk share the same mask.
            switch (i % 7) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 43;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 107;
                    break;
                case 4:
                    mask = 99;
                    break;
                case 5:
                    mask = 126;
                    break;
                default:
                    mask = 20;
                    break;
            }
            // XOR with key ^ mask is its own inverse, so applying the same key and position twice
            // restores the original char.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning makes equal decoded strings share one instance from the JVM string pool.
        return new String(chars).intern();
    }
}
