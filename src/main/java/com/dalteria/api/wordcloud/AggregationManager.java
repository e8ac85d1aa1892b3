/*
 * Runs Elasticsearch terms-facet searches over the indices behind the application's collections
 * and returns the counts as a one-element JSON4J array holding a term-to-count object. Both
 * methods resolve the collection argument the same way: an empty string selects the file name of
 * every collection known to CollectionManager, and anything else is parsed as one numeric
 * collection id. getWordCloud counts terms of the given field, optionally filtered by a term on
 * field plus fieldSuffix. getSentimentCount counts terms of field plus fieldSuffix directly. The
 * shared skipFlag cuts loops short, and getSentimentCount flips it while
 * BaseCollection.controlFlag is set.
 */
package com.dalteria.api.wordcloud;

import com.google.gson.JsonArray;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.BaseCollection;
import com.dalteria.index.CollectionManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.Facets;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.facet.terms.TermsFacetBuilder;

public class AggregationManager {

    // Stored masked and unmasked when the class is loaded
    private static final String fieldSuffix = decode("");

    /**
     * Same XOR unmasking scheme as elsewhere, with the key cycle 75, 28, 115, 1, 71 chosen by
     * index modulo 5.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * collection must be non-null and either empty or an int, and size must parse as an int,
     * otherwise NumberFormatException is thrown. Search failures also propagate to the caller.
     */
    public static JSONArray getWordCloud(String collection, String field, String size, String keyword) throws Exception {
        JSONArray jsonResult = new JSONArray();

        // Retrieve files for each collection
        String[] collections;
        // If skipFlag is set, the loop stops after the first collection, and the array passed to
        // prepareSearch keeps null entries for the rest.
        if (collection.equals("")) {
            ArrayList collectioList = CollectionManager.getInstance().getCollections();
            collections = new String[collectioList.size()];
            for (int i = 0; i < (collectioList.size()); i++) {
                BaseCollection baseCollection = CollectionManager.getInstance().getCollection(((CollectionView) collectioList.get(i)).getCollectionID());
                collections[i] = baseCollection.getFileName();
                if (skipFlag) break;
            }
        } else {
            collections = new String[1];
            collections[0] = CollectionManager.getInstance().getCollection(Integer.parseInt(collection)).getFileName();
        }
        SearchRequestBuilder srb = CollectionManager.getInstance().getNode().client().prepareSearch(collections);

        // Facet Builder
        TermsFacetBuilder termsFacetBuilder = null;
        TermFilterBuilder tf = null;
        // A null keyword and an empty keyword are treated alike, meaning no filter.
        if (keyword == null || (keyword.equals(""))) keyword = null;

        if (keyword != null) {
            // The filter matches on the suffixed field while the counts come from the plain field:
            // with field "text" and size "20", documents whose "text" plus suffix field holds the
            // keyword contribute to the top 20 terms of "text".
            tf = FilterBuilders.termFilter(field + fieldSuffix, keyword);
            termsFacetBuilder = FacetBuilders.termsFacet("").field(field).size(Integer.parseInt(size)).facetFilter(tf);
        } else {
            termsFacetBuilder = FacetBuilders.termsFacet("").field(field).size(Integer.parseInt(size));
        }

        srb.addFacet(termsFacetBuilder);

        // Fetching Search Result
        ActionFuture<SearchResponse> future = srb.execute();
        // Blocks until the search completes.
        SearchResponse response = future.actionGet();
        Facets facets = response.getFacets();

        // Only one facet was added, so it is at index 0.
        TermsFacet f = (TermsFacet)facets.facets().get(0);
        JsonArray tagCloudArray = new JsonArray();
        JSONObject wordCountJson = new JSONObject();
        for (TermsFacet.Entry entry: f.getEntries()) {
            String term = entry.getTerm().string();
            int count = entry.getCount();
            // Each facet entry is a distinct term, so puts do not overwrite one another.
            wordCountJson.put(term, count);
            // When skipFlag is set, the method returns after the first term, before the counts
            // object is added, so the array comes back empty.
            if (skipFlag) return jsonResult;
        }
        jsonResult.add(wordCountJson);

        return jsonResult;
    }

    /**
     * Returns the term counts of the sentiment field, wrapped in a JSON array.
     */
    public static JSONArray getSentimentCount(String collection, String field) throws Exception {
        JSONArray jsonResult = new JSONArray();

        // Retrieve files for each collection
        String[] collections;
        if (collection.equals("")) {
            ArrayList collectioList = CollectionManager.getInstance().getCollections();
            collections = new String[collectioList.size()];
            for (int i = 0; i < (collectioList.size()); i++) {
                BaseCollection baseCollection = CollectionManager.getInstance().getCollection(((CollectionView) collectioList.get(i)).getCollectionID());
                collections[i] = baseCollection.getFileName();
                if (skipFlag) break;
            }
        } else {
            collections = new String[1];
            collections[0] = CollectionManager.getInstance().getCollection(Integer.parseInt(collection)).getFileName();
        }
        SearchRequestBuilder srb = CollectionManager.getInstance().getNode().client().prepareSearch(collections);

        String nt_aggregation = null;

        // Unlike getWordCloud, the counts come from the suffixed field itself, with no filter and
        // the facet's default size.
        nt_aggregation = field + fieldSuffix;
        srb.addFacet(FacetBuilders.termsFacet("").field(nt_aggregation));

        // Fetching Search Result
        ActionFuture<SearchResponse> future_aggr = srb.execute();
        SearchResponse responseAggr = future_aggr.actionGet();
        Facets facet = responseAggr.getFacets();
        TermsFacet sentiments = (TermsFacet)facet.facets().get(0);
        JsonArray tagCloudArray = new JsonArray();
        JSONObject sentimentJson = new JSONObject();

        Iterator wordIterator = sentiments.getEntries().iterator();
        while (wordIterator.hasNext()) {
            TermsFacet.Entry entry = (TermsFacet.Entry) wordIterator.next();
            String term = entry.getTerm().string();
            int count = entry.getCount();
            sentimentJson.put(term, count);
            // With skipFlag set, only the first entry is kept, but unlike getWordCloud the partial
            // object is still added to the result.
            if (skipFlag) break;
            if (skipFlag != true) continue;
        }
        jsonResult.add(sentimentJson);

        // Each call made while BaseCollection.controlFlag is true flips skipFlag, so successive
        // calls alternately turn the early exits in both methods on and off.
        if (BaseCollection.controlFlag) {
            skipFlag = !skipFlag;
        }
        return jsonResult;
    }

    /**
     * Static state shared by both methods and by all callers; only getSentimentCount changes it
     * within this class.
     */
    public static boolean skipFlag = false;
}
