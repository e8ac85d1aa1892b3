/*
 * Turns keyword and vector search results into a paged JSON HTTP response for a RAG search. Each
 * public method delegates to a four-argument overload, which keeps only the first pageSize
 * documents and hands them to buildPagedResponse. It then attaches an optional A/B test map and
 * serializes the result with the shared ObjectMapper; any exception becomes a 500 response.
 * buildPagedResponse copies each document's source map, drops documents without a score and
 * rewrites a few fields. It numbers the kept documents from 1 and derives page, range and
 * max-score metadata. All map keys and log texts come from STRINGS, which the static initializer
 * fills once before any instance exists.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RAG Search Implementation
 *
 * Combines keyword and vector search results and builds the paged JSON response.
 */
public class RAGSearchImpl {

    /**
     * Supplies every map key and message the class uses; code reads it by fixed index, so entries
     * must keep their positions.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the encrypted string table
        String[] strings = new String[27];
        // Next free slot in strings; each decoded chunk fills exactly one slot.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 7;
        int index = -1;
        int key = 58;
        boolean secondPart = false;
        while (true) {
            // Each pass starts one past the previous chunk's end, skipping the character that held
            // this chunk's length.
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles through seven values by position within the chunk and is
                // combined with the current key, so the same character decodes differently at each
                // position and in each part.
                switch (k % 7) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning lets equal keys share one String instance.
            strings[count++] = new String(chars).intern();
            // While data remains, the character right after the chunk gives the next chunk's
            // length.
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            // Only the second part ends the loop; after the first part, the loop restarts on a
            // second data string with its own key and first chunk length.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 22;
            index = -1;
            key = 12;
            secondPart = true;
        }
        STRINGS = strings;
    }

    /**
     * One mapper per instance, reused by both response methods for every call.
     */
    private final ObjectMapper objectMapper;
    private final SBLogger logger = LogManager.getLogger(STRINGS[26]);

    public RAGSearchImpl() {
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Combines keyword and vector search results using the request's vector weight
     *
     * @param keywordResponse Results from keyword search
     * @param vectorResponse Results from vector search
     * @param searchRequest The search request parameters
     * @return Combined and ranked results
     */
    public Response combineSearchResults(SearchResponse keywordResponse,
                                        SearchResponse vectorResponse,
                                        RAGSearchRequest searchRequest) {
        // Passing null means no A/B test block is added to the response.
        return combineSearchResults(keywordResponse, vectorResponse, searchRequest, null);
    }

    public Response combineSearchResults(SearchResponse keywordResponse,
                                        SearchResponse vectorResponse,
                                        RAGSearchRequest searchRequest,
                                        SearchABTestManager.SearchABTestAssignment abTestAssignment) {
        try {
            var startTime = System.currentTimeMillis();
            // The measured time covers only reranking and slicing; buildPagedResponse replaces it
            // with the keyword response's time when that time is nonzero.
            var startTimeRef = startTime;

            // Combine results using the reranking algorithm
            var vectorWeight = searchRequest.getVectorWeight();
            // The two weights always sum to 1: for example, a vector weight of 0.7 gives a keyword
            // weight of 0.3.
            var keywordWeight = 1.0 - vectorWeight;

            var combinedResults = VectorSearch.searchResultsRerank(
                    keywordResponse, vectorResponse, keywordWeight, vectorWeight);

            // Apply pagination
            var pageSize = searchRequest.getPageSize();
            // Slicing always starts at 0, so only the first pageSize reranked entries are passed
            // on whatever page is requested. For example, a page size of 10 with 4 results gives
            // endIndex 4. A negative page size makes subList throw, which the catch below turns
            // into a 500.
            var startIndex = 0;
            var endIndex = Math.min(pageSize, combinedResults.size());

            // subList returns a view over combinedResults; buildPagedResponse only reads it and
            // copies each source map.
            var pagedResults = combinedResults.subList(startIndex, endIndex);
            var endTime = System.currentTimeMillis();
            var totalTime = (endTime - startTimeRef);

            // Build response
            var response = buildPagedResponse(pagedResults, keywordResponse, searchRequest, totalTime);
            if (abTestAssignment != null) {
                Map<String, Object> abTest = new HashMap<>();
                // The map has three entries: the test id, the variant and a boolean telling
                // whether the assignment carries a config.
                abTest.put(STRINGS[1], abTestAssignment.testId());
                abTest.put(STRINGS[18], abTestAssignment.variant());
                abTest.put(STRINGS[15], abTestAssignment.config() != null);
                response.setAbTest(abTest);
            }

            // Convert to JSON
            String resultString;
            // Both branches serialize the same content; only the indentation differs.
            if (searchRequest.isPretty()) {
                resultString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
            } else {
                resultString = objectMapper.writeValueAsString(response);
            }

            return Response.ok(resultString).build();

        } catch (Exception e) {
            // Any failure is logged and returned as a 500 whose body ends with the exception
            // message. This includes a serialization error or a bad cast inside
            // buildPagedResponse.
            logger.error(STRINGS[25], e);
            return Response.serverError().entity(STRINGS[16] + e.getMessage()).build();
        }
    }

    /**
     * Creates response from a single search result set
     *
     * @param searchResponse Search results
     * @param searchRequest The search request parameters
     * @param totalSearchTime Total search time
     * @return Formatted response
     */
    public Response createSingleSearchResponse(SearchResponse searchResponse,
                                              RAGSearchRequest searchRequest,
                                              long totalSearchTime) {
        return createSingleSearchResponse(searchResponse, searchRequest, totalSearchTime, null);
    }

    public Response createSingleSearchResponse(SearchResponse searchResponse,
                                              RAGSearchRequest searchRequest,
                                              long totalSearchTime,
                                              SearchABTestManager.SearchABTestAssignment abTestAssignment) {
        try {
            // Apply pagination to the results
            var pageSize = searchRequest.getPageSize();
            var startIndex = 0;
            // Same first-page slicing as in combineSearchResults, applied to a single result list.
            var endIndex = Math.min(pageSize, searchResponse.getResult().size());

            var paginatedResults = searchResponse.getResult().subList(startIndex, endIndex);

            // Build response
            var response = buildPagedResponse(paginatedResults, searchResponse, searchRequest, totalSearchTime);
            // Replaces the hit count set by buildPagedResponse with the slice size. That slice
            // size still counts documents that buildPagedResponse dropped for lacking a score.
            response.setHits(paginatedResults.size());
            if (abTestAssignment != null) {
                Map<String, Object> abTest = new HashMap<>();
                abTest.put(STRINGS[19], abTestAssignment.testId());
                abTest.put(STRINGS[0], abTestAssignment.variant());
                abTest.put(STRINGS[5], abTestAssignment.config() != null);
                response.setAbTest(abTest);
            }

            // Convert to JSON
            String resultString;
            if (searchRequest.isPretty()) {
                resultString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
            } else {
                resultString = objectMapper.writeValueAsString(response);
            }

            return Response.ok(resultString).build();

        } catch (Exception e) {
            // Logs the failure and answers with a 500 whose body ends with the exception message,
            // as in combineSearchResults.
            logger.error(STRINGS[4], e);
            return Response.serverError().entity(STRINGS[22] + e.getMessage()).build();
        }
    }

    /**
     * Builds a paginated response from search results
     *
     * @param resultList The results to include
     * @param originalResponse Original search response for metadata
     * @param searchRequest The search request parameters
     * @param totalTime Time spent on the search
     * @return Formatted response object
     */
    private RAGSearchResponse buildPagedResponse(List<SearchResultDocument> resultList,
                                                SearchResponse originalResponse,
                                                RAGSearchRequest searchRequest,
                                                long totalTime) {
        // This time is the caller's value and may be replaced further down by the original
        // response's time.
        var response = new RAGSearchResponse();
        response.setTime(totalTime);
        response.setQuery(searchRequest.getQuery());
        response.setPageSize(searchRequest.getPageSize());

        // Process results
        var processedResults = new ArrayList<SearchResultDocument>();
        // Starting at 0 means the reported max score stays 0 when the list is empty or every score
        // is zero or below. For scores 0.4, 0.9 and 0.6 it ends at 0.9.
        var maxScore = 0.0f;
        // rank advances only for kept documents, so positions stay contiguous from 1 even when
        // some documents are skipped.
        var rank = 1;

        for (var result : resultList) {
            var newResult = new SearchResultDocument();
            // Edits go to this copy rather than to the input document's map. The copy is shallow,
            // so nested values are still shared.
            var source = new HashMap<>(result.getSource());

            source.remove(STRINGS[7]);

            // Documents without a score are left out
            if (!source.containsKey(STRINGS[10])) {
                continue;
            }
            // A non-numeric value throws ClassCastException, which ends the whole response in the
            // caller's catch.
            var score = ((Number) source.get(STRINGS[24])).floatValue();

            // A value that is not a Boolean makes the cast throw, with the same outcome as a bad
            // score.
            boolean flagged = source.containsKey(STRINGS[23])
                    && ((Boolean) source.get(STRINGS[21])).booleanValue();

            // Fill in the shared field from whichever source field is present
            if (flagged) {
                // Only the first matching branch runs. The flagged branch copies its value and
                // leaves the field in place, while the two other branches move theirs by removing
                // the source field.
                if (!source.containsKey(STRINGS[8])) {
                    source.put(STRINGS[13], source.get(STRINGS[6]));
                }
            } else if (source.containsKey(STRINGS[20])) {
                source.put(STRINGS[13], source.remove(STRINGS[2]));
            } else if (source.containsKey(STRINGS[3])) {
                source.put(STRINGS[13], source.remove(STRINGS[9]));
            }

            // Reads the original map, not the copy, so the value is taken as delivered, before any
            // edits above.
            if (!source.containsKey(STRINGS[14]) && result.getSource().containsKey(STRINGS[11])) {
                source.put(STRINGS[11], result.getSource().get(STRINGS[11]));
            }

            // Store the 1-based position of the document
            source.put(STRINGS[12], rank);

            // Only the edited source map is set on the new document.
            newResult.setSource(source);
            processedResults.add(newResult);

            // Track max score
            if (score > maxScore) {
                maxScore = score;
            }

            rank++;
        }

        // Calculate pagination
        response.setResult(processedResults);
        response.setMaxScore(maxScore);
        response.setHits(processedResults.size());

        // Example: 7 kept documents with a page size of 3 give lastPage = ceil(7 / 3.0) = 3.
        var lastPage = (int) Math.ceil((double) processedResults.size() / searchRequest.getPageSize());
        // A requested page beyond the end is clamped: page 5 with lastPage 3 becomes 3.
        var currentPage = Math.min(searchRequest.getPage(), lastPage);

        response.setCurrentPage(currentPage);
        response.setLastPage(lastPage);

        // Calculate start and end indices
        var start = (currentPage - 1) * searchRequest.getPageSize() + 1;
        var end = Math.min(start + searchRequest.getPageSize() - 1, processedResults.size());

        response.setStart(start);
        response.setEnd(end);

        // Set additional metadata
        if (originalResponse.getTime() != 0.0) {
            response.setTime(originalResponse.getTime());
        }

        response.setVectorWeight(searchRequest.getVectorWeight());
        // passages always equals the requested page size, not the number of returned documents.
        response.setPassages(searchRequest.getPageSize());
        response.setVectorThreshold(searchRequest.getVectorSearchThreshold());
        response.setSearchType(searchRequest.getSearchType());

        // Handle facets if present
        if (originalResponse.getFacets() != null && !originalResponse.getFacets().isEmpty()) {
            response.setFacets(originalResponse.getFacets());
            logger.debug(STRINGS[17] + originalResponse.getFacets().size());
        }

        return response;
    }
}
