/*
 * Serves two endpoints that report the most frequent values of an indexed field as a JSON object
 * mapping each value to its document count. Each call parses the request body into a
 * QueryServicesItem and checks its API key through Validator. It then builds a filter aggregation
 * with a nested terms aggregation, runs it through the shared search client, and copies the
 * buckets into a Gson object. topQuery also checks that the collection exists and caches the
 * serialized result in a named Hazelcast map. Field, index, cache and logger names and all
 * messages are read by position from a string table that the static initializer fills once.
 */
package com.dalteria.api.restjson.querylogs;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.api.restjson.APIUtils;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.lucene.search.TotalHits;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.filter.Filter;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;

public class QueryServicesImpl {
    private static final String defaultTag;
    private static SBLogger errorLogger;
    private static SBLogger infoLogger;
    /**
     * Every literal the class uses is looked up here by fixed index, so the order in which the
     * initializer fills the slots decides which field, index or logger each lookup gets.
     */
    private static final String[] strings;

    /**
     * A new ObjectMapper is created per call, and parse, mapping and I/O failures are logged
     * rather than thrown. Callers get null for any unreadable body and must treat null as a bad
     * request.
     */
    private static QueryServicesItem parseItem(final String value) {
        QueryServicesItem item = null;
        final ObjectMapper mapper = new ObjectMapper();
        try {
            item = mapper.readValue(value, QueryServicesItem.class);
        }
        catch (JsonParseException e) {
            QueryServicesImpl.errorLogger.errorWithClassInfo("", e, false, QueryServicesImpl.class);
        }
        catch (JsonMappingException e2) {
            QueryServicesImpl.errorLogger.errorWithClassInfo("", e2, false, QueryServicesImpl.class);
        }
        catch (IOException e3) {
            QueryServicesImpl.errorLogger.errorWithClassInfo("", e3, false, QueryServicesImpl.class);
        }
        return item;
    }

    /**
     * Runs the validation steps in order and returns early with an error response at the first one
     * that fails. On success it serves the cached JSON for the same collection and limit, or
     * queries the index and caches the result.
     */
    public static Response topQuery(final String value) {
        final JsonObject jsonObject = new JsonObject();
        try {
            final QueryServicesItem item = parseItem(value);
            if (item == null) {
                // An unparseable body answers with code 501 before the API key is looked at.
                return APIUtils.getResponse(QueryServicesImpl.strings[4], 501);
            }
            // The validator returns 600 for an accepted key; any other value gives code 70000.
            if (Validator.validateApikey(item.getApikey()) != 600) {
                return APIUtils.getResponse(QueryServicesImpl.strings[15], 70000);
            }
            final CollectionManager cm = CollectionManager.getInstance();
            // A null or non-numeric collection makes parseInt throw, which the outer catch turns
            // into an error response.
            final boolean isValid = cm.isCollectionExist(Integer.parseInt(item.getCol()));
            if (!isValid) {
                return Response.status(200).entity(new CommonResponse(70000, QueryServicesImpl.strings[14])).build();
            }
            try {
                String collection = item.getCol();
                if (collection == null) {
                    collection = "";
                }
                else {
                    collection = collection.trim();
                }
                // The cache key joins the trimmed collection text and the limit as strings; for
                // example, collection "12" with limit 10 gives "1210", which is then MD5-hashed.
                final String hashKey = collection + item.getLimit();
                final String md5 = DigestUtils.md5Hex(hashKey);
                final HazelcastInstance client = Hazelcast.getHazelcastInstanceByName(QueryServicesImpl.strings[23]);
                final Map<String, String> trendingQueriesCache = client.getMap(QueryServicesImpl.strings[16]);
                String categories = trendingQueriesCache.get(md5);
                // A cache hit returns the stored JSON string directly, so the index is not
                // queried.
                if (categories != null) {
                    categories = trendingQueriesCache.get(md5);
                    QueryServicesImpl.infoLogger.info(QueryServicesImpl.strings[5] + hashKey);
                    return Response.status(200).entity(categories).build();
                }
                final SearchSourceBuilder ssb = new SearchSourceBuilder();
                ssb.query(QueryBuilders.matchAllQuery());
                final List<String> collections = APIUtils.getCollectionListName(item.getCol(), cm);
                final BoolQueryBuilder querybuilder = QueryBuilders.boolQuery();
                // Each collection name adds a required term clause, so a document has to match all
                // of them to be counted.
                for (final String collection2 : collections) {
                    querybuilder.must(QueryBuilders.termQuery(QueryServicesImpl.strings[13], collection2));
                }
                // Only documents whose range field is between 1 and Integer.MAX_VALUE fall inside
                // the filter.
                querybuilder.must(QueryBuilders.rangeQuery(QueryServicesImpl.strings[9]).from(1).to(Integer.MAX_VALUE));
                // The terms sub-aggregation returns at most limit buckets, ordered by document
                // count, highest first.
                ssb.aggregation(AggregationBuilders.filter(QueryServicesImpl.strings[11], querybuilder).subAggregation(((TermsAggregationBuilder)AggregationBuilders.terms(QueryServicesImpl.strings[8]).size(item.getLimit()).field(QueryServicesImpl.strings[7])).order(BucketOrder.count(false))));
                ssb.fetchSource(new String[] { QueryServicesImpl.strings[3] }, null);
                final SearchRequest searchRequest = new SearchRequest().indices(new String[] { QueryServicesImpl.strings[24] }).source(ssb);
                final SearchResponse searchResponse = SearchClientFactory.getClient().getClient().search(searchRequest, RequestOptions.DEFAULT);
                final TotalHits totalHit = searchResponse.getHits().getTotalHits();
                // The result is cached whenever the response carries a hit total, including an
                // empty object when that total is zero.
                if (totalHit != null) {
                    if (totalHit.value > 0L) {
                        final Aggregations aggregations = searchResponse.getAggregations();
                        // These lookups must use the same names as the aggregation built above, or
                        // the cast or the next call fails.
                        final Filter resultsFilter = (Filter)aggregations.get(QueryServicesImpl.strings[11]);
                        final Aggregations resultsagregations = resultsFilter.getAggregations();
                        final Terms popularQueries = (Terms)resultsagregations.get(QueryServicesImpl.strings[8]);
                        for (final Terms.Bucket entry : popularQueries.getBuckets()) {
                            jsonObject.add(entry.getKeyAsString(), new JsonPrimitive(entry.getDocCount()));
                        }
                    }
                    trendingQueriesCache.put(md5, jsonObject.toString());
                }
            }
            catch (Exception e) {
                // A failed search or aggregation read is only logged. The method still returns
                // status 200 with whatever jsonObject holds at that point, and nothing is cached.
                QueryServicesImpl.errorLogger.error(QueryServicesImpl.strings[12], e);
            }
            return Response.status(200).entity(jsonObject.toString()).build();
        }
        catch (Exception e) {
            // Any other exception, including the parseInt failure, is answered with status 200 and
            // a CommonResponse carrying code 70000.
            QueryServicesImpl.errorLogger.error(QueryServicesImpl.strings[0], e);
            return Response.status(200).entity(new CommonResponse(70000, QueryServicesImpl.strings[18])).build();
        }
    }

    /**
     * Works like topQuery without the collection check, the collection filter or the cache. It
     * reads a different range field and index, and drops buckets whose key is empty.
     */
    public static Response topQueryQueries(final String value) {
        final JsonObject jsonObject = new JsonObject();
        try {
            final QueryServicesItem item = parseItem(value);
            CollectionManager.getInstance();
            // A null item skips the key check and the search, so the method returns status 200
            // with an empty JSON object.
            if (item != null) {
                if (Validator.validateApikey(item.getApikey()) != 600) {
                    return APIUtils.getResponse(QueryServicesImpl.strings[15], 70000);
                }
                try {
                    final SearchSourceBuilder ssb = new SearchSourceBuilder();
                    ssb.query(QueryBuilders.matchAllQuery());
                    final BoolQueryBuilder querybuilder = QueryBuilders.boolQuery();
                    querybuilder.must(QueryBuilders.rangeQuery(QueryServicesImpl.strings[17]).from(1).to(Integer.MAX_VALUE));
                    ssb.aggregation(AggregationBuilders.filter(QueryServicesImpl.strings[19], querybuilder).subAggregation(((TermsAggregationBuilder)AggregationBuilders.terms(QueryServicesImpl.strings[1]).size(item.getLimit()).field(QueryServicesImpl.strings[8])).order(BucketOrder.count(false))));
                    ssb.fetchSource(new String[] { QueryServicesImpl.strings[8] }, null);
                    final SearchRequest searchRequest = new SearchRequest().indices(new String[] { QueryServicesImpl.strings[20] }).source(ssb);
                    final SearchResponse searchResponse = SearchClientFactory.getClient().getClient().search(searchRequest, RequestOptions.DEFAULT);
                    final TotalHits totalHit = searchResponse.getHits().getTotalHits();
                    if (totalHit != null && totalHit.value > 0L) {
                        final Aggregations aggregations = searchResponse.getAggregations();
                        final Filter resultsFilter = (Filter)aggregations.get(QueryServicesImpl.strings[11]);
                        final Aggregations resultsagregations = resultsFilter.getAggregations();
                        final Terms popularQueries = (Terms)resultsagregations.get(QueryServicesImpl.strings[8]);
                        for (final Terms.Bucket entry : popularQueries.getBuckets()) {
                            // Buckets with an empty key are left out of the result.
                            if (!entry.getKeyAsString().equalsIgnoreCase("")) {
                                jsonObject.add(entry.getKeyAsString(), new JsonPrimitive(entry.getDocCount()));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    QueryServicesImpl.errorLogger.error(QueryServicesImpl.strings[6], e);
                }
            }
            return Response.status(200).entity(jsonObject.toString()).build();
        }
        catch (Exception e) {
            QueryServicesImpl.errorLogger.error(QueryServicesImpl.strings[10], e);
            return Response.status(200).entity(new CommonResponse(70000, QueryServicesImpl.strings[2])).build();
        }
    }

    static {
        // Decodes the string table: two packed blobs of length-prefixed chunks, each XOR-masked with its own seed
        final int[] mask = { 91, 99, 116, 66, 111, 36, 14 };
        // The table has 25 slots, which covers indexes 0 to 24 as used above.
        final String[] array = new String[25];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length of each blob comes from this initial value; each later length is
        // read from the character just after the previous chunk.
        int chunkLength = '"';
        int position = -1;
        int seed = 3;
        boolean secondBlob = false;
        while (true) {
            ++position;
            // Because position starts at -1 and is advanced before slicing, the first chunk starts
            // at 0, and each later slice skips the length character that came before it.
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each character is XORed with the blob's seed XOR a mask entry; the mask index
                // wraps every 7 characters.
                chars[k] = (char) (chars[k] ^ (seed ^ mask[k % 7]));
            }
            array[count++] = new String(chars).intern();
            position += chunkLength;
            // While characters remain, the character at position holds the next chunk length and
            // the loop goes on to the next chunk.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            // After the first blob the same loop starts again on the second blob, with its own
            // starting length and seed, and stops when that blob ends.
            secondBlob = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\r';
            position = -1;
            seed = 57;
        }
        // The table has to be assigned before the logger lookups below, because they read their
        // names from it.
        strings = array;
        defaultTag = (QueryServicesImpl.strings[8]);
        errorLogger = LogManager.getLogger(QueryServicesImpl.strings[22]);
        infoLogger = LogManager.getLogger(QueryServicesImpl.strings[21]);
    }
}
