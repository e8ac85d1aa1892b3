/*
 * Registers one tool and answers its calls by reading an action argument and running one of eight
 * routines that query an OpenSearch index through the shared SearchClient and return JSON. A
 * static initializer fills a string table before any instance exists; every schema key, argument
 * name, field name, script source and result key comes from that table by index. Most routines
 * read an optional filter value and a start and end date (with defaults), confirm the index
 * exists, and build a bool query with an inclusive range filter and an optional term filter. They
 * then run an aggregation-only search (size 0), copy the buckets into an ArrayNode and set a
 * success flag. On any exception they log, set a failure flag and the message, and return an empty
 * array instead of throwing.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;

public class ChatbotAnalyticsHandler extends BaseToolHandler {

    /**
     * Lookup table shared by all instances. Its 106 slots are filled by the two decodeStrings
     * calls in the static block, and every later access is a fixed index into it.
     */
    private static final String[] strings;

    /**
     * Index name used by most routines, taken from table slot 93. It must be read only after both
     * decode calls have run, which the static block's order ensures.
     */
    private static final String searchIndex;

    static {
        // The fixed size of 106 caps the total entries from both blobs; one more chunk would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        String[] table = new String[106];
        // The return value is the next free slot, so the second blob's entries follow the first
        // blob's without overlap.
        int count = decodeStrings("", 5, 77, table, 0);
        // The second call uses a different first length and key. Its return value is not kept
        // because no later call needs a further free slot.
        decodeStrings("", 9, 31, table, count);
        strings = table;
        searchIndex = strings[93];
    }

    // Decodes length-prefixed, XOR-masked chunks of an encoded blob into the table, returns the next free index
    private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int index) {
        // Each blob is laid out as a chunk of firstLength chars, then one char holding the next
        // chunk's length, then that chunk, and so on to the end.
        int length = encoded.length();
        int chunkLength = firstLength;
        // Starting at -1 lets the increment at the top of the loop put the first chunk at 0 and,
        // on later passes, step past the length char. For example, with firstLength 5 the first
        // chunk is chars 0 to 4, char 5 gives the next length, and the next chunk starts at 6.
        int position = -1;
        do {
            position++;
            // substring throws StringIndexOutOfBoundsException if a length char points past the
            // end of the blob.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // The per-char mask repeats every 7 positions because k % 7 selects it, so char 7
                // of a chunk uses the same mask as char 0. The mask restarts at 0 for each chunk.
                chars[k] = (char) (chars[k] ^ (key ^ mask(k % 7)));
            }
            // intern makes equal decoded strings share one instance, though later comparisons use
            // equals and do not depend on this.
            table[index++] = new String(chars).intern();
            position += chunkLength;
            // The length char is read only while text remains, so the loop ends cleanly once the
            // final chunk reaches the blob's end.
            if (position < length) {
                chunkLength = encoded.charAt(position);
            }
        } while (position < length);
        return index;
    }

    /**
     * Gives a fixed mask for positions 0 to 6. The caller passes k % 7, so the default case serves
     * only position 6.
     */
    private static int mask(int position) {
        switch (position) {
            case 0:
                return 46;
            case 1:
                return 34;
            case 2:
                return 40;
            case 3:
                return 102;
            case 4:
                return 102;
            case 5:
                return 83;
            default:
                return 55;
        }
    }

    public ChatbotAnalyticsHandler() {
        // The tool-handler base class receives a name from the table, and the schema is built
        // next, so a new handler is complete once construction returns.
        super(strings[81]);
        buildToolSchema();
    }

    private void buildToolSchema() {
        // Only the table entry passed here is listed as required in the schema. The four string
        // properties added below describe the arguments the routines read.
        ObjectNode schema = McpTool.createSchema(new String[]{strings[43]});
        McpTool.addStringProperty(schema, strings[73],
                strings[71]);
        McpTool.addStringProperty(schema, strings[88], strings[29]);
        McpTool.addStringProperty(schema, strings[21], strings[8]);
        McpTool.addStringProperty(schema, strings[50], strings[86]);

        // The tool is registered under slot 92, while execute checks for slot 27. A call is served
        // only when the name it receives equals slot 27.
        registerTool(strings[92], strings[96], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        // Any tool name except the table entry gets an error result rather than an exception. A
        // null toolName throws NullPointerException here.
        if (toolName.equals(strings[27])) {
            return handleAction(arguments);
        }
        return errorResult(strings[53] + toolName);
    }

    private JsonNode handleAction(JsonNode arguments) throws Exception {
        // The action must be present. Each branch below compares it with equals against one table
        // entry, and the first match wins.
        String action = getRequiredString(arguments, strings[73]);
        if (action.equals(strings[14])) {
            return listValues(arguments);
        }
        if (action.equals(strings[52])) {
            return buildBucketStats(arguments);
        }
        if (action.equals(strings[44])) {
            return getDailyUniqueTrend(arguments);
        }
        if (action.equals(strings[83])) {
            return getDailyDistinctTrend(arguments);
        }
        if (action.equals(strings[55])) {
            return getDailyTotalTrend(arguments);
        }
        if (action.equals(strings[28])) {
            return getDailyAmountTrend(arguments);
        }
        if (action.equals(strings[90])) {
            return listRecentDocuments(arguments);
        }
        if (action.equals(strings[1])) {
            return getRankedStats(arguments);
        }
        // An unknown action gets an error result that includes the action text, so callers can see
        // what they sent.
        return errorResult(strings[59] + action);
    }

    /**
     * Returns every distinct value of the field in slot 64 as a flat list with its count. The
     * arguments are not read.
     */
    private JsonNode listValues(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            SearchClient client = SearchClientFactory.getClient();
            // The existence check here uses slot 65, while the search below uses searchIndex. When
            // slot 65's index is missing, the routine returns an empty list flagged true without
            // searching.
            if (!client.hasIndex(strings[65])) {
                result.put(strings[11], true);
                result.put(strings[7], strings[12]);
                result.set(strings[101], createArray());
                return result;
            }

            // size(0) skips the hits so only aggregation buckets come back.
            org.opensearch.search.builder.SearchSourceBuilder searchBuilder = new org.opensearch.search.builder.SearchSourceBuilder()
                    .size(0);
            // Up to 10000 buckets are requested, so the list holds at most 10000 values. The terms
            // aggregation orders them by document count, highest first.
            searchBuilder.aggregation(AggregationBuilders.terms(strings[3]).field(strings[64])
                    .size(10000));

            org.opensearch.action.search.SearchResponse response = client.search(searchBuilder, searchIndex);

            ArrayNode values = createArray();

            // A null response or missing aggregation leaves the list empty and still reports
            // success with a count of 0.
            if (response != null && response.getAggregations() != null) {
                org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms terms =
                        response.getAggregations().get(strings[64]);
                if (terms != null) {
                    for (org.opensearch.search.aggregations.bucket.terms.Terms.Bucket bucket : terms.getBuckets()) {
                        values.add(bucket.getKeyAsString());
                    }
                }
            }

            result.put(strings[20], true);
            result.set(strings[67], values);
            result.put(strings[0], values.size());

        } catch (Exception e) {
            // Every exception inside the try becomes a failure result. The caller gets the flag in
            // slot 20, the message and an empty array, never a thrown exception.
            logger.error(strings[56] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[51], e.getMessage());
            result.set(strings[67], createArray());
        }

        return result;
    }

    /**
     * Groups documents in the date range by the field in slot 64, at most 50 groups, each with two
     * distinct counts and two script-computed sums.
     */
    private JsonNode buildBucketStats(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            // The filter defaults to null, and null or empty skips the term filter. The dates fall
            // back to getDefaultStartDate and getDefaultEndDate when absent.
            String filterValue = getString(arguments, strings[85], null);
            String startDate = getString(arguments, strings[57], getDefaultStartDate());
            String endDate = getString(arguments, strings[9], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();
            if (!client.hasIndex(searchIndex)) {
                result.put(strings[20], true);
                result.put(strings[87], strings[80]);
                result.set(strings[82], createArray());
                return result;
            }

            // gte and lte make both ends of the range inclusive. The date strings go through as
            // given and are parsed by the index, so a bad date surfaces as an exception in search
            // and lands in the catch block.
            org.opensearch.index.query.BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(strings[16])
                            .gte(startDate)
                            .lte(endDate));

            // Adding the term as a filter clause narrows matches without affecting scoring, which
            // is irrelevant here anyway with size 0.
            if (filterValue != null && !filterValue.isEmpty()) {
                boolQuery.filter(QueryBuilders.termQuery(strings[64], filterValue));
            }

            org.opensearch.search.builder.SearchSourceBuilder searchBuilder = new org.opensearch.search.builder.SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            // Cardinality values are approximate distinct counts. Each sum runs a stored script
            // source from the table over every matching document in the group.
            searchBuilder.aggregation(AggregationBuilders.terms(strings[41]).field(strings[64]).size(50)
                    .subAggregation(AggregationBuilders.cardinality(strings[23]).field(strings[25]))
                    .subAggregation(AggregationBuilders.cardinality(strings[45]).field(strings[94]))
                    .subAggregation(AggregationBuilders.sum(strings[5]).script(new org.opensearch.script.Script(strings[48])))
                    .subAggregation(AggregationBuilders.sum(strings[77]).script(new org.opensearch.script.Script(strings[22]))));

            org.opensearch.action.search.SearchResponse response = client.search(searchBuilder, searchIndex);

            ArrayNode values = createArray();

            if (response != null && response.getAggregations() != null) {
                org.opensearch.search.aggregations.bucket.terms.Terms terms =
                        response.getAggregations().get(strings[18]);

                if (terms != null) {
                    for (org.opensearch.search.aggregations.bucket.terms.Terms.Bucket bucket : terms.getBuckets()) {
                        ObjectNode value = mapper.createObjectNode();
                        value.put(strings[38], bucket.getKeyAsString());
                        value.put(strings[23], ((org.opensearch.search.aggregations.metrics.Cardinality)
                                bucket.getAggregations().get(strings[23])).getValue());
                        value.put(strings[45], ((org.opensearch.search.aggregations.metrics.Cardinality)
                                bucket.getAggregations().get(strings[45])).getValue());
                        // Sum returns a double, and the cast to long truncates toward zero, so
                        // 12.9 becomes 12 and -3.7 becomes -3.
                        value.put(strings[100], (long) ((org.opensearch.search.aggregations.metrics.Sum)
                                bucket.getAggregations().get(strings[35])).getValue());
                        value.put(strings[26], (long) ((org.opensearch.search.aggregations.metrics.Sum)
                                bucket.getAggregations().get(strings[13])).getValue());
                        values.add(value);
                    }
                }
            }

            // The effective start and end dates are echoed back, including defaults the caller did
            // not send.
            result.put(strings[20], true);
            result.put(strings[46], startDate);
            result.put(strings[68], endDate);
            result.set(strings[99], values);

        } catch (Exception e) {
            logger.error(strings[24] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[19], e.getMessage());
            result.set(strings[99], createArray());
        }

        return result;
    }

    /**
     * Shares getDailyCardinalityTrend with the next method, which differs only in the metric name
     * and the field whose distinct values are counted.
     */
    private JsonNode getDailyUniqueTrend(JsonNode arguments) {
        return getDailyCardinalityTrend(arguments, strings[23], strings[2]);
    }

    private JsonNode getDailyDistinctTrend(JsonNode arguments) {
        return getDailyCardinalityTrend(arguments, strings[45], strings[54]);
    }

    /**
     * Builds one bucket per calendar day in the range. Each bucket holds an approximate count of
     * distinct values of countField, and the metric name serves as both the sub-aggregation name
     * and the value echoed back.
     */
    private JsonNode getDailyCardinalityTrend(JsonNode arguments, String metricName, String countField) {
        ObjectNode result = createResult();

        try {
            String filterValue = getString(arguments, strings[85], null);
            String startDate = getString(arguments, strings[57], getDefaultStartDate());
            String endDate = getString(arguments, strings[9], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();
            if (!client.hasIndex(searchIndex)) {
                result.put(strings[20], true);
                result.put(strings[32], metricName);
                result.put(strings[87], strings[17]);
                result.set(strings[99], createArray());
                return result;
            }

            org.opensearch.index.query.BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(strings[37])
                            .gte(startDate)
                            .lte(endDate));

            if (filterValue != null && !filterValue.isEmpty()) {
                boolQuery.filter(QueryBuilders.termQuery(strings[64], filterValue));
            }

            // The histogram is named by appending a suffix to the metric name, and the lookup
            // after the search rebuilds the same name to find it again.
            String aggName = metricName + strings[60];

            // minDocCount(0) returns empty days as buckets with a count of 0, but only between the
            // first and last day that have data. No extended bounds are set, so days at the edges
            // of the range with no data are left out.
            org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder dateHistogram =
                    AggregationBuilders.dateHistogram(aggName)
                            .field(strings[37])
                            .calendarInterval(org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval.DAY)
                            .format(strings[15])
                            .minDocCount(0);

            // Because the sub-aggregation uses metricName as its name, each bucket's value is read
            // back with that same string.
            dateHistogram.subAggregation(
                    AggregationBuilders.cardinality(metricName).field(countField));

            org.opensearch.search.builder.SearchSourceBuilder searchSource = new org.opensearch.search.builder.SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(dateHistogram);

            org.opensearch.action.search.SearchResponse response = client.search(searchSource, searchIndex);

            ArrayNode dailyValues = createArray();

            if (response != null && response.getAggregations() != null) {
                org.opensearch.search.aggregations.bucket.histogram.Histogram histogram =
                        response.getAggregations().get(metricName + strings[60]);

                if (histogram != null) {
                    for (org.opensearch.search.aggregations.bucket.histogram.Histogram.Bucket bucket : histogram.getBuckets()) {
                        ObjectNode day = mapper.createObjectNode();
                        day.put(strings[63], bucket.getKeyAsString());
                        // Cardinality.getValue returns a long, so this count needs no cast, unlike
                        // the sums elsewhere.
                        day.put(strings[40], ((org.opensearch.search.aggregations.metrics.Cardinality)
                                bucket.getAggregations().get(metricName)).getValue());
                        dailyValues.add(day);
                    }
                }
            }

            result.put(strings[20], true);
            result.put(strings[32], metricName);
            result.put(strings[104], startDate);
            result.put(strings[33], endDate);
            result.set(strings[99], dailyValues);

        } catch (Exception e) {
            logger.error(strings[79] + metricName + strings[69] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[19], e.getMessage());
            result.set(strings[99], createArray());
        }

        return result;
    }

    /**
     * Shares getDailySumByField with getDailyAmountTrend. Each passes a metric name and a script
     * source from the table.
     */
    private JsonNode getDailyTotalTrend(JsonNode arguments) {
        return getDailySumByField(arguments, strings[100], strings[98]);
    }

    private JsonNode getDailyAmountTrend(JsonNode arguments) {
        return getDailySumByField(arguments, strings[26], strings[103]);
    }

    /**
     * Like the cardinality trend, but each day's value is the sum of a script evaluated per
     * document, truncated to long when read.
     */
    private JsonNode getDailySumByField(JsonNode arguments, String metricName, String scriptSource) {
        ObjectNode result = createResult();

        try {
            String filterValue = getString(arguments, strings[85], null);
            String startDate = getString(arguments, strings[57], getDefaultStartDate());
            String endDate = getString(arguments, strings[9], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();
            if (!client.hasIndex(searchIndex)) {
                result.put(strings[20], true);
                result.put(strings[39], metricName);
                result.put(strings[87], strings[17]);
                result.set(strings[99], createArray());
                return result;
            }

            org.opensearch.index.query.BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(strings[37])
                            .gte(startDate)
                            .lte(endDate));

            if (filterValue != null && !filterValue.isEmpty()) {
                boolQuery.filter(QueryBuilders.termQuery(strings[64], filterValue));
            }

            // The histogram is built under the suffix in slot 4 but looked up under metricName
            // plus slot 60, so buckets are read only when those two suffixes are equal.
            String aggName = metricName + strings[4];

            org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder dateHistogram =
                    AggregationBuilders.dateHistogram(aggName)
                            .field(strings[37])
                            .calendarInterval(org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval.DAY)
                            .format(strings[72])
                            .minDocCount(0);

            // The script source is wrapped as an inline Script. A script error makes search throw,
            // and that is reported through the catch block.
            dateHistogram.subAggregation(
                    AggregationBuilders.sum(metricName)
                            .script(new org.opensearch.script.Script(scriptSource)));

            org.opensearch.search.builder.SearchSourceBuilder searchSource = new org.opensearch.search.builder.SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(dateHistogram);

            org.opensearch.action.search.SearchResponse response = client.search(searchSource, searchIndex);

            ArrayNode dailyValues = createArray();

            if (response != null && response.getAggregations() != null) {
                org.opensearch.search.aggregations.bucket.histogram.Histogram histogram =
                        response.getAggregations().get(metricName + strings[60]);

                if (histogram != null) {
                    for (org.opensearch.search.aggregations.bucket.histogram.Histogram.Bucket bucket : histogram.getBuckets()) {
                        ObjectNode day = mapper.createObjectNode();
                        day.put(strings[61], bucket.getKeyAsString());
                        // The cast truncates any fractional daily sum, so a day summing to 7.5 is
                        // reported as 7.
                        day.put(strings[6], (long) ((org.opensearch.search.aggregations.metrics.Sum)
                                bucket.getAggregations().get(metricName)).getValue());
                        dailyValues.add(day);
                    }
                }
            }

            result.put(strings[20], true);
            result.put(strings[32], metricName);
            result.put(strings[104], startDate);
            result.put(strings[33], endDate);
            result.set(strings[99], dailyValues);

        } catch (Exception e) {
            logger.error(strings[47] + metricName + strings[84] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[19], e.getMessage());
            result.set(strings[99], createArray());
        }

        return result;
    }

    /**
     * Returns individual matching documents from the index named in slot 31, not searchIndex.
     * There is no existence check first, so a missing index ends up in the catch block.
     */
    private JsonNode listRecentDocuments(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            String filterValue = getString(arguments, strings[85], null);
            String startDate = getString(arguments, strings[57], getDefaultStartDate());
            String endDate = getString(arguments, strings[9], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();
            // The term clause is a must, so it takes part in scoring. The date range stays a
            // non-scoring filter.
            org.opensearch.index.query.BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(strings[37])
                            .gte(startDate)
                            .lte(endDate))
                    .must(QueryBuilders.termQuery(strings[102], strings[70]));

            if (filterValue != null && !filterValue.isEmpty()) {
                // Here the optional filter applies to the field in slot 30 rather than slot 64 as
                // in the other routines.
                boolQuery.filter(QueryBuilders.termQuery(strings[30], filterValue));
            }

            org.opensearch.search.builder.SearchSourceBuilder searchSource = new org.opensearch.search.builder.SearchSourceBuilder()
                    .query(boolQuery);
            // Source filtering limits each returned document to the five listed fields. No size is
            // set, so the search default number of hits applies.
            searchSource.fetchSource(new String[]{
                    strings[105],
                    strings[89],
                    strings[10],
                    strings[34],
                    strings[75]
            }, null);

            // The search has no sort, so hits come back in relevance order.
            org.opensearch.action.search.SearchResponse response = client.search(searchSource, strings[31]);

            ArrayNode values = createArray();

            if (response != null && response.getHits() != null) {
                for (org.opensearch.search.SearchHit hit : response.getHits()) {
                    ObjectNode value = mapper.createObjectNode();
                    // Each key is copied only when present, so absent fields are left out of the
                    // output object rather than written as null.
                    java.util.Map<String, Object> source = hit.getSourceAsMap();
                    if (source.containsKey(strings[49])) {
                        value.put(strings[49], String.valueOf(source.get(strings[49])));
                    }
                    if (source.containsKey(strings[95])) {
                        value.put(strings[78],
                                String.valueOf(source.get(strings[95])));
                    }
                    if (source.containsKey(strings[62])) {
                        value.put(strings[62],
                                String.valueOf(source.get(strings[62])));
                    }
                    // The value is turned into text and then parsed, so it must be whole-number
                    // text. For example, 12.0 or a stored null throws NumberFormatException, which
                    // fails the whole call.
                    if (source.containsKey(strings[36])) {
                        value.put(strings[36],
                                Long.parseLong(String.valueOf(source.get(strings[36]))));
                    }
                    if (source.containsKey(strings[76])) {
                        value.put(strings[74],
                                Long.parseLong(String.valueOf(source.get(strings[76]))));
                    }
                    values.add(value);
                }
            }

            // The success result carries the echoed dates and the hit objects, without a separate
            // count.
            result.put(strings[20], true);
            result.put(strings[104], startDate);
            result.put(strings[33], endDate);
            result.set(strings[99], values);

        } catch (Exception e) {
            logger.error(strings[58] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[19], e.getMessage());
            result.set(strings[99], createArray());
        }

        return result;
    }

    /**
     * Groups matching documents by the field in slot 64, at most 50 groups. For each group it
     * reads two distinct counts, a latest-date max and two script sums, then adds a derived rank.
     */
    private JsonNode getRankedStats(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            String filterValue = getString(arguments, strings[85], null);
            String startDate = getString(arguments, strings[57], getDefaultStartDate());
            String endDate = getString(arguments, strings[9], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();
            if (!client.hasIndex(searchIndex)) {
                result.put(strings[20], true);
                result.put(strings[87], strings[17]);
                result.set(strings[99], createArray());
                return result;
            }

            org.opensearch.index.query.BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(strings[37])
                            .gte(startDate)
                            .lte(endDate));

            if (filterValue != null && !filterValue.isEmpty()) {
                boolQuery.filter(QueryBuilders.termQuery(strings[64], filterValue));
            }

            org.opensearch.search.builder.SearchSourceBuilder searchBuilder = new org.opensearch.search.builder.SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            // The max aggregation on the date field is computed for each group but is not copied
            // into the output below.
            searchBuilder.aggregation(AggregationBuilders.terms(strings[18]).field(strings[64]).size(50)
                    .subAggregation(AggregationBuilders.cardinality(strings[23]).field(strings[2]))
                    .subAggregation(AggregationBuilders.cardinality(strings[45]).field(strings[54]))
                    .subAggregation(AggregationBuilders.max(strings[42]).field(strings[37]))
                    .subAggregation(AggregationBuilders.sum(strings[35]).script(new org.opensearch.script.Script(strings[98])))
                    .subAggregation(AggregationBuilders.sum(strings[13]).script(new org.opensearch.script.Script(strings[103]))));

            org.opensearch.action.search.SearchResponse response = client.search(searchBuilder, searchIndex);

            ArrayNode values = createArray();

            if (response != null && response.getAggregations() != null) {
                org.opensearch.search.aggregations.bucket.terms.Terms terms =
                        response.getAggregations().get(strings[18]);

                if (terms != null) {
                    for (org.opensearch.search.aggregations.bucket.terms.Terms.Bucket bucket : terms.getBuckets()) {
                        // Both cardinalities are read as longs. The sums are truncated to long
                        // before the rank arithmetic, so fractions are lost first.
                        long unique = ((org.opensearch.search.aggregations.metrics.Cardinality)
                                bucket.getAggregations().get(strings[23])).getValue();
                        long distinct = ((org.opensearch.search.aggregations.metrics.Cardinality)
                                bucket.getAggregations().get(strings[45])).getValue();
                        long total = (long) ((org.opensearch.search.aggregations.metrics.Sum)
                                bucket.getAggregations().get(strings[35])).getValue();
                        long amount = (long) ((org.opensearch.search.aggregations.metrics.Sum)
                                bucket.getAggregations().get(strings[13])).getValue();
                        // Integer division truncates each term. For total 1000, amount 200, unique
                        // 250 and distinct 90, the rank is 800 + 12 + 0 = 812. Fewer than 20
                        // unique values or 100 distinct values add nothing, and rank can be
                        // negative when amount exceeds total.
                        long rank = ((total - amount) + (unique * 5 / 100) + (distinct * 1 / 100));

                        ObjectNode value = mapper.createObjectNode();
                        value.put(strings[91], bucket.getKeyAsString());
                        value.put(strings[23], unique);
                        value.put(strings[45], distinct);
                        value.put(strings[100], total);
                        value.put(strings[26], amount);
                        // The groups are output in the order the terms aggregation returns them
                        // (by document count), not sorted by rank.
                        value.put(strings[97], rank);
                        values.add(value);
                    }
                }
            }

            result.put(strings[20], true);
            result.put(strings[104], startDate);
            result.put(strings[33], endDate);
            result.set(strings[99], values);

        } catch (Exception e) {
            // As in the other routines, the failure result reuses the success flag key and the
            // array key, so callers always find the array key present.
            logger.error(strings[66] + e.getMessage(), e);
            result.put(strings[20], false);
            result.put(strings[19], e.getMessage());
            result.set(strings[99], createArray());
        }

        return result;
    }
}
