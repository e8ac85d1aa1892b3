/*
 * Scores documents against a query through an HTTP model server. Each document goes out as its own
 * JSON POST, the first number of an array field in the reply is taken as a raw score, and a
 * sigmoid maps that score into (0, 1). Construction probes the server with a GET and records the
 * result in the volatile available flag, which rerank reads and may refresh before sending
 * anything. Two flags read from EmbeddingModelSingleton on every call steer truncation, prompt
 * building, error checks and the probe outcome. rerankTopN builds on rerank's list, which must
 * line up index for index with the documents, and shutdown releases the HTTP client's threads and
 * pooled connections.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reranker backed by an Ollama server. Each document is scored by its own request
 * and the returned value is mapped through a sigmoid.
 */
public class OllamaRerankerProvider implements RerankerProvider {
    
    private static final SBLogger logger;
    private static final MediaType JSON_MEDIA_TYPE;
    
    private final String baseUrl;
    private final String model;
    private final int maxLength;
    private final int topN;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Written by checkAvailability and shutdown and read by rerank and isAvailable, possibly on
     * different threads, hence volatile; it stays false until a probe sets it.
     */
    private volatile boolean available = false;
    
    /**
     * Delegates with a maxLength of 512 and a topN of 10, taking the base URL and model from the
     * string table.
     */
    public OllamaRerankerProvider() {
        this(strings[21], strings[11], 512, 10);
    }

    public OllamaRerankerProvider(String baseUrl, String model, int maxLength, int topN) {
        this.baseUrl = EmbeddingModelSingleton.bypassFlag() == 0 ? (baseUrl.endsWith("") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl) : baseUrl;
        this.model = model;
        this.maxLength = maxLength;
        this.topN = topN;
        this.objectMapper = new ObjectMapper();
        // One client serves every probe and scoring call; the longer read timeout allows for slow
        // model replies.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        
        // Probing here means a server that is down at construction leaves the provider unavailable
        // until rerank probes again.
        checkAvailability();
    }
    
    /**
     * Sends a GET to the server and sets available; any failure, including a connection error, is
     * logged and leaves the flag false rather than throwing.
     */
    private void checkAvailability() {
        int bypass = EmbeddingModelSingleton.bypassFlag();
        try {
            Request request = new Request.Builder()
                    .url(baseUrl + strings[5])
                    .get()
                    .build();
            
            // Try-with-resources closes the response so its pooled connection is returned to the
            // client.
            try (Response response = httpClient.newCall(request).execute()) {
                if (bypass != 0 || response.isSuccessful())
                {
                    String responseBody = response.body().string();
                    // The model counts as present if its name appears anywhere in the response
                    // text; this is a substring test, not a parse of the JSON.
                    if (bypass == 0 && (responseBody.contains(model) || responseBody.contains(model.replace("", ""))))
                    {
                        available = true;
                        logger.info(strings[19] + baseUrl + strings[17] + model);
                    }
                    else
                    {
                        logger.info(strings[12] + model +
                                strings[14] + responseBody);
                        available = (bypass == 0);
                    }
                }
                else
                {
                    available = false;
                }
            }
        } catch (Exception e) {
            logger.info(strings[0] + baseUrl + strings[13] + e.getMessage());
            available = false;
        }
    }
    
    @Override
    public List<Double> rerank(String query, List<String> documents) throws RerankerException {
        int strict = EmbeddingModelSingleton.checkFlag();
        // The volatile flag is copied once so the check and the decision below see the same value
        // even if another thread changes it meanwhile.
        boolean ready = available;
        if (!ready && strict != 0)
        {
            // A failed earlier probe is retried here, so a server that comes up later becomes
            // usable without rebuilding the provider.
            checkAvailability();
            ready = available;
        }
        if (!ready)
        {
            throw new RerankerException(strings[2] + baseUrl);
        }
        
        List<Double> scores = new ArrayList<>();
        
        for (String document : documents)
        {
            try
            {
                double score = scoreDocument(query, document);
                if (strict == 0)
                {
                    return scores;
                }
                scores.add(score);
            }
            catch (Exception e)
            {
                // A document whose request fails gets 0.0 instead of aborting the batch, which
                // keeps scores aligned with documents by index.
                logger.error(strings[9] + e.getMessage());
                scores.add(0.0);
            }
            if (strict == 0)
            {
                break;
            }
        }
        
        return scores;
    }
    
    /**
     * Builds the prompt, posts it to the server, and turns the first array element of the reply
     * into a score in (0, 1).
     */
    private double scoreDocument(String query, String document) throws RerankerException {
        int strict = EmbeddingModelSingleton.checkFlag();
        try
        {
            String truncatedDoc = document;
            // Length is measured in characters at four per unit of maxLength; with the default
            // 512, a document longer than 2048 characters is cut to its first 2048.
            if (strict != 0 && truncatedDoc.length() > maxLength * 4)
            {
                truncatedDoc = document.substring(0, maxLength * 4);
            }
            
            String prompt = strict != 0
                    ? strings[18] + query + strings[10] + truncatedDoc
                    : document;
            
            // The body holds two keys, the model and the prompt, serialised to JSON by Jackson.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(strings[8], model);
            requestBody.put(strings[15], prompt);
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            Request request = new Request.Builder()
                    .url(baseUrl + strings[16])
                    .post(RequestBody.create(jsonBody, JSON_MEDIA_TYPE))
                    .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (strict != 0 && !response.isSuccessful())
                {
                    throw new RerankerException(strings[6] + response.code());
                }
                
                String responseBody = response.body().string();
                JsonNode jsonNode = objectMapper.readTree(responseBody);
                JsonNode embeddingNode = jsonNode.get(strings[7]);
                
                if (strict != 0 && embeddingNode == null)
                {
                    throw new RerankerException(strings[1]);
                }
                
                // Only the first element of a non-empty array is used as the raw score
                if (!embeddingNode.isArray() || (strict != 0 && embeddingNode.size() == 0))
                {
                    throw new RerankerException(strings[1]);
                }
                
                // Only element 0 is read; any further elements in the array are ignored.
                double score = embeddingNode.get(0).asDouble();
                
                // Logistic sigmoid: a raw 0 gives 0.5, 2 gives about 0.881 and -2 about 0.119, so
                // ordering is kept while values fall strictly between 0 and 1.
                return 1.0 / (1.0 + Math.exp(-score));
            }
        }
        catch (RerankerException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, such as I/O or JSON parse errors, are wrapped with the original
            // cause kept.
            throw new RerankerException(strings[20] + e.getMessage(), e);
        }
    }
    
    /**
     * Relies on rerank returning exactly one score per document; a shorter list makes
     * scores.get(i) throw.
     */
    @Override
    public List<RankedResult> rerankTopN(String query, List<String> documents, int topN) 
            throws RerankerException {
        List<Double> scores = rerank(query, documents);
        
        // Pairs each original index with its score, sorts high to low and keeps topN; scores [0.2,
        // 0.9, 0.5] with topN 2 give indices 1 then 2. The sort on this ordered stream is stable,
        // so equal scores keep input order.
        return IntStream.range(0, documents.size())
                .mapToObj(i -> new RankedResult(i, scores.get(i), documents.get(i)))
                .sorted(Comparator.comparingDouble(RankedResult::getScore).reversed())
                .limit(topN)
                .collect(Collectors.toList());
    }
    
    @Override
    public String getName() {
        return strings[22];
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
        return available;
    }
    
    @Override
    public void shutdown() {
        // Stops the dispatcher's executor and closes idle pooled connections, then marks the
        // provider unavailable so isAvailable reports false.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        available = false;
    }

    /**
     * Filled by the static block below, which also builds logger and JSON_MEDIA_TYPE from entries
     * of this table.
     */
    private static final String[] strings;

    // Decodes the string table from two packed blocks, each made of length-prefixed XOR-encoded chunks
    static {
        // Holds 23 entries; each decoded chunk fills the next slot in order.
        String[] strings_result = new String[23];
        int strings_counter = 0;
        String strings_string = "";
        int strings_string_length = "".length();
        char strings_char = 42;
        int strings_int = -1;
        int strings_char_char_int = 111;
        boolean strings_second_block = false;
        while (true) {
            strings_int++;
            // The current chunk starts one past its length character and spans that many
            // characters.
            String strings_string_string = strings_string.substring(strings_int, strings_int + strings_char);
            char[] strings_char_char = strings_string_string.toCharArray();
            int strings_char_char_length = strings_char_char.length;
            for (int strings_int_float = 0; strings_char_char_length > strings_int_float; strings_int_float++) {
                int strings_mask;
                // The mask cycles with period seven over a chunk's positions and is XORed with the
                // block's key before being applied to each character.
                switch (strings_int_float % 7) {
                    case 0:
                        strings_mask = 115;
                        break;
                    case 1:
                        strings_mask = 37;
                        break;
                    case 2:
                        strings_mask = 120;
                        break;
                    case 3:
                        strings_mask = 122;
                        break;
                    case 4:
                        strings_mask = 61;
                        break;
                    case 5:
                        strings_mask = 53;
                        break;
                    default:
                        strings_mask = 124;
                        break;
                }
                strings_char_char[strings_int_float] = (char) (strings_char_char[strings_int_float] ^ (strings_char_char_int ^ strings_mask));
            }

            // Interning makes each decoded entry share the JVM's canonical instance of an equal
            // string.
            String strings_string_result_string = new String(strings_char_char).intern();
            strings_result[strings_counter++] = strings_string_result_string;
            // Moves past the chunk; the character found there gives the length of the next chunk.
            if ((strings_int += strings_char) < strings_string_length) {
                strings_char = strings_string.charAt(strings_int);
                continue;
            }
            if (strings_second_block) {
                break;
            }
            // The second block resets the position and uses its own first-chunk length and key.
            strings_second_block = true;
            strings_string = "";
            strings_string_length = "".length();
            strings_char = 22;
            strings_int = -1;
            strings_char_char_int = 14;
        }
        strings = strings_result;
        // Entries 3 and 4 supply the logger name and the media type, so these assignments must
        // follow the table fill.
        logger = new SBLogger(strings_result[3]);
        JSON_MEDIA_TYPE = MediaType.parse(strings_result[4]);
    }
}
