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
import okhttp3.ResponseBody;

/**
 * OpenAI embedding provider using an HTTP API.
 */
public class OpenAIEmbeddingProvider implements EmbeddingProvider {

    private static final SBLogger logger;
    private static final String[] strings;
    private static final MediaType JSON_MEDIA_TYPE;

    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final int dimension;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private volatile boolean available;

    /**
     * Creates a new OpenAIEmbeddingProvider.
     *
     * @param baseUrl   The API base URL
     * @param apiKey    The API key for authentication
     * @param model     The embedding model to use
     * @param dimension The embedding dimension for the model
     */
    public OpenAIEmbeddingProvider(String baseUrl, String apiKey, String model, int dimension) {
        this.available = true;

        // Normalize base URL
        String normalizedUrl = baseUrl;
        if (baseUrl.endsWith("")) {
            normalizedUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        this.baseUrl = normalizedUrl;
        this.apiKey = apiKey;
        this.model = model;
        this.dimension = dimension;
        this.objectMapper = new ObjectMapper();
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        logger.info(strings[10] + baseUrl + strings[19] + model);
    }

    @Override
    public float[] embed(String text) throws EmbeddingException {
        List<float[]> results = embedBatch(List.of(text));
        return results.get(0);
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
        try {
            // OpenAI embedding endpoint request
            Map<String, Object> requestBody = new HashMap();
            requestBody.put(strings[2], this.model);
            requestBody.put(strings[17], texts);
            String json = this.objectMapper.writeValueAsString(requestBody);
            Request.Builder requestBuilder = (new Request.Builder()).url(this.baseUrl + strings[11]).post(RequestBody.create(json, JSON_MEDIA_TYPE)).addHeader(strings[15], strings[4]);
            // Add the API key header if an API key is provided
            if (this.apiKey != null && !this.apiKey.isEmpty()) {
                requestBuilder.addHeader(strings[6], strings[12] + this.apiKey);
            }

            Request request = requestBuilder.build();

            try (Response response = this.httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    ResponseBody body = response.body();
                    String errorBody = body != null ? body.string() : strings[16];
                    throw new EmbeddingException(strings[9] + response.code() + strings[8] + errorBody);
                }

                ResponseBody responseBody = response.body();
                String responseJson = responseBody.string();
                JsonNode root = this.objectMapper.readTree(responseJson);
                JsonNode data = root.get(strings[13]);
                if (data != null) {
                   if(data.isArray()){
                       List<float[]> embeddings = new ArrayList<>();
                       Iterator<JsonNode> iterator = data.iterator();
                       while (iterator.hasNext()) {
                           JsonNode item = iterator.next();
                           JsonNode embeddingNode = item.get(strings[7]);
                           if (embeddingNode != null && embeddingNode.isArray()) {
                               float[] embedding = new float[embeddingNode.size()];

                               for (int i = 0; i < embeddingNode.size(); ++i) {
                                   embedding[i] = (float) embeddingNode.get(i).asDouble();
                               }

                               embeddings.add(embedding);
                           } else {
                               throw new EmbeddingException(strings[18]);
                           }
                       }

                       return embeddings;

                   }else{
                       throw new EmbeddingException(strings[5]);
                   }
                } else {
                    throw new EmbeddingException(strings[5]);
                }
            }

        }
        // Re-throw EmbeddingException as-is
        catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException(strings[3] + e.getMessage(), e);
        }
    }

    @Override
    public int getDimension() {
        return this.dimension;
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public void shutdown() {
        this.httpClient.dispatcher().executorService().shutdown();
        this.httpClient.connectionPool().evictAll();
        this.available = false;
    }

    // Decodes the length-prefixed, XOR-masked string table from two encoded blocks
    static {
        String[] decoded = new String[20];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u0006';
        int position = -1;
        int key = 61;
        boolean secondBlock = false;

        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }

            data = "";
            dataLength = "".length();
            chunkLength = '\u001d';
            position = -1;
            key = 96;
            secondBlock = true;
        }

        strings = decoded;
        logger = new SBLogger(strings[0]);
        JSON_MEDIA_TYPE = MediaType.parse(strings[14]);
    }
}
