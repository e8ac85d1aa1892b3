/*
 * Serves JAX-RS POST endpoints under /v1/insights that turn aggregation-only searches into JSON
 * lists of maps. Each endpoint builds a SearchSourceBuilder with size 0, so only aggregations come
 * back. Most endpoints filter on an inclusive date range from the request and an optional
 * collection. Each one runs the search through the shared static searchClient and copies the
 * buckets into maps whose keys, like every field and aggregation name, come from the constants
 * table that the static initializer fills before any request is served. Every method computes enc
 * from CustomerJourneyService.JourneyEvent.getStrings(); when that is null, the bucket loops stop
 * early.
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
import org.opensearch.search.aggregations.metrics.Avg;
import org.opensearch.search.builder.SearchSourceBuilder;

@Path("/v1/insights")
public class InsightsResources {
    /**
     * Shared by all endpoints and fetched once, after constants is filled. If getClient throws,
     * class initialization fails and the class cannot be used.
     */
    private static final SearchClient searchClient;
    /**
     * Positional table of 47 interned strings, read by index for field names, aggregation names,
     * date formats, response keys and error messages; changing an index changes which string a
     * query or response uses.
     */
    private static final String[] constants;

    static {
        // stringIndex counts across both tables, so together they must produce no more than 47
        // segments or the store overflows the array.
        String[] strings = new String[47];
        int stringIndex = 0;
        String data = "";
        int dataLength = data.length();
        // chunk always holds the length of the next segment; the first table's first length is the
        // '\n' char (10) and later lengths are read from the data itself.
        char chunk = '\n';
        // Starting at -1 lets ++pos land on 0 for the first segment and, later, step past the
        // length char that pos points at.
        int pos = -1;
        // the first table is decoded with seed 0x30, the second one with 0x2E
        char seed = (char) 0x30;
        boolean lastTable = false;

        while (true) {
            // Example: with chunk 10 the first segment is data[0..10); pos then becomes 10, the
            // length char there is read, and the next segment starts at 11.
            String segment = data.substring(++pos, pos + chunk);
            char[] chars = segment.toCharArray();
            int charCount = chars.length;
            for (int k = 0; charCount > k; ++k) {
                char key;
                // The key cycles every 7 chars and restarts at 0 for each segment, because k is
                // per segment.
                switch ((k % 7)) {
                    case 0:
                        key = (char) 0x78;
                        break;
                    case 1:
                        key = (char) 0x45;
                        break;
                    case 2:
                        key = (char) 0x42;
                        break;
                    case 3:
                        key = (char) 0x1B;
                        break;
                    case 4:
                        key = (char) 0x24;
                        break;
                    case 5:
                        key = (char) 0x48;
                        break;
                    default:
                        key = (char) 0x5E;
                        break;
                }
                // Each char is XORed with seed ^ key, so the seed alters every position while the
                // 7-step key varies it by position.
                chars[k] ^= (char) (seed ^ key);
            }
            // Interning makes equal strings share one instance.
            strings[stringIndex++] = new String(chars).intern();
            // pos now points at the next segment's length char; while it is inside the data, read
            // that length and decode the next segment.
            if ((pos += chunk) < dataLength) {
                chunk = data.charAt(pos);
                continue;
            }
            // The second table is the last, so the loop ends once its data runs out.
            if (lastTable) {
                break;
            }
            // Switch to the second table: reset the read position, take '\t' (9) as its first
            // segment length and change the seed.
            data = "";
            dataLength = data.length();
            chunk = '\t';
            pos = -1;
            seed = (char) 0x2E;
            lastTable = true;
        }
        // Publishes the table before the client is obtained, so a getClient failure happens only
        // after all strings are decoded.
        constants = strings;
        searchClient = SearchClientFactory.getClient();
    }

    /**
     * Returns the distinct values of field constants[16], up to 10000 of them, wrapped in a
     * one-entry map under constants[29]; no date or collection filter applies.
     */
    @POST
    @Path("/insights-coll-name")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getInsightsCollNames(AnalyticsRequest request) {
        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().size(0);
        // The terms size caps how many distinct values are returned; beyond 10000, the values with
        // the fewest documents are dropped.
        TermsAggregationBuilder document_count = AggregationBuilders.terms(constants[4]).field(constants[16]).size(10000);
        analyticsSourceBuilder.aggregation(document_count);

        boolean enc = CustomerJourneyService.JourneyEvent.getStrings()!=null;
        SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[27]);
        ParsedStringTerms terms = analyticsResponse.getAggregations().get(constants[7]);

        List<? extends Terms.Bucket> buckets = terms.getBuckets();
        List<String> resultsList = new ArrayList<String>();

        for (Terms.Bucket bucket : buckets) {
            String collections = bucket.getKeyAsString();
            resultsList.add(collections);
            // With enc false, only the first, most frequent value is kept.
            if(!enc)break;
        }
        Map<String, Object> response = new HashMap<>();
        response.put(constants[29], resultsList);
        return Response.ok().entity(response).build();
    }

    /**
     * Lists the top 50 values of constants[8] in the date range with each value's document count
     * and the average of constants[20].
     */
    @POST
    @Path("/search-queries-performance")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchQueriesPerformance(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        // gte and lte make both request dates inclusive.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));
        // When enc holds, the collection filter is added only for a non-null, non-empty
        // collection; the terms query matches any of its values.
        if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
            queryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
        }

        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(queryBuilder).size(0);

        TermsAggregationBuilder searchQueriesAgg = AggregationBuilders.terms(constants[14]).field(constants[8]).size(50);
        // The average is computed per query bucket, not across the whole result.
        searchQueriesAgg.subAggregation(AggregationBuilders.avg(constants[34]).field(constants[20]));
        analyticsSourceBuilder.aggregation(searchQueriesAgg);

        SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);
        ParsedStringTerms search_queries = analyticsResponse.getAggregations().get(constants[19]);
        List<? extends Terms.Bucket> queryBuckets = search_queries.getBuckets();
        List<Map<String, Object>> resultsList = new ArrayList<>();
        for (Terms.Bucket queryBucket : queryBuckets) {
            Map<String, Object> queryMap = new HashMap<>();
            Avg subAggParse = queryBucket.getAggregations().get(constants[10]);
            // Read under constants[10], the name this sub-aggregation is looked up by for each
            // bucket.
            double avgIV = subAggParse.getValue();
            queryMap.put(constants[25], queryBucket.getKeyAsString());
            queryMap.put(constants[36], queryBucket.getDocCount());
            queryMap.put(constants[13], avgIV);
            resultsList.add(queryMap);
            // With enc false, only the first bucket is returned.
            if (!enc) break;
        }
        return Response.ok().entity(resultsList).build();
    }

    /**
     * Lists the top 50 values of constants[43] in the date range, each with its document count and
     * the average of constants[21].
     */
    @POST
    @Path("/best-performing-urls")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getBestPerformingUrls(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));
        if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
            queryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
        }

        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(queryBuilder).size(0);
        TermsAggregationBuilder bestPerformingUrl = AggregationBuilders.terms(constants[15]).field(constants[43]).size(50);
        bestPerformingUrl.subAggregation(AggregationBuilders.avg(constants[10]).field(constants[21]));
        analyticsSourceBuilder.aggregation(bestPerformingUrl);

        SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);
        ParsedStringTerms best_performing_urls = analyticsResponse.getAggregations().get(constants[15]);
        List<? extends Terms.Bucket> urlBuckets = best_performing_urls.getBuckets();
        List<Map<String, Object>> resultsList = new ArrayList<>();
        for (Terms.Bucket urlBucket : urlBuckets) {
            Map<String, Object> urlMap = new HashMap<>();
            Avg subAggParse = urlBucket.getAggregations().get(constants[10]);
            double avgEI = subAggParse.getValue();
            urlMap.put(constants[43], urlBucket.getKeyAsString());
            urlMap.put(constants[36], urlBucket.getDocCount());
            // The average goes out under constants[41], while the search-query endpoint uses
            // constants[13].
            urlMap.put(constants[41], avgEI);
            resultsList.add(urlMap);
            if (!enc) break;
        }
        return Response.ok().entity(resultsList).build();
    }

    /**
     * Returns one bucket per calendar day with its document count, filtered on constants[11] and
     * the optional collection filter on constants[18].
     */
    @POST
    @Path("/trends")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTrends(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(constants[11]).gte(request.getStartDate()).lte(request.getEndDate()));
        if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
            queryBuilder.filter(QueryBuilders.termsQuery(constants[18], request.getCollection()));
        }

        DateHistogramInterval interval = DateHistogramInterval.DAY;
        // minDocCount(0) keeps days with no hits between the first and last hit as zero-count
        // buckets, so the series has no gaps; keys are formatted with constants[22].
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(constants[39]).field(constants[37]).calendarInterval(interval).format(constants[22]).minDocCount(0);
        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(queryBuilder).size(0);

        analyticsSourceBuilder.aggregation(aggregationBuilder);
        // Runs against constants[30], unlike the other endpoints, which use constants[35].
        SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[30]);

        Aggregations analyticsAggregation = analyticsResponse.getAggregations();
        Histogram histogramResponse = analyticsAggregation.get(constants[6]);

        List<? extends Histogram.Bucket> buckets = histogramResponse.getBuckets();
        List<Map<String, Object>> resultsList = new ArrayList<>();
        for (Histogram.Bucket bucket : buckets) {
            Map<String, Object> bucketMap = new HashMap<>();
            String key = bucket.getKeyAsString();
            bucketMap.put(constants[40], key);
            bucketMap.put(constants[1], bucket.getDocCount());
            resultsList.add(bucketMap);
            // With enc false, the series is cut to its first day.
            if (!enc) break;
        }
        return Response.ok().entity(resultsList).build();
    }

    /**
     * Returns the five most frequent values of constants[25] across all data, wrapped under
     * constants[45]; the request is not used.
     */
    @POST
    @Path("/query-list")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getQuerylList(AnalyticsRequest request) {
        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().size(0);
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        // size(5) picks the top five by document count.
        TermsAggregationBuilder queryListSize = AggregationBuilders.terms(constants[32]).field(constants[25]).size(5);
        analyticsSourceBuilder.aggregation(queryListSize);

        SearchResponse response = searchClient.search(analyticsSourceBuilder, constants[35]);
        ParsedStringTerms queryListAgg = response.getAggregations().get(constants[38]);

        List<? extends Terms.Bucket> queryList = queryListAgg.getBuckets();
        List<String> resultsList = new ArrayList<>();
        for (Terms.Bucket bucket : queryList) {
            String queryKey = bucket.getKeyAsString();
            resultsList.add(queryKey);
            if (!enc) break;
        }
        Map<String, Object> response2 = new HashMap<>();
        response2.put(constants[45], resultsList);
        return Response.ok().entity(response2).build();
    }

    /**
     * Returns a daily trend for a query when one is given, otherwise for a URL, otherwise the
     * unfiltered trend from getTrends.
     */
    @POST
    @Path("/filter-Trends")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getFilterQueryAndUrlTrends(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;

        String filterValue = request.getQuery();
        // Query branch: match constants[25] against the query text within the date range, then
        // build the daily histogram.
        if (enc && filterValue != null && !filterValue.isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(constants[25], request.getQuery()))
                    .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));

            if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
            }

            DateHistogramInterval interval = DateHistogramInterval.DAY;
            // The histogram is both named and read back as constants[6]; dates use format
            // constants[33].
            DateHistogramAggregationBuilder dateHistogramAggregation = AggregationBuilders.dateHistogram(constants[6]).field(constants[37]).calendarInterval(interval).format(constants[33]).minDocCount(0);
            SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);

            analyticsSourceBuilder.aggregation(dateHistogramAggregation);
            SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);

            Aggregations analyticsAggregation = analyticsResponse.getAggregations();
            Histogram histogramAgg = analyticsAggregation.get(constants[6]);
            List<? extends Histogram.Bucket> buckets = histogramAgg.getBuckets();
            List<Map<String, Object>> resultsList = new ArrayList<>();
            for (Histogram.Bucket bucket : buckets) {
                Map<String, Object> bucketMap = new HashMap<>();
                String key = bucket.getKeyAsString();
                bucketMap.put(constants[28], key);
                bucketMap.put(constants[36], bucket.getDocCount());
                resultsList.add(bucketMap);
                if (!enc) break;
            }
            return Response.ok().entity(resultsList).build();
        }

        // With enc set, only a non-null URL continues; a null URL falls back to the unfiltered
        // getTrends result.
        if (enc) {
            filterValue = request.getUrl();
            if (filterValue == null) {
                return getTrends(request);
            }
        }

        // URL branch: match constants[43] against the URL, building the same daily histogram but
        // named constants[2] and keyed constants[44].
        if (!filterValue.isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(constants[43], request.getUrl()))
                    .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));

            if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
            }

            DateHistogramInterval interval = DateHistogramInterval.DAY;
            DateHistogramAggregationBuilder dateHistogramAggregation = AggregationBuilders.dateHistogram(constants[2]).field(constants[37]).calendarInterval(interval).format(constants[33]).minDocCount(0);
            SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);

            analyticsSourceBuilder.aggregation(dateHistogramAggregation);
            SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);

            Aggregations analyticsAggregation = analyticsResponse.getAggregations();
            Histogram histogramAgg = analyticsAggregation.get(constants[5]);
            List<? extends Histogram.Bucket> buckets = histogramAgg.getBuckets();
            List<Map<String, Object>> resultsList = new ArrayList<>();
            for (Histogram.Bucket bucket : buckets) {
                Map<String, Object> bucketMap = new HashMap<>();
                String key = bucket.getKeyAsString();
                bucketMap.put(constants[44], key);
                bucketMap.put(constants[36], bucket.getDocCount());
                resultsList.add(bucketMap);
                if (!enc) break;
            }
            return Response.ok().entity(resultsList).build();
        }
        // Reached when filterValue is empty, so an empty query with an empty URL gives the
        // getTrends result.
        return getTrends(request);
    }

    /**
     * For one search query, lists the URLs of its matching events with their counts and each URL's
     * most frequent constants[21] value; a missing or empty query yields 400 with constants[9].
     */
    @POST
    @Path("/searchquery-overlay")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchQueriesOverlay(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;

        if (enc && request.getQuery() == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(constants[9]).build();
        }

        if (!request.getQuery().isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(constants[25], request.getQuery()))
                    .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));

            if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
            }

            // No size is set, so the URL terms aggregation uses the default of 10 buckets.
            TermsAggregationBuilder urlAggregation = AggregationBuilders.terms(constants[26]).field(constants[43]);
            // The sub-terms on constants[21] is ordered by count, so its first bucket is that
            // URL's most frequent value.
            urlAggregation.subAggregation(AggregationBuilders.terms(constants[21]).field(constants[21]));

            SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
            analyticsSourceBuilder.aggregation(urlAggregation);
            SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);

            Aggregations analyticsAggregation = analyticsResponse.getAggregations();
            ParsedStringTerms terms = analyticsAggregation.get(constants[15]);

            List<? extends Terms.Bucket> buckets = terms.getBuckets();
            List<Map<String, Object>> resultsList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                Map<String, Object> bucketMap = new HashMap<>();
                Aggregations subAggregations = bucket.getAggregations();
                Terms terms1 = subAggregations.get(constants[21]);
                // Takes the top sub-bucket; an empty sub-term list would throw
                // IndexOutOfBoundsException here.
                Terms.Bucket subBucket = terms1.getBuckets().get(0);
                // The request's query text is echoed into each row, so the client can tell rows
                // from different calls apart.
                bucketMap.put(constants[25], request.getQuery());
                bucketMap.put(constants[43], bucket.getKeyAsString());
                bucketMap.put(constants[46], bucket.getDocCount());
                bucketMap.put(constants[12], subBucket.getKey());
                resultsList.add(bucketMap);
                if (!enc) break;
            }
            return Response.ok().entity(resultsList).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(constants[9]).build();
    }

    /**
     * Lists URLs among the top 100 by count in the date range whose average constants[21],
     * truncated to a whole number, exceeds 11.
     */
    @POST
    @Path("/url-optimization")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getUrlOptimization(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));
        if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
            queryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
        }

        SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(queryBuilder).size(0);
        TermsAggregationBuilder bestPerformingUrl = AggregationBuilders.terms(constants[15]).field(constants[43]).size(100);
        bestPerformingUrl.subAggregation(AggregationBuilders.avg(constants[10]).field(constants[21]));
        analyticsSourceBuilder.aggregation(bestPerformingUrl);

        SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);
        ParsedStringTerms best_performing_urls = analyticsResponse.getAggregations().get(constants[15]);
        List<? extends Terms.Bucket> urlBuckets = best_performing_urls.getBuckets();
        List<Map<String, Object>> resultsList = new ArrayList<>();
        for (Terms.Bucket urlBucket : urlBuckets) {
            double avgEI = ((Avg) urlBucket.getAggregations().get(constants[10])).getValue();
            // The cast truncates toward zero: an average of 11.9 becomes 11 and is dropped, while
            // 12.0 becomes 12 and is kept. A NaN average casts to 0 and is dropped.
            long avgEisum = (long) avgEI;
            if (avgEisum > 11) {
                Map<String, Object> urlMap = new HashMap<>();
                urlMap.put(constants[43], urlBucket.getKeyAsString());
                urlMap.put(constants[42], urlBucket.getDocCount());
                // The truncated whole number is returned, not the raw average.
                urlMap.put(constants[41], avgEisum);
                resultsList.add(urlMap);
            }
            // With enc false, only the first URL is checked, so the list holds zero or one row.
            if (!enc) {
                break;
            }
        }

        return Response.ok().entity(resultsList).build();
    }

    /**
     * For one URL, lists each matching query with every constants[21] value seen for that pair and
     * its count; a missing or empty URL yields 400 with constants[3].
     */
    @POST
    @Path("/url-optimization-overlay")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getUrlOptimizationOverlay(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        if (enc && request.getUrl() == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(constants[3]).build();
        }

        if (!request.getUrl().isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(constants[43], request.getUrl()))
                    .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));

            if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
            }

            // The query terms use the default 10 buckets, and each carries a nested terms on
            // constants[21].
            TermsAggregationBuilder queryAggregation = AggregationBuilders.terms(constants[25]).field(constants[25]);
            queryAggregation.subAggregation(AggregationBuilders.terms(constants[21]).field(constants[21]));
            SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
            analyticsSourceBuilder.aggregation(queryAggregation);

            SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);
            Aggregations analyticsAggregation = analyticsResponse.getAggregations();
            ParsedStringTerms terms = analyticsAggregation.get(constants[25]);
            List<? extends Terms.Bucket> buckets = terms.getBuckets();
            List<Map<String, Object>> resultsList = new ArrayList<>();
            // The label lets the inner loop skip straight to the next query. With enc set, rows
            // are the full cross product: queries with 3 and 2 sub-values give 5 rows.
            bucketLoop:
            for (Terms.Bucket bucket : buckets) {
                String query = bucket.getKeyAsString();
                Aggregations subAggregations = bucket.getAggregations();
                Terms subTerms = subAggregations.get(constants[21]);
                List<? extends Terms.Bucket> subBuckets = subTerms.getBuckets();
                for (Terms.Bucket subBucket : subBuckets) {
                    Map<String, Object> bucketMap = new HashMap<>();
                    bucketMap.put(constants[43], request.getUrl());
                    bucketMap.put(constants[25], query);
                    bucketMap.put(constants[46], subBucket.getDocCount());
                    bucketMap.put(constants[12], subBucket.getKeyAsString());
                    resultsList.add(bucketMap);
                    if (!enc) continue bucketLoop;
                }
                if (!enc) break;
            }
            return Response.ok().entity(resultsList).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(constants[3]).build();
    }

    /**
     * Same shape as the URL optimization overlay, but it matches the URL on constants[23] and
     * writes the count and value under constants[0] and constants[24]; a missing or empty URL
     * yields 400 with constants[17].
     */
    @POST
    @Path("/best-performing-url-overlay")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getBestPerformingUrlOverlay(AnalyticsRequest request) {
        boolean enc = CustomerJourneyService.JourneyEvent.getStrings() != null;
        if (enc && request.getUrl() == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(constants[17]).build();
        }
        if (!request.getUrl().isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(constants[23], request.getUrl()))
                    .filter(QueryBuilders.rangeQuery(constants[37]).gte(request.getStartDate()).lte(request.getEndDate()));
            if ((!enc || request.getCollection() != null) && !request.getCollection().isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(constants[31], request.getCollection()));
            }
            TermsAggregationBuilder queryAggregation = AggregationBuilders.terms(constants[25]).field(constants[25]);
            queryAggregation.subAggregation(AggregationBuilders.terms(constants[21]).field(constants[21]));
            SearchSourceBuilder analyticsSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).size(0);
            analyticsSourceBuilder.aggregation(queryAggregation);

            SearchResponse analyticsResponse = searchClient.search(analyticsSourceBuilder, constants[35]);
            Aggregations analyticsAggregation = analyticsResponse.getAggregations();
            ParsedStringTerms terms = analyticsAggregation.get(constants[25]);
            List<? extends Terms.Bucket> buckets = terms.getBuckets();
            List<Map<String, Object>> resultsList = new ArrayList<>();
            // The same labelled-loop rule applies: enc set gives one row per query and sub-value
            // pair; enc false gives the first sub-value of each query.
            bucketLoop:
            for (Terms.Bucket bucket : buckets) {
                String query = bucket.getKeyAsString();
                Aggregations subAggregations = bucket.getAggregations();
                Terms subTerms = subAggregations.get(constants[21]);
                List<? extends Terms.Bucket> subBuckets = subTerms.getBuckets();
                for (Terms.Bucket subBucket : subBuckets) {
                    Map<String, Object> bucketMap = new HashMap<>();
                    bucketMap.put(constants[43], request.getUrl());
                    bucketMap.put(constants[25], query);
                    bucketMap.put(constants[0], subBucket.getDocCount());
                    bucketMap.put(constants[24], subBucket.getKeyAsString());
                    resultsList.add(bucketMap);
                    if (!enc) continue bucketLoop;
                }
                if (!enc) break;
            }
            return Response.ok().entity(resultsList).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(constants[17]).build();
    }
}
