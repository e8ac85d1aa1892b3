package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import java.util.UUID;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Avg;
import org.opensearch.search.builder.SearchSourceBuilder;

public class QueryAnalyticsHandler extends BaseToolHandler {

    private static final String indexName;
    private static final String[] strings;

    public QueryAnalyticsHandler() {
        super(strings[39]);
        registerSchema();
    }

    private void registerSchema() {
        ObjectNode schema = McpTool.createSchema(new String[]{strings[19]});

        McpTool.addStringProperty(schema, strings[13], strings[55]);
        McpTool.addStringProperty(schema, strings[47], strings[65]);
        McpTool.addIntegerProperty(schema, strings[31], strings[72]);
        McpTool.addStringProperty(schema, strings[22], strings[29]);
        McpTool.addStringProperty(schema, strings[80], strings[63]);
        McpTool.addStringProperty(schema, strings[6], strings[10]);
        McpTool.addIntegerProperty(schema, strings[78], strings[27]);
        McpTool.addStringProperty(schema, strings[60], strings[23]);

        registerTool(strings[9], strings[37], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(strings[51])) {
            return handleAction(arguments);
        }
        return errorResult(strings[70] + toolName);
    }

    private JsonNode handleAction(JsonNode arguments) throws Exception {
        String action = getRequiredString(arguments, strings[13]);

        if (action.equals(strings[82])) {
            return getTopTerms(arguments);
        } else if (action.equals(strings[48])) {
            return getQueryTrends(arguments);
        } else if (action.equals(strings[4])) {
            return getSuggestions(arguments);
        } else if (action.equals(strings[14])) {
            return logQuery(arguments);
        }
        return errorResult(strings[44] + action);
    }

    //get most frequent logged queries
    private JsonNode getTopTerms(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            String type = getString(arguments, strings[3], null);
            int size = getInt(arguments, strings[74], 10);

            SearchClient client = SearchClientFactory.getClient();
            //check if index exists
            if (!client.hasIndex(indexName)) {
                result.put(strings[0], true);
                result.put(strings[50], strings[11]);
                result.set(strings[61], createArray());
                result.put(strings[62], 0);
                return result;
            }

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                .size(0);

            //filter by type if specified
            if (type != null && !type.isEmpty()) {
                searchSource.query(QueryBuilders.boolQuery()
                    .filter(QueryBuilders.termQuery(strings[3], type)));
            }

            //aggregation
            TermsAggregationBuilder aggregation = AggregationBuilders
                .terms(strings[42])
                .field(strings[20])
                .size(size);

            searchSource.aggregation(aggregation);

            SearchResponse response = client.search(searchSource, indexName);

            ArrayNode topTerms = createArray();
            long totalQueries = 0;

            //handle null pointers
            if (response != null && response.getHits() != null) {
                totalQueries = response.getHits().getTotalHits().value;
            }
            //handle null pointers
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms agg = response.getAggregations().get(strings[42]);
                //handle null pointers
                if (agg != null) {
                    for (Terms.Bucket bucket : agg.getBuckets()) {
                        ObjectNode termNode = mapper.createObjectNode();
                        termNode.put(strings[43], bucket.getKeyAsString());
                        termNode.put(strings[53], bucket.getDocCount());
                        topTerms.add(termNode);
                    }
                }
            }

            result.put(strings[0], true);
            result.set(strings[61], topTerms);
            result.put(strings[77], totalQueries);
            if (type != null) {
                result.put(strings[3], type);
            }

        } catch (Exception e) {
            logger.error(strings[18] + e.getMessage(), e);
            result.put(strings[0], false);
            result.put(strings[67], e.getMessage());
            result.set(strings[61], createArray());
            result.put(strings[77], 0);
        }

        return result;
    }

    //get query statistics within a date range
    private JsonNode getQueryTrends(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            String type = getString(arguments, strings[3], null);
            String fromDate = getString(arguments, strings[45], getDefaultStartDate());
            String toDate = getString(arguments, strings[17], getDefaultEndDate());
            int limit = getInt(arguments, strings[74], 20);

            SearchClient client = SearchClientFactory.getClient();
            //check if index exists
            if (!client.hasIndex(strings[24])) {
                result.put(strings[59], true);
                result.put(strings[12], strings[25]);
                result.put(strings[69], fromDate);
                result.put(strings[68], toDate);
                result.set(strings[30], createArray());
                result.put(strings[32], 0);
                return result;
            }

            BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(strings[36])
                    .gte(fromDate)
                    .lte(toDate));

            //filter by type if specified
            if (type != null && !type.isEmpty()) {
                query.filter(QueryBuilders.termQuery(strings[3], type));
            }

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                .query(query)
                .size(0);

            TermsAggregationBuilder aggregation = AggregationBuilders
                .terms(strings[76])
                .field(strings[66])
                .size(limit);

            aggregation.subAggregation(AggregationBuilders
                .avg(strings[15])
                .field(strings[52]));

            searchSource.aggregation(aggregation);

            SearchResponse response = client.search(searchSource, strings[54]);

            ArrayNode data = createArray();
            long totalQueries = 0;

            //handle null pointers
            if (response != null && response.getHits() != null) {
                totalQueries = response.getHits().getTotalHits().value;
            }
            //handle null pointers
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms agg = response.getAggregations().get(strings[42]);
                //handle null pointers
                if (agg != null) {
                    for (Terms.Bucket bucket : agg.getBuckets()) {
                        ObjectNode point = mapper.createObjectNode();
                        point.put(strings[43], bucket.getKeyAsString());
                        point.put(strings[81], bucket.getDocCount());

                        Avg avgTime = bucket.getAggregations().get(strings[8]);
                        //average rounded to two decimals, 0 when missing
                        if (avgTime != null && !Double.isNaN(avgTime.getValue())) {
                            point.put(strings[38],
                                Math.round(avgTime.getValue() * 100.0) / 100.0);
                        } else {
                            point.put(strings[21], 0);
                        }

                        data.add(point);
                    }
                }
            }

            result.put(strings[0], true);
            result.put(strings[56], fromDate);
            result.put(strings[28], toDate);
            result.set(strings[61], data);
            result.put(strings[71], totalQueries);
            result.put(strings[34], data.size());
            if (type != null) {
                result.put(strings[3], type);
            }

        } catch (Exception e) {
            logger.error(strings[57] + e.getMessage(), e);
            result.put(strings[0], false);
            result.put(strings[49], e.getMessage());
            result.set(strings[61], createArray());
        }

        return result;
    }

    //get search suggestions based on prefix
    private JsonNode getSuggestions(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String prefix = getRequiredString(arguments, strings[43]);
            String type = getString(arguments, strings[3], null);
            int limit = getInt(arguments, strings[74], 5);

            SearchClient client = SearchClientFactory.getClient();
            //check if index exists
            if (!client.hasIndex(indexName)) {
                result.put(strings[0], true);
                result.put(strings[43], prefix);
                result.put(strings[50], strings[11]);
                result.set(strings[5], createArray());
                return result;
            }

            //fuzzy or prefix matches, excluding the exact term
            BoolQueryBuilder query = QueryBuilders.boolQuery();
            query.should(QueryBuilders.matchQuery(strings[20], prefix)
                .fuzziness(strings[40]));
            query.should(QueryBuilders.prefixQuery(strings[20], prefix.toLowerCase()))
                .mustNot(QueryBuilders.termQuery(strings[20], prefix))
                .minimumShouldMatch(1);

            //filter by type if specified
            if (type != null && !type.isEmpty()) {
                query.filter(QueryBuilders.termQuery(strings[3], type));
            }

            SearchSourceBuilder searchSource = new SearchSourceBuilder()
                .query(query)
                .size(0);

            TermsAggregationBuilder aggregation = AggregationBuilders
                .terms(strings[41])
                .field(strings[20])
                .size(limit);

            searchSource.aggregation(aggregation);

            SearchResponse response = client.search(searchSource, strings[54]);

            ArrayNode suggestions = createArray();

            //handle null pointers
            if (response != null && response.getAggregations() != null) {
                ParsedStringTerms agg = response.getAggregations().get(strings[35]);
                //handle null pointers
                if (agg != null) {
                    for (Terms.Bucket bucket : agg.getBuckets()) {
                        String suggestion = bucket.getKeyAsString();
                        //skip the prefix itself
                        if (!suggestion.equalsIgnoreCase(prefix)) {
                            ObjectNode suggestionNode = mapper.createObjectNode();
                            suggestionNode.put(strings[43], suggestion);
                            suggestionNode.put(strings[53], bucket.getDocCount());
                            suggestions.add(suggestionNode);
                        }
                    }
                }
            }

            result.put(strings[0], true);
            result.put(strings[43], prefix);
            result.set(strings[2], suggestions);
            if (type != null) {
                result.put(strings[3], type);
            }

        } catch (Exception e) {
            logger.error(strings[64] + e.getMessage(), e);
            result.put(strings[0], false);
            result.put(strings[67], e.getMessage());
            result.set(strings[2], createArray());
        }

        return result;
    }

    //record query for analytics
    private JsonNode logQuery(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String query = getRequiredString(arguments, strings[43]);
            String type = getString(arguments, strings[3], null);
            int resultCount = getInt(arguments, strings[1], 0);
            String sessionId = getString(arguments, strings[7], null);

            SearchClient client = SearchClientFactory.getClient();

            //build json content
            XContentBuilder doc = XContentFactory.jsonBuilder();
            doc.startObject();
            doc.field(strings[20], query);
            doc.field(strings[26], resultCount);
            doc.field(strings[79], System.currentTimeMillis());

            if (type != null) {
                doc.field(strings[3], type);
            }

            if (sessionId != null) {
                doc.field(strings[46], sessionId);
            }

            doc.endObject();

            String docId = UUID.randomUUID().toString();
            boolean indexed = client.indexDocument(indexName, docId, doc);

            result.put(strings[0], indexed);
            result.put(strings[43], query);
            result.put(strings[16], indexed);
            if (type != null) {
                result.put(strings[3], type);
            }
            result.put(strings[58], resultCount);
            if (!indexed) {
                result.put(strings[67], strings[33]);
            }

        } catch (Exception e) {
            logger.error(strings[73] + e.getMessage(), e);
            result.put(strings[0], false);
            result.put(strings[67], e.getMessage());
            result.put(strings[75], false);
        }

        return result;
    }

    static {
        //decodes the string table from XOR-encoded chunks
        String[] decoded = new String[83];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer:
        while (true) {
            int key = 34;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 70;
                            break;
                        case 1:
                            mask = 51;
                            break;
                        case 2:
                            mask = 124;
                            break;
                        case 3:
                            mask = 118;
                            break;
                        case 4:
                            mask = 3;
                            break;
                        case 5:
                            mask = 11;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                pos += chunkLength;
                if (pos < encodedLength) {
                    chunkLength = encoded.charAt(pos);
                    if (stage != 0) {
                        continue outer;
                    }
                } else if (stage == 0) {
                    break outer;
                } else {
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0005';
                    pos = -1;
                }
                key = 103;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
        indexName = strings[54];
    }
}
