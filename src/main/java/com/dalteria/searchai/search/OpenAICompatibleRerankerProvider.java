package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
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
 * OpenAI-Compatible Reranker Provider
 * 
 * Calls an external reranking server over HTTP using an OpenAI-compatible API.
 */
public class OpenAICompatibleRerankerProvider implements RerankerProvider {
    
    private static final SBLogger logger;
    private static final MediaType jsonMediaType;
    

    /**
     * Shutdown resources.
     */
    @Override
    public void shutdown() {
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        available = false;
    }

private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
	private final int topN;
    private final String url;

    private final String model;
    private volatile boolean available;
	private final String apiKey;
    private final int maxLength;
    

	private static final String[] strings;
    static {
        // Decodes the string table: chunks of the first blob with key 4, then of the second with key 88
        String[] decoded = new String[49];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u0017';
        int pos = -1;
        int key = 4;
        boolean secondBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0007';
            pos = -1;
            key = 88;
            secondBlob = true;
        }
        strings = decoded;
        logger = new SBLogger(strings[3]);
        jsonMediaType = MediaType.parse(strings[41]);
    }

    public OpenAICompatibleRerankerProvider(String url, String apiKey, String model, int topN) {
		this(url, apiKey, model, topN, 512);
	}

    public OpenAICompatibleRerankerProvider(String url, String apiKey, String model,
                                            int topN, int maxLength) {
        this.available = true;

        this.url = url;
        this.apiKey = apiKey;
        this.model = (model != null && !model.isEmpty()) ? model : strings[20];
        this.topN = topN > 0 ? topN : 10;
        this.maxLength = maxLength > 0 ? maxLength : 512;
        this.objectMapper = new ObjectMapper();
        
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
        
        logger.info(strings[4] + url + 
            strings[45] + this.model);
    }
    
    @Override
    public List<Double> rerank(String query, List<String> documents) 
            throws RerankerException {
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(strings[28], model);
            requestBody.put(strings[29], query);
            requestBody.put(strings[5], documents);
            requestBody.put(strings[21], false);
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, jsonMediaType))
                .addHeader(strings[35], strings[37]);
            
            if (apiKey != null && !apiKey.isEmpty()) {
                requestBuilder.addHeader(strings[32], strings[33] + apiKey);
            }
            
            Request request = requestBuilder.build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String responseBody = response.body() != null ? response.body().string() : strings[12];
                    throw new RerankerException(
                        strings[0] + 
                        response.code() + strings[25] + responseBody);
                }
                
                String responseBody = response.body().string();
                
                // Parse response, falling back to a second result field
                JsonNode root = objectMapper.readTree(responseBody);
                JsonNode data = root.get(strings[10]);
                if (data == null) data = root.get(strings[34]);
                if (data == null || !data.isArray()) {
                    throw new RerankerException(strings[2]);
                    
                }
                
                // Extract scores in order
                Double[] scores = new Double[documents.size()];
                Arrays.fill(scores, 0.0);
                
                for (JsonNode item : data) {
                    int index = item.get(strings[11]).asInt();
                    double score;
                    if (item.has(strings[8])) {
                        score = item.get(strings[27]).asDouble();
                    } else if (item.has(strings[7])) {
                        score = item.get(strings[46]).asDouble();
                    } else {
                        score = 0.0;
                    }
                    if (index >= 0 && index < documents.size()) {
                        scores[index] = score;
                    }
                }
                
                return Arrays.asList(scores);
            }
            
        } catch (RerankerException e) {
            throw e;
        } catch (Exception e) {
            throw new RerankerException(strings[40] + e.getMessage(), e);
        }
    }
    
    /**
     * Rerank and return ordered indices with scores.
     *
     * @param query The search query
     * @param documents List of document texts
     * @param topN Number of top results to return
     * @return List of RankedResult with index, relevance score and document text
     */
    @Override
    public List<RankedResult> rerankTopN(String query, List<String> documents, int topN) 
            throws RerankerException {
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(strings[23], model);
            requestBody.put(strings[19], query);
            requestBody.put(strings[31], documents);
            requestBody.put(strings[1], topN);
            requestBody.put(strings[38], true);
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, jsonMediaType))
                .addHeader(strings[9], strings[37]);
            
            if (apiKey != null && !apiKey.isEmpty()) {
                requestBuilder.addHeader(strings[16], strings[47] + apiKey);
            }
            
            Request request = requestBuilder.build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String responseBody = response.body() != null ? response.body().string() : strings[6];
                    throw new RerankerException(
                        strings[30] + 
                        response.code() + strings[48] + responseBody);
                }
                
                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);
                
                JsonNode results = root.get(strings[39]);
                if (results == null) results = root.get(strings[17]);
                if (results == null || !results.isArray()) {
                    throw new RerankerException(strings[18]);
                }
                
                List<RankedResult> rankedResults = new ArrayList<>();
                
                for (JsonNode item : results) {
                    int index = item.get(strings[42]).asInt();
                    double score;
                    if (item.has(strings[27])) {
                        score = item.get(strings[27]).asDouble();
                    } else if (item.has(strings[46])) {
                        score = item.get(strings[46]).asDouble();
                    } else {
                        score = 0.0;
                    }
                    
                    String document = documents.get(index);
                    
                    // Try to get document text from response (some APIs return it)
                    JsonNode docNode = item.get(strings[14]);
                    if (docNode != null) {
                        if (docNode.has(strings[36])) {
                            document = docNode.get(strings[44]).asText();
                        } else if (docNode.isTextual()) {
                            document = docNode.asText();
                        }
                    }
                    
                    rankedResults.add(new RankedResult(index, score, document));
                }
                
                return rankedResults;
            }
            
        } catch (RerankerException e) {
            throw e;
        } catch (Exception e) {
            throw new RerankerException(strings[13] + e.getMessage(), e);
        }
    }
    
    @Override
    public String getName() {
        return strings[26];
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
        if (!available || url == null || url.isEmpty()) {
            return false;
        }
        // Try a lightweight HEAD request to check connectivity
        try {
            Request healthRequest = new Request.Builder()
                .url(url.replace(strings[43], strings[15]).replace(strings[24], strings[22]))
                .head()
                .build();
            try (Response response = httpClient.newCall(healthRequest).execute()) {
                // Any HTTP response (even 404/405) means the server is reachable
                return true;
            }
        } catch (Exception e) {
            // If health check fails, still allow
            return true;
        }
    }
    

}
