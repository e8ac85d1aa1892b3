/*
 * Turns text into float vectors by posting a JSON request to a remote embedding endpoint over HTTP
 * and reading the vectors out of the JSON reply. embed wraps embedBatch with a one-element list,
 * while embedWithInputType builds the same request with a caller-given input type and keeps only
 * the first vector. All calls share the one OkHttpClient and ObjectMapper made in the constructor.
 * shutdown stops the client's dispatcher, drops its pooled connections and clears the active flag,
 * after which isAvailable reports false. Failures reach callers as EmbeddingException.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Embedding provider using Cohere's Embed API.
 */
public class CohereEmbeddingProvider implements EmbeddingProvider {

    private static final SBLogger logger = new SBLogger(CohereEmbeddingProvider.class.getName());
    /**
     * Built once and used as the media type of every request body this class sends.
     */
    private static final MediaType JSON = MediaType.parse(JavaParity.b(new String[]{"F0GFa/45jEA=", "B/j3wpYzBVU=", "XawWMQIY7v4="}, "308f19"));

    private final String apiKey;
    private final String model;
    private final String inputType;
    private final int dimension;
    private final ObjectMapper objectMapper;
    private final OkHttpClient httpClient;
    /**
     * Volatile so that a shutdown on one thread is seen by isAvailable on any other thread.
     */
    private volatile boolean active = true;

    public CohereEmbeddingProvider(String apiKey, String model, String inputType, int dimension) {
        this.apiKey = apiKey;
        this.model = model;
        // A null argument is replaced by a fixed default, and any other value is kept as given.
        // The log line below reads the parameter, so a null argument is logged as null even though
        // the field holds the default.
        this.inputType = inputType != null ? inputType : JavaParity.b(new String[]{"r2aNigs7kYE="}, "df51ad");
        this.dimension = dimension;
        this.objectMapper = new ObjectMapper();
        // Connect and write time out after 60 seconds and reads after 120. A timeout raises an
        // IOException, which embedBatch and embedWithInputType rewrap as EmbeddingException.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        logger.info(JavaParity.b(new String[]{"0F94319iCwIVVaNlzspvbfsrbmsiQvpxzP8OTqy641t0y/cZC3qcfLdp5hC1qMUGvF6HpqT8Z7hO6vSEfrE1/KxOnAou4I0MV/wtHX6fyYE="}, "14e5fe") + model + JavaParity.b(new String[]{"F8aGkGcBnR8="}, "45008f") + inputType);
    }

    @Override
    public float[] embed(String text) throws EmbeddingException {
        // Delegates to the batch path, so a single text uses exactly the same request, parsing and
        // error handling.
        List<float[]> results = embedBatch(List.of(text));
        return results.get(0);
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
        try {
            // Jackson serializes this map into the request body. It has four entries: the model,
            // the whole list of texts, the configured input type and a one-element list of a fixed
            // string.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(JavaParity.b(new String[]{"tEgAXFfk4Hs="}, "5745b1"), model);
            requestBody.put(JavaParity.b(new String[]{"xfBHnMiBf5k="}, "4958f6"), texts);
            requestBody.put(JavaParity.b(new String[]{"yZrGY5mpLXQ="}, "4677b9"), inputType);
            requestBody.put(JavaParity.b(new String[]{"vFcM7JqGYu8="}, "eecc98"), List.of(JavaParity.b(new String[]{"LaPeJHuGgKc="}, "01c24f")));

            String json = objectMapper.writeValueAsString(requestBody);

            Request request = new Request.Builder()
                    .url(JavaParity.b(new String[]{"/6siuatOf/Grk6WZ5CxZzvnl9wxO8aRrzkiG7JctL74ra++we2L+2iRfeg=="}, "b86d12"))
                    .post(RequestBody.create(json, JSON))
                    .addHeader(JavaParity.b(new String[]{"KQO4QkR1P48zJLYqtlS="}, "e1705d"), JavaParity.b(new String[]{"53c3XP+OiVV2DulX8lF="}, "f4a592") + apiKey)
                    .addHeader(JavaParity.b(new String[]{"hz7keEnNTBev"}, "4ecb15"), JavaParity.b(new String[]{"/h9xM8zbGX8GpHl2Mw=="}, "534e26"))
                    .build();

            // try-with-resources closes the response on every path, including the throws below,
            // which returns the connection to the client's pool.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // The reply body is read only to build the error message. If there is no body,
                    // a fixed fallback text is used, and the HTTP status code is always included.
                    String errorBody = response.body() != null ? response.body().string() : JavaParity.b(new String[]{"IwDpro2PX5Y="}, "ccaf82");
                    throw new EmbeddingException(JavaParity.b(new String[]{"2/gyXi7ldp7UxIws9/crPdfQPHcI4xI4r/K7/FIyJIguy7h2P0+i2WzsxaDueNuhv1/ggb0E8MSEszSjeayRIe3195m9aq7k98fA+ZA=="}, "2974e9") + response.code() + JavaParity.b(new String[]{"G2afbwA7JTc="}, "6439ca") + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode jsonResponse = objectMapper.readTree(responseBody);
                // The reply must be an object whose named field is itself an object holding an
                // array of arrays. A missing field at either level gives null here, and the check
                // below turns that into an EmbeddingException.
                JsonNode embeddingsArray = jsonResponse.get(JavaParity.b(new String[]{"NgF4nsAF/0I="}, "5362ab"));
                JsonNode floatArray = embeddingsArray != null ? embeddingsArray.get(JavaParity.b(new String[]{"Tt/xci2pdlw="}, "9a2eb9")) : null;
                if (floatArray == null || !floatArray.isArray()) {
                    throw new EmbeddingException(JavaParity.b(new String[]{"iY0rxsMR/qTzdti7L1E6zBE3i7nJPQSW1KpzrTHBbD81yYqm7P46zVcr"}, "5fb0a6"));
                }
                // One float[] is added per element of the reply array, in reply order, so the list
                // index follows the element order the service returns.
                List<float[]> resultEmbeddings = new ArrayList<>();
                Iterator<JsonNode> embeddingsIterator = floatArray.iterator();
                while (embeddingsIterator.hasNext()) {
                    JsonNode embeddingNode = embeddingsIterator.next();
                    if (embeddingNode.isArray()) {
                        float[] resultEmbedding = new float[embeddingNode.size()];
                        for (int i = 0; i < embeddingNode.size(); i++) {
                            // Each value is read as a double and narrowed to float, so
                            // 0.1234567891 becomes about 0.12345679. For a non-numeric node,
                            // Jackson's asDouble yields 0.0.
                            resultEmbedding[i] = (float) embeddingNode.get(i).asDouble();
                        }
                        resultEmbeddings.add(resultEmbedding);
                    } else {
                        // One non-array element aborts the whole batch, so no partial list is ever
                        // returned.
                        throw new EmbeddingException(JavaParity.b(new String[]{"Ao6hqvnRvS0M55btJEnQY9aw0IKsXpRRvfz61TK0HWUUo8fFpuU="}, "f6c913"));
                    }
                }
                return resultEmbeddings;
            }
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as I/O, a timeout or a JSON parse error, is wrapped with its
            // message and kept as the cause.
            throw new EmbeddingException(JavaParity.b(new String[]{"etRADgHONmzYnqkCzelht9tIZpf4wOQp58XZMQoBjANcM6tPkX/FHwF6xnDVUc4cuus="}, "b0bc88") + e.getMessage(), e);
        }
    }

    /**
     * Embeds text with a specific input type.
     */
    public float[] embedWithInputType(String text, String queryInputType) throws EmbeddingException {
        // Builds the same request shape as embedBatch for a single text, but takes the input type
        // from the argument instead of the field, so one call can differ from the configured type.
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(JavaParity.b(new String[]{"aTq+HFNSPAk="}, "c49c1f"), model);
            requestBody.put(JavaParity.b(new String[]{"uGaazi4h3OM="}, "19e45e"), List.of(text));
            requestBody.put(JavaParity.b(new String[]{"9zLOE5gJjMk="}, "966711"), queryInputType);
            requestBody.put(JavaParity.b(new String[]{"ZchyCiqYdvM="}, "b0f371"), List.of(JavaParity.b(new String[]{"0LN2+iHwK/A="}, "6653fe")));

            String json = objectMapper.writeValueAsString(requestBody);

            Request request = new Request.Builder()
                    .url(JavaParity.b(new String[]{"cyOo0qLJaZMb4lrZuPqNmFNiUrCbMBRGj6pCqqWiT5RG6nD+yE05YgUNig=="}, "2eea14"))
                    .post(RequestBody.create(json, JSON))
                    .addHeader(JavaParity.b(new String[]{"1qsVJn5gladDjDAuwoS="}, "34e261"), JavaParity.b(new String[]{"1Gdak4xHh5QQqh+BxXI="}, "6e07d3") + apiKey)
                    .addHeader(JavaParity.b(new String[]{"qYn/+rGILojB"}, "e7ca7d"), JavaParity.b(new String[]{"IzRWQ08vIDE="}, "9552f0"))
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String errorBody = response.body() != null ? response.body().string() : JavaParity.b(new String[]{"YVp1gjzKIW0="}, "ba7bc0");
                    throw new EmbeddingException(JavaParity.b(new String[]{"YVcKjHg/EkBNX+Ez2clQ5ENMM63dni7hz+JW4UP00xdlaEWUoJFosaaqDQUp9cdV31zOV2gYAMbt4tNBy9NyKOVGMCOz3KUnkcIhNA=="}, "29a376") + response.code() + JavaParity.b(new String[]{"DWWLRmDDo+w="}, "ea1502") + errorBody);
                }

                String responseBody = response.body().string();
                JsonNode jsonResponse = objectMapper.readTree(responseBody);
                JsonNode embeddingsArray = jsonResponse.get(JavaParity.b(new String[]{"rHf/QG5LlE4="}, "106444"));
                JsonNode floatArray = embeddingsArray != null ? embeddingsArray.get(JavaParity.b(new String[]{"O4LgL3tePaA="}, "f46155")) : null;
                // Unlike the batch path, this also rejects an empty array, which guarantees the
                // get(0) below finds an element.
                if (floatArray == null || !floatArray.isArray() || floatArray.size() == 0) {
                    throw new EmbeddingException(JavaParity.b(new String[]{"vQwbtx3AKC7IkCbHH8JDNdESD6dDlyRkLeVU5FmJcTf1cb5Y5P5szhE6e3nQCVIVphE7Bsf2cax92MFvKS4Fcg=="}, "421fd8"));
                }

                // Only the first vector is converted, and any further elements in the reply are
                // ignored.
                JsonNode resultEmbeddingsArray = floatArray.get(0);
                float[] resultEmbedding = new float[resultEmbeddingsArray.size()];
                for (int i = 0; i < resultEmbeddingsArray.size(); i++) {
                    resultEmbedding[i] = (float) resultEmbeddingsArray.get(i).asDouble();
                }
                return resultEmbedding;
            }
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException(JavaParity.b(new String[]{"+GfW3nOH89BWgcIRdy5MCX1LEHRa/KpN1F4vwJMu34exm81sZgQ="}, "ada6b5") + e.getMessage(), e);
        }
    }

    @Override
    public int getDimension() {
        // Returns the value given to the constructor. The length of the returned vectors is never
        // compared with it.
        return dimension;
    }

    @Override
    public String getName() {
        return JavaParity.b(new String[]{"jMw/hhm9a187"}, "f0fd10");
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public boolean isAvailable() {
        // Checks only local state and makes no network call. It returns false after shutdown and
        // whenever the key is null or empty.
        return active && apiKey != null && !apiKey.isEmpty();
    }

    @Override
    public void shutdown() {
        // Stops the client's background executor, then evicts its idle pooled connections. The
        // flag is cleared last, and once it is false isAvailable stays false for this instance.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        active = false;
    }
}
