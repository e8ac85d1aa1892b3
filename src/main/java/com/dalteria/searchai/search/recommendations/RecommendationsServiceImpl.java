package com.dalteria.searchai.search.recommendations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.analytics.RecommendationEventLogger;
import com.dalteria.exclusions.QueryExclusionMapping;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.search.HybridSearchService;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Implementation of {@link RecommendationsService} using an LLM to generate integrated topic summary query
 * from recently viewed page titles, followed by a hybrid search for recommendations.
 */
public class RecommendationsServiceImpl implements RecommendationsService {

    private final SBLogger _logger = LogManager.getLogger(stringTable[28]);
    private final HybridSearchService _hybridSearchService;
    private final LLMService _llmService;
    private final HttpServletRequest servletRequest;

    private final HttpHeaders httpHeaders;
    private static String contextId;



    public RecommendationsServiceImpl(HttpServletRequest request, HttpHeaders headers)
    {
        this.servletRequest = request;
        this.httpHeaders = headers;

        _hybridSearchService = new HybridSearchService();
        _llmService = LLMService.getInstance();
    }

    /**
     * Generates recommendations based on recently viewed page titles.
     *
     * @param input   The input param object specifying the input params sent in the rest request.
     * @param uriInfo the URI information.
     * @return A response with the recommendations.
     */
    @Override
    public Response getRecommendations(
            RecommendationsRequest input,
            UriInfo uriInfo
    )
    {
        try
        {
            // Summarize the viewed titles into a single query
            String query = summarizeTitles(input.getViewedPageTitles());

            String origialQuery = null;

            if ( input.getOriginalQuery() != null && !input.getOriginalQuery().trim().isEmpty())
            {
                origialQuery = applyQueryExclusions(input.getOriginalQuery(), false);

                _logger.info(stringTable[37] + input.getOriginalQuery() );

            }
            else
            {
                _logger.info(stringTable[29]);
            }



            // Perform hybrid search with the summarized query
            Response searchResponse;
            try {
                searchResponse = _hybridSearchService.getSearch(
                        query,
                        1,
                        10,
                        (input.getCname() != null ? input.getCname() : new ArrayList<>()),
                        (input.getCol() != null ? input.getCol() : new ArrayList<>()),
                        origialQuery,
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
                        stringTable[9],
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
                        httpHeaders,
                        servletRequest,
                        null,
                        false,
                        false,
                        false,
                        true,
                        0.2,
                        0.6,
                        true
                );
            } catch (Exception e) {
                _logger.error(stringTable[10], e);
                query = input.getViewedPageTitles().get(input.getViewedPageTitles().size() - 1); // Latest title
                searchResponse = _hybridSearchService.getSearch(
                        query,
                        1,
                        10,
                        (input.getCname() != null ? input.getCname() : new ArrayList<>()),
                        (input.getCol() != null ? input.getCol() : new ArrayList<>()),
                        origialQuery,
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
                        stringTable[24],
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
                        httpHeaders,
                        servletRequest,
                        null,
                        false,
                        false,
                        false,
                        true,
                        0.2,
                        0.6,
                        true
                );
            }

            // ------------------------------
            // Prepare item information with UUID for tracking
            // ------------------------------

            // Parse the hybrid search response
            String responseString = (String) searchResponse.getEntity();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> responseMap = mapper.readValue(responseString, new TypeReference<Map<String, Object>>() {});

            Map<String, Object> final_recommendations = new HashMap<>();
            List<Object> results = new ArrayList<>();
            List<String> recommendationIds = new ArrayList<>();  // Track generated item ids for logging

            // Keep only well-formed result items
            Object resultsObj = responseMap.get(stringTable[18]);
            if (resultsObj instanceof List) {
                for (Object obj : (List<?>) resultsObj) {
                    if (obj instanceof Map) {
                        Map<String, Object> item = new HashMap<>((Map<String, Object>) obj);
                        item.remove(stringTable[26]);

                        // Generate a UUID for this recommendation and track it
                        String itemId = UUID.randomUUID().toString();
                        item.put(stringTable[20], itemId);
                        recommendationIds.add(itemId);

                        results.add(item);

                        if (results.size() >= input.getNumberOfRecommendations()) {
                            break;
                        }
                    }
                }
            }

            // Resolve session ID for impression tracking
            String sessionId = resolveSessionId();

            // Build the collections list for impression context
            List<String> collections = new ArrayList<>();
            if (input.getCname() != null) {
                collections.addAll(input.getCname());
            }
            if (input.getCol() != null) {
                collections.addAll(input.getCol());
            }

            String queryForImpression = (input.getOriginalQuery() != null) ? input.getOriginalQuery() : "";

            // Log impressions for shown recommendations
            try {
                for (int i = 0; i < results.size(); i++) {
                    Map<String, Object> item = (Map<String, Object>) results.get(i);
                    String documentId = (String) item.get(stringTable[19]);
                    String itemId = (String) item.get(stringTable[22]);
                    String impressionItemId = (itemId != null) ? itemId : stringTable[32];

                    RecommendationEventLogger.logImpression(
                            sessionId,
                            documentId,
                            i + 1,
                            stringTable[13],
                            collections,
                            queryForImpression,
                            impressionItemId
                    );
                }
                _logger.debug(stringTable[38] + results.size() + stringTable[0] + sessionId);
            } catch (Exception e) {
                _logger.error(stringTable[3], e);
            }

            // Build final response with items and session ID
            final_recommendations.put(stringTable[4], results);
            final_recommendations.put(stringTable[14], sessionId);

            return Response.ok(final_recommendations).build();
        } catch (Exception e) {
            _logger.error(stringTable[30], e);
            throw new RuntimeException(stringTable[11] + e.getMessage(), e);
        }
    }

    /**
     * Summarizes the viewed page titles into a single meaningful integrated topic summary query that represents the user's general area of interest
     * using the LLM.
     *
     * @param titles The list of viewed page titles.
     * @return A summarized query representing the user's topic interest.
     */
    private String summarizeTitles(List<String> titles) throws LLMServiceException
    {
        try {
            // Construct the prompt using numbered titles
            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append(stringTable[25]);

            for (int i = 0; i < titles.size(); i++) {
                promptBuilder.append(i + 1).append(stringTable[21]).append(titles.get(i)).append(stringTable[1]);
            }

            Map<String, Object> options = new HashMap<>();
            options.put(stringTable[15], SearchAIManager.getRecommendationsModel());
            options.put(stringTable[12], promptBuilder.toString());
            options.put(stringTable[23], false);

            // Extract and return the assistant's integrated topic summary query from the response
            return _llmService.generate(options, false).getContent().trim();
        } catch (Exception e) {
            _logger.error(stringTable[17], e);
            // Fallback to the most recent title if LLM fails
            return titles.get(titles.size() - 1);
        }
    }

    /**
     * Applies query exclusion mappings to the recommendation query.
     *
     * @param originalQuery The original query string from the request
     * @param isMlEnabled   Whether ML/LLM integration is enabled (exclusions apply only when disabled)
     * @return The exclusion clause built from matching mappings, or null if none apply
     */
    private String applyQueryExclusions(String originalQuery, boolean isMlEnabled) {

        if ((originalQuery == null) || originalQuery.trim().isEmpty() || isMlEnabled) {
            return null;
        }


        try {
            List<QueryExclusionMapping> queryExclusionMap = ConfigFile.getQueryExclusionMappings();

            // If no exclusion mappings are configured, return null (no modification needed)
            if (queryExclusionMap == null || queryExclusionMap.isEmpty()) {
                return null;
            }

            String queryLowercase = originalQuery.toLowerCase().trim();
            List<String> exclusionPatterns = new ArrayList<>();

            // Find matching exclusion patterns
            for (QueryExclusionMapping mapping : queryExclusionMap) {
                String queryPatterns = mapping.getQueryPattern();

                if (queryPatterns == null || queryPatterns.trim().isEmpty()) {
                    continue; // Skip empty mappings
                }

                // Split the mapping into its patterns
                String[] patterns = queryPatterns.split("");
                boolean matched = false;
                String matchedPattern = null;

                for (String pattern : patterns) {
                    pattern = pattern.trim();
                    if (pattern.isEmpty()) {
                        continue;
                    }

                    String patternLower = pattern.toLowerCase();

                    // Check if query contains this pattern
                    if (patternLower.contains(" ")) {
                        // For phrases, check if the query contains the exact phrase
                        matched = queryLowercase.contains(patternLower);
                    } else {
                        // For single words, match the quoted pattern with a regular expression
                        String escapedPattern = Pattern.quote(patternLower);
                        matched = queryLowercase.matches(stringTable[8] + escapedPattern + stringTable[27]);
                    }

                    if (matched) {
                        matchedPattern = patternLower;
                        break;
                    }
                }

                if (matched) {
                    // Add exclusions to the list
                    List<String> exclusions = mapping.getExclusions();
                    if (exclusions != null && !exclusions.isEmpty()) {
                        for (String exclusion : exclusions) {
                            if (exclusion != null && !exclusion.trim().isEmpty()) {
                                String formattedExclusion = exclusion.trim();
                                if (!formattedExclusion.isEmpty()) {
                                    formattedExclusion = "" + exclusion.trim() + "";
                                }
                                exclusionPatterns.add(formattedExclusion);
                            }
                        }

                        _logger.info(stringTable[16] + matchedPattern + stringTable[36] + originalQuery);
                    }

                }
            }

            // Build the exclusion clause if exclusions were found
            if (!exclusionPatterns.isEmpty()) {
                if (exclusionPatterns.size() == 1) {
                    return stringTable[31]+ exclusionPatterns.get(0) + "";
                } else {
                    // Multiple exclusions are joined into one clause
                    String exclusions = String.join(stringTable[35], exclusionPatterns);
                    return stringTable[2] + exclusions + "";
                }
            }

        } catch (Exception e) {
            _logger.error(stringTable[6] + e.getMessage(), e);
            return null;
        }

        return null;
    }

    /**
     * Resolve session ID for impression tracking.
     * Priority: 1. primary session header, 2. secondary session header,
     *           3. HTTP session ID, 4. session request parameter, 5. generate new UUID
     */
    private String resolveSessionId() {
        String sessionId = null;

        // Priority 1: Check the primary session header
        if (httpHeaders != null) {
            sessionId = httpHeaders.getHeaderString(stringTable[5]);
        }

        // Priority 2: Check the secondary session header
        if (sessionId == null && httpHeaders != null) {
            sessionId = httpHeaders.getHeaderString(stringTable[34]);
        }

        // Priority 3: Check HTTP session
        if (sessionId == null && servletRequest != null) {
            HttpSession session = servletRequest.getSession(false);
            if (session != null) {
                sessionId = session.getId();
            }
        }

        // Priority 4: Check the session request parameter
        if (sessionId == null && servletRequest != null) {
            sessionId = servletRequest.getParameter(stringTable[33]);
        }

        // Priority 5: Generate new UUID as fallback
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            _logger.debug(stringTable[7] + sessionId);
        }

        return sessionId;
    }

    /** State shared by the recommendation requests; null while none is set. */
    private static String state;

    public static String getState() {
        return state;
    }

    public static void setState(String value) {
        state = value;
    }

    public static void setContextId(String contextId) {
        RecommendationsServiceImpl.contextId = contextId;
    }

    public static String getContextId() {
        return contextId;
    }

    private static final String[] stringTable;

    // Decodes the string table from two length-prefixed encoded segments
    static {
        final String[] table = new String[39];
        int count = 0;
        String s = "";
        int p = "".length();
        char c = 52;
        setContextId( null );
        int t = -1;
        int key = 60;
        int segment = -1;
        r: while (true) {
            t++;
            String part = s.substring(t, t + c);
            char[] ch = part.toCharArray();
            int n = ch.length, ri = 0;
            while (n > ri) {
                char po = ch[ri];
                int es = switch(ri%7) {
                    case 0 -> 121;
                    case 1 -> 103;
                    case 2 -> 33;
                    case 3 -> 32;
                    case 4 -> 51;
                    case 5 -> 89;
                    default -> 76;
                };
                ch[ri++] = (char)( po ^ ( key ^ es ) );
            }
            part = new String( ch ).intern();
            table[count++] = part;
            switch( segment ) {
                case 0 -> {
                    if ( ( t += c ) < p ) {
                        c = s.charAt(t);
                        continue r;
                    } else {
                        break r;
                    }
                }
                default -> {
                    if ( ( t += c ) < p ) {
                        c = s.charAt(t);
                        continue r;
                    } else {
                        s = "";
                        p = s.length();
                        t = -1;
                        c = 47;
                        key = 117;
                        segment = 0;
                    }
                }
            }
        }
        stringTable = table;
    }
}
