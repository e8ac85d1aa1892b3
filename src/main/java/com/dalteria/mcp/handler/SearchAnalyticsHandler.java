/*
 * Answers search-analytics requests through one registered tool. execute checks the tool name, and
 * dispatchOperation routes on an operation argument to a query method. Each query method gets a
 * client from SearchClientFactory, checks that its target index exists, runs a size-0 aggregation
 * search and copies the buckets into a JSON result. Three shared helpers cover term buckets with
 * top-hit and sum sub-aggregations, daily document-count histograms, and daily histograms of a
 * summed field; a delete operation removes a validated date range from three indices. Every index
 * name, field name, result key and message is read from the string table built at class load.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Tool handler for search analytics: term aggregations, daily histograms
 * and deletion of analytics data by date range.
 */
public class SearchAnalyticsHandler extends BaseToolHandler {

    /**
     * Index read by the category, top-term, zero-result and document-count histogram queries and
     * included in the date-range delete; set from the string table in the static block.
     */
    private static final String PRIMARY_INDEX;
    /**
     * Index read by aggregateSearchTerms and aggregateDailyHistogram.
     */
    private static final String SECONDARY_INDEX;
    /**
     * Table of 134 slots filled once at class load; the class reads all its literals by index, so
     * moving a slot changes behavior wherever that index is used.
     */
    private static final String[] STRINGS;

    static {
        // Both passes write into one array: the first pass returns its next free slot, and the
        // second pass starts there, so its strings follow the first pass's strings with no gap.
        String[] strings = new String[134];
        int count = decodeStrings(strings, 0, "", '\t', 110);
        decodeStrings(strings, count, "", 'I', 67);
        STRINGS = strings;
        // These reads must stay after both decode passes and the STRINGS assignment, or they would
        // see unfilled slots.
        SECONDARY_INDEX = STRINGS[65];
        PRIMARY_INDEX = STRINGS[64];
    }

    /**
     * Decodes length-prefixed chunks of the packed data into the string table,
     * starting at the given slot, and returns the next free slot.
     */
    private static int decodeStrings(String[] strings, int count, String data, int chunkLength, int key) {
        // Each loop turn turns one chunk into one table entry; only the first chunk length comes
        // from the caller, and each later length is read from the data just before its chunk.
        int length = data.length();
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven constants by character position within the chunk,
                // so index 7 uses the same mask as index 0, and index 8 the same as index 1.
                switch (index % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                // Each character is XORed with key XOR mask; the key is fixed for the whole call,
                // so only the position-based mask varies across a chunk.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Post-increment writes into the current slot and advances the counter, which becomes
            // the return value.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            // Returns once the position reaches or passes the data length, so the count returned
            // is the slot after the last string written.
            if (position >= length) {
                return count;
            }
            // The next chunk length is the numeric value of this single character, and the
            // position then moves past it to the chunk's first character.
            chunkLength = data.charAt(position);
            position++;
        }
    }

    /**
     * Creates a new SearchAnalyticsHandler.
     */
    public SearchAnalyticsHandler() {
        // Hands a table name to BaseToolHandler first, then registers the tool schema, so each new
        // instance registers its tool once.
        super(STRINGS[73]);
        registerSearchTool();
    }

    private void registerSearchTool() {
        // The array lists the required property names, and only STRINGS[105] is required; the
        // other five properties added below are optional.
        ObjectNode inputSchema = McpTool.createSchema(new String[]{STRINGS[105]});

        McpTool.addStringProperty(inputSchema, STRINGS[105], STRINGS[121]);

        McpTool.addStringProperty(inputSchema, STRINGS[21], STRINGS[75]);

        McpTool.addStringProperty(inputSchema, STRINGS[88], STRINGS[12]);

        McpTool.addStringProperty(inputSchema, STRINGS[68], STRINGS[14]);

        // The only integer property in the schema; the other five are strings.
        McpTool.addIntegerProperty(inputSchema, STRINGS[116], STRINGS[16]);

        McpTool.addStringProperty(inputSchema, STRINGS[81], STRINGS[132]);

        registerTool(STRINGS[78], STRINGS[126], inputSchema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // Only a name equal to STRINGS[127] is handled; any other name returns an error result
        // with the name appended instead of throwing.
        if (toolName.equals(STRINGS[127])) {
            return dispatchOperation(args);
        }
        return errorResult(STRINGS[108] + toolName);
    }

    private JsonNode dispatchOperation(JsonNode arguments) throws Exception {
        // The operation is read with getRequiredString, and the comparisons below are exact,
        // case-sensitive equals checks in which the first match wins.
        String operation = getRequiredString(arguments, STRINGS[120]);
        if (operation.equals(STRINGS[30])) {
            return getTopSearches(arguments);
        } else if (operation.equals(STRINGS[100])) {
            return getTopSearchesByCategory(arguments);
        } else if (operation.equals(STRINGS[24])) {
            return getTopSearchesByLocation(arguments);
        } else if (operation.equals(STRINGS[74])) {
            return getZeroResultQueries(arguments);
        } else if (operation.equals(STRINGS[93])) {
            return getTopTerms(arguments);
        } else if (operation.equals(STRINGS[54])) {
            return getStatsCategories(arguments);
        } else if (operation.equals(STRINGS[48])) {
            return getAllSearches(arguments);
        } else if (operation.equals(STRINGS[46])) {
            return getSearchesPerDay(arguments);
        } else if (operation.equals(STRINGS[35])) {
            return getClicksPerDay(arguments);
        } else if (operation.equals(STRINGS[118])) {
            return getNoResultSearchesPerDay(arguments);
        } else if (operation.equals(STRINGS[61])) {
            return getSessionsPerDay(arguments);
        } else if (operation.equals(STRINGS[67])) {
            return rejectOperation(arguments);
        } else if (operation.equals(STRINGS[72])) {
            return deleteByDateRange(arguments);
        }
        // An operation that matches no branch gets an error result with the operation text
        // appended.
        return errorResult(STRINGS[123] + operation);
    }

    /**
     * Lists the distinct values of field STRINGS[21] in PRIMARY_INDEX through one terms
     * aggregation, returning them as an array together with their count.
     */
    private JsonNode getStatsCategories(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            SearchClient client = SearchClientFactory.getClient();

            // A missing index counts as success with an empty array, so callers can treat an
            // absent index as having no data.
            if (!client.hasIndex(PRIMARY_INDEX)) {
                result.put(STRINGS[122], true);
                result.put(STRINGS[63], STRINGS[92]);
                result.set(STRINGS[56], createArray());
                return result;
            }

            // Size 0 asks for no documents, only the aggregation results.
            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .size(0);
            // The bucket limit of 10000 caps how many distinct values can come back in one call.
            searchBuilder.aggregation(AggregationBuilders.terms(STRINGS[3])
                    .field(STRINGS[21]).size(10000));

            SearchResponse response = client.search(searchBuilder, PRIMARY_INDEX);

            ArrayNode categories = createArray();

            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms terms = response.getAggregations()
                        .get(STRINGS[1]);
                if (terms != null) {
                    for (Terms.Bucket bucket : terms.getBuckets()) {
                        categories.add(bucket.getKeyAsString());
                    }
                }
            }

            result.put(STRINGS[122], true);
            result.set(STRINGS[10], categories);
            // The count is the number of entries copied into the array.
            result.put(STRINGS[129], categories.size());

        } catch (Exception e) {
            logger.error(STRINGS[113] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
            result.set(STRINGS[10], createArray());
        }
        return result;
    }

    /**
     * Counts the most frequent values of STRINGS[7] in PRIMARY_INDEX within a date window,
     * optionally limited to one collection.
     */
    private JsonNode getTopTerms(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String collection = getString(arguments, STRINGS[21], null);
            // When absent, start and end come from the base class defaults; both are passed as
            // text to the range query, so they must be in a format the date field accepts.
            String startDate = getString(arguments, STRINGS[88], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[68], getDefaultEndDate());
            // The page size (key STRINGS[45], default 100) sets how many term buckets are
            // returned.
            int pageSize = getInt(arguments, STRINGS[45], 100);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(PRIMARY_INDEX)) {
                result.put(STRINGS[122], true);
                result.put(STRINGS[63], STRINGS[98]);
                result.set(STRINGS[38], createArray());
                return result;
            }

            // The range is inclusive at both ends because it uses gte and lte.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[70])
                            .gte(startDate).lte(endDate));

            // A null or empty collection adds no filter; otherwise a terms filter with that single
            // value is added.
            if (collection != null && !collection.isEmpty()) {
                query.filter(QueryBuilders.termsQuery(STRINGS[21], collection));
            }

            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            searchBuilder.aggregation(AggregationBuilders.terms(STRINGS[131])
                    .field(STRINGS[7]).size(pageSize));

            SearchResponse response = client.search(searchBuilder, PRIMARY_INDEX);

            ArrayNode terms = createArray();
            long totalQueries = 0;

            if (response != null) {
                // The total is the hit count of all matching documents, separate from how many
                // buckets are returned; with size 0 the count is still reported even though no
                // hits are.
                totalQueries = response.getHits().getTotalHits().value;
                if (response.getAggregations() != null) {
                    ParsedStringTerms termsAgg = response.getAggregations()
                            .get(STRINGS[58]);
                    if (termsAgg != null) {
                        // Each bucket becomes an object holding its key and document count, in the
                        // terms aggregation's order, which by default is highest count first.
                        for (Terms.Bucket bucket : termsAgg.getBuckets()) {
                            ObjectNode termNode = mapper.createObjectNode();
                            termNode.put(STRINGS[13], bucket.getKeyAsString());
                            termNode.put(STRINGS[79], bucket.getDocCount());
                            terms.add(termNode);
                        }
                    }
                }
            }

            result.put(STRINGS[122], true);
            result.put(STRINGS[44], totalQueries);
            result.put(STRINGS[125], startDate);
            result.put(STRINGS[84], endDate);
            result.set(STRINGS[38], terms);

        } catch (Exception e) {
            logger.error(STRINGS[87] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
            result.set(STRINGS[38], createArray());
        }
        return result;
    }

    /**
     * Builds the same kind of term report as getTopTerms, but only over documents whose
     * STRINGS[95] value is below 1, and it reads the page size from STRINGS[116].
     */
    private JsonNode getZeroResultQueries(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String collection = getString(arguments, STRINGS[21], null);
            String startDate = getString(arguments, STRINGS[88], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[68], getDefaultEndDate());
            int pageSize = getInt(arguments, STRINGS[116], 100);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(PRIMARY_INDEX)) {
                result.put(STRINGS[122], true);
                result.put(STRINGS[63], STRINGS[98]);
                result.set(STRINGS[38], createArray());
                return result;
            }

            // lt(1) keeps values below 1, so for an integer count it keeps zero (and any negative
            // values); documents without the field do not match a range filter.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[95]).lt(1))
                    .filter(QueryBuilders.rangeQuery(STRINGS[70])
                            .gte(startDate).lte(endDate));

            if (collection != null && !collection.isEmpty()) {
                query.filter(QueryBuilders.termsQuery(STRINGS[21], collection));
            }

            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            // The aggregation is read back below under the same name, STRINGS[58].
            searchBuilder.aggregation(AggregationBuilders.terms(STRINGS[58])
                    .field(STRINGS[119]).size(pageSize));

            SearchResponse response = client.search(searchBuilder, PRIMARY_INDEX);

            ArrayNode queries = createArray();
            long totalZeroResultQueries = 0;

            if (response != null) {
                // This total counts every matching document in the window, not only those in the
                // returned buckets.
                totalZeroResultQueries = response.getHits().getTotalHits().value;
                if (response.getAggregations() != null) {
                    ParsedStringTerms termsAgg = response.getAggregations()
                            .get(STRINGS[58]);
                    if (termsAgg != null) {
                        for (Terms.Bucket bucket : termsAgg.getBuckets()) {
                            ObjectNode queryNode = mapper.createObjectNode();
                            queryNode.put(STRINGS[50], bucket.getKeyAsString());
                            queryNode.put(STRINGS[79], bucket.getDocCount());
                            queries.add(queryNode);
                        }
                    }
                }
            }

            result.put(STRINGS[122], true);
            result.put(STRINGS[6], totalZeroResultQueries);
            result.put(STRINGS[125], startDate);
            result.put(STRINGS[84], endDate);
            result.set(STRINGS[38], queries);

        } catch (Exception e) {
            logger.error(STRINGS[114] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
            result.set(STRINGS[38], createArray());
        }
        return result;
    }

    /**
     * These three wrappers pass different event-type values and operation labels to one shared
     * helper.
     */
    private JsonNode getTopSearches(JsonNode arguments) {
        return aggregateSearchTerms(arguments, STRINGS[91], STRINGS[28]);
    }

    private JsonNode getTopSearchesByCategory(JsonNode arguments) {
        return aggregateSearchTerms(arguments, STRINGS[94], STRINGS[96]);
    }

    private JsonNode getTopSearchesByLocation(JsonNode arguments) {
        return aggregateSearchTerms(arguments, STRINGS[71], STRINGS[83]);
    }

    // ──────────────────────────────────────────────
    //  Shared: bucket by term with top_hits sub-agg
    // ──────────────────────────────────────────────

    private JsonNode aggregateSearchTerms(JsonNode arguments, String eventType, String operation) {
        // Filters SECONDARY_INDEX by date window and exact event type, then builds term buckets on
        // STRINGS[99]. Each bucket carries one top hit with limited source fields and a sum of
        // STRINGS[17], and each output entry holds the key, the sum, and one source field when it
        // is present.
        ObjectNode result = createResult();
        try {
            String collection = getString(arguments, STRINGS[21], null);
            String startDate = getString(arguments, STRINGS[88], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[68], getDefaultEndDate());
            int pageSize = getInt(arguments, STRINGS[116], 100);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(SECONDARY_INDEX)) {
                result.put(STRINGS[122], true);
                result.put(STRINGS[63], STRINGS[53]);
                result.set(STRINGS[38], createArray());
                return result;
            }

            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[70])
                            .gte(startDate).lte(endDate))
                    .must(QueryBuilders.termQuery(STRINGS[110], eventType));

            if (collection != null && !collection.isEmpty()) {
                // The collection filter here uses field STRINGS[5], not STRINGS[21] as in the
                // PRIMARY_INDEX queries.
                query.filter(QueryBuilders.termsQuery(STRINGS[5], collection));
            }

            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            // The top-hit sub-aggregation fetches one document per bucket and only the listed
            // source field, which keeps responses small.
            searchBuilder.aggregation(AggregationBuilders.terms(STRINGS[85])
                    .field(STRINGS[99]).size(pageSize)
                    .subAggregation(AggregationBuilders.topHits(STRINGS[42])
                            .fetchSource(new String[]{STRINGS[33]}, null).size(1))
                    .subAggregation(AggregationBuilders.sum(STRINGS[77])
                            .field(STRINGS[17])));

            SearchResponse response = client.search(searchBuilder, SECONDARY_INDEX);

            ArrayNode searches = createArray();
            long totalCount = 0;

            if (response != null) {
                totalCount = response.getHits().getTotalHits().value;
                if (response.getAggregations() != null) {
                    ParsedStringTerms termsAgg = response.getAggregations()
                            .get(STRINGS[133]);
                    if (termsAgg != null) {
                        for (Terms.Bucket bucket : termsAgg.getBuckets()) {
                            ObjectNode searchNode = mapper.createObjectNode();
                            searchNode.put(STRINGS[8], bucket.getKeyAsString());

                            // The sum is a double, and the cast to long drops any fraction; for
                            // example, 12.7 becomes 12.
                            Sum totalHits = bucket.getAggregations().get(STRINGS[77]);
                            searchNode.put(STRINGS[66], (long) totalHits.getValue());

                            TopHits topMetaTopHit = bucket.getAggregations()
                                    .get(STRINGS[20]);
                            // The guard skips empty top hits. The source value is copied only when
                            // its key exists, and String.valueOf turns a null value into the text
                            // "null".
                            if (topMetaTopHit.getHits().getHits().length > 0) {
                                SearchHit hit = topMetaTopHit.getHits().getAt(0);
                                if (hit.getSourceAsMap()
                                        .containsKey(STRINGS[11])) {
                                    searchNode.put(STRINGS[11],
                                            String.valueOf(hit.getSourceAsMap()
                                                    .get(STRINGS[11])));
                                }
                            }

                            searches.add(searchNode);
                        }
                    }
                }
            }

            result.put(STRINGS[122], true);
            // The label is echoed so results from the three wrappers can be told apart.
            result.put(STRINGS[103], operation);
            result.put(STRINGS[6], totalCount);
            result.put(STRINGS[125], startDate);
            result.put(STRINGS[84], endDate);
            result.set(STRINGS[38], searches);

        } catch (Exception e) {
            logger.error(STRINGS[57] + operation + STRINGS[76] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
            result.set(STRINGS[38], createArray());
        }
        return result;
    }

    /**
     * Both wrappers share the daily document-count histogram; the no-result variant adds a filter
     * that keeps STRINGS[2] below 1.
     */
    private JsonNode getAllSearches(JsonNode arguments) {
        return aggregateSearchHistogram(arguments, STRINGS[106], null);
    }

    private JsonNode getNoResultSearchesPerDay(JsonNode arguments) {
        return aggregateSearchHistogram(arguments, STRINGS[43],
                QueryBuilders.rangeQuery(STRINGS[2]).lt(1));
    }

    // ──────────────────────────────────────────────
    //  Shared: daily date histogram of document counts
    // ──────────────────────────────────────────────

    private JsonNode aggregateSearchHistogram(JsonNode arguments, String operation,
            QueryBuilder additionalFilter) {
        // Counts matching documents per calendar day on STRINGS[70]. Its arguments come from keys
        // STRINGS[49], STRINGS[115] and STRINGS[23], which differ from the keys the other
        // operations read.
        ObjectNode result = createResult();
        try {
            String collection = getString(arguments, STRINGS[49], null);
            String startDate = getString(arguments, STRINGS[115], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[23], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(STRINGS[0])) {
                result.put(STRINGS[29], true);
                result.put(STRINGS[80], operation);
                result.put(STRINGS[109], STRINGS[37]);
                result.set(STRINGS[40], createArray());
                return result;
            }

            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[90])
                            .gte(startDate).lte(endDate));

            // A null filter means only the date window and the optional collection restrict the
            // documents.
            if (additionalFilter != null) {
                query.filter(additionalFilter);
            }

            if (collection != null && !collection.isEmpty()) {
                query.filter(QueryBuilders.termsQuery(STRINGS[21], collection));
            }

            // Because minDocCount is 0, empty days between the first and last days that have data
            // appear with count 0. No extended bounds are set, so days at either edge of the
            // window without data are not emitted: if the window covers days one to seven and data
            // exists only on days three and five, buckets for days three, four and five are
            // returned.
            DateHistogramAggregationBuilder dateHistogram = AggregationBuilders
                    .dateHistogram(STRINGS[31])
                    .field(STRINGS[70])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(STRINGS[41])
                    .minDocCount(0);

            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            searchBuilder.aggregation(dateHistogram);

            SearchResponse response = client.search(searchBuilder, PRIMARY_INDEX);

            ArrayNode dayBuckets = createArray();

            if (response != null && response.getAggregations() != null) {
                Histogram histogram = response.getAggregations().get(STRINGS[26]);
                if (histogram != null) {
                    for (Histogram.Bucket bucket : histogram.getBuckets()) {
                        ObjectNode bucketNode = mapper.createObjectNode();
                        bucketNode.put(STRINGS[18], bucket.getKeyAsString());
                        // The count per bucket is the number of matching documents on that day.
                        bucketNode.put(STRINGS[19], bucket.getDocCount());
                        dayBuckets.add(bucketNode);
                    }
                }
            }

            result.put(STRINGS[122], true);
            result.put(STRINGS[103], operation);
            result.put(STRINGS[22], startDate);
            result.put(STRINGS[60], endDate);
            result.set(STRINGS[38], dayBuckets);

        } catch (Exception e) {
            logger.error(STRINGS[101] + operation + STRINGS[107] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[27], e.getMessage());
            result.set(STRINGS[38], createArray());
        }
        return result;
    }

    /**
     * These three wrappers differ only in their operation label and the event type that
     * aggregateDailyHistogram filters on.
     */
    private JsonNode getSearchesPerDay(JsonNode arguments) {
        return aggregateDailyHistogram(arguments, STRINGS[55], STRINGS[34]);
    }

    private JsonNode getClicksPerDay(JsonNode arguments) {
        return aggregateDailyHistogram(arguments, STRINGS[97], STRINGS[124]);
    }

    private JsonNode getSessionsPerDay(JsonNode arguments) {
        return aggregateDailyHistogram(arguments, STRINGS[47], STRINGS[102]);
    }

    // ──────────────────────────────────────────────
    //  Shared: daily histogram with metric sum
    // ──────────────────────────────────────────────

    private JsonNode aggregateDailyHistogram(JsonNode arguments, String operation,
            String eventType) {
        // Sums field STRINGS[32] per calendar day for one exact event type in SECONDARY_INDEX.
        // Unlike aggregateSearchHistogram it reports sums rather than document counts, and its
        // collection filter uses field STRINGS[52].
        ObjectNode result = createResult();
        try {
            String collection = getString(arguments, STRINGS[21], null);
            String startDate = getString(arguments, STRINGS[88], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[68], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(SECONDARY_INDEX)) {
                result.put(STRINGS[122], true);
                result.put(STRINGS[103], operation);
                result.put(STRINGS[63], STRINGS[9]);
                result.set(STRINGS[38], createArray());
                return result;
            }

            // The range is inclusive at both ends; the event type must match exactly through a
            // term query.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(STRINGS[70])
                            .gte(startDate).lte(endDate))
                    .must(QueryBuilders.termQuery(STRINGS[117], eventType));

            if (collection != null && !collection.isEmpty()) {
                query.filter(QueryBuilders.termsQuery(STRINGS[52], collection));
            }

            DateHistogramAggregationBuilder dateHistogram = AggregationBuilders
                    .dateHistogram(STRINGS[26])
                    .field(STRINGS[70])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(STRINGS[39])
                    .minDocCount(0);

            // The sum sub-aggregation gives each day bucket its value; a day with no documents
            // sums to 0.
            dateHistogram.subAggregation(AggregationBuilders.sum(STRINGS[104])
                    .field(STRINGS[32]));

            SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            searchBuilder.aggregation(dateHistogram);

            SearchResponse response = client.search(searchBuilder, SECONDARY_INDEX);

            ArrayNode dayBuckets = createArray();

            if (response != null && response.getAggregations() != null) {
                Histogram histogram = response.getAggregations().get(STRINGS[26]);
                if (histogram != null) {
                    for (Histogram.Bucket bucket : histogram.getBuckets()) {
                        ObjectNode bucketNode = mapper.createObjectNode();
                        bucketNode.put(STRINGS[4], bucket.getKeyAsString());

                        Sum sumAgg = bucket.getAggregations().get(STRINGS[77]);
                        // The cast to long drops any fractional part of the daily sum.
                        bucketNode.put(STRINGS[79], (long) sumAgg.getValue());

                        dayBuckets.add(bucketNode);
                    }
                }
            }

            result.put(STRINGS[122], true);
            result.put(STRINGS[103], operation);
            result.put(STRINGS[125], startDate);
            result.put(STRINGS[84], endDate);
            result.set(STRINGS[38], dayBuckets);

        } catch (Exception e) {
            logger.error(STRINGS[57] + operation + STRINGS[76] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
            result.set(STRINGS[38], createArray());
        }
        return result;
    }

    /**
     * Returns a failure with a fixed message and ignores the arguments; no client or index is
     * touched.
     */
    private JsonNode rejectOperation(JsonNode arguments) {
        ObjectNode result = createResult();
        result.put(STRINGS[122], false);
        result.put(STRINGS[63], STRINGS[36]);
        return result;
    }

    /**
     * Deletes the documents in a date range from three indices. Both dates are required and must
     * parse with the STRINGS[130] pattern; end-of-day time is added to the end date, and each
     * delete's outcome is reported.
     */
    private JsonNode deleteByDateRange(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();
        try {
            String startDate = getRequiredString(arguments, STRINGS[88]);
            String endDate = getRequiredString(arguments, STRINGS[68]);

            SimpleDateFormat dateFormat = new SimpleDateFormat(STRINGS[130]);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next period.
            dateFormat.setLenient(false);

            Date parsedStart, parsedEnd;
            try {
                parsedStart = dateFormat.parse(startDate);
                parsedEnd = dateFormat.parse(endDate);
            } catch (ParseException e) {
                result.put(STRINGS[122], false);
                result.put(STRINGS[82], STRINGS[15]);
                return result;
            }

            // Only a start after the end is rejected; equal dates are allowed and cover that
            // single day.
            if (parsedStart.after(parsedEnd)) {
                result.put(STRINGS[122], false);
                result.put(STRINGS[82], STRINGS[111]);
                return result;
            }

            // Both dates are placed in the JVM's default time zone, so the same inputs can select
            // different instants on hosts with other zone settings.
            ZonedDateTime startZDT = parsedStart.toInstant().atZone(ZoneId.systemDefault());
            // Adding 23:59:59 to the parsed midnight moves the end bound to the last second of the
            // end day; with includeUpper(false) below, that final second is itself excluded.
            ZonedDateTime endZDT = parsedEnd.toInstant().atZone(ZoneId.systemDefault())
                    .plusHours(23).plusMinutes(59).plusSeconds(59);

            // The bounds are sent as ZonedDateTime.toString text, with the lower bound inclusive
            // and the upper bound exclusive.
            BoolQueryBuilder query = QueryBuilders.boolQuery().must(
                    QueryBuilders.rangeQuery(STRINGS[70])
                            .from(startZDT.toString())
                            .to(endZDT.toString())
                            .includeLower(true)
                            .includeUpper(false));

            SearchClient client = SearchClientFactory.getClient();

            // The three deletes run in order with the same query; a false result does not stop
            // later deletes, but an exception skips the rest and goes to the catch.
            boolean deletedEventlog = client.deleteByQuery(query, STRINGS[59]);
            boolean deletedStatslog = client.deleteByQuery(query, STRINGS[86]);
            boolean deletedAnalytics = client.deleteByQuery(query, PRIMARY_INDEX);

            // The overall flag depends on the first and third deletes only; the second outcome is
            // reported under its own key but does not change the flag.
            boolean overallSuccess = deletedEventlog && deletedAnalytics;

            result.put(STRINGS[122], overallSuccess);
            result.put(STRINGS[125], startDate);
            result.put(STRINGS[84], endDate);
            result.put(STRINGS[112], deletedEventlog);
            result.put(STRINGS[89], deletedStatslog);
            result.put(STRINGS[51], deletedAnalytics);

            // On success the message names both input dates; otherwise a fixed error message is
            // set, while the per-index flags above still show which delete failed.
            if (overallSuccess) {
                result.put(STRINGS[63], STRINGS[62]
                        + startDate + STRINGS[128] + endDate);
            } else {
                result.put(STRINGS[82], STRINGS[25]);
            }
        } catch (Exception e) {
            // An exception here is logged and turned into a failure result, so deleteByDateRange
            // reports it rather than throwing it.
            logger.error(STRINGS[69] + e.getMessage(), e);
            result.put(STRINGS[122], false);
            result.put(STRINGS[82], e.getMessage());
        }
        return result;
    }
}
