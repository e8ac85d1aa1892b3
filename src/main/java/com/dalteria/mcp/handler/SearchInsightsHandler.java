/*
 * Answers one tool call with one of nine search-analytics reports computed by OpenSearch
 * aggregations. The constructor registers the tool and its argument schema. execute checks the
 * tool name, and dispatch chooses a report from a required query-type argument. Each report method
 * follows the same path: it reads a date range (with defaults), gets the shared client from
 * SearchClientFactory and checks that an index exists, then runs a filter-only query with size 0
 * so that only aggregations come back. It then turns the buckets into a JSON array and catches any
 * exception into a failure result. All keys, field names and messages come from the static string
 * table, which is filled once when the class loads.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;

import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Tool handler that reports search insights computed from OpenSearch aggregations.
 */
public class SearchInsightsHandler extends BaseToolHandler {

	/**
	 * Index searched only by getTermCounts; it is set from the table once the static block has
	 * filled it.
	 */
	private static final String queryIndex;
	/**
	 * Index checked and searched by every report except getTermCounts. getTotalsOverTime checks a
	 * different table entry for existence but still searches this one.
	 */
	private static final String indexName;
	/**
	 * Shared table of every key, field name, label and message used below, looked up by fixed
	 * position. Moving an entry changes every lookup that uses its index.
	 */
	private static final String[] strings;

	// Decodes the string table when the class is loaded.
	static {
		// Sized 123 because the highest index read anywhere below is 122.
		String[] decoded = new String[123];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Length of the first chunk. Later chunk lengths are read as chars from the data itself,
		// each stored just before its chunk.
		char chunkLength = '\b';
		// Starts at -1 so that the pre-increment at the top of the loop skips the length char
		// before each chunk, including the first.
		int pos = -1;
		int key = 43;
		boolean secondPart = false;
		while (true) {
			// Steps over the length char that introduced this chunk.
			pos++;
			char[] chunk = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chunk.length; j++) {
				int mask;
				// The mask cycles with the character's position inside its chunk, every 7
				// positions. For example, position 8 takes the case-1 mask 70, like position 1.
				switch (j % 7) {
					case 0:
						mask = 120;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 72;
						break;
					case 3:
						mask = 39;
						break;
					case 4:
						mask = 24;
						break;
					case 5:
						mask = 121;
						break;
					default:
						mask = 102;
						break;
				}
				// The chunk's key is combined with the positional mask, so the same input char
				// maps differently depending on position and on which packed string it came from.
				chunk[j] = (char) (chunk[j] ^ (key ^ mask));
			}
			// Interning gives each table entry one shared instance. The lookups below still
			// compare with equals.
			decoded[count++] = new String(chunk).intern();
			// Moves pos onto the length char of the next chunk, if there is one.
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			// The loop runs over exactly two packed strings. After the second one it stops; after
			// the first it switches data, key and starting length below.
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\u001a';
			pos = -1;
			key = 103;
			secondPart = true;
		}
		// The fields below can only be set after the table exists, which is why they are assigned
		// at the end of the static block.
		strings = decoded;
		// Both index names are fixed here for the life of the class; every report reads them and
		// none changes them.
		queryIndex = strings[111];
		indexName = strings[37];
	}

	/**
	 * Passes the handler's name to the base class first, then registers the tool. defineSchema
	 * depends on the state that super sets up.
	 */
	public SearchInsightsHandler() {
		super(strings[79]);
		defineSchema();
	}

	private void defineSchema() {
		// Only the entry at 116 is listed as required. The other properties below are optional,
		// and the report methods fall back to defaults or null when they are absent.
		ObjectNode schema = McpTool.createSchema(new String[]{strings[116]});
		McpTool.addStringProperty(schema, strings[116], strings[84]);
		// This key and the one on the next line are the ones the report methods read as start and
		// end dates.
		McpTool.addStringProperty(schema, strings[85], strings[102]);
		McpTool.addStringProperty(schema, strings[106], strings[21]);
		McpTool.addStringProperty(schema, strings[34], strings[103]);
		// The only integer property. Its key is the one getTermCounts and getTopTerms read as the
		// terms bucket count.
		McpTool.addIntegerProperty(schema, strings[72], strings[11]);
		McpTool.addStringProperty(schema, strings[32], strings[53]);
		McpTool.addStringProperty(schema, strings[61], strings[80]);

		// Registers the tool under a table entry. execute accepts only the name held at index 35,
		// so the two entries must name the same tool for calls to reach dispatch.
		registerTool(strings[88], strings[78], schema);
	}

	@Override
	public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
		// An unknown tool name returns an error result instead of throwing, with the name appended
		// to the message.
		if (toolName.equals(strings[35])) {
			return dispatch(arguments);
		}
		return errorResult(strings[42] + toolName);
	}

	private JsonNode dispatch(JsonNode args) throws Exception {
		// The query-type argument is required. It is matched against nine table entries in order,
		// and the first equal entry picks the report.
		String queryType = getRequiredString(args, strings[56]);

		if (queryType.equals(strings[65])) {
			return getTermBreakdown(args);
		} else if (queryType.equals(strings[86])) {
			return getTopTerms(args);
		} else if (queryType.equals(strings[89])) {
			return getTermCounts(args);
		} else if (queryType.equals(strings[48])) {
			return getDailyTrend(args);
		} else if (queryType.equals(strings[41])) {
			return getTopByRatio(args);
		} else if (queryType.equals(strings[91])) {
			return getMatchBreakdown(args);
		} else if (queryType.equals(strings[14])) {
			return getTermSummary(args);
		} else if (queryType.equals(strings[36])) {
			return getTotalsOverTime(args);
		} else if (queryType.equals(strings[45])) {
			return getDailyBreakdown(args);
		}
		// Any other query type yields an error result that quotes the value given.
		return errorResult(strings[8]
				+ queryType);
	}

	/**
	 * Document counts per term bucket within the date range.
	 */
	private JsonNode getTermCounts(JsonNode args) {
		ObjectNode result = createResult();
		try {
			// Dates are passed to the range filter unchanged, as strings. When an argument is
			// absent, the default start and end dates from the base class fill in.
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Sets the terms aggregation size, the maximum number of buckets returned, defaulting
			// to 100.
			int size = getInt(args, strings[72], 100);

			SearchClient client = SearchClientFactory.getClient();

			// A missing index is reported as success with a message and an empty array, so callers
			// can tell it apart from a failed search.
			if (!client.hasIndex(strings[5])) {
				result.put(strings[2], true);
				result.put(strings[40], strings[104]);
				result.set(strings[100], createArray());
				return result;
			}

			// A filter clause does no scoring, and gte/lte include both ends of the range, so
			// documents on the end date itself are counted.
			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			// size(0) fetches no hits; the whole result comes from the aggregation.
			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			searchSource.aggregation(
					AggregationBuilders.terms(strings[115])
							.field(strings[16])
							.size(size));

			SearchResponse response = client.search(searchSource, queryIndex);
			ArrayNode termsArray = createArray();

			// Either the response or its aggregations may be null. Both cases produce an empty,
			// successful list rather than an error.
			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[95]);
				if (terms != null) {
					for (Terms.Bucket bucket : terms.getBuckets()) {
						ObjectNode item = mapper.createObjectNode();
						// Each item holds the bucket key and its document count. Bucket order is
						// the terms aggregation's own, by count descending unless the request sets
						// another order.
						item.put(strings[32], bucket.getKeyAsString());
						item.put(strings[107], bucket.getDocCount());
						termsArray.add(item);
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[57], termsArray);
			// The item count is stored beside the array so clients need not count it themselves.
			result.put(strings[24], termsArray.size());

		} catch (Exception e) {
			logger.error(strings[121] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[57], createArray());
		}
		return result;
	}

	/**
	 * Per-term sums within the date range, optionally limited to one field value.
	 */
	private JsonNode getTermBreakdown(JsonNode args) {
		ObjectNode result = createResult();
		try {
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Optional. When it is null or empty, no term filter is added and every value in the
			// range is aggregated.
			String specificTerm = getString(args, strings[34], null);

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[40], strings[33]);
				result.set(strings[57], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			if (specificTerm != null && !specificTerm.isEmpty()) {
				query.filter(QueryBuilders.termQuery(strings[34], specificTerm));
			}

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			// Up to 100 term buckets, each carrying two sums. The bucket limit here is fixed, not
			// read from the arguments.
			searchSource.aggregation(
					AggregationBuilders.terms(strings[6])
							.field(strings[32])
							.size(100)
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29]))
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17])));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode breakdown = createArray();

			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[6]);
				if (terms != null) {
					for (Terms.Bucket bucket : terms.getBuckets()) {
						ObjectNode item = mapper.createObjectNode();
						Sum clicks = bucket.getAggregations().get(strings[23]);
						Sum views = bucket.getAggregations().get(strings[105]);
						// Sum values are doubles. The long casts truncate any fractional part, for
						// example 12.9 becomes 12.
						long clicksVal = (long) clicks.getValue();
						long viewsVal = (long) views.getValue();
						// Views divided by clicks, as a percentage, guarded so a zero click sum
						// gives 0.0 instead of dividing by zero. For example, clicks 40 and views
						// 3 give 3/40*100 = 7.5.
						double ctr = clicksVal > 0 ? (double) viewsVal / clicksVal * 100.0 : 0.0;
						item.put(strings[32], bucket.getKeyAsString());
						item.put(strings[87], clicksVal);
						item.put(strings[113], viewsVal);
						// Rounds to two decimals. For example, views 1 and clicks 3 give 33.333…,
						// which becomes 3333.33, then 3333 after rounding, then 33.33.
						item.put(strings[73], Math.round(ctr * 100.0) / 100.0);
						item.put(strings[77], bucket.getDocCount());
						breakdown.add(item);
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[57], breakdown);
			result.put(strings[46], breakdown.size());

		} catch (Exception e) {
			logger.error(strings[30] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[57], createArray());
		}
		return result;
	}

	/**
	 * Ranked term buckets with their summed views and a value taken from the first top hit.
	 */
	private JsonNode getTopTerms(JsonNode args) {
		ObjectNode result = createResult();
		try {
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Bucket count for the ranking, defaulting to 10, fewer than the other reports use.
			int size = getInt(args, strings[72], 10);

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[40], strings[33]);
				result.set(strings[71], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			searchSource.aggregation(
					AggregationBuilders.terms(strings[22])
							.field(strings[61])
							.size(size)
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17]))
							.subAggregation(AggregationBuilders.topHits(strings[109])
									.fetchSource(new String[]{strings[64]}, null).size(1)));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode topTerms = createArray();

			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[22]);
				if (terms != null) {
					int rank = 1;
					for (Terms.Bucket bucket : terms.getBuckets()) {
						ObjectNode item = mapper.createObjectNode();
						Sum views = bucket.getAggregations().get(strings[105]);
						TopHits tophits=bucket.getAggregations().get(strings[109]);
						// The display value stays empty when the bucket has no hit or the hit's
						// source lacks the field. String.valueOf turns any non-string value into
						// text.
						String title = "";
						if (tophits != null && tophits.getHits().getHits().length > 0) {
							Map<String, Object> source = tophits.getHits().getAt(0).getSourceAsMap();
							if (source != null && source.containsKey(strings[64])) {
								title = String.valueOf(source.get(strings[64]));
							}
						}
						// Rank starts at 1 and follows the order of the returned buckets, so it
						// matches the aggregation's ordering.
						item.put(strings[74], rank++);
						item.put(strings[61], bucket.getKeyAsString());
						item.put(strings[64], title);
						// Summed views are truncated to a whole number, as in the other reports.
						item.put(strings[113], (long) views.getValue());
						item.put(strings[77], bucket.getDocCount());
						topTerms.add(item);
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[71], topTerms);

		} catch (Exception e) {
			logger.error(strings[92] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[71], createArray());
		}
		return result;
	}

	/**
	 * Daily histogram of summed clicks and views; days without documents and views are skipped.
	 */
	private JsonNode getDailyTrend(JsonNode args) {
		ObjectNode result = createResult();
		try {
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Optional value that filters on the same field as getTermBreakdown's optional term,
			// though it is read under a different argument key.
			String filterValue = getString(args, strings[12], null);

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[40], strings[33]);
				result.set(strings[26], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			if (filterValue != null && !filterValue.isEmpty()) {
				query.filter(QueryBuilders.termQuery(strings[34], filterValue));
			}

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			// One bucket per calendar day, with keys formatted as text. minDocCount(0) keeps empty
			// days that fall between populated days in the histogram.
			searchSource.aggregation(
					AggregationBuilders.dateHistogram(strings[50])
							.field(strings[47])
							.calendarInterval(DateHistogramInterval.DAY)
							.format(strings[81])
							.minDocCount(0)
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17]))
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29])));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode dailyData = createArray();

			if (response != null && response.getAggregations() != null) {
				Histogram histogram = response.getAggregations().get(strings[70]);
				if (histogram != null) {
					for (Histogram.Bucket bucket : histogram.getBuckets()) {
						Sum views = bucket.getAggregations().get(strings[105]);
						Sum clicks = bucket.getAggregations().get(strings[23]);
						long viewsVal = (long) views.getValue();
						long clicksVal = (long) clicks.getValue();

						// Buckets with no documents and no views are left out, so the empty days
						// that minDocCount(0) keeps do not appear in the output.
						if (bucket.getDocCount() > 0 || viewsVal > 0) {
							ObjectNode item = mapper.createObjectNode();
							item.put(strings[66], bucket.getKeyAsString());
							item.put(strings[18], bucket.getDocCount());
							item.put(strings[87], clicksVal);
							item.put(strings[113], viewsVal);
							dailyData.add(item);
						}
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[48], dailyData);

		} catch (Exception e) {
			logger.error(strings[82] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[48], createArray());
		}
		return result;
	}

	/**
	 * Per-term sums for documents matching the required match term.
	 */
	private JsonNode getMatchBreakdown(JsonNode args) throws Exception {
		ObjectNode result = createResult();
		try {
			// Required argument. Because this call sits inside the try, any exception it raises
			// becomes a failure result rather than leaving the method.
			String matchTerm = getRequiredString(args, strings[32]);
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				// The match term is echoed even when the index is missing, so the caller can see
				// which request produced the empty result.
				result.put(strings[32], matchTerm);
				result.put(strings[40], strings[33]);
				result.set(strings[67], createArray());
				return result;
			}

			// A match query, unlike the term queries elsewhere, analyzes the text, so documents
			// can qualify on partial or differently cased wording.
			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.matchQuery(strings[32], matchTerm))
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			// Groups the matching documents by another field into up to 100 buckets, each with
			// both sums and one top hit for a display value.
			searchSource.aggregation(
					AggregationBuilders.terms(strings[22])
							.field(strings[61])
							.size(100)
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29]))
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17]))
							.subAggregation(AggregationBuilders.topHits(strings[109])
									.fetchSource(new String[]{strings[64]}, null).size(1)));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode matchResults = createArray();

			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[22]);
				if (terms != null) {
					for (Terms.Bucket bucket : terms.getBuckets()) {
						ObjectNode item = mapper.createObjectNode();
						Sum clicks = bucket.getAggregations().get(strings[23]);
						Sum views = bucket.getAggregations().get(strings[105]);
						TopHits tophits=bucket.getAggregations().get(strings[109]);
						String title = "";
						if (tophits != null && tophits.getHits().getHits().length > 0) {
							Map<String, Object> source = tophits.getHits().getAt(0).getSourceAsMap();
							if (source != null && source.containsKey(strings[64])) {
								title = String.valueOf(source.get(strings[64]));
							}
						}
							// Each item holds the bucket key, the display value (empty if none),
							// truncated click and view sums, and the document count.
							item.put(strings[61], bucket.getKeyAsString());
							item.put(strings[64], title);
							item.put(strings[87], (long) clicks.getValue());
							item.put(strings[113], (long) views.getValue());
							item.put(strings[77], bucket.getDocCount());
						matchResults.add(item);
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[32], matchTerm);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[38], matchResults);

		} catch (Exception e) {
			logger.error(strings[69] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[38], createArray());
		}
		return result;
	}

	/**
	 * Terms with clicks whose views-to-clicks percentage is below 5, labelled by click volume.
	 */
	private JsonNode getTopByRatio(JsonNode args) {
		ObjectNode result = createResult();
		try {
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Defaults to 100 and is used only as the terms size, so it caps how many buckets are
			// returned rather than filtering buckets by clicks.
			int minClicks = getInt(args, strings[43], 100);

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[40], strings[33]);
				result.set(strings[112], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate))
					.filter(QueryBuilders.rangeQuery(strings[29]).gt(0));

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			searchSource.aggregation(
					AggregationBuilders.terms(strings[49])
							.field(strings[61])
							.size(minClicks)
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29]))
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17]))
							.subAggregation(AggregationBuilders.topHits(strings[98])
									.fetchSource(new String[]{strings[3]}, null).size(1)));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode ratioResults = createArray();

			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[22]);
				if (terms != null) {
					for (Terms.Bucket bucket : terms.getBuckets()) {
						Sum clicks = bucket.getAggregations().get(strings[23]);
						Sum views = bucket.getAggregations().get(strings[105]);
						TopHits tophits=bucket.getAggregations().get(strings[109]);
						long clicksVal = (long) clicks.getValue();
						long viewsVal = (long) views.getValue();
						// Same views-to-clicks percentage as getTermBreakdown. For example, clicks
						// 200 and views 6 give 3.0.
						double ratio = clicksVal > 0 ? (double) viewsVal / clicksVal * 100.0 : 0.0;

						// Keeps buckets whose percentage is below 5 and whose click sum is
						// positive. Clicks 200 with views 6 (3.0) is kept; clicks 20 with views 2
						// (10.0) is dropped.
						if (ratio < 5.0 && clicksVal > 0) {
							ObjectNode item = mapper.createObjectNode();
							String title = "";
							if (tophits != null && tophits.getHits().getHits().length > 0) {
								Map<String, Object> source = tophits.getHits().getAt(0).getSourceAsMap();
								if (source != null && source.containsKey(strings[64])) {
									title = String.valueOf(source.get(strings[64]));
								}
							}
							item.put(strings[61], bucket.getKeyAsString());
							item.put(strings[64], title);
							item.put(strings[87], clicksVal);
							item.put(strings[113], viewsVal);
							item.put(strings[83], Math.round(ratio * 100.0) / 100.0);
							// The label depends on click volume alone. 11 or more clicks gets the
							// entry at 7; 10 or fewer gets the one at 52.
							item.put(strings[75], clicksVal > 10 ? strings[7] : strings[52]);
							ratioResults.add(item);
						}
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[71], ratioResults);
			// Counts only the buckets that passed the filter, not all the buckets returned.
			result.put(strings[13], ratioResults.size());

		} catch (Exception e) {
			logger.error(strings[90] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[71], createArray());
		}
		return result;
	}

	/**
	 * Per-bucket sums for one exact term.
	 */
	private JsonNode getTermSummary(JsonNode args) throws Exception {
		ObjectNode result = createResult();
		try {
			// Required exact value; a term query does not analyze it, so it must equal the stored
			// value exactly.
			String searchTerm = getRequiredString(args, strings[61]);
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[61], searchTerm);
				result.put(strings[40], strings[33]);
				result.set(strings[68], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.termQuery(strings[61], searchTerm))
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			// Splits the documents for that one value by a second field into up to 100 buckets,
			// each with click and view sums.
			searchSource.aggregation(
					AggregationBuilders.terms(strings[39])
							.field(strings[32])
							.size(100)
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29]))
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17])));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode termDetails = createArray();

			if (response != null && response.getAggregations() != null) {
				ParsedStringTerms terms = response.getAggregations().get(strings[6]);
				if (terms != null) {
					for (Terms.Bucket bucket : terms.getBuckets()) {
						ObjectNode item = mapper.createObjectNode();
						Sum clicks = bucket.getAggregations().get(strings[23]);
						Sum views = bucket.getAggregations().get(strings[105]);
						item.put(strings[32], bucket.getKeyAsString());
						item.put(strings[87], (long) clicks.getValue());
						item.put(strings[113], (long) views.getValue());
						item.put(strings[77], bucket.getDocCount());
						termDetails.add(item);
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[61], searchTerm);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			result.set(strings[19], termDetails);

		} catch (Exception e) {
			logger.error(strings[122] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[19], createArray());
		}
		return result;
	}

	/**
	 * Daily series for one exact term plus overall totals and their percentage.
	 */
	private JsonNode getTotalsOverTime(JsonNode args) throws Exception {
		ObjectNode result = createResult();
		try {
			// Required value, used both as a term filter and echoed in the result. The date
			// arguments are read under different keys from the other reports.
			String oaToken = getRequiredString(args, strings[51]);
			String startDate = getString(args, strings[25], getDefaultStartDate());
			String endDate = getString(args, strings[0], getDefaultEndDate());

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(strings[119])) {
				result.put(strings[9], true);
				result.put(strings[61], oaToken);
				result.put(strings[101], strings[15]);
				result.set(strings[114], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.termQuery(strings[61], oaToken))
					.filter(QueryBuilders.rangeQuery(strings[93]).gte(startDate).lte(endDate));

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			searchSource.aggregation(
					AggregationBuilders.dateHistogram(strings[20])
							.field(strings[47])
							.calendarInterval(DateHistogramInterval.DAY)
							.format(strings[117])
							.minDocCount(0)
							.subAggregation(AggregationBuilders.sum(strings[60])
									.field(strings[58]))
							.subAggregation(AggregationBuilders.sum(strings[54])
									.field(strings[4])));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode timeSeries = createArray();
			// Running totals over every histogram bucket. Empty days add 0, so including them does
			// not change the sums.
			long totalCategory = 0;
			long totalAmount = 0;

			if (response != null && response.getAggregations() != null) {
				Histogram histogram = response.getAggregations().get(strings[96]);
				if (histogram != null) {
					for (Histogram.Bucket bucket : histogram.getBuckets()) {
						Sum cat = bucket.getAggregations().get(strings[23]);
						Sum amt = bucket.getAggregations().get(strings[105]);
						// Sums are truncated to whole numbers before they are added to the totals,
						// so the totals are sums of truncated daily values.
						long catVal = (long) cat.getValue();
						long amtVal = (long) amt.getValue();
						totalCategory += catVal;
						totalAmount += amtVal;

						// Only days with documents enter the series, but every day's values have
						// already been added to the totals above.
						if (bucket.getDocCount() > 0) {
							ObjectNode item = mapper.createObjectNode();
							item.put(strings[120], bucket.getKeyAsString());
							item.put(strings[59], catVal);
							item.put(strings[1], amtVal);
							timeSeries.add(item);
						}
					}
				}
			}

			// Overall percentage from the totals, with zero guarded. For example, totals of 50 and
			// 4 give 4/50*100 = 8.0, which rounds to 8.0 on the next lines.
			double totalCtr = totalCategory > 0 ? (double) totalAmount / totalCategory * 100.0 : 0.0;

			result.put(strings[2], true);
			result.put(strings[61], oaToken);
			result.put(strings[97], startDate);
			result.put(strings[118], endDate);
			result.put(strings[10], totalCategory);
			result.put(strings[108], totalAmount);
			result.put(strings[76], Math.round(totalCtr * 100.0) / 100.0);
			result.set(strings[55], timeSeries);

		} catch (Exception e) {
			logger.error(strings[110] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[63], e.getMessage());
			result.set(strings[55], createArray());
		}
		return result;
	}

	/**
	 * Daily histogram with optional exact-term and match-term filters.
	 */
	private JsonNode getDailyBreakdown(JsonNode args) {
		ObjectNode result = createResult();
		try {
			String startDate = getString(args, strings[85], getDefaultStartDate());
			String endDate = getString(args, strings[106], getDefaultEndDate());
			// Both filters are optional, and each is applied only when non-null and non-empty.
			// When both are given, both must hold, because filter clauses are combined with AND.
			String exactTerm = getString(args, strings[61], null);
			String matchTerm = getString(args, strings[44], null);

			SearchClient client = SearchClientFactory.getClient();

			if (!client.hasIndex(indexName)) {
				result.put(strings[2], true);
				result.put(strings[40], strings[33]);
				result.set(strings[48], createArray());
				return result;
			}

			BoolQueryBuilder query = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery(strings[47]).gte(startDate).lte(endDate));

			if (exactTerm != null && !exactTerm.isEmpty()) {
				query.filter(QueryBuilders.termQuery(strings[61], exactTerm));
			}
			if (matchTerm != null && !matchTerm.isEmpty()) {
				query.filter(QueryBuilders.matchQuery(strings[32], matchTerm));
			}

			SearchSourceBuilder searchSource = new SearchSourceBuilder()
					.query(query).size(0);

			// Daily histogram with the same date format entry as getDailyTrend, carrying click and
			// view sums per day.
			searchSource.aggregation(
					AggregationBuilders.dateHistogram(strings[31])
							.field(strings[47])
							.calendarInterval(DateHistogramInterval.DAY)
							.format(strings[81])
							.minDocCount(0)
							.subAggregation(AggregationBuilders.sum(strings[23]).field(strings[29]))
							.subAggregation(AggregationBuilders.sum(strings[105]).field(strings[17])));

			SearchResponse response = client.search(searchSource, indexName);
			ArrayNode dailyData = createArray();

			if (response != null && response.getAggregations() != null) {
				Histogram histogram = response.getAggregations().get(strings[27]);
				if (histogram != null) {
					for (Histogram.Bucket bucket : histogram.getBuckets()) {
						Sum clicks = bucket.getAggregations().get(strings[23]);
						Sum views = bucket.getAggregations().get(strings[105]);
						long clicksVal = (long) clicks.getValue();
						long viewsVal = (long) views.getValue();

						// Unlike getDailyTrend, this keeps only days with documents, regardless of
						// the view sum.
						if (bucket.getDocCount() > 0) {
							ObjectNode item = mapper.createObjectNode();
							item.put(strings[66], bucket.getKeyAsString());
							item.put(strings[77], bucket.getDocCount());
							item.put(strings[87], clicksVal);
							item.put(strings[113], viewsVal);
							dailyData.add(item);
						}
					}
				}
			}

			result.put(strings[2], true);
			result.put(strings[28], startDate);
			result.put(strings[99], endDate);
			// Echoes each filter argument that was supplied, even an empty string that added no
			// filter to the query.
			if (exactTerm != null) {
				result.put(strings[61], exactTerm);
			}
			if (matchTerm != null) {
				result.put(strings[32], matchTerm);
			}
			result.set(strings[48], dailyData);

		} catch (Exception e) {
			// Same failure shape as the other reports: logged, success set false, the message
			// stored, and an empty array under the daily-data key.
			logger.error(strings[62] + e.getMessage(), e);
			result.put(strings[2], false);
			result.put(strings[94], e.getMessage());
			result.set(strings[48], createArray());
		}
		return result;
	}


}
