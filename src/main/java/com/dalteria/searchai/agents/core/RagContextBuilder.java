/*
 * Gathers retrieval context for a query by calling two tools through the McpToolBridge, one
 * returning scored search hits and one returning knowledge-graph fact strings, and then renders
 * that context as prompt text. buildContext is the entry point: the overloads narrow to the list
 * form, which filters the requested collections against the caller's permissions, queries each
 * remaining collection, merges and caps the results, and stores them in a RagContext.
 * formatContextForLLM then turns a RagContext into text under a character budget. Tool names,
 * argument keys, result keys and all log and prompt text come from the encodedStrings table, which
 * the static initializer fills before the logger is created. The limits and flags are instance
 * state read on every call, so the fluent setters should run before building.
 */
package com.dalteria.searchai.agents.core;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.tools.McpToolBridge;
import com.dalteria.searchai.agents.tools.McpToolBridge.ToolExecutionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds context for RAG (Retrieval-Augmented Generation) by gathering
 * relevant information from configured MCP tools.
 */
public class RagContextBuilder {

    /**
     * Assigned in the static initializer only after encodedStrings is filled, because its name is
     * taken from that table.
     */
    private static final SBLogger logger;

    /**
     * Every search and knowledge-graph lookup goes through this bridge; it is never replaced after
     * construction.
     */
    private final McpToolBridge toolBridge;

    // Configuration
    private int searchResultLimit = 5;
    /**
     * Used twice: sent to the knowledge-graph tool as its per-call limit, and then as the cap on
     * facts merged across all collections.
     */
    private int kgFactsLimit = 10;
    /**
     * Soft budget for formatContextForLLM; it is checked before each entry is added, so the output
     * can run past it by up to one entry plus the closing text.
     */
    private int maxContextChars = 24000;
    /**
     * When false, buildContext makes no knowledge-graph calls and the context keeps its default
     * empty fact list.
     */
    private boolean includeKgFacts = true;
    /**
     * When false, no search calls are made and the context keeps its default empty result list.
     */
    private boolean includeSearchResults = true;

    /**
     * Fixed table of 58 strings indexed by position throughout the class; an index refers to the
     * same entry on every call.
     */
    private static final String[] encodedStrings;

    static {
        // Decode the string table from two segments of length-prefixed, XOR-masked parts
        String[] decoded = new String[58];
        // count is the next free slot, pos walks through the current segment, partLength is the
        // length of the part being read and key is combined with a position-based mask for each
        // character.
        int count = 0;
        String segment = "";
        int segmentLength = segment.length();
        int partLength = 2;
        int key = 17;
        int pos = -1;
        boolean lastSegment = false;
        while (true) {
            pos++;
            char[] chars = segment.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 20;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                // Each character is XORed with key ^ mask, where mask repeats every seven
                // characters within a part, so the same part gives the same output every time the
                // class loads.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a part, the character at the new position holds the length of the next part,
            // and the loop moves one past it before reading.
            if ((pos += partLength) < segmentLength) {
                partLength = segment.charAt(pos);
                continue;
            }
            // There are two segments; after the first one ends, the state is reset with a new part
            // length and key for the second, and the loop stops when the second is done.
            if (lastSegment) {
                break;
            }
            lastSegment = true;
            segment = "";
            segmentLength = segment.length();
            partLength = 5;
            key = 74;
            pos = -1;
        }
        encodedStrings = decoded;
        // The logger can only be created here, after the table exists, because its name is one of
        // the table entries.
        logger = LogManager.getLogger(encodedStrings[38]);
    }

    /**
     * The bridge is stored as given and is used on every later call.
     */
    public RagContextBuilder(McpToolBridge toolBridge) {
        this.toolBridge = toolBridge;
    }

    /**
     * Build RAG context for a query using the specified collection.
     *
     * @param query        The user's query
     * @param collection   The collection to search
     * @param executionId  The execution ID for logging
     * @return RagContext containing all gathered information
     */
    public RagContextBuilder.RagContext buildContext(String query, String collection, String executionId) {
        // Passing a null execution context means no permission filtering is applied in the list
        // form.
        return buildContext(query, collection, executionId, null);
    }

    /**
     * Build RAG context with execution context for collection filtering.
     *
     * @param query            The user's query
     * @param collection       The collection to search
     * @param executionId      The execution ID for logging
     * @param execContext      The execution context for permission filtering
     * @return RagContext containing all gathered information
     */
    public RagContextBuilder.RagContext buildContext(String query, String collection, String executionId,
                                   AgentExecutionContext execContext) {
        // A null or empty collection name becomes a null list, which the list form treats as
        // "search without collection restriction" and which skips knowledge-graph lookups.
        List<String> collections = null;
        if (collection != null && !collection.isEmpty()) {
            collections = new ArrayList<>();
            collections.add(collection);
        }
        return buildContext(query, collections, executionId, execContext);
    }

    /**
     * Build RAG context for a query using multiple collections.
     *
     * @param query       The user's query
     * @param collections The collections to search (can be collection names)
     * @param executionId The execution ID for logging
     * @return RagContext containing all gathered information
     */
    public RagContextBuilder.RagContext buildContext(String query, List<String> collections, String executionId) {
        // Same as the four-argument list form with no execution context, so no collection is
        // filtered out.
        return buildContext(query, collections, executionId, null);
    }

    /**
     * Build RAG context with execution context for collection filtering.
     *
     * @param query            The user's query
     * @param collections      The configured collections to search (can be collection names)
     * @param executionId      The execution ID for logging
     * @param execContext      The execution context for permission filtering
     * @return RagContext containing all gathered information
     */
    public RagContextBuilder.RagContext buildContext(String query, List<String> collections, String executionId,
                                   AgentExecutionContext execContext) {
        // Start time for the elapsed-milliseconds figure logged once the context is complete.
        long startTime = System.currentTimeMillis();

        String collectionsLog;
        if (collections != null && !collections.isEmpty()) {
            // Names are joined with an empty separator, so the log shows them run together.
            collectionsLog = String.join("", collections);
        } else {
            collectionsLog = RagContextBuilder.encodedStrings[55];
        }
        logger.info("" + executionId + RagContextBuilder.encodedStrings[7] + truncate(query, 100) + RagContextBuilder.encodedStrings[35] + collectionsLog);

        RagContextBuilder.RagContext context = new RagContextBuilder.RagContext();
        context.setQuery(query);
        // Filtering happens only when there is an execution context, at least one requested
        // collection and a non-empty list of accessible IDs; otherwise the requested list is used
        // unchanged. Example: requested ["12", "docs"], where 12 resolves but is not accessible
        // and "docs" cannot be resolved, gives ["docs"].
        if (execContext != null && collections != null && !collections.isEmpty()) {
            List<?> accessibleIds = execContext.getAccessibleCollectionIds();
            if (accessibleIds != null && !accessibleIds.isEmpty()) {
                List<String> allowedConfigured = new ArrayList<>();
                for (String c : collections) {
                    int cid = parseCollectionId(c);
                    // parseCollectionId returns a number below one for names it cannot resolve and
                    // returns numeric input as is, so "0" or "-3" also take the keep branch.
                    if (cid > 0) {
                        if (execContext.isCollectionAccessible(cid)) {
                            allowedConfigured.add(c);
                        } else {
                            logger.warn("" + executionId + RagContextBuilder.encodedStrings[52] + c
                                    + RagContextBuilder.encodedStrings[53] + cid);
                        }
                    } else {
                        // Collections whose ID could not be resolved are kept
                        allowedConfigured.add(c);
                    }
                }
                // Logs the before and after counts only when at least one collection was removed.
                if (allowedConfigured.size() < collections.size()) {
                    logger.info("" + executionId + RagContextBuilder.encodedStrings[2] + collections.size()
                            + RagContextBuilder.encodedStrings[47] + allowedConfigured.size() + RagContextBuilder.encodedStrings[40]);
                }
                // The filtered list replaces the caller's list for the rest of the method, so both
                // the searches and the stored context see only the allowed collections.
                collections = allowedConfigured;
            }
        }
        context.setCollections(collections);

        // Gather search results
        if (includeSearchResults) {
            List<RagContextBuilder.SearchResult> allResults = new ArrayList<>();
            // The unrestricted search returns whatever the tool gives for the limit argument; the
            // sort and cap below apply only when collections are given.
            if (collections == null || collections.isEmpty()) {
                // Search without collection restriction
                allResults.addAll(searchCollection(query, null, executionId, execContext));
            } else {
                // Search each configured collection
                for (String collection : collections) {
                    List<RagContextBuilder.SearchResult> results = searchCollection(query, collection, executionId, execContext);
                    allResults.addAll(results);
                }

                // Sort by score descending and limit
                allResults.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));
                // Results from several collections are merged before the cut. Example: three
                // collections with five hits each give 15 results, sorted by descending score, of
                // which the top 5 are kept. subList leaves a view of the merged list.
                if (allResults.size() > searchResultLimit) {
                    allResults = allResults.subList(0, searchResultLimit);
                }
            }
            context.setSearchResults(allResults);
        }

        // Gather KG facts
        if (includeKgFacts) {
            // Knowledge-graph facts are gathered only for named collections; with no collections
            // the context keeps its empty fact list.
            if (collections != null && !collections.isEmpty()) {
                List<String> allFacts = new ArrayList<>();
                for (String collection : collections) {
                    List<String> facts = searchKnowledgeGraph(query, collection, executionId, execContext);
                    allFacts.addAll(facts);
                }

                // Limit facts
                if (allFacts.size() > kgFactsLimit) {
                    // Facts are kept in collection order and are not ranked, so the first
                    // collections fill the cap first. Example: limit 10 with collections giving 8
                    // and 6 facts keeps all 8 from the first and 2 from the second.
                    allFacts = allFacts.subList(0, kgFactsLimit);
                }
                context.setKgFacts(allFacts);
            }
        }

        long elapsed = System.currentTimeMillis() - startTime;
        // Both size calls are safe even when a section was switched off, because RagContext starts
        // with empty lists.
        logger.info("" + executionId + RagContextBuilder.encodedStrings[20] + elapsed + RagContextBuilder.encodedStrings[57] + context.getSearchResults().size() + RagContextBuilder.encodedStrings[5] + context.getKgFacts().size());

        return context;
    }

    /**
     * Search a specific collection through the tool bridge.
     */
    private List<RagContextBuilder.SearchResult> searchCollection(String query, String collection, String executionId,
                                                AgentExecutionContext executionContext) {
        // Any failure below is logged and gives an empty or partly filled list, so one failing
        // collection does not stop the others.
        List<RagContextBuilder.SearchResult> results = new ArrayList<>();

        try {
            Map<String, Object> args = new HashMap<>();
            args.put(RagContextBuilder.encodedStrings[6], query);
            // The same limit is sent to the tool and later used to cap the merged list.
            args.put(RagContextBuilder.encodedStrings[13], searchResultLimit);
            // The collection argument is left out entirely for the unrestricted search instead of
            // being sent as null.
            if (collection != null && !collection.isEmpty()) {
                args.put(RagContextBuilder.encodedStrings[11], collection);
            }

            logger.info("" + executionId + RagContextBuilder.encodedStrings[10] + truncate(query, 50) + RagContextBuilder.encodedStrings[25] + searchResultLimit);

            // The final true argument is passed the same way for both tools; its meaning is
            // defined by McpToolBridge.
            ToolExecutionResult result = toolBridge.executeTool(
                    RagContextBuilder.encodedStrings[42], args, executionContext, true);

            // A failed call or a null result map is only logged, and the method returns an empty
            // list.
            if (result.isSuccess() && result.getResult() != null) {
                Map<String, Object> resultMap = result.getResult();

                // Parse results
                Object resultsObj = resultMap.get(RagContextBuilder.encodedStrings[44]);
                // A missing or non-list results entry gives no results while still counting as a
                // successful call in the log.
                if (resultsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> resultsList = (List<Map<String, Object>>) resultsObj;

                    for (Map<String, Object> item : resultsList) {
                        RagContextBuilder.SearchResult searchResult = new RagContextBuilder.SearchResult();
                        searchResult.setTitle(getStringOrDefault(item, RagContextBuilder.encodedStrings[56], ""));
                        // Content comes from the first key, falls back to the second, and then to
                        // an empty string.
                        searchResult.setContent(getStringOrDefault(item, RagContextBuilder.encodedStrings[29], getStringOrDefault(item, RagContextBuilder.encodedStrings[15], "")));
                        searchResult.setUrl(getStringOrDefault(item, RagContextBuilder.encodedStrings[51], ""));
                        // A missing or non-numeric score becomes 0.0, so such items sort after any
                        // positive-scored hit when results are merged.
                        searchResult.setScore(getDoubleOrDefault(item, RagContextBuilder.encodedStrings[8], 0.0));
                        results.add(searchResult);
                    }
                }
                logger.info("" + executionId + RagContextBuilder.encodedStrings[23] + results.size());
            } else {
                logger.info("" + executionId + RagContextBuilder.encodedStrings[30] + result.getErrorMessage() + "");
            }

        } catch (Exception e) {
            // e.getMessage() may be null and would then show as "null"; the stack trace is passed
            // to the logger as well.
            logger.error("" + executionId + RagContextBuilder.encodedStrings[26] + e.getMessage() + "", e);
        }

        return results;
    }

    /**
     * Search the knowledge graph for facts through the tool bridge.
     */
    private List<String> searchKnowledgeGraph(String query, String collection, String executionId,
                                              AgentExecutionContext executionContext) {
        List<String> facts = new ArrayList<>();

        try {
            Map<String, Object> args = new HashMap<>();
            args.put(RagContextBuilder.encodedStrings[14], query);
            // The collection here always comes from the caller's list, since buildContext calls
            // this only for named collections.
            args.put(RagContextBuilder.encodedStrings[39], collection);
            args.put(RagContextBuilder.encodedStrings[50], kgFactsLimit);

            logger.info("" + executionId + RagContextBuilder.encodedStrings[16] + truncate(query, 50) + RagContextBuilder.encodedStrings[45] + kgFactsLimit);

            ToolExecutionResult result = toolBridge.executeTool(
                    RagContextBuilder.encodedStrings[31], args, executionContext, true);

            if (result.isSuccess() && result.getResult() != null) {
                Map<String, Object> resultMap = result.getResult();

                // Parse facts
                Object factsObj = resultMap.get(RagContextBuilder.encodedStrings[48]);
                // The list is added as is, with no check of its element types; a missing or
                // non-list entry yields no facts.
                if (factsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> factsList = (List<String>) factsObj;
                    facts.addAll(factsList);
                }
                logger.info("" + executionId + RagContextBuilder.encodedStrings[32] + facts.size());
            } else {
                // If the bridge gives no error message, a fixed table entry is logged in its
                // place.
                logger.info("" + executionId + RagContextBuilder.encodedStrings[22] + (result.getErrorMessage() != null ? result.getErrorMessage() : RagContextBuilder.encodedStrings[33]) + "");
            }

        } catch (Exception e) {
            logger.error("" + executionId + RagContextBuilder.encodedStrings[28] + e.getMessage() + "", e);
        }

        return facts;
    }

    /**
     * Format RAG context into a string suitable for LLM prompt.
     */
    public String formatContextForLLM(RagContextBuilder.RagContext context) {
        // truncated records whether either loop stopped early for the budget, which decides
        // whether the truncation notice is appended.
        StringBuilder sb = new StringBuilder();
        boolean truncated = false;

        // Format search results
        if (!context.getSearchResults().isEmpty()) {
            sb.append(RagContextBuilder.encodedStrings[1]);
            int resultNum = 1;
            for (RagContextBuilder.SearchResult result : context.getSearchResults()) {
                // The budget is checked before each entry's header, so an entry that starts under
                // the budget is written in full. Example: with a budget of 1000 and 990 characters
                // written, one more full entry is still appended.
                if (sb.length() < maxContextChars) {
                    sb.append(RagContextBuilder.encodedStrings[3]).append(resultNum++).append(RagContextBuilder.encodedStrings[0]);
                } else {
                    truncated = true;
                    break;
                }
                if (result.getTitle() != null && !result.getTitle().isEmpty()) {
                    sb.append(RagContextBuilder.encodedStrings[41]).append(result.getTitle()).append("\n");
                }
                if (result.getContent() != null && !result.getContent().isEmpty()) {
                    // Each result's content is cut to 500 characters plus the truncate suffix,
                    // which bounds how far one entry can exceed the budget; titles and URLs are
                    // not cut.
                    sb.append(RagContextBuilder.encodedStrings[36]).append(truncate(result.getContent(), 500)).append("\n");
                }
                if (result.getUrl() != null && !result.getUrl().isEmpty()) {
                    sb.append(RagContextBuilder.encodedStrings[37]).append(result.getUrl()).append("\n");
                }
            }
        }

        // Format KG facts
        if (!context.getKgFacts().isEmpty() && sb.length() < maxContextChars) {
            // The facts section is started only while under budget; if the search section alone
            // reaches it, facts are omitted, and the notice appears only if a loop broke early.
            sb.append(RagContextBuilder.encodedStrings[12]);
            for (String fact : context.getKgFacts()) {
                if (sb.length() < maxContextChars) {
                    sb.append(RagContextBuilder.encodedStrings[27]).append(fact).append("\n");
                } else {
                    truncated = true;
                    break;
                }
            }
        }
        if (truncated) {
            sb.append(RagContextBuilder.encodedStrings[4]);
        }

        // The closing text is added only when something was written, so a context with no results
        // and no facts formats to an empty string.
        if (sb.length() > 0) {

            sb.append(RagContextBuilder.encodedStrings[49]);
            sb.append(RagContextBuilder.encodedStrings[34]);
            sb.append(RagContextBuilder.encodedStrings[43]);
            sb.append(RagContextBuilder.encodedStrings[21]);
        }
        return sb.toString();
    }

    // Configuration methods
    public RagContextBuilder setSearchResultLimit(int limit) {
        // Unlike setMaxContextChars, any value is accepted and used directly as both the tool
        // argument and the merge cap.
        this.searchResultLimit = limit;
        return this;
    }

    public RagContextBuilder setMaxContextChars(int maxChars) {
        // Zero or negative values are ignored, so the budget always stays positive.
        if (maxChars > 0) {
            this.maxContextChars = maxChars;
        }
        return this;
    }

    public RagContextBuilder setKgFactsLimit(int limit) {
        // Accepted as given, like setSearchResultLimit; it is both the per-call tool limit and the
        // merged cap.
        this.kgFactsLimit = limit;
        return this;
    }

    public RagContextBuilder setIncludeKgFacts(boolean include) {
        this.includeKgFacts = include;
        return this;
    }

    public RagContextBuilder setIncludeSearchResults(boolean include) {
        this.includeSearchResults = include;
        return this;
    }

    // Utility methods
    private String truncate(String text, int maxLen) {
        // Null becomes an empty string, so callers can append the result without a null check.
        if (text == null) return "";
        if (text.length() <= maxLen) return text;
        // The suffix is added after the cut, so a truncated result is maxLen characters plus the
        // suffix length.
        return text.substring(0, maxLen) + RagContextBuilder.encodedStrings[54];
    }

    private String getStringOrDefault(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value == null) return defaultValue;
        // Non-string values are converted with toString, so numbers or nested maps become their
        // string form.
        return value.toString();
    }

    private double getDoubleOrDefault(Map<String, Object> map, String key, double defaultValue) {
        Object value = map.get(key);
        // Only Number instances count; a numeric string such as "0.8" falls back to the default.
        if (value instanceof Number) return ((Number) value).doubleValue();
        return defaultValue;
    }

    /**
     * Parse a collection identifier to get the collection ID.
     * Handles both numeric IDs and collection names.
     *
     * @param collectionIdOrName Collection ID (numeric string) or collection name
     * @return Collection ID, or -1 if not found
     */
    private int parseCollectionId(String collectionIdOrName) {
        // Null or empty input returns -1, the same as a name that cannot be found.
        if (collectionIdOrName == null || collectionIdOrName.isEmpty()) {
            return -1;
        }

        // First, try to parse as a numeric ID
        try {
            // Numeric input is returned as is, including zero and negatives, without checking that
            // such a collection exists.
            return Integer.parseInt(collectionIdOrName);
        } catch (NumberFormatException ignored) {
            // Not a number, try to find by name
            logger.warn(RagContextBuilder.encodedStrings[24] + collectionIdOrName + RagContextBuilder.encodedStrings[17] + ignored.getMessage());
        }

        // Try to find collection by name in ConfigFile
        try {
            // Name lookup runs over every configured collection in order and returns the first ID
            // whose name matches without regard to case.
            List<String> collections = ConfigFile.getCollections();
            if (collections != null) {
                for (String collectionIdStr : collections) {
                    try {
                        int id = Integer.parseInt(collectionIdStr);
                        String name = ConfigFile.getCollectionName(id);
                        // equalsIgnoreCase with the input as receiver returns false when the
                        // configured name is null, so entries without a name are skipped.
                        if (collectionIdOrName.equalsIgnoreCase(name)) {
                            return id;
                        }
                    } catch (NumberFormatException ignore) {
                        // Skip malformed entries
                        logger.warn(RagContextBuilder.encodedStrings[46] + collectionIdStr + RagContextBuilder.encodedStrings[18] + ignore.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(RagContextBuilder.encodedStrings[9] + collectionIdOrName + RagContextBuilder.encodedStrings[19] + e.getMessage());
        }

        // Reached when no configured name matches or the lookup threw; callers treat -1 as "cannot
        // be resolved".
        return -1;
    }

    /**
         * Holds the complete RAG context for a query.
         */
        public static class RagContext {
            private String query;
            /**
             * May be null when no collections were requested, while the two lists below start
             * empty so callers can read their sizes without null checks.
             */
            private List<String> collections;
            private List<RagContextBuilder.SearchResult> searchResults = new ArrayList<>();
            private List<String> kgFacts = new ArrayList<>();

            public String getQuery() {
                return query;
            }

            public void setQuery(String query) {
                this.query = query;
            }

            /**
             * Get the list of collections for this context.
             *
             * @return List of collection names/IDs
             */
            public List<String> getCollections() {
                return collections;
            }

            public void setCollections(List<String> collections) {
                this.collections = collections;
            }

            /**
             * Get the first collection.
             *
             * @return The first collection name/ID, or null if no collections configured
             */
            public String getCollection() {
                // Returns only the first entry; callers needing every collection should use
                // getCollections.
                if (collections != null && !collections.isEmpty()) {
                    return collections.get(0);
                }
                return null;
            }

            public List<RagContextBuilder.SearchResult> getSearchResults() {
                return searchResults;
            }

            public void setSearchResults(List<RagContextBuilder.SearchResult> results) {
                this.searchResults = results;
            }

            public List<String> getKgFacts() {
                return kgFacts;
            }

            public void setKgFacts(List<String> facts) {
                this.kgFacts = facts;
            }

            public boolean hasContext() {
                // True when there is at least one search result or at least one fact.
                return !searchResults.isEmpty() || !kgFacts.isEmpty();
            }
        }

    /**
         * Holds a single search result.
         */
        public static class SearchResult {
            private String title;
            private String content;
            private String url;
            /**
             * Defaults to 0.0 when never set, which matches the fallback used for a missing score
             * in searchCollection.
             */
            private double score;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public double getScore() {
                return score;
            }

            public void setScore(double score) {
                this.score = score;
            }
        }
}
