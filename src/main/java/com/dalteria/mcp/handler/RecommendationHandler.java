/*
 * Exposes one analytics tool that runs date-bounded aggregation searches against a search index
 * and shapes the answers as JSON, plus one mode that writes a new document into the same index.
 * The constructor registers the tool's argument schema, `execute` checks the tool name, and
 * `dispatchByMode` routes on a required string argument to one of seven private routines. Every
 * field name, aggregation name, argument key, message and result key comes from `stringTable4`,
 * which the static initializer fills before any instance exists. Each query routine gets its
 * client from `SearchClientFactory` and catches its own exceptions. On failure it still returns a
 * result, with the success key set to false and the exception message.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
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
 * Registers a single analytics tool whose analysis is selected by a required
 * argument, and runs the selected aggregation queries against the search index.
 */
public class RecommendationHandler extends BaseToolHandler {

    /** Index used by the analysis queries. */
    private static final String INDEX_NAME;

    /** Index whose total hit count is used by the unique ratio analysis. */
    private static final String SECONDARY_INDEX_NAME;

    /**
     * Holds the 135 entries built by the static block. Every string used in this class is looked
     * up here by fixed position, so positions must stay stable: moving an entry changes which
     * field, key or message each method uses.
     */
    private static final String[] stringTable4;

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static {
        // The table has room for 135 entries, and `count` advances once per decoded chunk. The two
        // blocks together must therefore yield at most 135 chunks, or the store throws
        // `ArrayIndexOutOfBoundsException`.
        String[] table = new String[135];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk's length is set here. Each later length is read from the single
        // character that follows the previous chunk in the data.
        char chunkLength = '\t';
        // Starts at -1 because the loop pre-increments `offset`. After the first chunk, that
        // increment steps past the length character just read.
        int offset = -1;
        // Each block has its own key, which is combined with a position-dependent mask for every
        // character.
        int key = 56;
        boolean lastBlock = false;
        while (true) {
            offset++;
            // Takes exactly `chunkLength` characters starting just after the length character.
            String chunk = data.substring(offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask depends only on the character's position modulo 7, so the pattern
                // repeats every seven characters. XORing with `key ^ mask` is its own inverse:
                // applying the same step twice gives back the input.
                switch (j % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning returns the canonical instance, so entries equal to other string constants
            // share one object.
            table[count++] = new String(chars).intern();
            offset += chunkLength;
            // While data remains, the character at `offset` gives the next chunk length. Otherwise
            // control falls through to either switch blocks or stop.
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Moves to the second block, resetting the data, first chunk length, offset and key.
            // `count` is not reset, so this block's entries are stored after the first block's.
            lastBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            offset = -1;
            key = 35;
        }
        // The index-name constants are taken only after the whole table is filled. `INDEX_NAME` is
        // the same entry (124) that the query methods pass to `hasIndex`.
        stringTable4 = table;
        INDEX_NAME = table[124];
        SECONDARY_INDEX_NAME = table[48];
    }

    /**
     * Static initialization always finishes before this constructor runs, so the table lookups
     * here are already populated.
     */
    public RecommendationHandler() {
        // Entry 17 is handed to `BaseToolHandler` before the schema is built, because
        // `registerToolSchema` depends on base-class registration helpers.
        super(stringTable4[17]);
        registerToolSchema();
    }

    private void registerToolSchema() {
        // Only entry 10 is listed as required. It is also added as a string property below; all
        // the other properties are optional.
        ObjectNode schema = McpTool.createSchema(new String[]{stringTable4[10]});

        McpTool.addStringProperty(schema, stringTable4[10], stringTable4[32]);
        McpTool.addStringProperty(schema, stringTable4[131], stringTable4[46]);
        McpTool.addStringProperty(schema, stringTable4[93], stringTable4[100]);
        // Entries 105 and 99 are declared as integer properties; every other property is a string.
        McpTool.addIntegerProperty(schema, stringTable4[105], stringTable4[103]);
        McpTool.addStringProperty(schema, stringTable4[29], stringTable4[54]);
        McpTool.addIntegerProperty(schema, stringTable4[99], stringTable4[13]);
        McpTool.addStringProperty(schema, stringTable4[73], stringTable4[24]);
        McpTool.addStringProperty(schema, stringTable4[133], stringTable4[102]);

        // Registers the tool under entry 82, with description entry 14 and the schema built above.
        registerTool(
                stringTable4[82],
                stringTable4[14],
                schema
        );
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // Only an exact, case-sensitive match on entry 44 is dispatched. A null `toolName` would
        // throw `NullPointerException` here. Any other name returns an error result made of the
        // entry 3 prefix followed by the name.
        if (toolName.equals(stringTable4[44])) {
            return dispatchByMode(args);
        }
        return errorResult(stringTable4[3] + toolName);
    }

    /**
     * Sub-dispatches on the required mode argument.
     */
    private JsonNode dispatchByMode(JsonNode args) throws Exception {
        // The mode is compared by exact string equality, and the first matching branch wins. An
        // unmatched mode returns an error result made of the entry 66 prefix followed by the mode.
        String mode = getRequiredString(args, stringTable4[45]);

        if (mode.equals(stringTable4[42])) {
            return buildDailyTrend(args);
        }
        if (mode.equals(stringTable4[85])) {
            return buildDailyRatio(args);
        }
        if (mode.equals(stringTable4[78])) {
            return buildUniqueRatio(args);
        }
        if (mode.equals(stringTable4[62])) {
            return buildDailyAverage(args);
        }
        if (mode.equals(stringTable4[90])) {
            return buildTopValues(args);
        }
        if (mode.equals(stringTable4[129])) {
            return buildTopTerms(args);
        }
        if (mode.equals(stringTable4[47])) {
            return indexRecommendation(args);
        }
        return errorResult(stringTable4[66] + mode);
    }

    /**
     * Two daily histograms, each with one filter sub-aggregation; reports the
     * per-day counts of both and their totals.
     */
    private JsonNode buildDailyTrend(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // When the date arguments are absent, the base class supplies default bounds. Both
            // strings go straight into a range filter with inclusive `gte`/`lte` bounds.
            String startDate = getString(args, stringTable4[131], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[93], getDefaultEndDate());

            SearchClient searchClient = SearchClientFactory.getClient();

            // A missing index is not treated as an error. The result reports success with a
            // message, an empty array and zero totals, so callers get an empty report instead of a
            // failure.
            if (!searchClient.hasIndex(stringTable4[124])) {
                result.put(stringTable4[128], true);
                result.put(stringTable4[71], stringTable4[60]);
                result.set(stringTable4[23], createArray());
                result.put(stringTable4[35], 0);
                result.put(stringTable4[5], 0);
                return result;
            }

            // Filter clauses restrict matches without scoring. Documents must fall in the date
            // range on field entry 92 and have field entry 80 equal to entry 122.
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable4[92])
                            .gte(startDate).lte(endDate))
                    .filter(QueryBuilders.termQuery(stringTable4[80], stringTable4[122]));

            // A calendar-day histogram formatted with entry 26. `minDocCount(0)` keeps empty days
            // between the first and last matching documents, but no extended bounds are set, so
            // days outside that span get no bucket. The filter sub-aggregation counts documents
            // whose entry 79 field equals entry 95.
            DateHistogramAggregationBuilder firstDailyAgg = AggregationBuilders.dateHistogram(stringTable4[49])
                    .field(stringTable4[92])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(stringTable4[26])
                    .minDocCount(0L)
                    .subAggregation(AggregationBuilders.filter(stringTable4[104],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[95])));

            // A second daily histogram over the same field and format. Its filter sub-aggregation
            // counts entry 79 equal to entry 97, so the two histograms give two per-day counts for
            // comparison.
            DateHistogramAggregationBuilder secondDailyAgg = AggregationBuilders.dateHistogram(stringTable4[72])
                    .field(stringTable4[92])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(stringTable4[26])
                    .minDocCount(0L)
                    .subAggregation(AggregationBuilders.filter(stringTable4[27],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[97])));

            // Size 0 returns no hits, only the aggregations.
            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(firstDailyAgg);
            searchSource.aggregation(secondDailyAgg);

            SearchResponse response = searchClient.search(searchSource, INDEX_NAME);

            ArrayNode dailyArray = createArray();
            long baseTotal = 0;
            long targetTotal = 0;

            // If the response or its aggregations are null, the method still reports success, with
            // an empty array and zero totals.
            if (response != null && response.getAggregations() != null) {
                // The histograms are looked up by entries 106 and 86. If either lookup returns
                // null, its loop below is skipped.
                Histogram baseHist = response.getAggregations().get(stringTable4[106]);
                Histogram targetHist = response.getAggregations().get(stringTable4[86]);

                // Per-day counts of the second histogram, keyed by date
                Map<String, Long> targetByDate = new HashMap<>();

                // The second histogram is read first so the loop over the first can join by date
                // string. A day present only in the second histogram never appears in the output,
                // and its count is not added to `targetTotal`.
                if (targetHist != null) {
                    for (Histogram.Bucket b : targetHist.getBuckets()) {
                        String date = b.getKeyAsString();
                        // If the named filter is missing from a bucket, `getDocCount` is called on
                        // null. The resulting exception is caught below and reported as a failure.
                        Filter filtered = b.getAggregations().get(stringTable4[123]);
                        targetByDate.put(date, filtered.getDocCount());
                    }
                }

                if (baseHist != null) {
                    for (Histogram.Bucket b : baseHist.getBuckets()) {
                        String date = b.getKeyAsString();
                        Filter filtered = b.getAggregations().get(stringTable4[41]);
                        long baseCount = filtered.getDocCount();
                        long targetCount = targetByDate.getOrDefault(date, 0L);

                        // Days with both counts zero are left out of the array but still pass
                        // through the totals, where they add nothing. For example, base 5 and
                        // target 2 produces an entry, while 0 and 0 does not.
                        if (baseCount > 0 || targetCount > 0) {
                            ObjectNode dayEntry = mapper.createObjectNode();
                            dayEntry.put(stringTable4[40], date);
                            dayEntry.put(stringTable4[31], baseCount);
                            dayEntry.put(stringTable4[7], targetCount);
                            dailyArray.add(dayEntry);
                        }
                        baseTotal += baseCount;
                        targetTotal += targetCount;
                    }
                }
            }

            result.put(stringTable4[128], true);
            result.put(stringTable4[118], startDate);
            result.put(stringTable4[50], endDate);
            result.set(stringTable4[19], dailyArray);
            result.put(stringTable4[30], baseTotal);
            result.put(stringTable4[55], targetTotal);

        } catch (Exception e) {
            logger.error(stringTable4[132] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
            result.set(stringTable4[19], createArray());
        }
        return result;
    }

    /**
     * Daily percentage of the second filter count relative to the first, with
     * the average over the days that have a non-zero first count.
     */
    private JsonNode buildDailyRatio(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(args, stringTable4[131], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[93], getDefaultEndDate());

            SearchClient searchClient = SearchClientFactory.getClient();

            if (!searchClient.hasIndex(stringTable4[124])) {
                result.put(stringTable4[128], true);
                result.put(stringTable4[71], stringTable4[60]);
                result.set(stringTable4[130], createArray());
                result.put(stringTable4[98], 0.0);
                return result;
            }

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable4[92])
                            .gte(startDate).lte(endDate))
                    .filter(QueryBuilders.termQuery(stringTable4[80], stringTable4[122]));

            // A single daily histogram carries two filter sub-aggregations. Entry 20 counts entry
            // 79 equal to entry 64, and entry 7 counts it equal to entry 97, so both counts come
            // from the same bucket.
            DateHistogramAggregationBuilder dailyAgg = AggregationBuilders.dateHistogram(stringTable4[34])
                    .field(stringTable4[92])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(stringTable4[26])
                    .minDocCount(0L)
                    .subAggregation(AggregationBuilders.filter(stringTable4[20],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[64])))
                    .subAggregation(AggregationBuilders.filter(stringTable4[7],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[97])));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(dailyAgg);

            SearchResponse response = searchClient.search(searchSource, INDEX_NAME);

            ArrayNode dailyArray = createArray();
            // Holds the sum of unrounded daily percentages. Rounding happens only when a value is
            // written out.
            double totalRatioSum = 0;
            int dayCount = 0;

            if (response != null && response.getAggregations() != null) {
                Histogram hist = response.getAggregations().get(stringTable4[134]);
                if (hist != null) {
                    for (Histogram.Bucket b : hist.getBuckets()) {
                        String date = b.getKeyAsString();

                        long baseCount = ((Filter) b.getAggregations().get(stringTable4[31])).getDocCount();
                        long targetCount = ((Filter) b.getAggregations().get(stringTable4[7])).getDocCount();

                        // The percentage is the second count divided by the first, times 100. For
                        // example, base 3 and target 1 gives 33.333…, which is written as 33.33 by
                        // rounding to two decimals. A zero base gives 0.0, which avoids dividing
                        // by zero.
                        double ratio = (baseCount > 0) ? (double) targetCount / baseCount * 100.0 : 0.0;

                        // Days with a zero base are excluded from both the list and the average.
                        // The average is the mean of the daily percentages, not a pooled ratio.
                        // For example, days of 5/10 (50%) and 2/2 (100%) average to 75, not the
                        // pooled 7/12 ≈ 58.33.
                        if (baseCount > 0) {
                            ObjectNode dayEntry = mapper.createObjectNode();
                            dayEntry.put(stringTable4[40], date);
                            dayEntry.put(stringTable4[31], baseCount);
                            dayEntry.put(stringTable4[7], targetCount);
                            dayEntry.put(stringTable4[87], Math.round(ratio * 100.0) / 100.0);
                            dailyArray.add(dayEntry);
                            totalRatioSum += ratio;
                            dayCount++;
                        }
                    }
                }
            }

            // With no qualifying days the average is 0.0, so the division never runs with a zero
            // divisor.
            double average = (dayCount > 0) ? totalRatioSum / dayCount : 0.0;

            result.put(stringTable4[128], true);
            result.put(stringTable4[118], startDate);
            result.put(stringTable4[50], endDate);
            result.set(stringTable4[36], dailyArray);
            // The average is rounded after averaging unrounded values, so it can differ slightly
            // from averaging the rounded daily figures.
            result.put(stringTable4[96], Math.round(average * 100.0) / 100.0);

        } catch (Exception e) {
            logger.error(stringTable4[107] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
            result.set(stringTable4[36], createArray());
        }
        return result;
    }

    /**
     * Percentage of distinct terms found in the main index relative to the
     * total hit count of the secondary index.
     */
    private JsonNode buildUniqueRatio(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(args, stringTable4[131], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[93], getDefaultEndDate());

            SearchClient searchClient = SearchClientFactory.getClient();

            // Stays 0 when the secondary index does not exist. That forces the ratio below to 0.0.
            long totalHits = 0;
            if (searchClient.hasIndex(stringTable4[125])) {
                // The count query filters only on the date range, not on the term filters used
                // against the main index.
                BoolQueryBuilder countQuery = QueryBuilders.boolQuery()
                        .filter(QueryBuilders.rangeQuery(stringTable4[92])
                                .gte(startDate).lte(endDate));

                // Size 0 still reports a total hit count. No `trackTotalHits` is set, so the
                // library's default total-tracking threshold applies to the value read below.
                SearchSourceBuilder countSource = new SearchSourceBuilder()
                        .query(countQuery)
                        .size(0);

                SearchResponse countResponse =
                        searchClient.search(countSource, stringTable4[48]);
                if (countResponse != null && countResponse.getHits() != null) {
                    totalHits = countResponse.getHits().getTotalHits().value;
                }
            }

            long distinctTermCount = 0;
            if (searchClient.hasIndex(stringTable4[124])) {
                // Counts only documents in range that match entry 80 = entry 122 and entry 79 =
                // entry 97.
                BoolQueryBuilder bucketQuery = QueryBuilders.boolQuery()
                        .filter(QueryBuilders.rangeQuery(stringTable4[92])
                                .gte(startDate).lte(endDate))
                        .filter(QueryBuilders.termQuery(stringTable4[80], stringTable4[122]))
                        .filter(QueryBuilders.termQuery(stringTable4[79], stringTable4[97]));

                // The terms aggregation returns at most 10000 buckets, so `distinctTermCount` can
                // never exceed 10000, however many distinct values exist.
                TermsAggregationBuilder uniqueAgg = AggregationBuilders
                        .terms(stringTable4[88])
                        .field(stringTable4[94])
                        .size(10000);

                SearchSourceBuilder bucketSource = new SearchSourceBuilder()
                        .query(bucketQuery)
                        .size(0);
                bucketSource.aggregation(uniqueAgg);

                SearchResponse bucketResponse =
                        searchClient.search(bucketSource, INDEX_NAME);

                if (bucketResponse != null && bucketResponse.getAggregations() != null) {
                    // The assignment casts the aggregation to `ParsedStringTerms`. If the field is
                    // not a string field, the response holds another terms type, and the resulting
                    // `ClassCastException` is reported as a failure.
                    ParsedStringTerms uniqueBuckets = bucketResponse.getAggregations().get(stringTable4[57]);
                    if (uniqueBuckets != null) {
                        distinctTermCount = uniqueBuckets.getBuckets().size();
                    }
                }
            }

            // The result is distinct terms as a percentage of secondary hits. For example, 250
            // distinct over 1000 hits gives 25.0. Because the two counts come from different
            // indices, the value can exceed 100.
            double ratio = (totalHits > 0)
                    ? (double) distinctTermCount / totalHits * 100.0
                    : 0.0;

            result.put(stringTable4[128], true);
            result.put(stringTable4[118], startDate);
            result.put(stringTable4[50], endDate);
            result.put(stringTable4[51], totalHits);
            result.put(stringTable4[11], distinctTermCount);
            result.put(stringTable4[111], Math.round(ratio * 100.0) / 100.0);

        } catch (Exception e) {
            // This failure path writes no array key, since this mode's success result has no array
            // either.
            logger.error(stringTable4[65] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
        }
        return result;
    }

    /**
     * Daily and overall average of a numeric field.
     */
    private JsonNode buildDailyAverage(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(args, stringTable4[131], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[93], getDefaultEndDate());

            SearchClient searchClient = SearchClientFactory.getClient();

            if (!searchClient.hasIndex(stringTable4[124])) {
                result.put(stringTable4[128], true);
                result.put(stringTable4[71], stringTable4[60]);
                result.set(stringTable4[33], createArray());
                result.put(stringTable4[67], 0.0);
                return result;
            }

            // Only documents in range that contain field entry 69 are considered.
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable4[92])
                            .gte(startDate).lte(endDate))
                    .filter(QueryBuilders.existsQuery(stringTable4[69]));

            // Daily buckets here are formatted with entry 43, and each bucket averages field entry
            // 101.
            DateHistogramAggregationBuilder dailyAgg = AggregationBuilders.dateHistogram(stringTable4[110])
                    .field(stringTable4[92])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(stringTable4[43])
                    .minDocCount(0L)
                    .subAggregation(AggregationBuilders.avg(stringTable4[75])
                            .field(stringTable4[101]));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(dailyAgg);

            // This top-level average covers every matching document at once. The overall figure is
            // weighted by document count, not by day. For example, one document valued 10 on one
            // day and three valued 2 on another give daily averages of 10 and 2, but an overall
            // average of 16/4 = 4.
            searchSource.aggregation(AggregationBuilders.avg(stringTable4[114])
                    .field(stringTable4[101]));

            SearchResponse response = searchClient.search(searchSource, INDEX_NAME);

            ArrayNode dailyArray = createArray();
            double totalAverage = 0;

            if (response != null && response.getAggregations() != null) {
                Histogram hist = response.getAggregations().get(stringTable4[4]);
                if (hist != null) {
                    for (Histogram.Bucket b : hist.getBuckets()) {
                        String date = b.getKeyAsString();
                        Avg avgAgg = b.getAggregations().get(stringTable4[61]);
                        // A day with no documents has no finite average. The check below drops
                        // non-finite values, and also drops days whose average is zero or
                        // negative.
                        double avg = avgAgg.getValue();

                        if (!Double.isNaN(avg) && !Double.isInfinite(avg) && avg > 0) {
                            ObjectNode dayEntry = mapper.createObjectNode();
                            dayEntry.put(stringTable4[116], date);
                            dayEntry.put(stringTable4[28], Math.round(avg * 100.0) / 100.0);
                            dailyArray.add(dayEntry);
                        }
                    }
                }

                // Overall average from the top-level avg aggregation
                Avg overallAvg = response.getAggregations().get(stringTable4[117]);
                if (overallAvg != null) {
                    double avgVal = overallAvg.getValue();
                    if (!Double.isNaN(avgVal) && !Double.isInfinite(avgVal)) {
                        // The overall value is rounded to two decimals. Unlike the daily values,
                        // it is kept even when zero or negative. A non-finite value leaves it at
                        // 0.
                        totalAverage = Math.round(avgVal * 100.0) / 100.0;
                    }
                }
            }

            result.put(stringTable4[128], true);
            result.put(stringTable4[118], startDate);
            result.put(stringTable4[50], endDate);
            result.set(stringTable4[18], dailyArray);
            result.put(stringTable4[12], totalAverage);

        } catch (Exception e) {
            logger.error(stringTable4[76] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
            result.set(stringTable4[18], createArray());
        }
        return result;
    }

    /**
     * First ten numeric term values in ascending key order with their counts.
     */
    private JsonNode buildTopValues(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // Date bounds here come from argument entries 83 and 9, and the existence check uses
            // entry 1. The search itself still targets `INDEX_NAME`.
            String startDate = getString(args, stringTable4[83], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[9], getDefaultEndDate());

            SearchClient searchClient = SearchClientFactory.getClient();

            if (!searchClient.hasIndex(stringTable4[1])) {
                result.put(stringTable4[21], true);
                result.put(stringTable4[89], stringTable4[63]);
                result.set(stringTable4[59], createArray());
                return result;
            }

            // Range on field entry 56, plus two term filters: entry 115 = entry 52 and entry 0 =
            // entry 37.
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable4[56])
                            .gte(startDate).lte(endDate))
                    .filter(QueryBuilders.termQuery(stringTable4[115], stringTable4[52]))
                    .filter(QueryBuilders.termQuery(stringTable4[0], stringTable4[37]));

            // Ordering by key ascending with size 10 returns the ten smallest values present, not
            // the ten most frequent. For example, values 1 through 15 yield 1 through 10.
            TermsAggregationBuilder termsAgg = AggregationBuilders
                    .terms(stringTable4[70])
                    .field(stringTable4[91])
                    .size(10)
                    .order(BucketOrder.key(true));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(termsAgg);

            SearchResponse response = searchClient.search(searchSource, INDEX_NAME);

            ArrayNode values = createArray();
            if (response != null && response.getAggregations() != null) {
                // The cast to `ParsedLongTerms` requires an integral field. Any other terms type
                // raises a `ClassCastException`, which is reported as a failure.
                ParsedLongTerms longTerms = response.getAggregations().get(stringTable4[84]);
                if (longTerms != null) {
                    for (Terms.Bucket b : longTerms.getBuckets()) {
                        ObjectNode bucket = mapper.createObjectNode();
                        // `intValue` narrows the long key, so keys outside the int range come out
                        // truncated.
                        Number key = (Number) b.getKey();
                        bucket.put(stringTable4[99], key.intValue());
                        bucket.put(stringTable4[121], b.getDocCount());
                        values.add(bucket);
                    }
                }
            }

            result.put(stringTable4[128], true);
            result.put(stringTable4[68], startDate);
            result.put(stringTable4[39], endDate);
            result.set(stringTable4[109], values);

        } catch (Exception e) {
            logger.error(stringTable4[22] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[77], e.getMessage());
            result.set(stringTable4[109], createArray());
        }
        return result;
    }

    /**
     * Ranked terms ordered by their first filter count, with both filter counts
     * and the percentage of the second relative to the first.
     */
    private JsonNode buildTopTerms(JsonNode args) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(args, stringTable4[131], getDefaultStartDate());
            String endDate   = getString(args, stringTable4[93], getDefaultEndDate());
            // Defaults to 20 terms. The value goes to the terms builder's `size`, which rejects
            // values below 1 by throwing. That exception is caught and reported as a failure.
            int limit        = getInt(args, stringTable4[112], 20);

            SearchClient searchClient = SearchClientFactory.getClient();

            if (!searchClient.hasIndex(stringTable4[124])) {
                result.put(stringTable4[128], true);
                result.put(stringTable4[71], stringTable4[60]);
                result.set(stringTable4[53], createArray());
                return result;
            }

            // Matches documents whose entry 79 field holds either of the two values counted by the
            // sub-aggregations.
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable4[92])
                            .gte(startDate).lte(endDate))
                    .filter(QueryBuilders.termsQuery(stringTable4[79],
                            List.of(stringTable4[95], stringTable4[97])));

            // Terms are sorted by the doc count of the sub-aggregation named entry 31, in
            // descending order. The order reference and the sub-aggregation name must stay the
            // same entry, or the search fails.
            TermsAggregationBuilder termsAgg = AggregationBuilders.terms(stringTable4[81])
                    .field(stringTable4[126])
                    .size(limit)
                    .order(BucketOrder.aggregation(stringTable4[31], false))
                    .subAggregation(AggregationBuilders.filter(stringTable4[31],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[95])))
                    .subAggregation(AggregationBuilders.filter(stringTable4[7],
                            QueryBuilders.termQuery(stringTable4[79], stringTable4[97])));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(boolQuery)
                    .size(0);
            searchSource.aggregation(termsAgg);

            SearchResponse response = searchClient.search(searchSource, INDEX_NAME);

            ArrayNode details = createArray();
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms termBuckets = response.getAggregations().get(stringTable4[6]);
                if (termBuckets != null) {
                    // `rank` advances only for listed terms. Terms with a zero base count sort
                    // last under the descending order, so skipping them leaves no gaps in the
                    // ranking.
                    int rank = 1;
                    for (Terms.Bucket b : termBuckets.getBuckets()) {
                        String term = b.getKeyAsString();
                        Filter baseFilter = b.getAggregations().get(stringTable4[31]);
                        long baseCount = baseFilter.getDocCount();

                        Filter targetFilter = b.getAggregations().get(stringTable4[7]);
                        long targetCount = targetFilter.getDocCount();

                        // Only terms with a non-zero first count are listed
                        if (baseCount > 0) {
                            // For example, base 40 and target 10 gives 25.0. The `baseCount > 0`
                            // guard means this division never uses a zero divisor.
                            double ratio = (double) targetCount / baseCount * 100.0;
                            ObjectNode entry = mapper.createObjectNode();
                            entry.put(stringTable4[108], rank++);
                            entry.put(stringTable4[29], term);
                            entry.put(stringTable4[31], baseCount);
                            entry.put(stringTable4[7], targetCount);
                            entry.put(stringTable4[25], Math.round(ratio * 100.0) / 100.0);
                            details.add(entry);
                        }
                    }
                }
            }

            result.put(stringTable4[128], true);
            result.put(stringTable4[118], startDate);
            result.put(stringTable4[50], endDate);
            result.set(stringTable4[74], details);

        } catch (Exception e) {
            logger.error(stringTable4[58] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
            result.set(stringTable4[74], createArray());
        }
        return result;
    }

    /**
     * Indexes a single entry built from the arguments under a newly generated
     * document id.
     */
    private JsonNode indexRecommendation(JsonNode args) {
        ObjectNode result = createResult();
        try {
            // The value under entry 29 is required. The number defaults to 0 and the optional
            // value to null.
            String requiredValue = getRequiredString(args, stringTable4[29]);

            int number = getInt(args, stringTable4[99], 0);

            String optionalValue = getString(args, stringTable4[113], null);

            // A caller-supplied id, or a random UUID, is stored as field entry 119 and echoed
            // back. It is separate from the document id used for indexing.
            String id = getString(args, stringTable4[127], UUID.randomUUID().toString());

            SearchClient searchClient = SearchClientFactory.getClient();

            XContentBuilder doc = XContentFactory.jsonBuilder();
            doc.startObject();
            // These two fixed values match the filters used by the analysis modes (entry 80 =
            // entry 122, entry 79 = entry 97). Documents written here are therefore counted in the
            // second-count series of those queries.
            doc.field(stringTable4[80], stringTable4[122]);
            doc.field(stringTable4[79], stringTable4[97]);
            doc.field(stringTable4[29], requiredValue);
            doc.field(stringTable4[99], number);
            doc.field(stringTable4[119], id);

            // When the optional argument is absent, its field is omitted entirely, not written as
            // null.
            if (optionalValue != null) {
                doc.field(stringTable4[113], optionalValue);
            }

            // The epoch-millisecond timestamp goes into field entry 92, the same field the range
            // filters and daily histograms use.
            doc.field(stringTable4[92], System.currentTimeMillis());
            doc.field(stringTable4[38], UUID.randomUUID().toString());
            doc.endObject();

            // A fresh random id is generated on every call. Repeated calls with the same arguments
            // or id therefore create separate documents rather than overwriting one.
            String docId = UUID.randomUUID().toString();

            // The boolean from `indexDocument` becomes both the success flag and the entry 16
            // flag. When it is false, the entry 120 message is added as the error.
            boolean indexed = searchClient.indexDocument(INDEX_NAME, docId, doc);

            result.put(stringTable4[128], indexed);
            result.put(stringTable4[29], requiredValue);
            result.put(stringTable4[99], number);
            result.put(stringTable4[119], id);
            result.put(stringTable4[16], indexed);
            if (!indexed) {
                result.put(stringTable4[15], stringTable4[120]);
            }

        } catch (Exception e) {
            // On an exception, the success flag and the entry 8 flag are both set to false, and
            // the exception message is recorded.
            logger.error(stringTable4[2] + e.getMessage(), e);
            result.put(stringTable4[128], false);
            result.put(stringTable4[15], e.getMessage());
            result.put(stringTable4[8], false);
        }
        return result;
    }
}
