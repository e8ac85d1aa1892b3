package com.dalteria.searchai.search.complementary;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.search.HybridSearchService;
import com.dalteria.searchai.search.RerankerModelSingleton;
import com.dalteria.searchai.utils.SearchAIManager;

import dev.langchain4j.model.scoring.onnx.OnnxScoringModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class ComplementaryProductsService
{
    private static final String[] STRINGS;

    // Decodes the encoded string table used throughout this class.
    static
    {
        String[] decoded = new String[34];
        int count = 0;
        int[] masks = {120, 50, 123, 31, 75, 91, 3};
        String pool = "";
        int poolLength = "".length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 85;
        boolean lastPool = false;
        while (true)
        {
            position++;
            char[] chars = pool.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < poolLength)
            {
                chunkLength = pool.charAt(position);
                continue;
            }
            if (lastPool)
                break;
            pool = "";
            poolLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 82;
            lastPool = true;
        }
        STRINGS = decoded;
    }

    private final SBLogger logger = LogManager.getLogger(STRINGS[31]);
    private final HttpServletRequest request;
    private final HttpHeaders headers;
    private final HybridSearchService hybridSearchService;
    private final LLMService llmService;
    private final ObjectMapper objectMapper;

    public ComplementaryProductsService(HttpServletRequest request, HttpHeaders headers)
    {
        this.request = request;
        this.headers = headers;
        this.hybridSearchService = new HybridSearchService();
        this.llmService = LLMService.getInstance();
        this.objectMapper = new ObjectMapper();
    }

    private String getStringValue(Map<String, Object> map, String key)
    {
        if (key == null || key.trim().isEmpty())
            return STRINGS[13];
        Object value = map.get(key);
        if (value == null || value.toString().trim().isEmpty())
            return STRINGS[13];
        return value.toString().trim();
    }

    private List<ComplementaryProduct> fetchComplementaryProducts(Map<String, Object> recommendation, String titleField)
            throws LLMServiceException
    {
        try
        {
            String title = getStringValue(recommendation, titleField);
            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append(STRINGS[17]);
            promptBuilder.append(STRINGS[20]);
            promptBuilder.append(STRINGS[24]);
            promptBuilder.append(STRINGS[11]);
            promptBuilder.append(STRINGS[33]).append(title).append("\n");
            Map<String, Object> requestData = new HashMap<>();
            requestData.put(STRINGS[15], SearchAIManager.getRecommendationsModel());
            requestData.put(STRINGS[22], promptBuilder.toString());
            requestData.put(STRINGS[28], false);
            String response = llmService.generate(requestData, false).getContent().trim();

            List<ComplementaryProduct> products;
            try
            {
                String jsonContent = response;
                if (response.contains(STRINGS[1]))
                {
                    int start = response.indexOf(STRINGS[26]) + 7;
                    int end = response.indexOf(STRINGS[3], start);
                    if (end > start)
                        jsonContent = response.substring(start, end).trim();
                } else if (response.contains("") && response.contains(""))
                    jsonContent = response.substring(
                            response.indexOf(""),
                            response.lastIndexOf("") + 1);
                List<Map<String, String>> productMaps = objectMapper.readValue(
                        jsonContent, new TypeReference<List<Map<String, String>>>(){});
                products = productMaps.stream()
                        .map(map -> new ComplementaryProduct(map.get(STRINGS[9])))
                        .collect(Collectors.toList());
            } catch (Exception e)
            {
                logger.error(STRINGS[12], e);
                products = fallbackProducts(title);
            }
            return products;
        } catch (Exception e)
        {
            logger.error(STRINGS[14], e);
            throw new LLMServiceException(STRINGS[6]);
        }
    }

    private List<ComplementaryProduct> fallbackProducts(String title)
    {
        List<ComplementaryProduct> products = new ArrayList<>();
        products.add(new ComplementaryProduct(STRINGS[8] + title));
        products.add(new ComplementaryProduct(STRINGS[0] + title));
        return products;
    }

    private List<Map<String, Object>> searchComplements(ComplementaryProduct product, List<String> cname, List<String> col, UriInfo uriInfo, Map<String, Object> recommendationMap)
    {
        try
        {
            String productName = product.getName();
            if (cname == null)
                cname = new ArrayList<>();
            if (col == null)
                col = new ArrayList<>();

            Response searchResponse = hybridSearchService.getSearch(
                    productName,
                    1,
                    10,
                    cname,
                    col,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    new ArrayList<>(),
                    STRINGS[25],
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    uriInfo,
                    headers,
                    request,
                    null,
                    false,
                    false,
                    false,
                    true,
                    0.2,
                    0.6,
                    true,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null
            );

            if (searchResponse.getStatus() == 200)
            {
                String body = (String) searchResponse.getEntity();
                Map<String, Object> jsonMap = objectMapper.readValue(body,
                        new TypeReference<Map<String, Object>>(){});
                Object resultsObj = jsonMap.get(STRINGS[21]);
                List<Map<String, Object>> results = (resultsObj instanceof List)
                        ? (List<Map<String, Object>>) resultsObj
                        : new ArrayList<>();
                List<Map<String, Object>> filteredResults = new ArrayList<>();
                Object recTitleValue = recommendationMap.get(STRINGS[16]);
                String recommendationTitle = (recTitleValue != null)
                        ? recommendationMap.get(STRINGS[16]).toString()
                        : null;

                for (Object resultObj : results)
                {
                    if (resultObj instanceof Map)
                    {
                        Map<String, Object> result = (Map<String, Object>) resultObj;
                        Object titleObj = result.get(STRINGS[16]);
                        String resultTitle = (titleObj != null)
                                ? result.get(STRINGS[16]).toString()
                                : null;
                        if (recommendationTitle == null || !recommendationTitle.equals(resultTitle))
                        {
                            Map<String, Object> newResult = new HashMap<>(result);
                            newResult.put(STRINGS[27], product.getName());
                            newResult.put(STRINGS[29], true);
                            filteredResults.add(newResult);
                        }
                    }
                }
                return filteredResults;
            }
        } catch (Exception e)
        {
            logger.error(STRINGS[18] + product.getName(), e);
        }
        return new ArrayList<>();
    }

    private List<Map<String, Object>> rerankComplementaryProducts(List<Map<String, Object>> searchResults,
                                                                  List<ComplementaryProduct> complementaryProducts,
                                                                  String titleField)
    {
        try
        {
            OnnxScoringModel rerankerModel = RerankerModelSingleton.getInstance();

            List<Map<String, Object>> reranked = searchResults.stream()
                    .map(result ->
                    {
                        String resultTitle = getStringOrEmpty(result, titleField);
                        double maxScore = 0.0;
                        for (ComplementaryProduct product : complementaryProducts)
                        {
                            String productName = product.getName();
                            if (resultTitle != null && !resultTitle.trim().isEmpty()
                                    && productName != null && !productName.trim().isEmpty())
                            {
                                try
                                {
                                    double score = rerankerModel.score(resultTitle, productName).content();
                                    maxScore = Math.max(maxScore, score);
                                } catch (Exception e)
                                {
                                    logger.info(STRINGS[4] + e.getMessage());
                                    double lexicalOverlap = computeTermOverlap(resultTitle, productName);
                                    maxScore = Math.max(maxScore, lexicalOverlap);
                                }
                            }
                        }
                        Object score = result.get(STRINGS[32]);
                        if (score instanceof Number)
                            maxScore = maxScore * 0.7 + (((Number) score).doubleValue() * 0.0003);
                        result.put(STRINGS[23], maxScore);
                        return result;
                    })
                    .sorted((a, b) ->
                    {
                        Double scoreA = (Double) a.get(STRINGS[10]);
                        Double scoreB = (Double) b.get(STRINGS[23]);
                        return Double.compare(scoreB, scoreA);
                    })
                    .collect(Collectors.toMap(
                            r -> {
                                Object docId = r.get(STRINGS[5]);
                                return docId == null ? UUID.randomUUID().toString() : r.get(STRINGS[16]).toString();
                            },
                            r -> r,
                            (r1, r2) -> {
                                Double score1 = (Double) r1.get(STRINGS[23]);
                                Double score2 = (Double) r2.get(STRINGS[23]);
                                return score2 != null && score2 > score1 ? r2 : r1;
                            },
                            LinkedHashMap::new
                    ))
                    .values()
                    .stream()
                    .collect(Collectors.toList());
            return reranked;
        } catch (Exception e)
        {
            logger.error(STRINGS[19], e);
            return new ArrayList<>();
        }
    }

    private double computeTermOverlap(String text, String terms)
    {
        if (text == null || terms == null) return 0.0;
        String textLower = text.toLowerCase();
        String[] termArray = terms.toLowerCase().split(STRINGS[30]);
        int matches = 0;
        for (String term : termArray)
        {
            if (term.length() > 2 && textLower.contains(term))
                matches++;
        }
        return termArray.length > 0 ? (double) matches / termArray.length : 0.0;
    }

    private String getStringOrEmpty(Map<String, Object> map, String key)
    {
        if (key == null || key.trim().isEmpty())
            return "";
        Object value = map.get(key);
        if (value == null || value.toString().trim().isEmpty())
            return "";
        return value.toString().trim();
    }

    public List<Map<String, Object>> generateComplements(Map<String, Object> recommendation,
                                                         int numberOfComplements,
                                                         String titleField,
                                                         UriInfo uriInfo, List<String> cname, List<String> col)
    {
        try
        {
            String title = getStringValue(recommendation, titleField);
            List<ComplementaryProduct> complementaryProducts = fetchComplementaryProducts(recommendation, titleField);
            List<Map<String, Object>> allSearchResults = new ArrayList<>();
            for (ComplementaryProduct product : complementaryProducts)
            {
                try
                {
                    List<Map<String, Object>> results = searchComplements(product, cname, col, uriInfo, recommendation);
                    allSearchResults.addAll(results);
                } catch (Exception e)
                {
                    logger.error(STRINGS[7] + product.getName(), e);
                }
            }
            List<Map<String, Object>> rankedResults = rerankComplementaryProducts(allSearchResults, complementaryProducts, titleField);
            return rankedResults.stream()
                    .limit(numberOfComplements)
                    .collect(Collectors.toList());
        } catch (Exception e)
        {
            logger.error(STRINGS[2] + getStringValue(recommendation, titleField), e);
            return new ArrayList<>();
        }
    }
}
