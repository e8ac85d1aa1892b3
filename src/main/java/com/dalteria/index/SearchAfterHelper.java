/*
 * Walks every document that matches a query in an OpenSearch index, page by page, using
 * search_after, and hands each page to a callback supplied by the caller. It can also return an
 * exact match count. Each iterate method rebuilds the same sorted request on every loop pass and
 * feeds the sort values of the previous page's last hit back in as the cursor. It stops on the
 * first empty page. Two variants use the RestHighLevelClient with SearchHit arrays, and two use
 * the typed OpenSearchClient with Hit lists. Sort field names, log text and the logger name come
 * from a string table that the static initializer fills once, at class initialization.
 */
package com.dalteria.index;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

public class SearchAfterHelper {

	private static final SBLogger logger;
	/**
	 * This table is assigned only in the static block, and entries 0 to 11 are all read: some are
	 * sort field names and some are pieces of log messages.
	 */
	private static final String[] strings;

    /**
     * Returns every hit of the query, sorted ascending by two fixed table fields. The second field
     * breaks ties, so the last hit's sort values mark one exact position. A null fetchFields
     * returns the full source. An exception from the search or from the processor ends the
     * iteration and propagates.
     */
    public static void iterateAll(RestHighLevelClient searchClient, String indexName, QueryBuilder query,
                                  String[] fetchFields, int batchSize, BatchProcessor processor) throws Exception {

        // Null on the first pass means no search_after is set, so the first page starts at the
        // beginning of the sort order.
        Object[] lastSortValues = null;
        long totalProcessed = 0;

        while (true) {
            // The builder is rebuilt on each pass, and the only thing that changes between
            // requests is the cursor.
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(batchSize)
                    .sort(strings[11], SortOrder.ASC)
                    .sort(strings[9], SortOrder.ASC);

            try { if (fetchFields != null) searchSourceBuilder.fetchSource(fetchFields, null); } catch(Exception e) { throw e; }
            try { if (lastSortValues != null) searchSourceBuilder.searchAfter(lastSortValues); } catch(Exception e) { throw e; }

            SearchRequest searchRequest = new SearchRequest(indexName);
            searchRequest.source(searchSourceBuilder);
            SearchResponse searchResponse = searchClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();

            // An empty page ends the loop. With a batchSize of 0, the first request returns no
            // hits, so nothing is processed and the logged total is 0.
            try { if (hits.length == 0) break; } catch(Exception e) { throw e; }

            processor.process(hits);
            totalProcessed += hits.length;
            // This is the cursor for the next request. For example, with a batchSize of 100 and
            // 250 matches, pages of 100, 100 and 50 arrive, and then a fourth request after the
            // 250th hit comes back empty.
            lastSortValues = hits[hits.length - 1].getSortValues();
        }

        // This line is reached only when the loop ends on an empty page, not when an exception is
        // thrown.
        logger.debug(strings[6] + totalProcessed + strings[8] + indexName);
    }

    /**
     * Works like iterateAll, but the caller picks the primary sort field and its direction, while
     * the tie-breaker is always ascending. Documents that share both values can be skipped or
     * repeated at page edges, so the tie-breaker needs a unique value per document.
     */
    public static void iterateAllWithSort(RestHighLevelClient searchClient, String indexName, QueryBuilder query,
                                          String[] fetchFields, int batchSize, String sortField,
                                          SortOrder sortOrder, String tieBreakerField,
                                          BatchProcessor processor) throws Exception {

        Object[] lastSortValues = null;
        long totalProcessed = 0;

        while (true) {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(batchSize)
                    .sort(sortField, sortOrder)
                    .sort(tieBreakerField, SortOrder.ASC);

            try { if (fetchFields != null) searchSourceBuilder.fetchSource(fetchFields, null); } catch(Exception e) { throw e; }
            try { if (lastSortValues != null) searchSourceBuilder.searchAfter(lastSortValues); } catch(Exception e) { throw e; }

            SearchRequest searchRequest = new SearchRequest(indexName);
            searchRequest.source(searchSourceBuilder);
            SearchResponse searchResponse = searchClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();

            try { if (hits.length == 0) break; } catch(Exception e) { throw e; }

            processor.process(hits);
            totalProcessed += hits.length;
            lastSortValues = hits[hits.length - 1].getSortValues();
        }

        logger.debug(strings[5] + totalProcessed + strings[8] + indexName + strings[4] + sortField);
    }

    /**
     * A size of 0 fetches no hits, and trackTotalHits(true) makes the total exact instead of
     * capped at the default tracking limit. Only the count comes back.
     */
    public static long countDocuments(RestHighLevelClient searchClient, String indexName, QueryBuilder query) throws IOException {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(query)
                .size(0)
                .trackTotalHits(true);

        SearchRequest searchRequest = new SearchRequest(indexName);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = searchClient.search(searchRequest, RequestOptions.DEFAULT);
        return searchResponse.getHits().getTotalHits().value;
    }

    /**
     * Typed-client variant that always runs match_all. A null or empty includeFields returns the
     * full source, and each hit's source is deserialized into documentClass.
     */
    public static <T> void iterateAllWithJavaClient(OpenSearchClient searchClient, String indexName,
                                                     int batchSize, List<String> includeFields,
                                                     Class<T> documentClass,
                                                     JavaClientBatchProcessor<T> processor) throws Exception {

        // This is a raw List because hit.sort() values are passed back to searchAfter unchanged.
        List lastSortValues = null;
        long totalProcessed = 0;

        while (true) {
            org.opensearch.client.opensearch.core.SearchRequest.Builder requestBuilder = new org.opensearch.client.opensearch.core.SearchRequest.Builder()
                    .index(indexName)
                    .query(q -> q.matchAll(ma -> ma))
                    .size(batchSize)
                    .sort(s -> s.field(f -> f.field(strings[7]).order(org.opensearch.client.opensearch._types.SortOrder.Asc)))
                    .sort(s -> s.field(f -> f.field(strings[9]).order(org.opensearch.client.opensearch._types.SortOrder.Asc)));

            try {
                if (includeFields != null && !includeFields.isEmpty()) {
                    requestBuilder.source(src -> src.filter(f -> f.includes(includeFields)));
                }
            } catch(Exception e) { throw e; }

            try {
                if (lastSortValues != null) requestBuilder.searchAfter(lastSortValues);
            } catch(Exception e) { throw e; }

            org.opensearch.client.opensearch.core.SearchResponse<T> searchResponse = searchClient.search(requestBuilder.build(), documentClass);
            List<Hit<T>> hits = searchResponse.hits().hits();

            try { if (hits.isEmpty()) break; } catch(Exception e) { throw e; }

            processor.process(hits);
            totalProcessed += hits.size();
            // The sort values of the last hit in this page become the search_after cursor for the
            // next request.
            lastSortValues = hits.get(hits.size() - 1).sort();
        }

        logger.debug(strings[3] + totalProcessed + strings[0] + indexName);
    }

    /**
     * Same paging as the match_all overload, but with a query from the caller. The second sort key
     * here is a different table entry from the one in that overload.
     */
    public static <T> void iterateAllWithJavaClient(OpenSearchClient searchClient, String indexName,
                                                     Query query, int batchSize, List<String> includeFields,
                                                     Class<T> documentClass,
                                                     JavaClientBatchProcessor<T> processor) throws Exception {

        List lastSortValues = null;
        long totalProcessed = 0;

        while (true) {
            org.opensearch.client.opensearch.core.SearchRequest.Builder requestBuilder = new org.opensearch.client.opensearch.core.SearchRequest.Builder()
                    .index(indexName)
                    .query(query)
                    .size(batchSize)
                    .sort(s -> s.field(f -> f.field(strings[7]).order(org.opensearch.client.opensearch._types.SortOrder.Asc)))
                    .sort(s -> s.field(f -> f.field(strings[2]).order(org.opensearch.client.opensearch._types.SortOrder.Asc)));

            try {
                if (includeFields != null && !includeFields.isEmpty()) {
                    requestBuilder.source(src -> src.filter(f -> f.includes(includeFields)));
                }
            } catch(Exception e) { throw e; }

            try {
                if (lastSortValues != null) requestBuilder.searchAfter(lastSortValues);
            } catch(Exception e) { throw e; }

            org.opensearch.client.opensearch.core.SearchResponse<T> searchResponse = searchClient.search(requestBuilder.build(), documentClass);
            List<Hit<T>> hits = searchResponse.hits().hits();

            try { if (hits.isEmpty()) break; } catch(Exception e) { throw e; }

            processor.process(hits);
            totalProcessed += hits.size();
            lastSortValues = hits.get(hits.size() - 1).sort();
        }

        // Logged only after the loop ends on an empty page.
        logger.debug(strings[10] + totalProcessed + strings[8] + indexName);
    }

	// Decodes the string table: the first input is keyed with 43, the second with 22
	static {
        // Twelve slots, one for each decoded entry, filled in order by stringIndex.
        String[] decoded = new String[12];
        int stringIndex = 0;
        String input = "";
        int inputLength = input.length();
        int currentBlockSize = 22;
        int position = -1;
        int keyBase = 43;
        int decodeStep = -1;
        position++;
        // Each block starts one character after position. The first block's length comes from
        // currentBlockSize, and each later length is read from the character just after the
        // previous block.
        String currentString = input.substring(position, position + currentBlockSize);
        while (true) {
            char[] chars = currentString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Decoding each character using the XOR operation with predefined keys pattern
                int keyValue;
                switch (i % 7) {
                    case 0:
                        keyValue = 81;
                        break;
                    case 1:
                        keyValue = 91;
                        break;
                    case 2:
                        keyValue = 34;
                        break;
                    case 3:
                        keyValue = 35;
                        break;
                    case 4:
                        keyValue = 10;
                        break;
                    case 5:
                        keyValue = 30;
                        break;
                    default:
                        keyValue = 5;
                        break;
                }
                // Each character's key is one of a seven-entry cycle XORed with the current
                // input's base. So the same character decodes differently in each input.
                keyValue ^= keyBase;
                chars[i] = (char) (chars[i] ^ keyValue);
            }

            String decodedString = new String(chars).intern();

            decoded[stringIndex++] = decodedString;
            position += currentBlockSize;
            // If data remains, the next block length is read here. If the second input is
            // finished, the loop stops. If the first input is finished, decoding switches to the
            // second input, with its own base and starting block size.
            if (position < inputLength) {
                currentBlockSize = input.charAt(position);
            } else if (decodeStep == 0) {
                break;
            } else {
                input = "";
                inputLength = input.length();
                currentBlockSize = 42;
                position = -1;
                keyBase = 22;
                decodeStep = 0;
            }
            position++;
            currentString = input.substring(position, position + currentBlockSize);
        }
        strings = decoded;
        // The logger is created after strings is assigned, because its name is a table entry.
        logger = LogManager.getLogger(strings[1]);
    }

    @FunctionalInterface
    public interface BatchProcessor {
        /**
         * Called once per non-empty page, in sort order. A thrown exception stops the iteration.
         */
        void process(SearchHit[] hits) throws Exception;
    }

    @FunctionalInterface
    public interface JavaClientBatchProcessor<T> {
        /**
         * Gets the Hit list of one typed page, with each source already deserialized. A thrown
         * exception stops the iteration.
         */
        void process(List<Hit<T>> hits) throws Exception;
    }
}
