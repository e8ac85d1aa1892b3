/*
 * Answers autocomplete requests by querying Elasticsearch through the node client held by
 * CollectionManager, and writes the suggestions as a JSON array. GET and POST both reach
 * newAutosuggest. It reads a suggestion count and the selected collections, maps the collections
 * to index file names, and runs a terms facet with a regex over a prefix query. The facet terms
 * then pass through removeDuplicates, mergePrefixes and limitEntries. myautosuggest, which no
 * handler in this class calls, builds suggestions from highlighted fragments instead. Parameter
 * names, field names and fixed responses come from the strings table.
 */
package com.dalteria.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.facet.Facet;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.Facets;
import org.elasticsearch.search.facet.terms.TermsFacet;

/**  
* The class <CODE>AutoSuggest</CODE> extends the HttpServlet for
* providing the autocompletion functionality. It uses the elastic search client to
* access the instance and index to obtain matching terms.
*
*/
public class AutoSuggest extends HttpServlet {

    /**
     * Encoded string constants, decoded once when the class loads.
     */
    private static final String[] strings;

    static {
        // Code elsewhere in the class reads this table by position, from strings[0] to
        // strings[18], so the order of entries must not change. The static field is assigned only
        // after every entry has been decoded.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    /**
     * Decodes a string constant with a repeating five character XOR key.
     */
    private static String decode(final String encoded) {
        // Each character is XORed with the key for its position modulo 5. Because XOR is its own
        // inverse, the same routine both encodes and decodes a constant.
        final char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            // The key depends only on the character's position; for example, position 7 gives 7 %
            // 5 = 2 and so uses key 38.
            switch (position % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning makes identical decoded constants share one String instance.
        return new String(chars).intern();
    }

    /**
     * The primary logger for the class.
     */
    private SBLogger primaryLogger = null;
    /**
     * The secondary logger for the class.
     */
    private SBLogger secondaryLogger = null;

    /**
     * The default count of suggestions, used when the request gives no valid count.
     */
    private String defaultValue = strings[2];
    /**
     * The maximum count of suggestions to be returned.
     */
    private int maxSuggestions = 10;

    /**
     * Identifier to represent if the max count is unlimited.
     */
    public static final int UNLIMITED_MAX_COUNT = -1;

    /**
     * Initializes the <CODE>AutoSuggest</CODE> instance.
     */
    @Override
    public void init() throws ServletException {
        // The servlet container runs init once, before any request, so both loggers are set before
        // the handlers run.
        primaryLogger = LogManager.getLogger(strings[1]);

        secondaryLogger = LogManager.getLogger(strings[0]);
    }

    /**
     * Handles the client request POST method from client
     * browser.
     */
    @Override()
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        // POST and GET share one path, so both methods accept the same parameters and write the
        // same response.
        doGetOrPost(request, response);
    }

    /**
     * Handles the client request GET method from client
     * browser.
     */
    @Override()
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        doGetOrPost(request, response);
    }

    /**
     * Handles the client request.
     */
    public void doGetOrPost(final HttpServletRequest request, final HttpServletResponse response) {
        // Requests go only to newAutosuggest; myautosuggest is not reached from here.
        newAutosuggest(request, response);
    }

    /**
     * Builds the facet-based suggestion list for one request and writes either the JSON array or
     * the fixed fallback strings[9]. Every exception, including a missing query parameter, is
     * caught and printed, and in that case no body is written.
     */
    public void newAutosuggest(final HttpServletRequest request, final HttpServletResponse response) {

        try {
            // get parameters
            final String query = request.getParameter("");

            // The requested count is optional; when it is absent, defaultValue is used.
            String maxCount = request.getParameter(strings[8]);

            maxCount = maxCount == null ? defaultValue : maxCount.trim();

            // A count that is not a number, or that is zero or less, falls back to the default:
            // for example, "abc" and "0" become defaultValue, while " 7 " is trimmed to "7" and
            // kept.
            if (maxCount != defaultValue) {
                try {
                    if (Integer.parseInt(maxCount) <= 0) {
                        maxCount = defaultValue;
                    }
                } catch (NumberFormatException e) {
                    maxCount = defaultValue;
                }
            }

            // The count is stored in the instance field so that limitEntries, called later in this
            // same request, sees it.
            maxSuggestions = Integer.parseInt(maxCount);

            final Client client =
                    CollectionManager.getInstance().getNode().client();

            // get parameters and filter out values that are not required
            final CollectionManager collectionManager = CollectionManager.getInstance();
            // Collection ids.
            final ArrayList collectionIds = new ArrayList();
            // The first collection parameter carries names. strings[7] is removed from each name
            // as a regex before it is looked up. Ids 0, 9999 and 9998 are never added to the list,
            // and id 0 also turns on isAll.
            String[] tmpColMulti = request.getParameterValues(strings[11]);
            boolean isAll = false;
            if (tmpColMulti != null) {
                // get values from parameters
                for (int iCount = 0; iCount < tmpColMulti.length; iCount++) {
                    String tmpColId = tmpColMulti[iCount] == null ? "" : tmpColMulti[iCount].trim();
                    if (tmpColId.equals("")) {
                        continue;
                    }
                    int colId = collectionManager.getCollectionID(String.valueOf(tmpColMulti[iCount].replaceAll(strings[7], "")));
                    if (colId != 0 && colId != 9999 && colId != 9998) {
                        collectionIds.add(new Integer(colId));
                    }
                    // a collection id of 0 selects all collections
                    if (colId == 0) {
                        isAll = true;
                    }
                }
            }
            // The second parameter carries numeric ids. A value that is not a number throws and
            // falls to the outer catch. An id that does not exist turns on isAll and stops reading
            // the remaining values.
            tmpColMulti = request.getParameterValues(strings[5]);
            if (tmpColMulti != null) {
                // get values from parameters
                for (int iCount = 0; iCount < tmpColMulti.length; iCount++) {
                    String tmpColId = tmpColMulti[iCount] == null ? "" : tmpColMulti[iCount].trim();
                    if (tmpColId.equals("")) {
                        continue;
                    }
                    final int colId = Integer.parseInt(tmpColMulti[iCount]);
                    final boolean exists = collectionManager.isCollectionExist(colId);
                    if (!exists) {
                        isAll = true;
                        break;
                    }
                    if (colId != 0 && colId != 9999 && colId != 9998) {
                        collectionIds.add(new Integer(colId));
                    }
                }
            }
            // indexNames has one slot per id. A slot stays null when getCollection returns null
            // for that id.
            final String[] indexNames = new String[collectionIds.size()];
            for (int iCount = 0; iCount < collectionIds.size(); iCount++) {
                final Integer collectionId = (Integer) collectionIds.get(iCount);
                if (collectionManager.getCollection(collectionId) != null) {
                    indexNames[iCount] = collectionManager.getCollection(collectionId).getFileName();
                }
            }

            // The query is lowercased before it is encoded. In the regex built next, every
            // character that is not a letter or digit gets a backslash; for example, "ab-c"
            // becomes "ab\-c", and then strings[10] is appended.
            final String nquery = URLUTF8Encoder.encode(query.toLowerCase());

            // run the query; the query text matches literally: each character other than a letter or digit is escaped
            final String termBuffer = "" + nquery.replaceAll("[^A-Za-z0-9]", "\\\\$0") + strings[10];

            JsonArray jArray = null;

            // When isAll is set, no search is run.
            if (isAll == false) {
                // get lucene query
                final String[] searchIndices = indexNames.length == 0
                        ? new String[]{strings[3]} : indexNames;

                // If no index names were collected, the search falls back to the single index
                // strings[3].
                final SearchRequestBuilder searchBuilder
                        = client.prepareSearch(searchIndices);

                // The facet size is the requested count times 100; for example, a count of 5 asks
                // for 500 terms. Terms are ordered by TERM, so a term comes before its longer
                // extensions, and mergePrefixes relies on that order to chain them.
                searchBuilder.addFacet(
                        FacetBuilders.termsFacet(strings[6]).field(
                                strings[6]).regex(termBuffer).size(Integer.parseInt(maxCount) * 100).order(TermsFacet.ComparatorType.TERM));

                // Use a prefix Lucene query to get matching terms...
                searchBuilder.setQuery(QueryBuilders.prefixQuery(strings[6], nquery));

                // actionGet blocks until the search finishes.
                final SearchResponse searchResponse = searchBuilder.execute().actionGet();

                Facets facets = null;

                // Get the facets
                if (searchResponse != null) {
                    facets = searchResponse.getFacets();
                }

                if (facets != null && isAll == false) {
                    String phrase = "";

                    // For each facet..
                    jArray = new JsonArray();

                    // Only TermsFacet results are used; facets of any other type are ignored.
                    for (final Facet facet : facets.facets()) {

                        // Get the terms
                        if (facet instanceof TermsFacet) {

                            int count = 0;

                            // One object is created per facet. Each term is added under the next
                            // key, "0", "1" and so on, and that same object is appended to jArray
                            // once per term. For example, terms "app" and "apple" produce
                            // {"0":"app","1":"apple"} appended twice, and removeDuplicates later
                            // keeps a single copy.
                            JsonObject xml = new JsonObject();
                            for (final TermsFacet.Entry entry : ((TermsFacet) facet).getEntries()) {

                                phrase = entry.getTerm().toString();
                                xml.addProperty(String.valueOf(count), phrase);
                                jArray.add(xml);
                                count++;

                            }
                        }
                    }
                }
            }

            // The content type is set on both branches, before anything is written.
            response.setContentType(strings[4]);
            if (jArray != null && isAll != true) {
                jArray = removeDuplicates(jArray);
                if (jArray.size() > 0) {
                    jArray = mergePrefixes(jArray);
                    // After mergePrefixes the array holds a single object, so this counts the
                    // merged suggestions. It trims them only when there are more than
                    // maxSuggestions.
                    if (jArray.get(0).getAsJsonObject().entrySet().size() > maxSuggestions) {
                        jArray = limitEntries(jArray);
                    }
                }
                response.getWriter().write(jArray.toString());

            } else {

                response.getWriter().write(strings[9]);

            }
        } catch (Exception e) {
            // After an exception the response keeps whatever had been written before it, which is
            // often nothing.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first occurrence of each object and drops every later one that is equal to an
     * earlier one, preserving order; for example, [A, A, B] becomes [A, B]. The pairwise scan is
     * quadratic in the array size.
     */
    private JsonArray removeDuplicates(JsonArray jArray) {
        JsonArray uniqueArray = new JsonArray();

        for (int i = 0; i < jArray.size(); i++) {
            JsonObject currentEntry = jArray.get(i).getAsJsonObject();
            boolean isDuplicate = false;
            for (int j = 0; j < i; j++) {
                JsonObject previousEntry = jArray.get(j).getAsJsonObject();
                if (isSameEntry(currentEntry, previousEntry)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                uniqueArray.add(currentEntry);
            }
        }

        return uniqueArray;
    }

    private JsonArray mergePrefixes(JsonArray jArray) {
        JsonArray mergedArray = new JsonArray();
        int mergedCount = 0;
        JsonObject merged = new JsonObject();
        JsonObject firstEntry = jArray.get(0).getAsJsonObject(); // Initialize with the first entry
        for (int i = 0; i < countEntries(firstEntry);) {
            JsonArray currentPrefix = new JsonArray();
            currentPrefix.add(firstEntry.get(String.valueOf(i)).getAsString());
            String prefix = currentPrefix.get(0).getAsString();
            // When the term has no successor, it is emitted as is and the walk ends.
            if (!firstEntry.has(String.valueOf(i + 1))) {
                // the last entry ends the merge
                merged.addProperty(String.valueOf(mergedCount), currentPrefix.get(0).getAsString());
                mergedCount++;
                break;
            }
            for (int j = i + 1; j < countEntries(firstEntry); j++) {
                // The comparison is against the newest member of the chain, so "car", "card",
                // "cards" chain step by step.
                boolean startsWithPrefix = firstEntry.get(String.valueOf(j)).getAsString().startsWith(prefix);
                if (startsWithPrefix) {
                    currentPrefix.add(firstEntry.get(String.valueOf(j)).getAsString());
                    prefix = firstEntry.get(String.valueOf(j)).getAsString(); // Update the prefix
                } else {
                    // On the first term that does not match, the walk jumps ahead and emits the
                    // longest member of the chain, or the single term when nothing chained.
                    i = j;
                    int lengthOfEntry1 = currentPrefix.size();
                    if (lengthOfEntry1 > 1) {
                        merged.addProperty(String.valueOf(mergedCount), currentPrefix.get(currentPrefix.size() - 1).getAsString());
                        mergedCount++;
                    } else if (currentPrefix.size() > 0) {
                        merged.addProperty(String.valueOf(mergedCount), currentPrefix.get(0).getAsString());
                        mergedCount++;
                    }
                    break;
                }
            }
            i++;

        }
        // The result is one object keyed "0" to "mergedCount-1".
        mergedArray.add(merged);
        return mergedArray;
    }

    /**
     * Copies the first maxSuggestions members of the first object. Gson's JsonObject iterates in
     * insertion order, so for example keys 0 to 4 with maxSuggestions 3 keep 0, 1 and 2. Because
     * count starts at 1, the test <= admits exactly maxSuggestions members.
     */
    private JsonArray limitEntries(JsonArray jArray) {
        JsonArray limitedArray = new JsonArray();
        JsonObject limitedEntry = new JsonObject();
        int count = 1; // Start counting from 1
        for (Map.Entry<String, JsonElement> entry : jArray.get(0).getAsJsonObject().entrySet()) {
            if (count <= maxSuggestions) {
                limitedEntry.addProperty(entry.getKey(), entry.getValue().getAsString());
                count++;
            } else {
                break;
            }
        }
        limitedArray.add(limitedEntry);
        return limitedArray;
    }

    private int countEntries(JsonObject jObject) {
        // Method to count entries in a JsonObject
        return jObject.entrySet().size();
    }

    /**
     * Gson compares the members of the two objects, so distinct instances that have the same keys
     * and values count as the same entry.
     */
    private boolean isSameEntry(JsonObject entry1, JsonObject entry2) {
        // Entries are the same when their JSON objects are equal
        return entry1.equals(entry2);
    }

    /**
     * Runs a bool query and turns highlighted fragments into suggestions, one phrase per highlight
     * field of each hit. Unlike newAutosuggest, it has no count limit, no isAll handling and no
     * check that a collection exists. Every exception is caught and printed.
     */
    public void myautosuggest(final HttpServletRequest request, final HttpServletResponse response) {

        try {
            // get parameters
            final String query = request.getParameter("");
            
            
            final Client client =
                    CollectionManager.getInstance().getNode().client();

            // get parameters and filter out values that are not required
            final CollectionManager collectionManager = CollectionManager.getInstance();
            // Collection ids.
            final ArrayList collectionIds = new ArrayList();
            {
                // get values from parameters
                String[] tmpColMulti = request.getParameterValues(strings[11]);

                System.out.println(strings[16]);
                if (tmpColMulti != null) {
                    // get values from parameters
                    System.out.println(strings[16]);
                    for (int iCount = 0; iCount < tmpColMulti.length; iCount++) // for each entry in multi select add its collection id to the collection list
                    {
                        {
                            String tmpColId = tmpColMulti[iCount] == null ? "" : tmpColMulti[iCount].trim();
                            if (tmpColId.equals("")) {
                                continue;
                            }
                            // As in newAutosuggest, ids 0, 9999 and 9998 are dropped here, but id
                            // 0 does not select all collections.
                            int colId = collectionManager.getCollectionID(String.valueOf(tmpColMulti[iCount].replaceAll(strings[7], "")));
                            if ((colId != 0) && (colId != 9999) && (colId != 9998))
                            {
                                collectionIds.add(new Integer(colId));
                            }
                        }
                    }
                }
            }
            {
                String[] tmpColMulti = request.getParameterValues(strings[5]);

                if (tmpColMulti != null) {
                    // get values from parameters
                    for (int iCount = 0; iCount < tmpColMulti.length; iCount++) // for each entry in multi select add its collection id to the collection list
                    {
                        {
                            String tmpColId = tmpColMulti[iCount] == null ? "" : tmpColMulti[iCount].trim();
                            if (tmpColId.equals("")) {
                                continue;
                            }
                            // Numeric ids are added without an existence check. A value that is
                            // not a number throws into the outer catch.
                            int colId = Integer.parseInt(tmpColMulti[iCount]);
                            if ((colId != 0) && (colId != 9999) && (colId != 9998))
                            {
                                collectionIds.add(new Integer(colId));
                            }
                        }
                    }
                }
            }
            final String[] indexNames = new String[collectionIds.size()];
            for (int iCount = 0; iCount < collectionIds.size(); iCount++) {
                final Integer collectionId = (Integer) collectionIds.get(iCount);
                // If getCollection returns null, this throws, and the request ends in the outer
                // catch.
                indexNames[iCount] =
                        CollectionManager.getInstance().getCollection(collectionId).getFileName();

            }

            final String nquery = URLUTF8Encoder.encode(query.toLowerCase());

            // run the query 
            // get lucene query
            final BoolQueryBuilder boolQueryBuilder
                    = QueryBuilders.boolQuery().must(
                            QueryBuilders.textPhraseQuery(strings[17], nquery).
                                    type(MatchQueryBuilder.Type.PHRASE).operator(MatchQueryBuilder.Operator.AND)).should(
                            QueryBuilders.termsQuery(strings[15], new String[]{nquery}));

       
            // A hit must match the phrase on strings[17], with all terms required. The terms query
            // on strings[15] only adds to the score. DFS_QUERY_THEN_FETCH gathers term statistics
            // across shards first, so scores can be compared, and at most the first 60 hits are
            // returned.
            final SearchRequestBuilder searchBuilder =
                    client.prepareSearch(indexNames).setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(boolQueryBuilder).setFrom(0).setSize(60);
            // Asks for one highlight fragment of size 15 from strings[12] in each hit.
            searchBuilder.addHighlightedField(strings[12], 15, 1);
            searchBuilder.setHighlighterPreTags(new String[]{""}).setHighlighterPostTags(new String[]{""});

            final SearchResponse searchResponse =
                    (SearchResponse) searchBuilder.execute().actionGet();

           
            JsonArray jArray = null;

            // With no hits, jArray stays null and the fixed body strings[18] is written.
            if ((int)searchResponse.getHits().getTotalHits() > 0) {
                jArray = new JsonArray();

                int count = 0;

                for (final org.elasticsearch.search.SearchHit hit : searchResponse.getHits().hits()) {

                    for (final Map.Entry<String, org.elasticsearch.search.highlight.HighlightField> entry : hit.getHighlightFields().entrySet()) {

                        // Each phrase gets its own object keyed by the current count. count grows
                        // only when a phrase is added, so the keys stay consecutive: "red car",
                        // "red car", "blue car" produce [{"0":"red car"},{"1":"blue car"}].
                        final JsonObject xml = new JsonObject();

                        final org.elasticsearch.common.text.Text[] textList =
                                entry.getValue().getFragments();

                        String phrase = "";

                        // The fragments are joined after strings[14] is replaced by a space and
                        // strings[13] is removed, both applied as regexes.
                        for (final org.elasticsearch.common.text.Text text : textList) {

                            // join the cleaned highlighted fragments
                            phrase += text.string().replaceAll(strings[14], " ").replaceAll("", "").trim().replaceAll(strings[13], "");
                        }
                        
                        xml.addProperty(String.valueOf(count), phrase);

                        // Skips a phrase that is equal to any value already stored in the array.
                        if (!containsValue(jArray, phrase)) {
                            jArray.add(xml);
                            count++;
                        }

                    }
                }

            }

            // The content type is set the same way as in newAutosuggest.
            response.setContentType(strings[4]);

            if (jArray != null) {
                response.getWriter().write(jArray.toString());
            } else {
                response.getWriter().write(strings[18]);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null array. Otherwise it scans every value of every object and compares
     * with exact, case-sensitive equality.
     */
    private boolean containsValue(JsonArray jArray, String value) {
        if (jArray != null) {

            for (int i = 0; i < jArray.size(); i++) {
                JsonObject jObject = jArray.get(i).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : jObject.entrySet()) {

                    if (entry.getValue().getAsString().equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
