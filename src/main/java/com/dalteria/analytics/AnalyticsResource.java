/*
 * Serves REST endpoints under /v1/analytics that read analytics documents from a search index and
 * turn aggregation results into JSON maps and lists. A static initializer first fills a shared
 * string table that supplies every field, aggregation, index and response key name used below. It
 * then builds the logger, the shared search client and a case-insensitive key pattern, which all
 * endpoint methods only read afterwards. Each endpoint builds a bool query from the request's
 * inclusive date range, adding a collection terms filter or an event-type term in some endpoints.
 * It asks for zero hits plus one aggregation, runs the search through the shared client, and walks
 * the returned buckets into plain maps for the response body.
 */
package com.dalteria.analytics;

import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHits;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.aggregations.metrics.ValueCount;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytics resource class reads performance analytics data from the search
 * index
 *
 */

@Path("/v1/analytics")
public class AnalyticsResource {

    /**
     * Used only by the two card endpoints that catch exceptions, to log the failure before
     * returning an empty result.
     */
    private static final Logger logger;
    /**
     * Obtained once when the class loads and shared by every request; each endpoint passes its own
     * index name from STRINGS with the query.
     */
    private static final SearchClient searchClient;
    /**
     * Compiled from STRINGS[24] with case-insensitive matching; the zero-results and searches-card
     * endpoints use it to decide whether a bucket key is passed through unescapeJava before it is
     * returned.
     */
    private static final Pattern keyPattern;
    /**
     * Every name in the class is referenced by its position in this array, so reordering or
     * inserting entries shifts the meaning of every STRINGS[n] reference.
     */
    private static final String[] STRINGS;

    static {
        // Decode the table of field, aggregation, index and message names
        String[] strings = new String[92];
        // Next free slot in the table; it keeps growing across both blocks, so entries from the
        // second block continue right after those of the first.
        int count = 0;
        String[] encodedBlocks = {"", ""};
        // Length of the first entry in each block; the lengths of later entries are read from the
        // block data itself.
        int[] firstChunkLengths = {16, 9};
        // Per-block key combined by XOR with a position mask; for block 0 and mask 73 the combined
        // value is 116 ^ 73 = 61.
        int[] blockKeys = {116, 41};
        // Chosen by j % 7, so the eighth character of an entry reuses the first mask, the ninth
        // the second, and so on.
        int[] masks = {73, 104, 1, 91, 9, 55, 88};
        for (int block = 0; block < encodedBlocks.length; block++) {
            String encoded = encodedBlocks[block];
            int encodedLength = encoded.length();
            int chunkLength = firstChunkLengths[block];
            // Starts at -1 so the increment at the top of the loop lands on 0 for the first entry;
            // for later entries the same increment steps over the length character that precedes
            // each entry.
            int position = -1;
            do {
                position++;
                // Takes exactly chunkLength characters starting at position, so each entry is cut
                // out independently of the one before it.
                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // XOR with the same combined value is its own inverse, so each character is
                    // restored by applying the identical transform.
                    chars[j] = (char) (chars[j] ^ (blockKeys[block] ^ masks[j % 7]));
                }
                // Interning makes each table entry the canonical instance, equal to any identical
                // string literal elsewhere; more than 92 entries would overflow the fixed-size
                // array.
                strings[count++] = new String(chars).intern();
                // Moves position to the character just past the entry, which holds the next
                // entry's length; for example a 16-character first entry covers offsets 0 to 15
                // and its successor's length sits at offset 16.
                position += chunkLength;
                if (position < encodedLength) {
                    // The length character is read as its numeric char value; the loop's increment
                    // then skips it, so with length n read at offset 16 the next entry spans
                    // offsets 17 to 16 + n.
                    chunkLength = encoded.charAt(position);
                }
            } while (position < encodedLength);
        }
        // Published before the pattern is compiled, because that step reads STRINGS[24].
        STRINGS = strings;
        logger = LoggerFactory.getLogger(AnalyticsResource.class);
        // Created during class initialization; if the factory throws, the class fails with
        // ExceptionInInitializerError and no endpoint can serve.
        searchClient = SearchClientFactory.getClient();
        // Compiled once and shared; each request builds its own Matcher from it.
        keyPattern = Pattern.compile(STRINGS[24], Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns collections field values for collections filter
     *
     * @return Response List of collections
     */
    @POST
    @Path("/collection-names")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getCollectionNameResponse(AnalyticsRequest analyticsRequest) {

        // The request body is accepted but not consulted, so the result covers every collection
        // value in the index regardless of dates.
        SearchSourceBuilder collectionsSourceBuilder = new SearchSourceBuilder();
        // Size 0 returns no documents, only aggregation results.
        collectionsSourceBuilder.size(0);
        // Returns up to 10000 distinct values of STRINGS[78], ordered by document count
        // descending, which is the terms aggregation default.
        collectionsSourceBuilder.aggregation(
                AggregationBuilders.terms(STRINGS[73]).field(STRINGS[78]).size(10000));
        SearchResponse collectionsResponse = searchClient.search(collectionsSourceBuilder, STRINGS[19]);
        // The generic get is typed by the assignment, so the aggregation stored under this name
        // must be a string terms result.
        ParsedStringTerms parsedStringTerms = collectionsResponse.getAggregations().get(STRINGS[6]);
        List<? extends Terms.Bucket> collectionsList = parsedStringTerms.getBuckets();
        List<String> collectionNames = new ArrayList<>();
        // Keys are copied in bucket order, so the most frequent collection comes first.
        for (Terms.Bucket bucket : collectionsList) {
            collectionNames.add(bucket.getKeyAsString());
        }

        Map<String, Object> resultMap = new HashMap<>();
        // The body is a single-entry map whose value is the list of names.
        resultMap.put(STRINGS[55], collectionNames);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns searched queries that had zero search results
     *
     * @return Response List of zero results searches with search count
     */
    @POST
    @Path("/zero-search-results")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getZeroSearchResultsResponse(AnalyticsRequest analyticsRequest) {
        // All clauses go in filter context, which restricts matches without scoring; with size 0
        // no scores would be shown anyway.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        // Keeps documents whose STRINGS[84] value is below 1 and whose STRINGS[53] value lies
        // between the start and end dates, both ends included.
        boolQueryBuilder
                .filter(QueryBuilders.rangeQuery(STRINGS[84]).lt(1))
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()));

        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            // termsQuery matches a document whose field equals any listed value, so collections
            // ["a", "b"] keep documents in either one.
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[78], analyticsRequest.getCollection()));
        }

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        // Only the 100 most frequent values of STRINGS[4] are returned; rarer keys are dropped
        // from the list but still count towards the total.
        searchSourceBuilder.aggregation(AggregationBuilders.terms(STRINGS[61]).field(STRINGS[4]).size(100));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[19]);
        // Total hits counts all matching documents, independent of size 0 and of the 100-bucket
        // limit, and is narrowed to int.
        int total = (int) response.getHits().getTotalHits().value;
        ParsedStringTerms parsedStringTerms = response.getAggregations().get(STRINGS[35]);
        List<? extends Terms.Bucket> bucketList = parsedStringTerms.getBuckets();
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Terms.Bucket bucket : bucketList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            if (key != null && keyPattern.matcher(key).find()) {
                try {
                    // Re-reads the key from the bucket rather than reusing the local, with the
                    // same result since both come from getKeyAsString.
                    key = StringEscapeUtils.unescapeJava(bucket.getKeyAsString());
                } catch (Exception ignored) {
                    // keep the raw key when it cannot be unescaped
                }
            }
            // Each list element pairs the possibly unescaped key with its document count.
            resultMap.put(STRINGS[3], key);
            resultMap.put(STRINGS[12], bucket.getDocCount());
            resultList.add(resultMap);
        }

        Map<String, Object> resultMap = new HashMap<>();
        // The body carries both the total number of matching documents and the per-key list.
        resultMap.put(STRINGS[90], total);
        resultMap.put(STRINGS[52], resultList);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns most searched queries for the card visualization
     *
     * @return Response List of searched queries
     */
    @POST
    @Path("/searches-card")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchesCardResponse(AnalyticsRequest analyticsRequest) {
        // Same inclusive date range as the zero-results endpoint, but without the below-1 filter,
        // so every matching search document is counted.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));

        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[78], analyticsRequest.getCollection()));
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        // Groups by STRINGS[13] and keeps the 100 most frequent values, most frequent first.
        searchSourceBuilder.aggregation(AggregationBuilders.terms(STRINGS[35]).field(STRINGS[13]).size(100));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[19]);
        int total = (int) response.getHits().getTotalHits().value;
        ParsedStringTerms parsedStringTerms = response.getAggregations().get(STRINGS[35]);
        List<? extends Terms.Bucket> bucketList = parsedStringTerms.getBuckets();
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> clickCountMap = new HashMap<>();
        for (Terms.Bucket bucket : bucketList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            // Same pattern test and unescape as the zero-results endpoint; keys that do not match
            // are returned unchanged.
            if (key != null && keyPattern.matcher(key).find()) {
                try {
                    key = StringEscapeUtils.unescapeJava(bucket.getKeyAsString());
                } catch (Exception ignored) {
                    // keep the raw key when it cannot be unescaped
                }
            }
            clickCountMap.put(bucket.getKeyAsString(), bucket.getDocCount());
            // Each list element holds the returned key and the number of documents with that
            // value.
            resultMap.put(STRINGS[33], key);
            resultMap.put(STRINGS[12], bucket.getDocCount());
            resultList.add(resultMap);
        }
        Map<String, Object> resultMap = new HashMap<>();
        // The total covers all matching documents, not only those in the 100 returned buckets.
        resultMap.put(STRINGS[89], total);
        resultMap.put(STRINGS[27], resultList);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns total number of searches for the card visualization
     *
     * @return Response Total number of searches
     */
    @POST
    @Path("/total-searches-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTotalSearchesCountResponse(AnalyticsRequest analyticsRequest) {
        // Filters on the inclusive date range, plus the collection list when one is given.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[78], analyticsRequest.getCollection()));
        }

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        // A value_count aggregation counts field values rather than documents: three documents
        // where one holds two values of STRINGS[13] give 4, and documents lacking the field add
        // nothing.
        searchSourceBuilder.aggregation(AggregationBuilders.count(STRINGS[14]).field(STRINGS[13]));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[19]);
        ValueCount valueCount = response.getAggregations().get(STRINGS[51]);
        // The metric is returned as a double and cast to long for the response.
        long count = (long) valueCount.getValue();
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STRINGS[34], count);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns searches count for each date of the requested date range.
     *
     * @return Response List of counts for each date or a date range
     */
    @POST
    @Path("/searches-count-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchesCountDatesResponse(AnalyticsRequest analyticsRequest) {
        // The date range here is applied to STRINGS[46] while the histogram below buckets on
        // STRINGS[53].
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[46]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[87], analyticsRequest.getCollection()));
        }

        // Buckets by calendar day with keys formatted by STRINGS[64]; minDocCount(0) adds
        // zero-count days between the first and last matching day, so matches on day 1 and day 3
        // give three buckets with day 2 at 0.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[38])
                .field(STRINGS[53]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[64])
                .minDocCount(0);

        // Size 0 again means only the histogram comes back.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        // This endpoint searches the index named by STRINGS[1], not the one used by the other
        // search endpoints.
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[1]);
        Histogram histogram = response.getAggregations().get(STRINGS[57]);
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<? extends Histogram.Bucket> histogramList = histogram.getBuckets();
        // Histogram buckets arrive in ascending date order, so the list is chronological.
        for (Histogram.Bucket bucket : histogramList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            long count = bucket.getDocCount();
            resultMap.put(STRINGS[44], key);
            resultMap.put(STRINGS[65], count);
            resultList.add(resultMap);
        }
        // Unlike the card endpoints, the body is a bare list of date and count pairs rather than a
        // map.
        return Response.ok().entity(resultList).build();
    }

    /**
     * Returns search click count for each date of the requested date range.
     *
     * @return Response List of click counts for each date or a date range
     */
    @POST
    @Path("/searchclick-count-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchClickCountDatesResponse(AnalyticsRequest analyticsRequest) {

        // The must clause requires STRINGS[25] to equal STRINGS[43] exactly; it matches the same
        // documents a filter would, and scoring has no effect with size 0.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[25], STRINGS[43]));

        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            // The collection filter here targets STRINGS[39] rather than STRINGS[78].
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[39], analyticsRequest.getCollection()));
        }

        // Daily buckets with keys formatted by STRINGS[54]; days inside the span of matches with
        // no documents appear with count 0.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[82])
                .field(STRINGS[53]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[54])
                .minDocCount(0);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[9]);
        Histogram histogram = response.getAggregations().get(STRINGS[83]);

        List<Map<String, Object>> resultList = new ArrayList<>();
        List<? extends Histogram.Bucket> histogramList = histogram.getBuckets();
        for (Histogram.Bucket bucket : histogramList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            long count = bucket.getDocCount();
            // Each element holds the formatted day and the number of matching documents on it.
            resultMap.put(STRINGS[40], key);
            resultMap.put(STRINGS[12], count);
            resultList.add(resultMap);
        }
        return Response.ok().entity(resultList).build();
    }

    /**
     * Returns zero searches count for each date of the requested date range.
     *
     * @return Response List of zero searches count per each date
     */
    @POST
    @Path("/zero-search-results-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getZeroSearchResultsDatesResponse(AnalyticsRequest analyticsRequest) {
        // Combines the below-1 filter on STRINGS[11] with the inclusive date range, so each day
        // counts only documents whose STRINGS[11] value is below 1.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[11]).lt(1)).filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));

        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[78], analyticsRequest.getCollection()));
        }

        // Daily histogram on STRINGS[53] with zero-count days filled between the first and last
        // match.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[57])
                .field(STRINGS[53]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[54])
                .minDocCount(0);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[19]);
        Histogram histogram = response.getAggregations().get(STRINGS[57]);
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<? extends Histogram.Bucket> histogramList = histogram.getBuckets();
        for (Histogram.Bucket bucket : histogramList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            long count = bucket.getDocCount();
            // The day key and its document count form each element, in chronological order.
            resultMap.put(STRINGS[69], key);
            resultMap.put(STRINGS[12], count);
            resultList.add(resultMap);
        }
        return Response.ok().entity(resultList).build();
    }

    /**
     * Returns featured result clicks for each date of the requested date range.
     *
     * @return Response List of featured result clicks per date
     */
    @POST
    @Path("/featured-result-clicks-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getFeaturedResultClicksDatesResponse(AnalyticsRequest analyticsRequest) {

        // Requires STRINGS[30] to equal STRINGS[2]; the collection list in the request is not
        // consulted here.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[2]));

        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[60])
                .field(STRINGS[53]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[54])
                .minDocCount(0);
        // Each day bucket also sums STRINGS[81], so the reported count is that sum rather than the
        // number of documents.
        aggregationBuilder.subAggregation(AggregationBuilders.sum(STRINGS[15]).field(STRINGS[81]));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
        Histogram histogram = response.getAggregations().get(STRINGS[68]);
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<? extends Histogram.Bucket> histogramList = histogram.getBuckets();
        for (Histogram.Bucket bucket : histogramList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            // The per-day sum is read back by name from the bucket's own sub-aggregations.
            Sum agg = bucket.getAggregations().get(STRINGS[37]);
            // A day whose documents hold 2 and 5 reports 7; a filled-in empty day sums to 0, and
            // any fractional part is dropped by the cast.
            long count = (long) agg.getValue();
            resultMap.put(STRINGS[12], count);
            resultMap.put(STRINGS[80], key);
            resultList.add(resultMap);
        }
        return Response.ok().entity(resultList).build();
    }

    /**
     * Returns suggestion clicks for each date of the requested date range.
     *
     * @return Response List of suggestion result clicks per date
     */
    @POST
    @Path("/suggestion-click-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSuggestionClicksDatesResponse(AnalyticsRequest analyticsRequest) {
        // Same shape as the featured-clicks histogram, but requires STRINGS[30] to equal
        // STRINGS[71] and ignores the collection list.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[71]));

        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[68])
                .field(STRINGS[53]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[54])
                .minDocCount(0);

        // Sums STRINGS[81] per day, so each entry reports summed values rather than a document
        // count.
        aggregationBuilder.subAggregation(AggregationBuilders.sum(STRINGS[37]).field(STRINGS[81]));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
        Histogram histogram = response.getAggregations().get(STRINGS[68]);
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<? extends Histogram.Bucket> histogramList = histogram.getBuckets();
        for (Histogram.Bucket bucket : histogramList) {
            Map<String, Object> resultMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            Sum agg = bucket.getAggregations().get(STRINGS[37]);
            // The double sum is truncated to long; days with no documents give 0.
            long count = (long) agg.getValue();
            resultMap.put(STRINGS[12], count);
            resultMap.put(STRINGS[42], key);
            resultList.add(resultMap);
        }
        return Response.ok().entity(resultList).build();
    }

    /**
     * Returns total search result clicks count for the requested date range.
     *
     * @return Response Total search result clicks count
     */
    @POST
    @Path("/search-result-clicks-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchResultClicksCountResponse(AnalyticsRequest analyticsRequest) {
        // Uses must clauses instead of filters; the matched set is the same, and with size 0 the
        // scoring they add never appears.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[28]));

        // Check if collections filter needs to be applied and apply it to the query
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            // The collection restriction is also a must clause, on STRINGS[10], so a document must
            // match any one of the listed collections.
            boolQueryBuilder.must(QueryBuilders.termsQuery(STRINGS[10], analyticsRequest.getCollection()));
        }

        String all = STRINGS[81];
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        // A single sum over every matching document's STRINGS[81] value gives the total; documents
        // without the field add nothing.
        searchSourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[45]).field(all));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
        Sum agg = response.getAggregations().get(STRINGS[75]);
        // No matches give a sum of 0, which is returned as 0.
        long count = (long) agg.getValue();
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STRINGS[17], count);
        return Response.ok().entity(resultMap).build();
    }


    /**
     * Returns total suggestion clicks count for the requested date range.
     *
     * @return Response Total suggestion clicks count
     */
    @POST
    @Path("/suggestion-clicks-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSuggestionClicksCountResponse(AnalyticsRequest analyticsRequest) {
        // Only the date range and the STRINGS[71]-style event term restrict this total; here the
        // term value is STRINGS[67] and no collection filter is applied.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[67]));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        // Sums STRINGS[81] across all matching documents.
        searchSourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[88]).field(STRINGS[81]));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);

        Sum agg = response.getAggregations().get(STRINGS[18]);
        // The double total is truncated to long before it is returned.
        long count = (long) agg.getValue();
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STRINGS[79], count);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns total featured result clicks count for the requested date range.
     *
     * @return Response Total featured result clicks count
     */
    @POST
    @Path("/featured-results-clicks-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getFeaturedResultClicksCountResponse(AnalyticsRequest analyticsRequest) {
        // Restricts to documents whose STRINGS[30] equals STRINGS[29] within the inclusive date
        // range.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[29]));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        // This total sums STRINGS[86], unlike the other click totals, which sum STRINGS[81].
        searchSourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[47]).field(STRINGS[86]));
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
        Sum agg = response.getAggregations().get(STRINGS[70]);
        // Truncated to long; no matching documents give 0.
        long count = (long) agg.getValue();
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STRINGS[5], count);
        return Response.ok().entity(resultMap).build();
    }

    /**
     * Returns most clicked search results for the card visualization
     *
     * @return Response List of clicked search results
     */
    @POST
    @Path("/search-results-clicks-card")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchResultsClicksCardResponse(AnalyticsRequest analyticsRequest) {
        // Everything is inside the try, so any failure, including in the search call, yields a 200
        // response with an empty list, zero total and an error entry instead of propagating.
        try {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                            .lte(analyticsRequest.getEndDate()))
                    .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[28]));

            if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(STRINGS[10], analyticsRequest.getCollection()));
            }
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
            // One bucket per distinct STRINGS[7] value, up to 10000 buckets, most frequent first.
            TermsAggregationBuilder qClick = AggregationBuilders.terms(STRINGS[66]).field(STRINGS[7]).size(10000);
            // Attaches to each bucket one sample document carrying only the STRINGS[63] source
            // field.
            qClick.subAggregation(
                    AggregationBuilders.topHits(STRINGS[31]).fetchSource(new String[]{STRINGS[63]}, null).size(1));
            // Nested terms on STRINGS[81] use the default size and doc-count ordering, so its
            // first bucket is the most frequent value within the outer bucket.
            qClick.subAggregation(AggregationBuilders.terms(STRINGS[91]).field(STRINGS[81]));
            searchSourceBuilder.aggregation(qClick);
            SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
            SearchHits hits;
            // With no response or no hits the method returns an empty list and a zero total
            // without reading any aggregation.
            if (response == null || response.getHits() == null) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(STRINGS[32], new ArrayList<Map<String, Object>>());
                resultMap.put(STRINGS[59], 0);
                return Response.ok().entity(resultMap).build();
            } else {
                hits = response.getHits();
            }
            // The total counts all matching click documents and is narrowed to int.
            int total = (int) hits.getTotalHits().value;
            Aggregations results = response.getAggregations();
            List<Map<String, Object>> resultList = new ArrayList<>();
            Map<String, Object> aggMap = new HashMap<>();

            // Missing aggregations leave the list empty rather than failing.
            if (results != null) {
                ParsedStringTerms prqClickResults = results.get(STRINGS[76]);
                if (prqClickResults != null) {
                    for (Terms.Bucket qClickResults : prqClickResults.getBuckets()) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put(STRINGS[21], qClickResults.getKeyAsString());
                        Terms agg = qClickResults.getAggregations().get(STRINGS[58]);
                        // Reports the first nested bucket's key as the count; if an outer bucket's
                        // documents hold 3, 3 and 7 in STRINGS[81], the count is 3, and with no
                        // nested buckets the outer document count is used.
                        if (agg != null && !agg.getBuckets().isEmpty()) {
                            Terms.Bucket termsAggBucket = agg.getBuckets().get(0);
                            resultMap.put(STRINGS[12], termsAggBucket.getKey());
                        } else {
                            resultMap.put(STRINGS[12], qClickResults.getDocCount());
                        }
                        TopHits topHits = qClickResults.getAggregations().get(STRINGS[49]);
                        // The sample document's source supplies the display field; when there is
                        // no hit an empty string is stored instead.
                        if (topHits != null && topHits.getHits().getHits().length > 0) {
                            Map<String, Object> result = topHits.getHits().getAt(0).getSourceAsMap();
                            // A hit without source yields a null map, handled by storing an empty
                            // string; a source lacking the field stores null.
                            if (result != null) {
                                resultMap.put(STRINGS[36], result.get(STRINGS[36]));
                            } else {
                                resultMap.put(STRINGS[36], "");
                            }
                        } else {
                            resultMap.put(STRINGS[36], "");
                        }
                        resultList.add(resultMap);
                    }
                }
            }
            aggMap.put(STRINGS[16], resultList);
            aggMap.put(STRINGS[77], total);
            return Response.ok().entity(aggMap).build();
        }  catch (Exception e) {
            // SLF4J treats the trailing exception argument as the throwable, so the stack trace is
            // logged alongside the message placeholder filled by getMessage.
            logger.error(STRINGS[56], e.getMessage(), e);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(STRINGS[16], new ArrayList<Map<String, Object>>());
            resultMap.put(STRINGS[77], 0);
            // The error entry lets the caller tell this empty fallback apart from a genuinely
            // empty result.
            resultMap.put(STRINGS[22], STRINGS[72]);
            return Response.ok().entity(resultMap).build();
        }
    }

    /**
     * Returns featured results clicks for the card visualization
     *
     * @return Response List of featured results clicks
     */
    @POST
    @Path("/featured-results-click-card")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getFeaturedResultsClickCardResponse(AnalyticsRequest analyticsRequest) {
        // As in the search-results card, any exception is caught and turned into a 200 response
        // with an empty list, zero total and an error entry.
        try {
            // Requires STRINGS[30] to equal STRINGS[2] within the date range; the collection list
            // is not consulted.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                            .lte(analyticsRequest.getEndDate()))
                    .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[2]));
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);

            // Groups by STRINGS[21] under the name STRINGS[76], which is the same name read back
            // from the response below.
            TermsAggregationBuilder qClick = AggregationBuilders.terms(STRINGS[76]).field(STRINGS[21]).size(10000);
            // One sample document per bucket, fetching only STRINGS[36] from its source.
            qClick.subAggregation(
                    AggregationBuilders.topHits(STRINGS[49]).fetchSource(new String[]{STRINGS[36]}, null).size(1));
            // Nested terms on STRINGS[81]; its first bucket, the most frequent value, becomes the
            // reported count.
            qClick.subAggregation(AggregationBuilders.terms(STRINGS[58]).field(STRINGS[81]));
            searchSourceBuilder.aggregation(qClick);
            SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
            SearchHits hits;
            // A null response or hit set short-circuits to an empty list and a zero total.
            if (response == null || response.getHits() == null) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(STRINGS[8], new ArrayList<Map<String, Object>>());
                resultMap.put(STRINGS[77], 0);
                return Response.ok().entity(resultMap).build();
            } else {
                hits = response.getHits();
            }
            int total = (int) hits.getTotalHits().value;
            Aggregations results = response.getAggregations();
            List<Map<String, Object>> resultList = new ArrayList<>();
            Map<String, Object> aggMap = new HashMap<>();

            if (results != null) {
                ParsedStringTerms prqClickResults = results.get(STRINGS[76]);
                if (prqClickResults != null) {
                    for (Terms.Bucket qClickResults : prqClickResults.getBuckets()) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put(STRINGS[21], qClickResults.getKeyAsString());
                        Terms agg = qClickResults.getAggregations().get(STRINGS[58]);
                        // Falls back to the outer bucket's document count when the nested terms
                        // produced no buckets.
                        if (agg != null && !agg.getBuckets().isEmpty()) {
                            Terms.Bucket termsAggBucket = agg.getBuckets().get(0);
                            resultMap.put(STRINGS[12], termsAggBucket.getKey());
                        } else {
                            resultMap.put(STRINGS[12], qClickResults.getDocCount());
                        }
                        TopHits topHits = qClickResults.getAggregations().get(STRINGS[49]);
                        // Takes STRINGS[36] from the single sample hit, or an empty string when
                        // there is no hit or no source.
                        if (topHits != null && topHits.getHits().getHits().length > 0) {
                            Map<String, Object> result = topHits.getHits().getAt(0).getSourceAsMap();
                            if (result != null) {
                                resultMap.put(STRINGS[36], result.get(STRINGS[36]));
                            } else {
                                resultMap.put(STRINGS[36], "");
                            }
                        } else {
                            resultMap.put(STRINGS[36], "");
                        }
                        resultList.add(resultMap);
                    }
                }
            }
            aggMap.put(STRINGS[26], resultList);
            // The total is the number of matching click documents, not the number of buckets.
            aggMap.put(STRINGS[77], total);
            return Response.ok().entity(aggMap).build();
        } catch (Exception e) {
            logger.error(STRINGS[50], e.getMessage(), e);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(STRINGS[26], new ArrayList<Map<String, Object>>());
            resultMap.put(STRINGS[77], 0);
            resultMap.put(STRINGS[41], STRINGS[23]);
            return Response.ok().entity(resultMap).build();
        }
    }

    /**
     * Returns most clicked suggestions for the card visualization
     *
     * @return Response List of most clicked suggestions
     */
    @POST
    @Path("/suggestion-clicks-card")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSuggestionClicksCardResponse(AnalyticsRequest analyticsRequest) {

        // Requires STRINGS[30] to equal STRINGS[71] within the date range; no collection filter is
        // applied.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[53]).gte(analyticsRequest.getStartDate())
                        .lte(analyticsRequest.getEndDate()))
                .must(QueryBuilders.termQuery(STRINGS[30], STRINGS[71]));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
        // Up to 10000 buckets of STRINGS[85], each with nested terms on STRINGS[81] used for the
        // reported count.
        TermsAggregationBuilder suggestionClick = AggregationBuilders.terms(STRINGS[48]).field(STRINGS[85])
                .size(10000).subAggregation(AggregationBuilders.terms(STRINGS[58]).field(STRINGS[81]));
        searchSourceBuilder.aggregation(suggestionClick);
        // There is no try here, so a search failure propagates to the JAX-RS runtime instead of
        // producing a fallback body.
        SearchResponse response = searchClient.search(searchSourceBuilder, STRINGS[62]);
        // Total matching documents, narrowed to int.
        int total = (int) response.getHits().getTotalHits().value;

        ParsedStringTerms parsedStringTerms = response.getAggregations().get(STRINGS[20]);
        List<? extends Terms.Bucket> bucketList = parsedStringTerms.getBuckets();
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Terms.Bucket bucket : bucketList) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(STRINGS[74], bucket.getKeyAsString());
            // The nested aggregation is read by STRINGS[58], the name it was built with, so the
            // lookup returns it for every outer bucket.
            Terms terms = bucket.getAggregations().get(STRINGS[58]);
            List<? extends Terms.Bucket> list = terms.getBuckets();
            // With nested buckets the most frequent STRINGS[81] value is reported; an empty nested
            // list falls back to the outer document count.
            if (!list.isEmpty()) {
                Terms.Bucket latestTermsBucket = list.get(0);
                resultMap.put(STRINGS[12], latestTermsBucket.getKey());
            } else {
                resultMap.put(STRINGS[12], bucket.getDocCount());
            }
            resultList.add(resultMap);
        }

        Map<String, Object> resultMap = new HashMap<>();
        // The body holds the suggestion list and the total number of matching documents.
        resultMap.put(STRINGS[0], resultList);
        resultMap.put(STRINGS[77], total);
        return Response.ok().entity(resultMap).build();
    }
}
