/*
 * Serves analytics endpoints that turn a JSON AnalyticsRequest into OpenSearch aggregation
 * searches and reshape the returned buckets into lists of string-keyed maps sent back as JSON.
 * Most handlers build a bool filter from the request's date bounds and optional collection list,
 * add a terms or daily date-histogram aggregation with sum and top-term sub-aggregations, run it
 * through the shared SearchClient, and copy bucket keys, document counts and sums into one map per
 * bucket. Every field, aggregation, index and output name comes from the keys table, which the
 * static initializer fills at class load together with the client.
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

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Instances declare no fields of their own; every handler reads the static keys table and
 * searchClient.
 */
@Path("")
public class SmartFaqInsightsResources {
    /**
     * Assigned at the end of the static initializer, after keys, so it is set once per class load
     * and reused by every request.
     */
    private static final SearchClient searchClient;

    /**
     * Groups matching documents by the terms field keys[33] and returns one map per group with its
     * key, document count, five summed values truncated to long and the leading term of two
     * sub-aggregations.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("")
    public Response getSmartFaqsPerformance(AnalyticsRequest analyticsRequest) {
        // The date range is inclusive at both ends (gte and lte), and start and end are passed to
        // the range query unchanged.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(keys[8]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        // A null or empty collection list adds no filter, so the search spans every collection;
        // otherwise a document matches if its keys[37] value equals any listed entry.
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[37], analyticsRequest.getCollection()));
        }
        // size(0) asks for no hits, only aggregations, since nothing reads the hit list.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0);

        // At most 100 groups come back, ordered by document count descending as terms aggregations
        // are by default; further groups are left out of the response.
        TermsAggregationBuilder groupBy = AggregationBuilders.terms(keys[5])
                .field(keys[33])
                .size(100);
        // Each sum runs within one group bucket; a group whose documents lack the summed field
        // reports 0.
        groupBy.subAggregation(AggregationBuilders.sum(keys[24])
                .field(keys[14]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[17])
                .field(keys[44]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[43])
                .field(keys[25]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[29])
                .field(keys[9]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[13])
                .field(keys[3]));

        // These terms sub-aggregations keep the default of ten terms per group, ordered by
        // document count, so bucket 0 is the most frequent value.
        groupBy.subAggregation(AggregationBuilders.terms(keys[55])
                .field(keys[57]));

        groupBy.subAggregation(AggregationBuilders.terms(keys[42])
                .field(keys[30]));


        searchSourceBuilder.aggregation(groupBy);

        // The search runs against the index named keys[18]; the cast to ParsedStringTerms holds
        // only when the grouping field yields string terms, as a numeric field would come back as
        // another terms type.
        ParsedStringTerms aggregate = searchClient.search(searchSourceBuilder, keys[18]).getAggregations().get(keys[5]);
        // The unchecked cast only narrows the wildcard list type; buckets stay in the order the
        // server returned them.
        List<Terms.Bucket> buckets = (List<Terms.Bucket>) aggregate.getBuckets();
        List<Map<String, Object>> results = new ArrayList<>();

        for (Terms.Bucket bucket : buckets) {
            Map<String, Object> map = new HashMap<>();
            // Sums are looked up by name in the bucket; their values arrive as double and are
            // truncated to long below, so 3.9 becomes 3.
            Sum firstSum = bucket.getAggregations().get(keys[24]);
            Sum secondSum = bucket.getAggregations().get(keys[17]);
            Sum thirdSum = bucket.getAggregations().get(keys[21]);
            Sum fourthSum = bucket.getAggregations().get(keys[0]);
            Sum fifthSum = bucket.getAggregations().get(keys[40]);
            // get(0) needs at least one term in the sub-aggregation; if none of a group's
            // documents carry that field, the list is empty and get(0) throws
            // IndexOutOfBoundsException, failing the whole request.
            Terms.Bucket firstTopBucket = ((Terms) bucket.getAggregations().get(keys[57])).getBuckets().get(0);
            Terms.Bucket secondTopBucket = ((Terms) bucket.getAggregations().get(keys[10])).getBuckets().get(0);
            map.put(keys[57], firstTopBucket.getKeyAsString());
            // Each map mixes the group key, its document count as a long and the summed values;
            // HashMap keeps no key order, so JSON field order may vary.
            map.put(keys[33], bucket.getKeyAsString());
            map.put(keys[12], bucket.getDocCount());
            map.put(keys[46], (long) firstSum.getValue());
            map.put(keys[39], (long) secondSum.getValue());
            map.put(keys[31], (long) thirdSum.getValue());
            map.put(keys[23], (long) fourthSum.getValue());
            map.put(keys[41], (long) fifthSum.getValue());
            map.put(keys[16], secondTopBucket.getKeyAsString());
            results.add(map);
        }
        return Response.ok().entity(results).build();
    }


    /**
     * Builds the same filter and grouping as the handler above but sums over keys[14], keys[44],
     * keys[31], keys[23] and keys[41], and reads each sum back by the name it was registered
     * under.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("/faqs-optimization")
    public Response getFaqsOptimization(AnalyticsRequest analyticsRequest) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(keys[8]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[37], analyticsRequest.getCollection()));
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0);

        TermsAggregationBuilder groupBy = AggregationBuilders.terms(keys[5])
                .field(keys[33])
                .size(100);
        groupBy.subAggregation(AggregationBuilders.sum(keys[24])
                .field(keys[14]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[17])
                .field(keys[44]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[21])
                .field(keys[31]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[0])
                .field(keys[23]));

        groupBy.subAggregation(AggregationBuilders.sum(keys[40])
                .field(keys[41]));

        // The sub-aggregation takes its name from the field it counts, keys[57], which is also the
        // output key for its top term.
        groupBy.subAggregation(AggregationBuilders.terms(keys[57])
                .field(keys[57]));

        groupBy.subAggregation(AggregationBuilders.terms(keys[10])
                .field(keys[16]));


        searchSourceBuilder.aggregation(groupBy);

        ParsedStringTerms aggregate = searchClient.search(searchSourceBuilder, keys[18]).getAggregations().get(keys[5]);
        List<Terms.Bucket> buckets = (List<Terms.Bucket>) aggregate.getBuckets();
        List<Map<String, Object>> results = new ArrayList<>();

        for (Terms.Bucket bucket : buckets) {
            Map<String, Object> map = new HashMap<>();
            Sum firstSum = bucket.getAggregations().get(keys[24]);
            Sum secondSum = bucket.getAggregations().get(keys[17]);
            Sum thirdSum = bucket.getAggregations().get(keys[21]);
            Sum fourthSum = bucket.getAggregations().get(keys[0]);
            Sum fifthSum = bucket.getAggregations().get(keys[40]);
            Terms.Bucket firstTopBucket = ((Terms) bucket.getAggregations().get(keys[57])).getBuckets().get(0);
            Terms.Bucket secondTopBucket = ((Terms) bucket.getAggregations().get(keys[10])).getBuckets().get(0);
            map.put(keys[57], firstTopBucket.getKeyAsString());
            map.put(keys[33], bucket.getKeyAsString());
            map.put(keys[12], bucket.getDocCount());
            // The first two sums go out under keys[4] and keys[56] here, while the other three
            // reuse their field names as output keys.
            map.put(keys[4], (long) firstSum.getValue());
            map.put(keys[56], (long) secondSum.getValue());
            map.put(keys[31], (long) thirdSum.getValue());
            map.put(keys[23], (long) fourthSum.getValue());
            map.put(keys[41], (long) fifthSum.getValue());
            map.put(keys[16], secondTopBucket.getKeyAsString());
            results.add(map);
        }
        return Response.ok().entity(results).build();
    }

    /**
     * Lists groups of documents that fall in the date range, have a keys[14] value below 1 and are
     * not marked keys[38] in keys[22]; each result pairs the group key with the most frequent
     * keys[16] value.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("/zero-impression-faqs")
    public Response getZeroImpressionFaqs(AnalyticsRequest analyticsRequest) {
        // lt(1) keeps values under 1, so for whole-number counts only 0 passes; documents missing
        // the field do not match a range filter and are left out.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(keys[14]).lt(1))
                .filter(QueryBuilders.rangeQuery(keys[8]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()))
                .mustNot(QueryBuilders.termQuery(keys[22], keys[38]));
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[37], analyticsRequest.getCollection()));
        }
        // No size(0) here, so the default of up to ten hits is returned alongside the aggregation
        // and then not read.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder);

        // Groups on keys[7] rather than keys[33], but the group key is still written out under
        // keys[33] below.
        TermsAggregationBuilder groupBy = AggregationBuilders.terms(keys[5])
                .field(keys[7])
                .size(100);

        groupBy.subAggregation(AggregationBuilders.terms(keys[10])
                .field(keys[16]));

        searchSourceBuilder.aggregation(groupBy);

        // This handler searches the index named keys[58] instead of keys[18].
        ParsedStringTerms aggregate = searchClient.search(searchSourceBuilder, keys[58]).getAggregations().get(keys[5]);
        List<Terms.Bucket> buckets = (List<Terms.Bucket>) aggregate.getBuckets();
        List<Map<String, Object>> results = new ArrayList<>();

        for (Terms.Bucket bucket : buckets) {
            Map<String, Object> map = new HashMap<>();
            Terms.Bucket topBucket = ((Terms) bucket.getAggregations().get(keys[10])).getBuckets().get(0);
            map.put(keys[33], bucket.getKeyAsString());
            map.put(keys[16], topBucket.getKeyAsString());
            results.add(map);
        }
        return Response.ok().entity(results).build();
    }

    /**
     * Returns a per-day series; a non-empty query switches to a different index and field set,
     * otherwise the series covers documents of keys[18] in the date range.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("")
    public Response getSmartFaqTrends(AnalyticsRequest analyticsRequest) {
        // Only a non-null, non-empty query string takes this branch; it returns from inside the
        // block, so the code after it runs only when no query is given.
        if (analyticsRequest.getQuery() != null && !analyticsRequest.getQuery().isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(keys[53], analyticsRequest.getQuery()))
                    .filter(QueryBuilders.rangeQuery(keys[6]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
            if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[54], analyticsRequest.getCollection()));
            }

            // Buckets are calendar days on keys[8] with keys formatted by keys[19]; minDocCount(0)
            // fills empty days between the first and last matching document, while days outside
            // that span are not produced since no extended bounds are set.
            DateHistogramAggregationBuilder group = AggregationBuilders.dateHistogram(keys[1])
                    .field(keys[8])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(keys[19])
                    .minDocCount(0);
            group.subAggregation(AggregationBuilders.sum(keys[32])
                    .field(keys[48]));
            SearchSourceBuilder builder = new SearchSourceBuilder()
                    .query(boolQueryBuilder)
                    .size(0);
            builder.aggregation(group);

            // Searches the index named keys[35].
            Histogram aggregation = searchClient.search(builder, keys[35]).getAggregations().get(keys[20]);
            List<? extends Histogram.Bucket> buckets = aggregation.getBuckets();
            List<Map<String, Object>> responseList = new ArrayList<>();
            for (Histogram.Bucket bucket : buckets) {
                Map<String, Object> map = new HashMap<>();
                String key = bucket.getKeyAsString();
                Sum sum = bucket.getAggregations().get(keys[17]);
                map.put(keys[15], key);
                map.put(keys[26], bucket.getDocCount());
                // A day with no documents has a zero sum, so it still yields a map with count 0
                // and value 0.
                map.put(keys[47], (long) sum.getValue());
                responseList.add(map);
            }
            return Response.ok().entity(responseList).build();
        }

        // Without a query, the daily series is built from keys[18], filtering and bucketing on
        // keys[8].
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(keys[8]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
        if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
            boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[37], analyticsRequest.getCollection()));
        }

        // Same daily bucketing with format keys[2]; the histogram name here, keys[20], is the one
        // read back after the search.
        DateHistogramAggregationBuilder group = AggregationBuilders.dateHistogram(keys[20])
                .field(keys[8])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(keys[2])
                .minDocCount(0);
        group.subAggregation(AggregationBuilders.sum(keys[17])
                .field(keys[44]));
        SearchSourceBuilder builder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0);
        builder.aggregation(group);

        Histogram aggregation = searchClient.search(builder, keys[18]).getAggregations().get(keys[20]);
        List<? extends Histogram.Bucket> buckets = aggregation.getBuckets();
        List<Map<String, Object>> responseList = new ArrayList<>();
        for (Histogram.Bucket bucket : buckets) {
            Map<String, Object> map = new HashMap<>();
            String key = bucket.getKeyAsString();
            Sum sum = bucket.getAggregations().get(keys[17]);
            // Output keys differ from the query branch: keys[50], keys[12] and keys[45] take the
            // place of keys[15], keys[26] and keys[47].
            map.put(keys[50], key);
            map.put(keys[12], bucket.getDocCount());
            map.put(keys[45], (long) sum.getValue());
            responseList.add(map);
        }
        return Response.ok().entity(responseList).build();
    }

    /**
     * The request body is never read: no query is set, so the aggregation covers every document in
     * keys[18] regardless of dates or collections.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("")
    public Response getTopSmartFaqsTrends(AnalyticsRequest analyticsRequest) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0);

        // size(5) keeps only the five groups with the most documents.
        TermsAggregationBuilder groupBy = AggregationBuilders.terms(keys[27])
                .field(keys[33])
                .size(5);
        groupBy.subAggregation(AggregationBuilders.sum(keys[11])
                .field(keys[49]));

        searchSourceBuilder.aggregation(groupBy);

        ParsedStringTerms aggregate = searchClient.search(searchSourceBuilder, keys[18]).getAggregations().get(keys[5]);
        List<Terms.Bucket> buckets = (List<Terms.Bucket>) aggregate.getBuckets();
        List<Map<String, Object>> results = new ArrayList<>();

        for (Terms.Bucket bucket : buckets) {
            Map<String, Object> map = new HashMap<>();
            Sum sum = bucket.getAggregations().get(keys[24]);
            map.put(keys[33], bucket.getKeyAsString());
            map.put(keys[12], bucket.getDocCount());
            map.put(keys[59], (long) sum.getValue());
            results.add(map);
        }
        return Response.ok().entity(results).build();
    }

    /**
     * Requires a query; with one, it groups documents in the date range that match it on keys[33]
     * by keys[28] and returns five sums per group, otherwise it answers 400 with keys[51] as the
     * body and runs no search.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    @Path("/smartfaqs-performance-overlay")
    public Response getSmartFaqsPerformanceOverlay(AnalyticsRequest analyticsRequest) {
        BoolQueryBuilder boolQueryBuilder;
        if (analyticsRequest.getQuery() != null && !analyticsRequest.getQuery().isEmpty()) {
            boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(keys[33], analyticsRequest.getQuery()))
                    .filter(QueryBuilders.rangeQuery(keys[8]).gte(analyticsRequest.getStartDate()).lte(analyticsRequest.getEndDate()));
            if (analyticsRequest.getCollection() != null && !analyticsRequest.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(keys[37], analyticsRequest.getCollection()));
            }
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                    .query(boolQueryBuilder)
                    .size(0);

            // Grouping is by keys[28], up to 100 groups, and each map carries the group key under
            // keys[36] instead of keys[33].
            TermsAggregationBuilder groupBy = AggregationBuilders.terms(keys[34])
                    .field(keys[28])
                    .size(100);
            groupBy.subAggregation(AggregationBuilders.sum(keys[24])
                    .field(keys[14]));

            groupBy.subAggregation(AggregationBuilders.sum(keys[17])
                    .field(keys[44]));

            groupBy.subAggregation(AggregationBuilders.sum(keys[21])
                    .field(keys[31]));

            groupBy.subAggregation(AggregationBuilders.sum(keys[0])
                    .field(keys[23]));

            groupBy.subAggregation(AggregationBuilders.sum(keys[40])
                    .field(keys[41]));

            searchSourceBuilder.aggregation(groupBy);

            ParsedStringTerms aggregate = searchClient.search(searchSourceBuilder, keys[18]).getAggregations().get(keys[52]);
            List<Terms.Bucket> buckets = (List<Terms.Bucket>) aggregate.getBuckets();
            List<Map<String, Object>> results = new ArrayList<>();

            for (Terms.Bucket bucket : buckets) {
                Map<String, Object> map = new HashMap<>();
                Sum firstSum = bucket.getAggregations().get(keys[24]);
                Sum secondSum = bucket.getAggregations().get(keys[17]);
                Sum thirdSum = bucket.getAggregations().get(keys[21]);
                Sum fourthSum = bucket.getAggregations().get(keys[0]);
                Sum fifthSum = bucket.getAggregations().get(keys[40]);
                map.put(keys[36], bucket.getKeyAsString());
                map.put(keys[12], bucket.getDocCount());
                map.put(keys[46], (long) firstSum.getValue());
                map.put(keys[56], (long) secondSum.getValue());
                map.put(keys[31], (long) thirdSum.getValue());
                map.put(keys[23], (long) fourthSum.getValue());
                map.put(keys[41], (long) fifthSum.getValue());
                results.add(map);
            }
            return Response.ok().entity(results).build();
        } else {
            // A missing or empty query is treated as a client error, so callers get 400 rather
            // than an empty list.
            return Response.status(Response.Status.BAD_REQUEST).entity(keys[51]).build();
        }

    }

    /**
     * Holds the 60 strings built by the static initializer; every index used by the handlers, up
     * to 59, must stay below that length.
     */
    private static final String[] keys;

    static {
        // Decodes the key table: length-prefixed segments, each char XOR-masked by a base and its position
        final String[] decoded = new String[60];

        // count is the next free slot in decoded and keeps rising across both blocks, so the
        // second block's strings follow the first's.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first segment's length is fixed here; each later length is taken from the character
        // that follows the previous segment.
        int segmentLength = 10;
        // Starting at -1 lets the position++ at the loop head land on 0 for the first segment and,
        // later, step past each length character.
        int position = -1;
        int xorBase = 8;
        boolean secondPart = false;
        while (true) {
            position++;
            // substring throws StringIndexOutOfBoundsException if a segment length reaches past
            // the end of data.
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask for a character is xorBase combined with one of seven values chosen by
                // index % 7, so it repeats every seven characters; for index 9, 9 % 7 = 2 picks 28
                // and the mask is xorBase ^ 28.
                chars[index] ^= xorBase ^ switch (index % 7) {
                    case 0:
                        yield 23;
                    case 1:
                        yield 107;
                    case 2:
                        yield 28;
                    case 3:
                        yield 74;
                    case 4:
                        yield 111;
                    case 5:
                        yield 82;
                    default:
                        yield 123;
                };
            }
            // intern() makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            // After a segment, position points at the next length character; while it is still
            // inside data, that character's code sets the next segment length.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // The loop ends only after the second block runs out; the first time data runs out,
            // the code below switches blocks instead.
            if (secondPart) {
                break;
            }
            // the remaining entries come from a second block with another base
            data = "";
            dataLength = data.length();
            // segmentLength, position and xorBase are reset while count is not, so decoded keeps
            // filling from where the first block stopped.
            segmentLength = 9;
            position = -1;
            xorBase = 40;
            secondPart = true;
        }
        // keys is published before the client is fetched.
        keys = decoded;
        // Fetching the client during class initialization means an exception from
        // SearchClientFactory stops the class from initializing, so none of the handlers can run.
        searchClient = SearchClientFactory.getClient();
    }
}
