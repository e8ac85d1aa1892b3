package com.dalteria.analytics;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.analytics.AnalyticsPurgeItem;
import com.dalteria.index.ElasticRestClient;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHits;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.filter.Filter;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedLongTerms;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Avg;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Resource class for handling recommendation analytics-related API endpoints.
 */
@Path("/v1/analytics/recommendations")
public class RecommendationAnalyticsResource {

    // ElasticRestClient instance for interacting with the search index.
    private final static ElasticRestClient rc;

    // String table used by this resource, decoded once at class load.
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[99];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 9;
        int pos = -1;
        int key = 52;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 73;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 91;
                        break;
                    default:
                        mask = 13;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                // The next chunk's length is stored in front of it.
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = 19;
            pos = -1;
            key = 21;
        }
        STRINGS = decoded;
        rc = ElasticRestClient.getInstance();
    }

    /**
     * API endpoint to get impressions and clicks data based on a date histogram.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the date histogram data with total impressions and clicks.
     */
    @POST
    @Path("/impressions-clicks-daily")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getImpressionsClicksDaily(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.termQuery(STRINGS[14], STRINGS[72]));

        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }

        // Create a date histogram aggregation for impressions.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(STRINGS[44])
        		.field(STRINGS[79]).calendarInterval(DateHistogramInterval.DAY).format(STRINGS[35]).minDocCount(0)
                .subAggregation(AggregationBuilders.filter(STRINGS[6], QueryBuilders.termQuery(STRINGS[96], STRINGS[83])));
        // Create a date histogram aggregation for clicks.
        DateHistogramAggregationBuilder aggregationBuilderClick = AggregationBuilders.dateHistogram(STRINGS[28]).field(STRINGS[79])
                .calendarInterval(DateHistogramInterval.DAY).format(STRINGS[35]).minDocCount(0)
                .subAggregation(AggregationBuilders.filter(STRINGS[50], QueryBuilders.termQuery(STRINGS[96], STRINGS[16])));

        // Build the search request body
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(aggregationBuilder);
        sb.aggregation(aggregationBuilderClick);
        SearchResponse response = rc.search(sb, STRINGS[61]);
        // Retrieve the data from the aggregation buckets and store in a list of maps.
        List<Map<String, Object>> buckets = new ArrayList<>();
        Histogram agg = response.getAggregations().get(STRINGS[97]);
        Histogram aggClick = response.getAggregations().get(STRINGS[37]);
        Map<String, Object> bmap = new HashMap<String, Object>();
        long totalClick = 0, totalImpressions = 0, docCountClick = 0;
        for (Histogram.Bucket entry : aggClick.getBuckets()) {
        	String keyAsString = entry.getKeyAsString();
        	long docCount = ((Filter) entry.getAggregations().get(STRINGS[98])).getDocCount();
        	docCountClick = docCount;
        	bmap.put(keyAsString, docCountClick);
        }
        for (Histogram.Bucket entry : agg.getBuckets()) {

            Map<String, Object> map = new HashMap<>();
            String keyAsString = entry.getKeyAsString();
            Aggregations subAggregations = entry.getAggregations();
            long docCount = ((Filter) subAggregations.get(STRINGS[25])).getDocCount();
            long docCountClickSub = (Long) bmap.getOrDefault(keyAsString, 0L);
            map.put(STRINGS[64], keyAsString);
            map.put(STRINGS[23], docCount);
            map.put(STRINGS[7], docCountClickSub);
            totalImpressions = totalImpressions + docCount;
            totalClick = totalClick + docCountClickSub;
            buckets.add(map);
        }
        // Prepare the response map.
        Map<String, Object> map = new HashMap<>();
        map.put(STRINGS[0], buckets);
        map.put(STRINGS[94], totalImpressions);
        map.put(STRINGS[46], totalClick);
        return Response.ok().entity(map).build();
    }

    /**
     * API endpoint to get click-through rate data based on a date histogram.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the date histogram data with click-through rate.
     */
    @POST
    @Path("/click-through-rate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getClickThroughRate(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.termQuery(STRINGS[14], STRINGS[72]));

        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }

        // Create a date histogram aggregation for click-through rate calculation.
        DateHistogramAggregationBuilder aggregationBuilderClick = AggregationBuilders.dateHistogram(STRINGS[47]).field(STRINGS[79])
                .calendarInterval(DateHistogramInterval.DAY).format(STRINGS[35]).minDocCount(0).subAggregation(
                        AggregationBuilders.filter(STRINGS[23], QueryBuilders.termQuery(STRINGS[96], STRINGS[83])))
                .subAggregation(AggregationBuilders.filter(STRINGS[7], QueryBuilders.termQuery(STRINGS[96], STRINGS[16])));

        // Build the query with filters and aggregation.
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(aggregationBuilderClick);
        SearchResponse response = rc.search(sb, STRINGS[61]);
        // Retrieve the data from the aggregation buckets and store in a list of maps.
        List<Map<String, Object>> buckets = new ArrayList<>();
        Histogram agg = response.getAggregations().get(STRINGS[1]);

        // Calculate click-through rate (CTR) for each bucket.
        double totalCTR = 0;
        int ctrCount = 0;
        for (Histogram.Bucket entry : agg.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String keyAsString = entry.getKeyAsString();
            Aggregations subAggregations = entry.getAggregations();
            Filter viewsFilter = (Filter) subAggregations.get(STRINGS[23]);
            Filter clicksFilter = (Filter) entry.getAggregations().get(STRINGS[7]);
            long views = viewsFilter.getDocCount();
            long clicks = clicksFilter.getDocCount();
            // Calculate click-through rate
            double ctr = views > 0 ? ((double) clicks / views * 100) : 0; 
            map.put(STRINGS[64], keyAsString);
            map.put(STRINGS[59], Math.round(ctr * 100.0) / 100.0); // Rounding to 2 decimal places
            if(views>0) {
            	totalCTR = totalCTR + ctr;
                ctrCount++;
            }
            buckets.add(map);
        }

        // Calculate the overall average CTR.
        double averageCTR = ctrCount > 0 ? totalCTR / ctrCount : 0;
        averageCTR = Math.round(averageCTR * 100.0) / 100.0; // Rounding to 2 decimal places
        // Prepare the response map.
        Map<String, Object> map = new HashMap<>();
        map.put(STRINGS[58], buckets);
        map.put(STRINGS[56], averageCTR);
        return Response.ok().entity(map).build();
    }

    /**
     * API endpoint to get the percentage of searches with recommendation clicks.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the percentage of searches with recommendation clicks.
     */
    @POST
    @Path("/searches-with-recommendation-clicks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchesWithRecommendationClicks(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()));
        
        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
        	bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        // Run the query to count total searches.
        SearchResponse response = rc.search(sb, STRINGS[22]);
        SearchHits hits = response.getHits();
        long totalSearches = hits.getTotalHits().value;
        bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.termQuery(STRINGS[5], STRINGS[92]))
                .filter(QueryBuilders.termQuery(STRINGS[41], STRINGS[48]));

        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }
        TermsAggregationBuilder ab = AggregationBuilders.terms(STRINGS[55]).field(STRINGS[20]).size(10000);
        // Build the search request body
        sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(ab);
        SearchResponse clickResponse = rc.search(sb, STRINGS[61]);

        // Retrieve the click aggregation and count its buckets.
        ParsedStringTerms aggregation = clickResponse.getAggregations().get(STRINGS[51]);
        List<? extends Terms.Bucket> buckets = aggregation.getBuckets();

        long totalRecommended = buckets.size();

        // Calculate the percentage of searches with recommendation clicks.
        double percentage = totalSearches > 0 ? ((double) totalRecommended / totalSearches * 100) : 0;
        // Round the percentage to two decimal places
        percentage = Math.round(percentage * 100.0) / 100.0; 
        Map<String, Object> map = new HashMap<>();
        map.put(STRINGS[49], totalSearches);
        map.put(STRINGS[3], totalRecommended);
        map.put(STRINGS[76], percentage);

        return Response.ok().entity(map).build();
    }

    /**
     * API endpoint to get the average session duration based on a date histogram.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the date histogram data with average session duration.
     */
    @POST
    @Path("/average-session-duration")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getAverageSessionDuration(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[82]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.existsQuery(STRINGS[90]));

        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[32], request.getCollection()));
        }

        // Create a date histogram aggregation for session duration.
        DateHistogramAggregationBuilder aggregationBuilderClick = AggregationBuilders.dateHistogram(STRINGS[89]).field(STRINGS[79])
                .calendarInterval(DateHistogramInterval.DAY).format(STRINGS[70]).minDocCount(0).subAggregation(AggregationBuilders.avg(STRINGS[39]).field(STRINGS[78]));
        // Build the search request body
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(aggregationBuilderClick);
        sb.aggregation(AggregationBuilders.avg(STRINGS[71]).field(STRINGS[78]));
        SearchResponse response = rc.search(sb, STRINGS[19]);
        Histogram histogram = response.getAggregations().get(STRINGS[80]);
        List<Map<String, Object>> results = new ArrayList<>();
        // Collect the rounded average session duration for each bucket.
        for (Histogram.Bucket entry : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String keyAsString = entry.getKeyAsString();
            Aggregations subAggregations = entry.getAggregations();
            Avg averageDuration = (Avg) subAggregations.get(STRINGS[67]);
            double avgDuration = averageDuration.getValue();
            map.put(STRINGS[85], keyAsString);
            if (Double.isNaN(avgDuration) || Double.isInfinite(avgDuration)) {
                map.put(STRINGS[57], 0.0); 
            } else {
                avgDuration = Math.round(avgDuration * 100.0) / 100.0;
                map.put(STRINGS[75], avgDuration);
            }
            results.add(map);
        }

        // Retrieve the overall average session duration from the response.
        Avg averageDurationAggregation = response.getAggregations().get(STRINGS[81]);

        double averageSessionDuration = averageDurationAggregation.getValue();
        if (Double.isNaN(averageSessionDuration) || Double.isInfinite(averageSessionDuration)) {
            averageSessionDuration = 0.0; 
        }
        averageSessionDuration = Math.round(averageSessionDuration * 100.0) / 100.0;
        Map<String, Object> map = new HashMap<>();
        map.put(STRINGS[45], results);
        map.put(STRINGS[53], averageSessionDuration);
        return Response.ok().entity(map).build();
    }

    /**
     * API endpoint to get click data based on position.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the click data based on position.
     */
    @POST
    @Path("/clicks-by-position")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getClicksByPosition(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.termQuery(STRINGS[14], STRINGS[72]))
                .filter(QueryBuilders.termQuery(STRINGS[96], STRINGS[16]));
        
        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }

        TermsAggregationBuilder ab = AggregationBuilders.terms(STRINGS[86]).field(STRINGS[8]).size(10).order(BucketOrder.key(true));
        // Build the search request body
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(ab);
        SearchResponse response = rc.search(sb, STRINGS[61]);
        ParsedLongTerms positionAggregation = response.getAggregations().get(STRINGS[34]);

        // Retrieve the click data based on position.
        List<Map<String, Object>> results = new ArrayList<>();
        for (Terms.Bucket bucket : positionAggregation.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            Number position = (Number) bucket.getKey();
            long estimatedClicks = bucket.getDocCount();
            map.put(STRINGS[8], position.toString());
            map.put(STRINGS[7], estimatedClicks);
            results.add(map);
        }
        Map<String, Object> map = new HashMap<>();
        map.put(STRINGS[13], results);
        return Response.ok().entity(map).build();
    }

    /**
     * API endpoint to get the most recommended items based on recommendation IDs.
     * @param request RecommendationAnalyticsRequest containing start date, end date, and optional collection(s).
     * @return Response with HTTP 200 status and the ranked list of recommendation IDs with their impressions and clicks.
     */
    @POST
    @Path("/most-recommended")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getMostRecommended(RecommendationAnalyticsRequest request) {
        // Create a BoolQueryBuilder to construct the query with filters based on the request parameters.
        BoolQueryBuilder bq = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[79]).gte(request.getStartDate()).lte(request.getEndDate()))
                .filter(QueryBuilders.termsQuery(STRINGS[96], List.of(STRINGS[18], STRINGS[16])));
     
        // Add filter for collections if provided in the request.
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            bq.filter(QueryBuilders.termsQuery(STRINGS[62], request.getCollection()));
        }
        TermsAggregationBuilder builder = AggregationBuilders.terms(STRINGS[36])
                .field(STRINGS[10])
                .size(100)
                .order(BucketOrder.aggregation(STRINGS[43], false))
                .subAggregation(AggregationBuilders.filter(STRINGS[23], QueryBuilders.termQuery(STRINGS[96], STRINGS[83])))
                .subAggregation(AggregationBuilders.filter(STRINGS[30], QueryBuilders.termQuery(STRINGS[96], STRINGS[16])))
                .subAggregation(AggregationBuilders.filter(STRINGS[40], QueryBuilders.termQuery(STRINGS[96], STRINGS[16]))
                        .subAggregation(AggregationBuilders.terms(STRINGS[68]).field(STRINGS[24]).size(10).order(BucketOrder.count(false))));
        // Build the search request body
        SearchSourceBuilder sb = new SearchSourceBuilder().query(bq).size(0);
        sb.aggregation(builder);
        SearchResponse response = rc.search(sb, STRINGS[61]);
        ParsedStringTerms recommendationType = response.getAggregations().get(STRINGS[17]);
        List<Map<String, Object>> map = new ArrayList<>();

        int rank = 1;
        for (Terms.Bucket br : recommendationType.getBuckets()) {
            Map<String, Object> bmap = new HashMap<>();
            String key = (String) br.getKeyAsString();
            long impressions = ((Filter) br.getAggregations().get(STRINGS[23])).getDocCount();
            long click = ((Filter) br.getAggregations().get(STRINGS[7])).getDocCount();
            String collection = STRINGS[27];
            long conversion = ((Filter) br.getAggregations().get(STRINGS[15])).getDocCount();
            if (conversion > 0) {
                ParsedLongTerms conversios = ((Filter) br.getAggregations().get(STRINGS[15])).getAggregations().get(STRINGS[42]);
                if (!conversios.getBuckets().isEmpty()) {
                    int collectionKey = ((Number) ((Terms.Bucket) conversios.getBuckets().get(0)).getKey()).intValue();
                    collection = ordinalSuffix(collectionKey);
                }
            }
            bmap.put(STRINGS[29], rank++);
            bmap.put(STRINGS[54], key);
            bmap.put(STRINGS[33], impressions);
            bmap.put(STRINGS[7], click);
            bmap.put(STRINGS[2], collection);
            if (impressions > 0) {
                map.add(bmap);
            }
        }
        Map<String, Object> m = new HashMap<>();
        m.put(STRINGS[95], map);
        return Response.ok().entity(m).build();
    }

    /**
     * Helper method to get the ordinal suffix for a given number.
     * @param num The number to get the ordinal suffix for.
     * @return The number followed by its ordinal suffix.
     */
    private String ordinalSuffix(int num) {
        String numAsString = "";
        if (num % 100 >= 11 && num % 100 <= 13) {
            numAsString = num + STRINGS[84];
        } else {
            switch (num % 10) {
                case 1:
                    numAsString = num + STRINGS[73];
                    break;
                case 2:
                    numAsString = num + STRINGS[38];
                    break;
                case 3:
                    numAsString = num + STRINGS[65];
                    break;
                default:
                    numAsString = num + STRINGS[26];
                    break;
            }
        }
        return numAsString;
    }

    /**
     * API endpoint to track recommendation events.
     * @param request RecommendationAnalyticsRequest containing event data.
     * @return Response with HTTP 200 status and a confirmation message upon successful tracking,
     *         or HTTP 500 with an error message if tracking fails.
     */
    @POST
    @Path("/track-event")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response trackRecommendationEvent(RecommendationAnalyticsRequest request) {
        // Create a map to store event data from the request
        try {
            Map<String, Object> analytics = new HashMap<>();
            analytics.put(STRINGS[14], STRINGS[72]);
            analytics.put(STRINGS[96], request.getEventType());
            analytics.put(STRINGS[12], request.getSessionId());
            analytics.put(STRINGS[4], request.getRecommendationId());
            analytics.put(STRINGS[8], request.getPosition());
            analytics.put(STRINGS[91], request.getRecommendationType());
            analytics.put(STRINGS[62], 
            	    (request.getCollection() != null && !request.getCollection().isEmpty()) ? 
            	    request.getCollection().get(0) : null);


            analytics.put(STRINGS[31], request.getQuery());
            analytics.put(STRINGS[54], request.getUrl());
            analytics.put(STRINGS[79], System.currentTimeMillis());
            // Generate a unique ID for the document
            String id = UUID.randomUUID().toString();
            analytics.put(STRINGS[88], id);
            XContentBuilder builder = XContentFactory.jsonBuilder();
            builder.startObject();
            for (Map.Entry<String, Object> data : analytics.entrySet()) {
                try {
                    builder.field(data.getKey(), data.getValue());
                } catch (Exception e) {
                    throw e;
                }
            }
            builder.endObject();
            // Index the document in the recommendation analytics index
            rc.indexDocument(STRINGS[61], id, builder);

            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[60], STRINGS[74]);
            map.put(STRINGS[21], STRINGS[9]);
            return Response.ok().entity(map).build();
        } catch (Exception  e) {
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[93], STRINGS[77]);
            map.put(STRINGS[69], STRINGS[66] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(map).build();
        }
    }
    
    /**
     * API endpoint for deleting analytics recommendations based on a date range.
     * @param analyticspurgeitem AnalyticsPurgeItem containing start date & end date.
     * @return Response with HTTP 200 status upon successful deletion.
     * @throws DalteRiaException If an error occurs during the deletion process.
     */
    @DELETE
    @Path("/purge")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response purgeRecommendationAnalytics(AnalyticsPurgeItem analyticspurgeitem) throws DalteRiaException {
        final String pattern = STRINGS[87];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Date sdate = simpleDateFormat.parse(analyticspurgeitem.getStartDate());
            // Create a DateTime object representing the start date with the default time zone.
            DateTime startDate = new DateTime(sdate).withZone(DateTimeZone.getDefault());
            Date edate = simpleDateFormat.parse(analyticspurgeitem.getEndDate());

            // Create a DateTime object representing the end date with the default time zone and additional time values.
            DateTime endDate = new DateTime(edate).withZone(DateTimeZone.getDefault()).plusHours(23).plusMinutes(59).plusSeconds(59);

            BoolQueryBuilder builder = QueryBuilders.boolQuery();
            // Add a range query to the filter for purge items within the specified date range.
            builder.must(QueryBuilders.rangeQuery(STRINGS[79]).from(startDate.toString()).to(endDate.toString()).includeLower(true).includeUpper(false));

            ElasticRestClient.getInstance().deleteByQuery(builder, STRINGS[61]);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new DalteRiaException(STRINGS[52]);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DalteRiaException(STRINGS[63] + e.getMessage());
        }
        CommonResponse response = new CommonResponse(200, STRINGS[11], true);
        return Response.ok().entity(response).build();

    }
}
