/*
 * Exposes Smart FAQ analytics as a single tool: the constructor registers an input schema, execute
 * checks the tool name, and dispatch reads a required metric argument and routes it to one of four
 * query methods. Five metrics become per-day sum histograms over the analytics index, one counts
 * the top terms in a second index, one lists FAQs from the Smart FAQ service, and one sums five
 * counters into one summary. Every key, field name and message is taken from a string table that a
 * static block builds once, before any instance can exist. Each query method catches its own
 * exceptions and returns a result holding a false status flag and the exception message.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQListDto;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import java.util.List;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * MCP tool handler for Smart FAQ analytics.
 */
public class FaqAnalyticsHandler extends BaseToolHandler {

    /**
     * Holds the 94 decoded entries that every method indexes into; it is filled only by the static
     * block.
     */
    private static final String[] STRINGS;
    /**
     * Both index names are read out of the table once, in the static block, so every query reuses
     * the same instances.
     */
    private static final String analyticsIndex;
    private static final String termsIndex;

    // Decodes the string table: length-prefixed chunks, each char XORed with a seed and a position mask.
    static {
        // The table has a fixed 94 slots, and count advances by one for each decoded chunk, so the
        // two blobs together must yield at most 94 chunks.
        String[] table = new String[94];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk of the first blob has a fixed length of 7; every later chunk length is
        // read from the blob itself.
        int chunkLength = 7;
        // Starts at -1 because the loop increments pos before each read, which lands the first
        // chunk at offset 0.
        int pos = -1;
        int seed = 101;
        boolean secondBlob = false;
        while (true) {
            // After the first chunk, this increment steps past the length character that separates
            // one chunk from the next.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask depends only on the position within the chunk modulo 7, so a chunk
                // longer than seven characters reuses the same seven masks in order.
                switch (j % 7) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 123;
                        break;
                    case 5:
                        mask = 113;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                // Each character is XORed with seed ^ mask; at position 0 of the first blob the
                // key is 101 ^ 21 = 112, and at position 0 of the second blob it is 85 ^ 21 = 64.
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
            }
            // Interned so that equal table entries share one instance; comparisons elsewhere still
            // use equals.
            table[count++] = new String(chars).intern();
            // Moves pos to the character just after the chunk, which holds the length of the next
            // chunk when the blob has more data.
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Reaching the end of the second blob ends decoding; reaching the end of the first
            // switches to the second.
            if (secondBlob) {
                break;
            }
            // The second blob restarts at offset 0 with a first chunk length of 11 and seed 85,
            // while the position masks stay the same.
            packed = "";
            packedLength = packed.length();
            chunkLength = 11;
            pos = -1;
            seed = 85;
            secondBlob = true;
        }
        STRINGS = table;
        // These assignments run only after the whole table is built, so both index fields hold
        // decoded entries.
        termsIndex = STRINGS[59];
        analyticsIndex = STRINGS[32];
    }

    /**
     * Static initialisation completes before any constructor runs, so STRINGS is already filled
     * when the name is passed to the superclass.
     */
    public FaqAnalyticsHandler() {
        super(STRINGS[35]);
        registerTools();
    }

    private void registerTools() {
        // The schema is created with one required property name, and then four typed properties
        // are added, each with a name and a description taken from the table.
        ObjectNode querySchema = McpTool.createSchema(new String[]{STRINGS[87]});
        McpTool.addStringProperty(querySchema, STRINGS[25], STRINGS[93]);
        McpTool.addStringProperty(querySchema, STRINGS[22], STRINGS[86]);
        McpTool.addStringProperty(querySchema, STRINGS[45], STRINGS[19]);
        McpTool.addIntegerProperty(querySchema, STRINGS[23], STRINGS[26]);

        registerTool(STRINGS[53],
                STRINGS[9],
                querySchema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        // Any other name produces an error result that appends the unknown name to a message
        // prefix, rather than an exception.
        if (toolName.equals(STRINGS[43])) {
            return dispatch(arguments);
        }
        return errorResult(STRINGS[33] + toolName);
    }

    private JsonNode dispatch(JsonNode arguments) throws Exception {
        // The metric argument uses the same key as the first schema property, and
        // getRequiredString is the only required read in this class.
        String metric = getRequiredString(arguments, STRINGS[25]);
        // Daily-sum metrics pass the field to sum; the others run their own queries.
        if (metric.equals(STRINGS[90])) {
            return queryDailyTotals(arguments, STRINGS[90], STRINGS[50]);
        } else if (metric.equals(STRINGS[56])) {
            return queryDailyTotals(arguments, STRINGS[56], STRINGS[20]);
        } else if (metric.equals(STRINGS[2])) {
            // Here the metric name itself is also the field to sum, whereas the other four daily
            // metrics pass a separate field name.
            return queryDailyTotals(arguments, STRINGS[2], STRINGS[2]);
        } else if (metric.equals(STRINGS[40])) {
            return queryDailyTotals(arguments, STRINGS[40], STRINGS[77]);
        } else if (metric.equals(STRINGS[57])) {
            return queryDailyTotals(arguments, STRINGS[57], STRINGS[4]);
        } else if (metric.equals(STRINGS[71])) {
            return queryTermCounts(arguments);
        } else if (metric.equals(STRINGS[38])) {
            return listFaqs(arguments);
        } else if (metric.equals(STRINGS[81])) {
            return summarizeTotals(arguments);
        }
        // An unrecognised metric yields an error result that appends the metric text to a message
        // prefix.
        return errorResult(STRINGS[68] + metric);
    }

    /**
     * Sums {@code type} per day over [startDate, endDate] in the analytics index.
     */
    private JsonNode queryDailyTotals(JsonNode arguments, String metricLabel, String type) {
        ObjectNode result = createResult();
        try {
            // Both dates fall back to the base class defaults when absent and are passed as given
            // to the range filter, with both ends inclusive.
            String startDate = getString(arguments, STRINGS[22], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[45], getDefaultEndDate());
            SearchClient client = SearchClientFactory.getClient();
            // When the index is missing, the result still reports success and holds a message and
            // an empty array, so callers see the same shape as for a day range with no data.
            if (!client.hasIndex(analyticsIndex)) {
                result.put(STRINGS[42], true);
                result.put(STRINGS[70], metricLabel);
                result.put(STRINGS[73], STRINGS[66]);
                result.set(STRINGS[60], createArray());
                return result;
            }
            // A filter clause is used for the date range because only matching matters here; with
            // size 0 no hits are returned, only aggregations.
            BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(STRINGS[65]).gte(startDate).lte(endDate));
            // Daily buckets with a sum sub-aggregation; empty days are kept in the histogram.
            DateHistogramAggregationBuilder dateBuckets = AggregationBuilders.dateHistogram(metricLabel + STRINGS[54]).field(STRINGS[65]).calendarInterval(
            DateHistogramInterval.DAY).format(
            STRINGS[78]).minDocCount(0L);
            // The sum sub-aggregation takes metricLabel as its name, and that is the name read
            // back from each bucket below.
            dateBuckets.subAggregation(AggregationBuilders.sum(metricLabel).field(type));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(query).size(0).aggregation(dateBuckets);
            SearchResponse response = client.search(sourceBuilder, analyticsIndex);
            ArrayNode dayNode = createArray();
            if (response != null && response.getAggregations() != null) {
                Histogram agg = response.getAggregations().get(metricLabel + STRINGS[16]);
                if (agg != null) {
                    for (Histogram.Bucket bucket : agg.getBuckets()) {
                        Sum sub = bucket.getAggregations().get(metricLabel);
                        // The sum arrives as a double and the cast truncates it, so a bucket sum
                        // of 2.7 becomes 2 and one of 0.4 becomes 0.
                        long v = (long) sub.getValue();
                        // minDocCount(0) returns empty days as buckets whose sum is 0, and this
                        // check drops them along with any negative total; for days summing 0, 3
                        // and 5 only the last two are emitted.
                        if (v > 0) {
                            // Only days with activity are emitted.
                            ObjectNode day = mapper.createObjectNode();
                            day.put(STRINGS[67], bucket.getKeyAsString());
                            day.put(STRINGS[30], v);
                            dayNode.add(day);
                        }
                    }
                }
            }
            result.put(STRINGS[42], true);
            result.put(STRINGS[62], metricLabel);
            result.put(STRINGS[79], startDate);
            result.put(STRINGS[58], endDate);
            result.set(STRINGS[60], dayNode);
        } catch (Exception e) {
            // On failure the result keeps the array key set to an empty array, so consumers can
            // iterate it without a null check.
            logger.error(STRINGS[18] + metricLabel + STRINGS[80] + e.getMessage(), e);
            result.put(STRINGS[42], false);
            result.put(STRINGS[61], e.getMessage());
            result.set(STRINGS[60], createArray());
        }
        return result;
    }

    /**
     * Counts the top 100 terms in the terms index.
     */
    private JsonNode queryTermCounts(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            SearchClient client = SearchClientFactory.getClient();
            // The existence check uses a table entry directly, while the search below targets
            // termsIndex.
            if (!client.hasIndex(STRINGS[34])) {
                result.put(STRINGS[42], true);
                result.put(STRINGS[73], STRINGS[46]);
                result.set(STRINGS[41], createArray());
                return result;
            }
            // Only aggregations are requested, and size(100) caps the terms aggregation at 100
            // buckets, each reported with its key and document count in the order the response
            // returns them.
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().size(0).aggregation(AggregationBuilders.terms(STRINGS[49]).field(STRINGS[10]).size(100));
            SearchResponse response = client.search(sourceBuilder, termsIndex);
            ArrayNode termNode = createArray();
            if (response != null && response.getAggregations() != null) {
                // A missing aggregation under this name leaves termNode empty, and the result
                // still reports success.
                ParsedStringTerms terms = response.getAggregations().get(STRINGS[6]);
                if (terms != null) {
                    for (Terms.Bucket bucket : terms.getBuckets()) {
                        ObjectNode entry = mapper.createObjectNode();
                        entry.put(STRINGS[76], bucket.getKeyAsString());
                        entry.put(STRINGS[64], bucket.getDocCount());
                        termNode.add(entry);
                    }
                }
            }
            result.put(STRINGS[42], true);
            result.set(STRINGS[60], termNode);
        } catch (Exception e) {
            logger.error(STRINGS[15] + e.getMessage(), e);
            result.put(STRINGS[42], false);
            result.put(STRINGS[61], e.getMessage());
            result.set(STRINGS[60], createArray());
        }
        return result;
    }

    /**
     * Lists Smart FAQs from SmartFAQServiceImpl; the date range is only
     * echoed back in the result.
     */
    private JsonNode listFaqs(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(arguments, STRINGS[22], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[45], getDefaultEndDate());
            // Defaults to 50 items when the argument is absent.
            int maxResults = getInt(arguments, STRINGS[88], 50);
            // The service is called with 1, maxResults and 0; the start and end dates play no part
            // in the lookup.
            SmartFAQListDto listDto = SmartFAQServiceImpl.getInstance().getSmartFAQ(1, maxResults, 0);
            ArrayNode itemNode = createArray();
            if (listDto != null && listDto.getSmartFaq() != null) {
                // The raw list is cast to a typed list, so an element of another type would fail
                // here and be reported through the catch block.
                for (SmartFaqDto faqDto : (List<SmartFaqDto>) listDto.getSmartFaq()) {
                    ObjectNode item = mapper.createObjectNode();
                    item.put(STRINGS[47], faqDto.getUid());
                    item.put(STRINGS[17], faqDto.getQuestion());
                    item.put(STRINGS[31], faqDto.getStatus());
                    item.put(STRINGS[40], faqDto.getUpvote());
                    item.put(STRINGS[57], faqDto.getDownvote());
                    item.put(STRINGS[2], faqDto.getClicks());
                    item.put(STRINGS[3], faqDto.getPriority());
                    item.put(STRINGS[65], faqDto.getCreated());
                    itemNode.add(item);
                }
            }
            result.put(STRINGS[42], true);
            result.put(STRINGS[79], startDate);
            result.put(STRINGS[58], endDate);
            result.set(STRINGS[69], itemNode);
            // The total count comes from the service DTO, or 0 when the service returned null.
            result.put(STRINGS[7], listDto != null ? listDto.getMaxSmartFaq() : 0);
        } catch (Exception e) {
            logger.error(STRINGS[74] + e.getMessage(), e);
            result.put(STRINGS[42], false);
            result.put(STRINGS[61], e.getMessage());
            // Unlike the other methods, the empty array is placed under the list key used in this
            // method rather than under the key used by the others.
            result.set(STRINGS[37], createArray());
        }
        return result;
    }

    /**
     * Sums the engagement counters in the analytics index over the date range.
     */
    private JsonNode summarizeTotals(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            // These date keys are separate table entries from the ones used by the daily and list
            // methods.
            String startDate = getString(arguments, STRINGS[13], getDefaultStartDate());
            String endDate = getString(arguments, STRINGS[27], getDefaultEndDate());
            SearchClient client = SearchClientFactory.getClient();
            // A missing index yields a successful result with a message and all five totals set to
            // 0, so callers always find numeric fields.
            if (!client.hasIndex(STRINGS[85])) {
                result.put(STRINGS[55], true);
                result.put(STRINGS[0], STRINGS[14]);
                result.put(STRINGS[92], 0);
                result.put(STRINGS[8], 0);
                result.put(STRINGS[28], 0);
                result.put(STRINGS[24], 0);
                result.put(STRINGS[48], 0);
                return result;
            }
            BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(STRINGS[1]).gte(startDate).lte(endDate));
            // All five sums are computed in one request; size 0 returns no hits, only the
            // aggregation values.
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(query).size(0);
            sourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[12]).field(STRINGS[21]));
            sourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[91]).field(STRINGS[29]));
            sourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[83]).field(STRINGS[2]));
            sourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[44]).field(STRINGS[72]));
            sourceBuilder.aggregation(AggregationBuilders.sum(STRINGS[82]).field(STRINGS[39]));
            SearchResponse response = client.search(sourceBuilder, STRINGS[32]);
            long total = 0;
            long positive = 0;
            long negative = 0;
            long resolved = 0;
            long notResolved = 0;
            if (response != null && response.getAggregations() != null) {
                // Each value is fetched by name and cast to Sum; if a name is missing, get returns
                // null, the unboxing throws, and the catch block reports the error instead.
                total = (long) ((Sum) response.getAggregations().get(STRINGS[84])).getValue();
                positive = (long) ((Sum) response.getAggregations().get(STRINGS[36])).getValue();
                negative = (long) ((Sum) response.getAggregations().get(STRINGS[5])).getValue();
                resolved = (long) ((Sum) response.getAggregations().get(STRINGS[63])).getValue();
                notResolved = (long) ((Sum) response.getAggregations().get(STRINGS[51])).getValue();
            }
            // The five totals are written back under the same keys that dispatch accepts as metric
            // names, so one call here gives all five figures for the range.
            result.put(STRINGS[42], true);
            result.put(STRINGS[52], startDate);
            result.put(STRINGS[75], endDate);
            result.put(STRINGS[90], total);
            result.put(STRINGS[56], positive);
            result.put(STRINGS[2], negative);
            result.put(STRINGS[40], resolved);
            result.put(STRINGS[57], notResolved);
        } catch (Exception e) {
            logger.error(STRINGS[11] + e.getMessage(), e);
            result.put(STRINGS[42], false);
            // Unlike the other methods, no array is added on failure; only the flag and message
            // are set.
            result.put(STRINGS[89], e.getMessage());
        }
        return result;
    }
}
