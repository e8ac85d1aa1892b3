package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import org.opensearch.action.search.SearchResponse;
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
 * MCP tool handler that reports aggregated statistics read from search indices.
 */
public class FaqInsightsHandler extends BaseToolHandler {

    public FaqInsightsHandler() {
        super(stringTable3[88]);
        registerSchema();
    }

    private void registerSchema() {
        ObjectNode schema = McpTool.createSchema(new String[]{stringTable3[101]});

        McpTool.addStringProperty(schema, stringTable3[11], stringTable3[85]);

        McpTool.addStringProperty(schema, stringTable3[71], stringTable3[70]);

        McpTool.addStringProperty(schema, stringTable3[2], stringTable3[93]);

        McpTool.addStringProperty(schema, stringTable3[76], stringTable3[39]);

        McpTool.addIntegerProperty(schema, stringTable3[68], stringTable3[87]);

        McpTool.addStringProperty(schema, stringTable3[24], stringTable3[114]);

        registerTool(stringTable3[4], stringTable3[50], schema);
    }

    // Encoded string table, decoded at class load
    private static final String[] stringTable3;
    private static final String insightsIndex;
    private static final String faqIndex;
    static {
        String[] _t = new String[115];
        int _i = 0;
        {
            String _d = "";
            int _len = _d.length();
            char _k = '\u0004';
            int _p = -1;
            int _key = 7;
            boolean _second = false;
            while (true) {
                _p++;
                String _s = _d.substring(_p, _p + _k);
                char[] _c = _s.toCharArray();
                for (int _j = 0; _j < _c.length; _j++) {
                    _c[_j] ^= (char)(_key ^ switch(_j % 7) {
                        case 0 -> 42;
                        case 1 -> 119;
                        case 2 -> 110;
                        case 3 -> 5;
                        case 4 -> 8;
                        case 5 -> 90;
                        default -> 6;
                    });
                }
                _t[_i++] = new String(_c).intern();
                _p += _k;
                if (_p < _len) {
                    _k = _d.charAt(_p);
                    continue;
                }
                if (_second) {
                    break;
                }
                // The second encoded block uses a different key
                _d = "";
                _len = _d.length();
                _k = '\u0004';
                _p = -1;
                _key = 100;
                _second = true;
            }
        }
        stringTable3 = _t;
        faqIndex = stringTable3[83];
        insightsIndex = stringTable3[43];
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(stringTable3[77])) {
            return runByMode(arguments);
        }
        return errorResult(stringTable3[26] + toolName);
    }

    private JsonNode runByMode(JsonNode arguments) throws Exception {
        String mode = getRequiredString(arguments, stringTable3[11]);

        if (mode.equals(stringTable3[8])) {
            return getTermSummary(arguments);
        }
        if (mode.equals(stringTable3[41])) {
            return getRankedTerms(arguments);
        }
        if (mode.equals(stringTable3[5])) {
            return getZeroResultQueries(arguments);
        }
        if (mode.equals(stringTable3[105])) {
            return getMatchedTermStats(arguments);
        }
        if (mode.equals(stringTable3[66])) {
            return getDateHistogram(arguments);
        }
        return errorResult(stringTable3[107] + mode);
    }

    /**
     * Aggregates summed counters per term over a date range, optionally filtered by one term.
     */
    private JsonNode getTermSummary(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(arguments, stringTable3[71], getDefaultStartDate());
            String endDate = getString(arguments, stringTable3[2], getDefaultEndDate());
            String term = getString(arguments, stringTable3[73], null);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(faqIndex)) {
                result.put(stringTable3[32], true);
                result.put(stringTable3[64], stringTable3[72]);
                result.set(stringTable3[16], createArray());
                return result;
            }

            // Build base query
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable3[42])
                            .gte(startDate).lte(endDate));

            if (term != null && !term.isEmpty()) {
                query.filter(QueryBuilders.termQuery(stringTable3[76], term));
            }

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(query)
                    .size(0);

            // Terms aggregation with sum sub-aggregations
            TermsAggregationBuilder faqAgg = AggregationBuilders.terms(stringTable3[29])
                    .field(stringTable3[24])
                    .size(100);
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[37]).field(stringTable3[0]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[17]).field(stringTable3[59]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[90]).field(stringTable3[28]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[38]).field(stringTable3[92]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[81]).field(stringTable3[103]));
            faqAgg.subAggregation(AggregationBuilders.terms(stringTable3[74]).field(stringTable3[3]));
            searchSource.aggregation(faqAgg);

            SearchResponse response = client.search(searchSource, faqIndex);

            ArrayNode items = createArray();
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms faqTerms = response.getAggregations().get(stringTable3[67]);
                if (faqTerms != null) {
                    for (Terms.Bucket bucket : faqTerms.getBuckets()) {
                        ObjectNode item = mapper.createObjectNode();

                        Sum totalCount = bucket.getAggregations().get(stringTable3[49]);
                        Sum semanticCount = bucket.getAggregations().get(stringTable3[17]);
                        Sum keywordCount = bucket.getAggregations().get(stringTable3[89]);
                        Sum hybridCount = bucket.getAggregations().get(stringTable3[75]);
                        Sum clickCount = bucket.getAggregations().get(stringTable3[30]);
                        ParsedStringTerms ruleTerms = bucket.getAggregations().get(stringTable3[3]);

                        String rule = "";
                        if (ruleTerms != null && !ruleTerms.getBuckets().isEmpty()) {
                            rule = ruleTerms.getBuckets().get(0).getKeyAsString();
                        }

                        item.put(stringTable3[82], rule);
                        item.put(stringTable3[24], bucket.getKeyAsString());
                        item.put(stringTable3[106], (long) totalCount.getValue());
                        item.put(stringTable3[59], (long) semanticCount.getValue());
                        item.put(stringTable3[25], (long) clickCount.getValue());
                        item.put(stringTable3[61], (long) hybridCount.getValue());
                        item.put(stringTable3[27], (long) keywordCount.getValue());
                        item.put(stringTable3[34], bucket.getDocCount());

                        items.add(item);
                    }
                }
            }

            result.put(stringTable3[32], true);
            result.put(stringTable3[111], startDate);
            result.put(stringTable3[33], endDate);
            result.set(stringTable3[21], items);
            result.put(stringTable3[18], items.size());

        } catch (Exception e) {
            logger.error(stringTable3[100] + e.getMessage(), e);
            result.put(stringTable3[32], false);
            result.put(stringTable3[84], e.getMessage());
            result.set(stringTable3[21], createArray());
        }
        return result;
    }

    /**
     * Returns the top terms ranked by a summed counter.
     * Optional size argument (default 5).
     */
    private JsonNode getRankedTerms(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            int size = getInt(arguments, stringTable3[52], 5);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(faqIndex)) {
                result.put(stringTable3[32], true);
                result.put(stringTable3[64], stringTable3[72]);
                result.set(stringTable3[110], createArray());
                return result;
            }

            SearchSourceBuilder searchSource = new SearchSourceBuilder().size(0);

            TermsAggregationBuilder topFaqs = AggregationBuilders.terms(stringTable3[67])
                    .field(stringTable3[24])
                    .size(size);
            topFaqs.subAggregation(AggregationBuilders.sum(stringTable3[49]).field(stringTable3[98]));
            searchSource.aggregation(topFaqs);

            SearchResponse response = client.search(searchSource, faqIndex);

            ArrayNode items = createArray();
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms faqTerms = response.getAggregations().get(stringTable3[67]);
                if (faqTerms != null) {
                    int rank = 1;
                    for (Terms.Bucket bucket : faqTerms.getBuckets()) {
                        ObjectNode item = mapper.createObjectNode();
                        Sum logCount = bucket.getAggregations().get(stringTable3[49]);

                        item.put(stringTable3[14], rank++);
                        item.put(stringTable3[24], bucket.getKeyAsString());
                        item.put(stringTable3[79], (long) logCount.getValue());
                        item.put(stringTable3[34], bucket.getDocCount());

                        items.add(item);
                    }
                }
            }

            result.put(stringTable3[32], true);
            result.set(stringTable3[95], items);

        } catch (Exception e) {
            logger.error(stringTable3[108] + e.getMessage(), e);
            result.put(stringTable3[32], false);
            result.put(stringTable3[84], e.getMessage());
            result.set(stringTable3[95], createArray());
        }
        return result;
    }

    /**
     * Returns queries whose counter is below one within a date range.
     * Optional: date range and size (default 100).
     */
    private JsonNode getZeroResultQueries(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(arguments, stringTable3[71], getDefaultStartDate());
            String endDate = getString(arguments, stringTable3[2], getDefaultEndDate());
            int size = getInt(arguments, stringTable3[52], 100);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(stringTable3[12])) {
                result.put(stringTable3[32], true);
                result.put(stringTable3[64], stringTable3[99]);
                result.set(stringTable3[104], createArray());
                return result;
            }

            // Counter below one, inside the date range, excluding one fixed term
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable3[98]).lt(1))
                    .filter(QueryBuilders.rangeQuery(stringTable3[42])
                            .gte(startDate).lte(endDate))
                    .mustNot(QueryBuilders.termQuery(stringTable3[45], stringTable3[102]));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(query)
                    .size(0);

            // Aggregate by query value with a nested terms aggregation
            TermsAggregationBuilder queryAgg = AggregationBuilders.terms(stringTable3[67])
                    .field(stringTable3[6])
                    .size(size);
            queryAgg.subAggregation(AggregationBuilders.terms(stringTable3[10])
                    .field(stringTable3[56]));
            searchSource.aggregation(queryAgg);

            SearchResponse response = client.search(searchSource, insightsIndex);

            ArrayNode items = createArray();
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms queryTerms = response.getAggregations().get(stringTable3[67]);
                if (queryTerms != null) {
                    for (Terms.Bucket bucket : queryTerms.getBuckets()) {
                        ObjectNode item = mapper.createObjectNode();
                        item.put(stringTable3[24], bucket.getKeyAsString());

                        ParsedStringTerms userTerms = bucket.getAggregations().get(stringTable3[40]);
                        if (userTerms != null && !userTerms.getBuckets().isEmpty()) {
                            item.put(stringTable3[7],
                                    userTerms.getBuckets().get(0).getKeyAsString());
                        }

                        items.add(item);
                    }
                }
            }

            result.put(stringTable3[32], true);
            result.put(stringTable3[111], startDate);
            result.put(stringTable3[33], endDate);
            result.set(stringTable3[58], items);
            result.put(stringTable3[46], items.size());

        } catch (Exception e) {
            logger.error(stringTable3[53] + e.getMessage(), e);
            result.put(stringTable3[32], false);
            result.put(stringTable3[84], e.getMessage());
            result.set(stringTable3[58], createArray());
        }
        return result;
    }

    /**
     * For a required term, returns a per-bucket breakdown of summed counters.
     * Optional: date range.
     */
    private JsonNode getMatchedTermStats(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();
        try {
            String term = getRequiredString(arguments, stringTable3[24]);
            String startDate = getString(arguments, stringTable3[71], getDefaultStartDate());
            String endDate = getString(arguments, stringTable3[2], getDefaultEndDate());

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(faqIndex)) {
                result.put(stringTable3[32], true);
                result.put(stringTable3[64], stringTable3[72]);
                result.set(stringTable3[55], createArray());
                return result;
            }

            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.matchQuery(stringTable3[24], term))
                    .filter(QueryBuilders.rangeQuery(stringTable3[42])
                            .gte(startDate).lte(endDate));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(query)
                    .size(0);

            TermsAggregationBuilder faqAgg = AggregationBuilders.terms(stringTable3[65])
                    .field(stringTable3[60])
                    .size(100);
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[49]).field(stringTable3[98]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[17]).field(stringTable3[59]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[89]).field(stringTable3[109]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[75]).field(stringTable3[54]));
            faqAgg.subAggregation(AggregationBuilders.sum(stringTable3[30]).field(stringTable3[86]));
            searchSource.aggregation(faqAgg);

            SearchResponse response = client.search(searchSource, faqIndex);

            ArrayNode items = createArray();
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms faqTerms = response.getAggregations().get(stringTable3[9]);
                if (faqTerms != null) {
                    for (Terms.Bucket bucket : faqTerms.getBuckets()) {
                        ObjectNode item = mapper.createObjectNode();

                        Sum totalCount = bucket.getAggregations().get(stringTable3[49]);
                        Sum semanticCount = bucket.getAggregations().get(stringTable3[17]);
                        Sum keywordCount = bucket.getAggregations().get(stringTable3[89]);
                        Sum hybridCount = bucket.getAggregations().get(stringTable3[75]);
                        Sum clickCount = bucket.getAggregations().get(stringTable3[30]);

                        item.put(stringTable3[48], bucket.getKeyAsString());
                        item.put(stringTable3[79], (long) totalCount.getValue());
                        item.put(stringTable3[59], (long) semanticCount.getValue());
                        item.put(stringTable3[15], (long) clickCount.getValue());
                        item.put(stringTable3[78], (long) hybridCount.getValue());
                        item.put(stringTable3[44], (long) keywordCount.getValue());
                        item.put(stringTable3[34], bucket.getDocCount());

                        items.add(item);
                    }
                }
            }

            result.put(stringTable3[32], true);
            result.put(stringTable3[24], term);
            result.put(stringTable3[111], startDate);
            result.put(stringTable3[33], endDate);
            result.set(stringTable3[31], items);

        } catch (Exception e) {
            logger.error(stringTable3[94] + e.getMessage(), e);
            result.put(stringTable3[32], false);
            result.put(stringTable3[84], e.getMessage());
            result.set(stringTable3[31], createArray());
        }
        return result;
    }

    /**
     * Daily date histogram with a summed counter per day.
     * Optional: date range and a term filter.
     */
    private JsonNode getDateHistogram(JsonNode arguments) {
        ObjectNode result = createResult();
        try {
            String startDate = getString(arguments, stringTable3[62], getDefaultStartDate());
            String endDate = getString(arguments, stringTable3[80], getDefaultEndDate());
            String term = getString(arguments, stringTable3[36], null);

            SearchClient client = SearchClientFactory.getClient();

            if (!client.hasIndex(stringTable3[91])) {
                result.put(stringTable3[22], true);
                result.put(stringTable3[96], stringTable3[47]);
                result.set(stringTable3[1], createArray());
                return result;
            }

            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery(stringTable3[69])
                            .gte(startDate).lte(endDate));

            String bucketName = stringTable3[35];
            if (term != null && !term.isEmpty()) {
                query.filter(QueryBuilders.matchQuery(stringTable3[24], term));
            }

            DateHistogramAggregationBuilder dateAgg = AggregationBuilders
                    .dateHistogram(bucketName)
                    .field(stringTable3[42])
                    .calendarInterval(DateHistogramInterval.DAY)
                    .format(stringTable3[97])
                    .minDocCount(0);
            dateAgg.subAggregation(AggregationBuilders.sum(stringTable3[57]).field(stringTable3[63]));

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                    .query(query)
                    .size(0);
            searchSource.aggregation(dateAgg);

            SearchResponse response = client.search(searchSource, faqIndex);

            ArrayNode buckets = createArray();
            if (response != null && response.getAggregations() != null) {
                Histogram histogram = response.getAggregations().get(stringTable3[51]);
                if (histogram != null) {
                    for (Histogram.Bucket bucket : histogram.getBuckets()) {
                        long logCount = (long) ((Sum) bucket.getAggregations().get(stringTable3[17])).getValue();
                        long docCount = bucket.getDocCount();
                        if (docCount > 0 || logCount > 0) {
                            ObjectNode b = mapper.createObjectNode();
                            b.put(stringTable3[113], bucket.getKeyAsString());
                            b.put(stringTable3[112], docCount);
                            b.put(stringTable3[59], logCount);
                            buckets.add(b);
                        }
                    }
                }
            }

            result.put(stringTable3[32], true);
            result.put(stringTable3[23], startDate);
            result.put(stringTable3[20], endDate);
            if (term != null) {
                result.put(stringTable3[24], term);
            }
            result.set(stringTable3[66], buckets);

        } catch (Exception e) {
            logger.error(stringTable3[13] + e.getMessage(), e);
            result.put(stringTable3[32], false);
            result.put(stringTable3[19], e.getMessage());
            result.set(stringTable3[66], createArray());
        }
        return result;
    }
}
