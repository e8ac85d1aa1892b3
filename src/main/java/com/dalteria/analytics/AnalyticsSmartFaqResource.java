/*
 * Serves POST endpoints that report FAQ analytics by querying search indexes through one shared
 * static client. Most handlers build an OpenSearch query and run it against an index named in a
 * string table. Some queries are narrowed to the request's date range and collection list. The
 * handlers reshape hit totals, sum metrics, per-day histogram buckets or term buckets into a map
 * or a list of maps, returned as a 200 JSON response. Index, field, aggregation and response-key
 * names all come from that table, indexed by position; the static initializer fills it before it
 * obtains the client, so both are ready before any handler runs. The paged listing handler instead
 * delegates to the FAQ service singleton.
 */
package com.dalteria.analytics;

import com.dalteria.DalteRiaException;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQListDto;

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

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.aggregations.metrics.SumAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Handlers keep no instance state; everything they share lives in the two static finals below.
 */
@Path("/v1/analyticsfaq")
public class AnalyticsSmartFaqResource {
    /**
     * Used by every search in this class; assigned once, at the end of the static initializer and
     * after the string table, then shared by all requests.
     */
    private static final SearchClient searchClient;
    /**
     * Entry i is the i-th string the static initializer produces, so every index used below
     * depends on that order; adding or reordering entries shifts every lookup.
     */
    private static final String[] strings;

    /**
     * Returns the distinct values of the field that the other handlers use for their collection
     * filter (strings[32]), wrapped in a one-key map; the request body is accepted but not read.
     */
    @POST
    @Path("/smartfaq-collection-names")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSmartFaqCollectionNameResponse(AnalyticsRequest analyticsRequest){
        // size(0) returns no documents, only the aggregation, so the response does not grow with
        // the number of matching hits.
        SearchSourceBuilder searchQuery = new SearchSourceBuilder().size(0);
        TermsAggregationBuilder terms  = AggregationBuilders.terms(strings[3]).field(strings[32]);
        // Without this the terms aggregation returns its default of 10 buckets; 10000 caps the
        // list, so any distinct values beyond that are left out.
        terms.size(10000);
        searchQuery.aggregation(terms);
        SearchResponse searchResponse = searchClient.search(searchQuery,strings[14]);
        // The cast assumes the aggregation parses as string terms; when no document has the field
        // the bucket list is simply empty.
        ParsedStringTerms aggs = searchResponse.getAggregations().get(strings[35]);
        List<String> collName = new ArrayList<>();
        // Buckets come in the terms aggregation's default order, by document count descending, and
        // the list keeps that order.
        for (Terms.Bucket hit : aggs.getBuckets()) {
            collName.add(hit.getKeyAsString());
        }
        Map<String, List<String>> response = new HashMap<>();
        response.put(strings[19], collName);
        return Response.ok().entity(response).build();
    }

    /**
     * Counts documents in index strings[29] whose strings[56] field is not the term strings[59]
     * and returns the count under one key; documents lacking that field are counted too, since
     * mustNot only excludes matches.
     */
    @POST
    @Path("")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTotalSmartFaqResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        boolQuery.mustNot(QueryBuilders.termQuery(strings[56], strings[59]));
        //Search Query
        SearchSourceBuilder searchQuery = new SearchSourceBuilder().query(boolQuery);
        //Search Results
        SearchResponse searchResponse = searchClient.search(searchQuery, strings[29]);
        // getTotalHits().value is a long; the int cast narrows it, so the count is exact only
        // below 2^31.
        int totalCount = (int) searchResponse.getHits().getTotalHits().value;

        Map<String, Integer> response = new HashMap<>();
        response.put(strings[49], totalCount);
        return Response.ok().entity(response).build();
    }

    /**
     * Same query shape as the count above, but must keeps only documents whose strings[56] field
     * equals strings[40].
     */
    @POST
    @Path("")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTotalActiveSmartFaqResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // A term query matches the exact indexed value, so the stored value must equal strings[40]
        // exactly, case included, for keyword-style fields.
        boolQuery.must(QueryBuilders.termQuery(strings[56], strings[40]));
        //Search Query
        SearchSourceBuilder searchQuery = new SearchSourceBuilder().query(boolQuery);
        //Search Results
        SearchResponse searchResponse = searchClient.search(searchQuery, strings[29]);
        int totalCount = (int) searchResponse.getHits().getTotalHits().value;

        Map<String, Integer> response = new HashMap<>();
        response.put(strings[37], totalCount);
        return Response.ok().entity(response).build();
    }

    /**
     * Counts documents whose strings[56] field equals strings[41]; these three count handlers
     * differ only in the term and in must versus mustNot.
     */
    @POST
    @Path("/total-inactive-smartfaq")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTotalInactiveSmartFaqResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        boolQuery.must(QueryBuilders.termQuery(strings[56], strings[41]));
        //Search Query
        SearchSourceBuilder searchQuery = new SearchSourceBuilder().query(boolQuery);
        //Search Results
        SearchResponse searchResponse = searchClient.search(searchQuery, strings[29]);
        int totalCount3 = (int) searchResponse.getHits().getTotalHits().value;

        Map<String, Integer> response3 = new HashMap<>();
        response3.put(strings[57], totalCount3);
        return Response.ok().entity(response3).build();
    }

    /**
     * Counts documents in index strings[44] whose strings[10] value is below 1 and whose
     * strings[47] field is not strings[23].
     */
    @POST
    @Path("/zero-impression-smartfaq")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getZeroImpressionSmartFaqResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // In filter context the range adds no score; lt(1) keeps 0 and any negative value, and a
        // document without the field does not match a range query at all.
        boolQuery.filter(QueryBuilders.rangeQuery(strings[10]).lt(1));
        boolQuery.mustNot(QueryBuilders.termQuery(strings[47], strings[23]));

        //Search Query
        SearchSourceBuilder searchQuery = new SearchSourceBuilder().query(boolQuery);
        //Search Results
        SearchResponse searchResponse = searchClient.search(searchQuery, strings[44]);
        int totalCount4 = (int) searchResponse.getHits().getTotalHits().value;

        Map<String, Integer> response4 = new HashMap<>();
        response4.put(strings[53], totalCount4);
        return Response.ok().entity(response4).build();
    }

    /**
     * Sums five numeric fields over documents in the request's inclusive date range, optionally
     * limited to its collections, and returns the five totals as longs in one map.
     */
    @POST
    @Path("/total-faq-results-count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSmartFAQCountResponse(AnalyticsRequest analyticsRequest) {
        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery(strings[50]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));

        // A null or empty list adds no filter, so all collections are counted; otherwise a
        // document matches when its field equals any listed value.
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }
        //Search Query
        SearchSourceBuilder searchQuery = new SearchSourceBuilder()
                .query(boolQuery)
                .size(0);

        //Sum Aggregation
        SumAggregationBuilder clickAggregation = AggregationBuilders.sum(strings[64]).field(strings[38]);
        // Each sum is registered under an aggregation name and read back from the response by name
        // below; with no matching documents a sum is 0.
        SumAggregationBuilder impAggregation = AggregationBuilders.sum(strings[58]).field(strings[27]);
        SumAggregationBuilder upvoteAggregation = AggregationBuilders.sum(strings[55]).field(strings[4]);
        SumAggregationBuilder downvoteAggregation = AggregationBuilders.sum(strings[60]).field(strings[6]);
        SumAggregationBuilder openAggregation = AggregationBuilders.sum(strings[1]).field(strings[46]);
        searchQuery.aggregation(clickAggregation);
        searchQuery.aggregation(impAggregation);
        searchQuery.aggregation(upvoteAggregation);
        searchQuery.aggregation(downvoteAggregation);
        searchQuery.aggregation(openAggregation);
        //Search Results
        SearchResponse searchResponse = searchClient.search(searchQuery, strings[14]);

        // Sum.getValue() returns a double; the long cast drops any fraction, so 12.9 becomes 12.
        long totalClicks = (long) ((Sum) searchResponse.getAggregations().get(strings[62])).getValue();
        long totalImp =  (long) ((Sum) searchResponse.getAggregations().get(strings[5])).getValue();
        long upvoteClicks =  (long) ((Sum) searchResponse.getAggregations().get(strings[8])).getValue();
        long downvoteClicks =  (long) ((Sum) searchResponse.getAggregations().get(strings[15])).getValue();
        long totalOpen =  (long) ((Sum) searchResponse.getAggregations().get(strings[11])).getValue();
        // HashMap keeps no key order, so the JSON object's field order is not fixed.
        Map<String, Long> maps = new HashMap<>();
        maps.put(strings[51] , totalClicks);
        maps.put(strings[45] ,totalImp);
        maps.put(strings[18] ,upvoteClicks);
        maps.put(strings[6] ,downvoteClicks);
        maps.put(strings[42], totalOpen);
        return Response.ok().entity(maps).build();
    }

    /**
     * Returns one entry per calendar day holding the day as text and that day's total of
     * strings[38], over the request's inclusive date range and optional collections.
     */
    @POST
    @Path("/impression-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getImpressionDatesResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[50]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        // Same optional collection filter as the totals handler; here every clause sits in filter
        // context, so none affects scoring.
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }

        //Aggregation
        DateHistogramAggregationBuilder histogramAggregation = AggregationBuilders.dateHistogram(strings[33])
                .field(strings[50])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(strings[36]).minDocCount(0);

        // minDocCount(0) keeps days without documents as buckets with sum 0, but only between the
        // first and last day that has data: documents on the 1st and 3rd give three buckets, the
        // 2nd with value 0, and days outside that span are not filled in even inside the requested
        // range.
        histogramAggregation.subAggregation(
                AggregationBuilders.sum(strings[20]).field(strings[38]));
        //Search Query
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQuery).size(0);
        searchSourceBuilder.aggregation(histogramAggregation);

        //Search Results
        SearchResponse response = searchClient.search(searchSourceBuilder, strings[14]);
        // Buckets arrive in ascending date order, with keys formatted by the pattern strings[36]
        // set on the histogram.
        Histogram histogram = response.getAggregations().get(strings[22]);

        List<Map<String, Object>> impressionDates = new ArrayList<>();
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String key = entry.getKeyAsString();
            Aggregations aggregations = entry.getAggregations();
            // The per-day sum is a double cast to long, dropping any fraction; an empty day yields
            // 0.
            long value = (long) ((Sum) aggregations.get(strings[20])).getValue();
            map.put(strings[9], key);
            map.put(strings[28], value);
            impressionDates.add(map);
        }

        // With no matching documents the histogram has no buckets and the list is empty.
        return Response.ok().entity(impressionDates).build();
    }

    /**
     * Per-day series built like the impression handler, summing strings[45] per day and keying
     * each day under strings[65].
     */
    @POST
    @Path("/open-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getOpenDatesResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[50]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }
        //Aggregation
        DateHistogramAggregationBuilder histogramAggregation = AggregationBuilders.dateHistogram(strings[26])
                .field(strings[50])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(strings[36]).minDocCount(0);

        // Here the sub-aggregation carries the same name as the field it sums, and the loop reads
        // it back by that name.
        histogramAggregation.subAggregation(
                AggregationBuilders.sum(strings[45]).field(strings[45]));
        //Search Query
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQuery).size(0);
        searchSourceBuilder.aggregation(histogramAggregation);

        //Search Results
        SearchResponse response = searchClient.search(searchSourceBuilder, strings[14]);
        Histogram histogram = response.getAggregations().get(strings[2]);

        List<Map<String, Object>> openDates = new ArrayList<>();
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String key = entry.getKeyAsString();
            Aggregations aggregations = entry.getAggregations();
            long value = (long) ((Sum) aggregations.get(strings[45])).getValue();
            map.put(strings[65], key);
            map.put(strings[28], value);
            openDates.add(map);
        }

        return Response.ok().entity(openDates).build();
    }

    /**
     * Per-day series summing strings[18] per day, with the same range, collection filter and
     * zero-filled gaps as the impression handler.
     */
    @POST
    @Path("/clicks-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getClicksDatesResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[50]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }
        //Aggregation
        DateHistogramAggregationBuilder histogramAggregation = AggregationBuilders.dateHistogram(strings[61])
                .field(strings[50])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(strings[36]).minDocCount(0);

        // Named after the summed field, like the open-dates handler, and read back by that name in
        // the loop.
        histogramAggregation.subAggregation(
                AggregationBuilders.sum(strings[18]).field(strings[18]));
        //Search Query
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQuery).size(0);
        searchSourceBuilder.aggregation(histogramAggregation);

        //Search Results
        SearchResponse response = searchClient.search(searchSourceBuilder, strings[14]);
        Histogram histogram = response.getAggregations().get(strings[39]);

        List<Map<String, Object>> clickDates = new ArrayList<>();
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String key = entry.getKeyAsString();
            Aggregations aggregations = entry.getAggregations();
            long value = (long) ((Sum) aggregations.get(strings[18])).getValue();
            map.put(strings[54], key);
            map.put(strings[28], value);
            clickDates.add(map);
        }

        return Response.ok().entity(clickDates).build();
    }

    /**
     * Per-day series over index strings[24]; its range filter uses strings[16] and its collection
     * filter strings[48], while the histogram buckets on strings[50] and formats keys with
     * strings[0].
     */
    @POST
    @Path("/upvote-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getUpvoteDatesResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[16]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        // Applied only for a non-null, non-empty list, as in the other handlers.
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[48], analyticsRequest.getCollection()));
        }
        //Aggregation
        DateHistogramAggregationBuilder histogramAggregation = AggregationBuilders.dateHistogram(strings[34])
                .field(strings[50])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(strings[0]).minDocCount(0);
        histogramAggregation.subAggregation(
                AggregationBuilders.sum(strings[30]).field(strings[6]));
        //Search Query
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQuery).size(0);
        searchSourceBuilder.aggregation(histogramAggregation);

        //Search Results
        SearchResponse response = searchClient.search(searchSourceBuilder, strings[24]);

        Histogram histogram = response.getAggregations().get(strings[66]);
        List<Map<String, Object>> upvoteDates = new ArrayList<>();
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String key = entry.getKeyAsString();
            Aggregations aggregations = entry.getAggregations();
            long value = (long) ((Sum) aggregations.get(strings[6])).getValue();
            map.put(strings[43], key);
            map.put(strings[13], value);
            upvoteDates.add(map);
        }

        return Response.ok().entity(upvoteDates).build();
    }

    /**
     * Per-day series summing strings[42] per day from index strings[14], with the same optional
     * collection filter and zero-filled gaps as the other series.
     */
    @POST
    @Path("/downvotes-dates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getDownvoteDatesResponse(AnalyticsRequest analyticsRequest) {

        //Query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[50]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }
        //Aggregation
        DateHistogramAggregationBuilder histogramAggregation = AggregationBuilders.dateHistogram(strings[31])
                .field(strings[50])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(strings[36]).minDocCount(0);

        // Named after the summed field and read back by that same name in the loop below.
        histogramAggregation.subAggregation(
                AggregationBuilders.sum(strings[42]).field(strings[42]));
        //Search Query
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQuery).size(0);
        searchSourceBuilder.aggregation(histogramAggregation);

        //Search Results
        SearchResponse response = searchClient.search(searchSourceBuilder, strings[14]);
        Histogram histogram = response.getAggregations().get(strings[17]);

        List<Map<String, Object>> downvoteDates = new ArrayList<>();
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String key = entry.getKeyAsString();
            Aggregations aggregations = entry.getAggregations();
            long value = (long) ((Sum) aggregations.get(strings[42])).getValue();
            map.put(strings[52], key);
            map.put(strings[28], value);
            downvoteDates.add(map);
        }
        return Response.ok().entity(downvoteDates).build();
    }

    /**
     * Counts documents per distinct value of strings[7] in index strings[29], optionally limited
     * to the request's collections, and returns value and count pairs; the request's dates are not
     * used.
     */
    @POST
    @Path("/question-type-breakdown")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getQuestionTypeBreakdownResponse(AnalyticsRequest analyticsRequest) {
        // With no collection filter this bool query has no clauses and matches every document in
        // the index.
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        if (null != analyticsRequest.getCollection() && !analyticsRequest.getCollection().isEmpty()) {
            boolQuery.filter(QueryBuilders.termsQuery(strings[32], analyticsRequest.getCollection()));
        }
        // size(100) returns at most the 100 most frequent values; rarer values are left out of the
        // breakdown.
        TermsAggregationBuilder termsAggregationBuilder
                = AggregationBuilders.terms(strings[21]).field(strings[7]).size(100);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQuery);
        searchSourceBuilder.aggregation(termsAggregationBuilder);
        searchSourceBuilder.size(0);

        SearchResponse response = searchClient.search(searchSourceBuilder, strings[29]);

        ParsedStringTerms questionType = response.getAggregations().get(strings[12]);
        List<Map<String, Object>> questionTypeBreakdown = new ArrayList<>();
        for (Terms.Bucket hit : questionType.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            map.put(strings[25], hit.getKeyAsString());
            // getDocCount() returns a long, so each count is boxed as a Long in the map.
            map.put(strings[28], hit.getDocCount());
            questionTypeBreakdown.add(map);
        }
        return Response.ok().entity(questionTypeBreakdown).build();
    }

    /**
     * Returns one page of FAQ records for the request's collections and date range, ten per page,
     * built by the service singleton; pages are numbered from 1.
     */
    @POST
    @Path("")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response list(AnalyticsRequest request) throws DalteRiaException {
        // Page 0 or below would give a negative offset, so it is rejected with the exception
        // before any search runs.
        if (request.getPage() <= 0) {
            throw new DalteRiaException(strings[63]);
        }
        int perPage = 10;
        // Page 3 gives from = (3 - 1) * 10 = 20, so the page holds records 21 to 30.
        int from = (request.getPage() - 1) * perPage;
        List<String> collections = request.getCollection();
        String startDate = request.getStartDate();
        String endDate = request.getEndDate();
        // Both the page number and the computed offset are passed; the collection list and dates
        // go through unchecked and may be null.
        SmartFAQListDto smartfaqs = SmartFAQServiceImpl.getInstance().getSmartFAQ(request.getPage(), perPage, from, collections, startDate, endDate);
        return Response.status(Response.Status.OK).entity(smartfaqs).build();
    }

    // Decodes the encoded string table in two parts, then obtains the search client.
    static {
        // Holds 67 entries and the loop writes one per chunk, so both parts together must yield
        // exactly 67 chunks, or the write runs past the array or leaves entries null.
        String[] decoded = new String[67];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Only the first chunk of each part has a preset length; each later length is read from
        // the text itself.
        int chunkLength = 25;
        // Starting at -1 lets the increment at the loop head land on 0 for the first chunk; later
        // that same increment steps past the length character that precedes each following chunk.
        int offset = -1;
        int key = 33;
        boolean secondPart = false;
        while (true) {
            offset++;
            // With a first length of 25, this pass reads characters 0 to 24; offset then moves to
            // 25, the character there gives the next length n, and the next pass reads from 26 up
            // to 26 + n - 1.
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles with period 7 over the position inside the chunk, so position 8
                // uses the same mask as position 1.
                switch (pos % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                // Each character is XORed with key ^ mask; with key 33 and mask 93 the applied
                // value is 33 ^ 93 = 124. XOR is its own inverse, so the same step applied twice
                // restores the input.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // intern() makes equal entries share one String instance.
            decoded[index++] = new String(chars).intern();
            offset += chunkLength;
            // More text after this chunk means another chunk follows in the same part, its length
            // taken from the character at offset.
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // Stops once the second part is exhausted; after the first part, control falls through
            // to the reset below instead.
            if (secondPart) {
                break;
            }
            // Switches to the second part: new text, a first chunk length of 15, key 50, and
            // offset back to -1 so reading restarts at its first character.
            encoded = "";
            encodedLength = "".length();
            chunkLength = 15;
            offset = -1;
            key = 50;
            secondPart = true;
        }
        // The field is assigned only after the loop, and class initialization finishes before any
        // handler can read it, so no handler sees a partly filled table.
        strings = decoded;
        // An exception here aborts class initialization, and every later use of the class then
        // fails.
        searchClient = SearchClientFactory.getClient();
    }
}
