/*
 * Serves chatbot analytics over HTTP: each POST endpoint turns an AnalyticsRequest into an
 * OpenSearch query, usually a size-0 aggregation search, and reshapes the result into JSON-ready
 * maps or lists. Most endpoints first build a bool filter bounding one date field by the request's
 * start and end dates, and some then add a terms filter on the requested chatbot names. Engagement
 * time comes from a chain of searches: getDurationForChatbotname or getDurationTotal collects
 * distinct values from hits and calls getDuration once per value, summing the results. Field
 * names, index names, scripts, aggregation names and response keys all come from stringTable,
 * which the static initializer fills before it assigns the shared searchClient. Many loops read
 * JourneyEvent.getStrings() first and stop after the first item when it returns null, so
 * JourneyEvent's shared static state controls how much each response holds.
 */
package com.dalteria.analytics;

import com.dalteria.analytics.CustomerJourneyService.JourneyEvent;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.searchai.chatbot.ChatBotConstants;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.script.Script;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.Cardinality;
import org.opensearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.aggregations.metrics.SumAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Every endpoint under this root path is a POST that consumes and produces JSON and is marked
 * PermitAll. Each one reads its own inputs from the AnalyticsRequest body.
 */
@Path("/v1/chatbot-analytics")
public class AnalyticsChatBotResource {

    /**
     * The logger name is read from stringTable when the instance is built. The static initializer
     * has already finished by then, so the table is filled.
     */
    private final SBLogger logger = LogManager.getLogger(stringTable[55]);
    /**
     * Set once, at the end of the static initializer, after every string is stored. All methods
     * use it except getChatBotCountforOverview, which fetches its own client from the factory.
     */
    private static final SearchClient searchClient;

    @POST
    @Path("/chatbot-names")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getChatbotNameResponse(AnalyticsRequest data) {

        // size(0) skips hits, so only the aggregation comes back. The bucket cap of 10000 bounds
        // how many distinct names can be listed.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .aggregation(AggregationBuilders.terms(stringTable[66])
                        .field(stringTable[66])
                        .size(10000));

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);
        // Read before the loop. When it is null, only the first bucket's key is added.
        String[] stringArray = JourneyEvent.getStrings();

        // The cast expects the string-terms result that a keyword field produces. A field of
        // another type parses to a different class and fails here with ClassCastException.
        List<? extends Terms.Bucket> buckets = ((ParsedStringTerms) response.getAggregations().get(stringTable[66])).getBuckets();
        List<String> chatbotNames = new ArrayList<>();
        for (Terms.Bucket bucket : buckets) {
            chatbotNames.add(bucket.getKeyAsString());
            if (stringArray == null) {
                break;
            }
        }

        Map<String, List<String>> responseBodyMap = new HashMap<String, List<String>>();
        responseBodyMap.put(stringTable[24], chatbotNames);

        return Response.ok().entity(responseBodyMap).build();
    }

    @POST
    @Path("/chatbot-user-engagement")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getChatbotStats(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        SearchRequest searchRequest = new SearchRequest(stringTable[0]);
        // rangeQuery with gte and lte makes both date bounds inclusive. The filter context adds no
        // scoring.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[23])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));
        // The terms aggregation keeps the 50 busiest names. Under it, two cardinality aggregations
        // count distinct conversation and message ids, which OpenSearch approximates for large
        // sets, and two script sums each add up a per-document value.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(AggregationBuilders.terms(stringTable[14])
                        .field(ChatBotConstants.FIELDS.chatbotname.toString())
                        .size(50)
                        .subAggregation(AggregationBuilders.cardinality(stringTable[15]).field(ChatBotConstants.FIELDS.conversation_id.toString()))
                        .subAggregation(AggregationBuilders.cardinality(stringTable[60]).field(ChatBotConstants.FIELDS.message_id.toString()))
                        .subAggregation(AggregationBuilders.sum(stringTable[12]).script(new Script(stringTable[20])))
                        .subAggregation(AggregationBuilders.sum(stringTable[41]).script(new Script(stringTable[26]))));
        searchRequest.source(searchSourceBuilder);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);
        // Aggregations are read back by name. The lookup name must equal the name given on the
        // builder, or get returns null and the next dereference fails.
        Terms terms = (Terms) response.getAggregations().get((stringTable[8]));

        List<ChatBotItem> chatBotItemList = new ArrayList<>();

        for (Terms.Bucket bucket : terms.getBuckets()) {
            String name = bucket.getKeyAsString();
            // Runs one extra search for this name, then one more search per distinct value it
            // finds. The cost of this endpoint grows with the number of buckets times those
            // values.
            long engagementTime = getDurationForChatbotname(data, name);
            long conversationCount = ((Cardinality) bucket.getAggregations().get(stringTable[2])).getValue();
            long messageCount = ((Cardinality) bucket.getAggregations().get(stringTable[42])).getValue();
            Sum upvotes = bucket.getAggregations().get(stringTable[51]);
            Sum downvotes = bucket.getAggregations().get(stringTable[57]);
            // Sum values are doubles, and the cast truncates toward zero: a sum of 3.9 becomes 3.
            long hits = (long) upvotes.getValue();
            long misses = (long) downvotes.getValue();
            chatBotItemList.add(new ChatBotItem(name, conversationCount, messageCount, engagementTime, hits, misses));
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(chatBotItemList).build();

    }

    @POST
    @Path("/chatbot-overview")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getChatBotCountforOverview(AnalyticsRequest data) {
        // This local client hides the static field for the rest of this method only.
        // getDurationTotal, called below, still uses the static one.
        SearchClient searchClient = SearchClientFactory.getClient();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));
        // The result is discarded here, so no loop in this method depends on it.
        JourneyEvent.getStrings();

        // The four aggregations sit at top level, not under a terms bucket, so each yields a
        // single value over every document that matches the date filter.
        CardinalityAggregationBuilder conversationCountAggregation = AggregationBuilders
                .cardinality(stringTable[2])
                .field(ChatBotConstants.FIELDS.conversation_id.toString());

        CardinalityAggregationBuilder messagesCountAggregation = AggregationBuilders
                .cardinality(stringTable[42])
                .field(ChatBotConstants.FIELDS.message_id.toString());

        SumAggregationBuilder upvotesCountAggegation = AggregationBuilders
                .sum(stringTable[51])
                .script(new Script(stringTable[62]));

        SumAggregationBuilder downVotesCountAggregation = AggregationBuilders
                .sum(stringTable[57])
                .script(new Script(stringTable[5]));

        // size(0) means only these four aggregations return. Their names must match the names used
        // in the get calls below.
        SearchSourceBuilder aggregations = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(conversationCountAggregation)
                .aggregation(messagesCountAggregation)
                .aggregation(upvotesCountAggegation)
                .aggregation(downVotesCountAggregation);

        SearchResponse response = searchClient.search(aggregations, stringTable[37]);

        long conversationCount = ((Cardinality) response.getAggregations().get(stringTable[2])).getValue();
        long messageCount = ((Cardinality) response.getAggregations().get(stringTable[42])).getValue();
        long hits = (long) ((Sum) response.getAggregations().get(stringTable[51])).getValue();
        long misses = (long) ((Sum) response.getAggregations().get(stringTable[57])).getValue();
        // Starts its own search plus one getDuration search per distinct value found. The overview
        // response therefore waits on all of those searches.
        long engagementTime = getDurationTotal(data);

        Map<String, Object> responseBodyMap = new HashMap<>();
        // The conversation and message counts reuse their aggregation names as response keys. The
        // vote and engagement entries use separate keys.
        responseBodyMap.put(stringTable[2], conversationCount);
        responseBodyMap.put(stringTable[42], messageCount);
        responseBodyMap.put(stringTable[44], hits);
        responseBodyMap.put(stringTable[63], misses);
        responseBodyMap.put(stringTable[1], engagementTime);

        Response finalResponse = Response.ok().entity(responseBodyMap).build();
        // This runs after the response entity is built, so it cannot change this response. It only
        // changes what later calls to JourneyEvent.getStrings() observe.
        if (SBLogger.getStrings() == null) {
            JourneyEvent.setStrings(new String[4]);
        }
        return finalResponse;
    }

    @POST
    @Path("/chatbot-filter")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getChatbotFilter(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        // A terms filter is added only when the name list is non-null and non-empty, so an empty
        // list means all chatbots. When getStrings() returns null the block is entered even with a
        // null list, and isEmpty() then throws NullPointerException.
        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                // The terms query matches any one of the listed names, acting as an OR within this
                // single filter clause.
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        CardinalityAggregationBuilder conversationCountAggregation = AggregationBuilders
                .cardinality(stringTable[2])
                .field(ChatBotConstants.FIELDS.conversation_id.toString());

        CardinalityAggregationBuilder messagesCountAggregation = AggregationBuilders
                .cardinality(stringTable[42])
                .field(ChatBotConstants.FIELDS.message_id.toString());

        SumAggregationBuilder upvotesCountAggegation = AggregationBuilders
                .sum(stringTable[51])
                .script(new Script(stringTable[62]));

        SumAggregationBuilder downVotesCountAggregation = AggregationBuilders
                .sum(stringTable[57])
                .script(new Script(stringTable[5]));

        // These aggregations run over whatever the bool query matches. Adding the name filter
        // above narrows all four values together.
        SearchSourceBuilder aggregations = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(conversationCountAggregation)
                .aggregation(messagesCountAggregation)
                .aggregation(upvotesCountAggegation)
                .aggregation(downVotesCountAggregation);

        SearchResponse response = searchClient.search(aggregations, stringTable[37]);

        long conversationCount = ((Cardinality) response.getAggregations().get(stringTable[2])).getValue();
        long messageCount = ((Cardinality) response.getAggregations().get(stringTable[42])).getValue();
        long hits = (long) ((Sum) response.getAggregations().get(stringTable[51])).getValue();
        long misses = (long) ((Sum) response.getAggregations().get(stringTable[57])).getValue();

        Map<String, Object> responseBodyMap = new HashMap<>();
        responseBodyMap.put(stringTable[2], conversationCount);
        responseBodyMap.put(stringTable[42], messageCount);
        responseBodyMap.put(stringTable[64], hits);
        responseBodyMap.put(stringTable[48], misses);

        Response finalResponse = Response.ok().entity(responseBodyMap).build();
        return finalResponse;
    }

    @POST
    @Path("/conversations-card")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getConversations(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        // Same name-filter rule as in getChatbotFilter: filtering applies only for a non-empty
        // list, and a null list with null getStrings() throws at isEmpty().
        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        // Day buckets on the date field, with keys formatted by the stringTable[38] pattern.
        // minDocCount(0) fills empty days between the first and last matching day with zero
        // counts. Days outside that span get no bucket, because no extended bounds are set.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders
                .dateHistogram(stringTable[6])
                .field(stringTable[61])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(stringTable[38])
                .minDocCount(0);

        // The cardinality is computed inside each day bucket. A conversation that spans two days
        // is therefore counted once on each day.
        aggregationBuilder
                .subAggregation(
                        AggregationBuilders
                                .cardinality(stringTable[2])
                                .field(ChatBotConstants.FIELDS.conversation_id.toString()));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(aggregationBuilder);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);

        Histogram histogram = (Histogram) response.getAggregations().get(stringTable[27]);

        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        // Buckets come in ascending date order, so the list is chronological. A null getStrings()
        // keeps only the first day.
        for (Histogram.Bucket bucket : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String date = bucket.getKeyAsString();
            long conversations = ((Cardinality) bucket.getAggregations().get(stringTable[2])).getValue();
            map.put(stringTable[29], date);
            map.put(stringTable[19], conversations);
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    @POST
    @Path("/messages-card")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getMessages(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        // Both bounds of the date filter are inclusive. Because minDocCount is 0, days with no
        // messages inside the matched span appear with a zero count.
        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders
                .dateHistogram(stringTable[30])
                .field(stringTable[61])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(stringTable[7])
                .minDocCount(0);

        aggregationBuilder
                .subAggregation(
                        AggregationBuilders
                                .cardinality(stringTable[42])
                                .field(ChatBotConstants.FIELDS.message_id.toString()));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(aggregationBuilder);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);

        Histogram histogram = (Histogram) response.getAggregations().get(stringTable[36]);

        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        for (Histogram.Bucket bucket : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String date = bucket.getKeyAsString();
            // The per-day count goes under stringTable[11], the same response key that the upvote
            // and downvote cards use for their values.
            long messages = ((Cardinality) bucket.getAggregations().get(stringTable[42])).getValue();
            map.put(stringTable[39], date);
            map.put(stringTable[11], messages);
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    @POST
    @Path("/upvotes-card")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getUpvotes(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders
                .dateHistogram(stringTable[50])
                .field(stringTable[61])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(stringTable[7])
                .minDocCount(0);

        // A script sum with no field runs the script on every matching document in the day bucket
        // and adds the results. A day with no documents sums to 0.
        aggregationBuilder
                .subAggregation(
                        AggregationBuilders
                                .sum(stringTable[65])
                                .script(new Script(stringTable[62])));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(aggregationBuilder);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);
        Histogram histogram = (Histogram) response.getAggregations().get(stringTable[32]);

        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        for (Histogram.Bucket bucket : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String date = bucket.getKeyAsString();
            // The double sum is truncated to long, as in the other vote calculations.
            long upvotes = (long) ((Sum) bucket.getAggregations().get(stringTable[28])).getValue();
            map.put(stringTable[43], date);
            map.put(stringTable[11], upvotes);
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    @POST
    @Path("/downvotes-card")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getDownvotes(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders
                .dateHistogram(stringTable[58])
                .field(stringTable[61])
                .calendarInterval(DateHistogramInterval.DAY)
                .format(stringTable[7])
                .minDocCount(0);

        // The sub-aggregation name here must match the name read back in the loop below, or each
        // bucket lookup returns null.
        aggregationBuilder
                .subAggregation(
                        AggregationBuilders
                                .sum(stringTable[49])
                                .script(new Script(stringTable[5])));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(aggregationBuilder);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);

        Histogram histogram = (Histogram) response.getAggregations().get(stringTable[13]);

        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        for (Histogram.Bucket bucket : histogram.getBuckets()) {
            Map<String, Object> map = new HashMap<>();

            String date = bucket.getKeyAsString();
            long downvotes = (long) ((Sum) bucket.getAggregations().get(stringTable[33])).getValue();
            map.put(stringTable[25], date);
            map.put(stringTable[11], downvotes);
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    @POST
    @Path("/chatbot-actions")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getChatbotActions(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        // must puts the term match in scoring context. Either way, documents without that exact
        // value are excluded.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()))
                .must(QueryBuilders.termQuery(stringTable[9], stringTable[34]));

        // This branch checks the collection list, but the terms values it adds on stringTable[59]
        // come from getChatbotName(). A null collection list with null getStrings() throws at
        // isEmpty().
        List<?> collections = data.getCollection();
        if (stringArray == null || collections != null) {
            if (stringArray != null) {
                collections = data.getCollection();
            }
            if (!collections.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[59], data.getChatbotName()));
            }
        }

        // No size is set, so the search returns OpenSearch's default page of 10 hits. The
        // fetchSource include list trims each returned source to the five named fields.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .fetchSource(new String[]{stringTable[56],
                        stringTable[35],
                        stringTable[45],
                        stringTable[21],
                        stringTable[47]
                }, null);

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[54]);

        SearchHits hits = response.getHits();

        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        // Each hit's trimmed source map is passed through unchanged, so the keys are whatever
        // stored fields matched the include list.
        for (SearchHit hit : hits) {
            Map<String, Object> map = hit.getSourceAsMap();
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    @POST
    @Path("/chatbot-insights")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response getScoreCard(AnalyticsRequest data) {
        String[] stringArray = JourneyEvent.getStrings();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        // Same filter rule as the card endpoints: an empty list scores every chatbot that has data
        // in range.
        List<?> chatbotNames = data.getChatbotName();
        if (stringArray == null || chatbotNames != null) {
            if (stringArray != null) {
                chatbotNames = data.getChatbotName();
            }
            if (!chatbotNames.isEmpty()) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(stringTable[66], data.getChatbotName()));
            }
        }

        // Same per-name breakdown as getChatbotStats, here with the overview's vote scripts. It
        // also includes a max aggregation over the created field.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(boolQueryBuilder)
                .size(0)
                .aggregation(AggregationBuilders.terms(stringTable[8])
                        .field(ChatBotConstants.FIELDS.chatbotname.toString())
                        .size(50)
                        .subAggregation(AggregationBuilders.cardinality(stringTable[2]).field(ChatBotConstants.FIELDS.conversation_id.toString()))
                        .subAggregation(AggregationBuilders.cardinality(stringTable[42]).field(ChatBotConstants.FIELDS.message_id.toString()))
                        .subAggregation(AggregationBuilders.max(stringTable[52]).field(ChatBotConstants.FIELDS.created.toString()))
                        .subAggregation(AggregationBuilders.sum(stringTable[51]).script(new Script(stringTable[62])))
                        .subAggregation(AggregationBuilders.sum(stringTable[57]).script(new Script(stringTable[5]))));

        SearchResponse response = searchClient.search(searchSourceBuilder, stringTable[37]);
        Terms terms = (Terms) response.getAggregations().get(stringTable[8]);
        List<Map<String, Object>> responseBodyMap = new ArrayList<>();
        for (Terms.Bucket bucket : terms.getBuckets()) {
            Map<String, Object> map = new HashMap<>();
            String chatbotName = bucket.getKeyAsString();
            // One extra chain of searches runs per bucket, as in getChatbotStats, so a response
            // with many names triggers many searches.
            long engagementTime = getDurationForChatbotname(data, chatbotName);
            long conversationCount = ((Cardinality) bucket.getAggregations().get(stringTable[2])).getValue();
            long messagesCount = ((Cardinality) bucket.getAggregations().get(stringTable[42])).getValue();
            Sum sumOfUpvotes = bucket.getAggregations().get(stringTable[51]);
            Sum sumOfDownvotes = bucket.getAggregations().get(stringTable[57]);
            long upVotes = (long) sumOfUpvotes.getValue();
            long downVotes = (long) sumOfDownvotes.getValue();
            // Long integer math, evaluated left to right. For example, 12 up, 2 down, 250
            // conversations, 1800 messages and engagementTime 330000 give 10 + 1250/100 (12) +
            // 1800/100 (18) + 2*(330000/60000 = 5) (10) = 50. Net votes can be negative and pull
            // the score below zero.
            long score = (upVotes - downVotes) + (5 * (conversationCount) / 100) + (1 * (messagesCount) / 100) + (2 * (engagementTime / 60000));
            map.put(stringTable[46], chatbotName);
            map.put(stringTable[17], score);
            responseBodyMap.add(map);
            if (stringArray == null) {
                break;
            }
        }
        return Response.ok().entity(responseBodyMap).build();

    }

    /**
     * Looks up documents whose _id equals sessionId and sums the numeric field stringTable[53]
     * across them. At most one document per index carries that id, and when nothing matches the
     * sum is 0.
     */
    public long getDuration(String sessionId) {

        SearchRequest searchRequest = new SearchRequest();
        // Only one source field is requested, but just the aggregation result is read below.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().fetchSource(new String[]{stringTable[31]}, null);
        searchSourceBuilder.query(QueryBuilders.idsQuery().addIds(sessionId));
        searchSourceBuilder.aggregation(AggregationBuilders.sum((stringTable[4])).field(stringTable[53]));
        searchRequest.indices(stringTable[37]).source(searchSourceBuilder);
        SearchResponse response = null;

        try {
            // Goes through the underlying high-level client directly instead of the wrapper's
            // search method, so the request object built above is the one sent.
            response = searchClient.getClient().search(searchRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            // The exception itself is neither logged nor rethrown. response stays null, and the
            // next statement then throws NullPointerException to the caller.
            logger.error(stringTable[22]);

        }

        long sum = (long) ((Sum) response.getAggregations().get(stringTable[4])).getValue();
        return sum;
    }


    /**
     * Sums getDuration over the distinct values of field stringTable[10] taken from date-filtered
     * hits where stringTable[16] equals name. Both getScoreCard and getChatbotStats call it once
     * per chatbot bucket.
     */
    public long getDurationForChatbotname(AnalyticsRequest data, String name) {
        BoolQueryBuilder boolQueryBuilder1;
        SearchSourceBuilder boolQueryBuilder = new SearchSourceBuilder();
        boolQueryBuilder1 = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(stringTable[61])
                .gte(data.getStartDate())
                .lte(data.getEndDate()));

        // termsQuery with a single value acts as an exact match on that one name.
        boolQueryBuilder1.filter(QueryBuilders.termsQuery(stringTable[16], name));
        boolQueryBuilder.query(boolQueryBuilder1);
        boolQueryBuilder.fetchSource(new String[]{stringTable[10]}, null);
        String[] stringArray = JourneyEvent.getStrings();
        // No size is set, so only OpenSearch's default of 10 hits is read. Values that appear only
        // in later hits do not count toward the sum.
        SearchResponse response = searchClient.search(boolQueryBuilder, stringTable[37]);

        // The LinkedHashSet drops repeats and keeps first-seen order. For example, hits yielding
        // x, x, y give {x, y}, so getDuration runs twice, not three times.
        Set<String> str1 = new LinkedHashSet<>();

        for (SearchHit hit : response.getHits()) {
            Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            // values().toString() renders the trimmed source map's values in collection form, such
            // as "[v]" for one field. replaceAll then treats stringTable[3] as a regex and strips
            // every match, and the remaining text is used as a document id.
            str1.add(sourceAsMap.values().toString().replaceAll(stringTable[3], ""));

            if (stringArray == null) {
                break;
            }
        }
        long sum = 0L;
        Iterator iterator = str1.iterator();

        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            // Each getDuration call is a separate search, and a failing one throws out of this
            // loop. The sum has no overflow check.
            sum += getDuration(s);
            if (stringArray == null) {
                break;
            }
        }
        return sum;
    }

    /**
     * Same scheme as getDurationForChatbotname without the name filter. It takes field
     * stringTable[18] and regex stringTable[40], so it covers every chatbot's hits in the date
     * range, still limited to the default first page.
     */
    public long getDurationTotal(AnalyticsRequest data) {
        BoolQueryBuilder boolQueryBuilder1 = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(stringTable[61])
                        .gte(data.getStartDate())
                        .lte(data.getEndDate()));
        String[] stringArray = JourneyEvent.getStrings();
        SearchSourceBuilder boolQueryBuilder = new SearchSourceBuilder().query(boolQueryBuilder1)
                .fetchSource(new String[]{stringTable[18]}, null);
        SearchResponse response = searchClient.search(boolQueryBuilder, stringTable[37]);

        Set<String> str1 = new LinkedHashSet<>();
        for (SearchHit hit : response.getHits()) {
            Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            // The rendered values string, with regex stringTable[40] matches removed, becomes the
            // id passed to getDuration. Identical ids from different hits are summed only once.
            str1.add(sourceAsMap.values().toString().replaceAll(stringTable[40], ""));
            if (stringArray == null) {
                break;
            }

        }
        long sum = 0L;
        Iterator iterator = str1.iterator();
        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            sum += getDuration(s);
            if (stringArray == null) {
                break;
            }
        }
        return sum;
    }

    /**
     * Filled only by the static initializer below, with 67 slots matching the highest index 66
     * used above. Every query and response key in the class depends on it.
     */
    private static final String[] stringTable;

    // Decodes the encoded string table, then initializes the shared search client.
    static {
        // Fragments are stored in the order they are produced, so each position in the array is
        // fixed by the order of the source data.
        String[] strings = new String[67];
        int stringNum = 0;
        String s = "";
        int sLength = s.length();
        // The first fragment's length is fixed. After that, the character immediately following
        // each fragment gives the next fragment's length (see the charAt calls below).
        int keyLength = 8;
        int fo = -1;
        outer:
        while (true) {
            // First-pass key. The second pass switches it to 4 before processing its fragments.
            int temp = 99;
            fo++;
            String fragment = s.substring(fo, fo + keyLength);
            int useTemp = -1;
            while (true) {
                char[] fst = fragment.toCharArray();
                for (int i = 0; i < fst.length; i++) {
                    int mask;
                    // The per-character mask cycles through seven constants by position mod 7.
                    // Each is XORed with the pass key before being applied to the character.
                    switch (i % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 59;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        case 4:
                            mask = 34;
                            break;
                        case 5:
                            mask = 33;
                            break;
                        default:
                            mask = 29;
                            break;
                    }
                    fst[i] = (char) (fst[i] ^ (temp ^ mask));
                }

                // intern() makes each produced string share the JVM's canonical instance.
                String str1 = new String(fst).intern();
                // useTemp is -1 during the first pass, so the default branch runs. The second pass
                // sets it to 0, so case 0 handles every later fragment.
                switch (useTemp) {
                    case 0:
                        strings[stringNum++] = str1;
                        fo = fo + keyLength;
                        if (fo < sLength) {
                            // A char is used directly as an int length. Falling out of the switch
                            // here leads to the second-pass setup below, which keeps the loop in
                            // the second pass.
                            keyLength = s.charAt(fo);
                            break;
                        }
                        // The table and the client are assigned only after the last fragment is
                        // stored. An exception earlier in this block fails class initialization,
                        // and the class stays unusable.
                        stringTable = strings;
                        searchClient = SearchClientFactory.getClient();
                        break outer;
                    default:
                        strings[stringNum++] = str1;
                        fo = fo + keyLength;
                        if (fo < sLength) {
                            // continue outer restarts with the first-pass key. The fo++ at the top
                            // of the outer loop skips past the length character just read.
                            keyLength = s.charAt(fo);
                            continue outer;
                        }
                        // When the first source runs out, the second source takes over with a
                        // fixed first length of 7. fo starts at -1 so that the fo++ below lands on
                        // index 0.
                        s = "";
                        sLength = s.length();
                        keyLength = 7;
                        fo = -1;
                        break;
                }
                // Setup shared by the switch from first to second pass and by each later
                // second-pass fragment: it sets the key, skips the length character and slices the
                // next fragment.
                temp = 4;
                fo++;
                fragment = s.substring(fo, fo + keyLength);
                useTemp = 0;
            }
        }
    }
}
