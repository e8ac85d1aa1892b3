/*
 * Exposes JAX-RS endpoints that create, list, inspect, stop, promote, update and delete search A/B
 * tests and that report their click and search metrics. Each handler reads its JSON body or path
 * and query parameters and hands the work to the SearchABTestManager instance held in a field, to
 * CollectionManager, or to the static methods of SearchMetrics. It then builds a JSON reply whose
 * keys and messages come from the static strings table filled once in the static initializer.
 * Failures become JSON bodies through badRequest (400) or serverErrorResponse (500); JSON parse
 * errors pass through friendlyJsonError first. Saving to ABTestMetricsPersistenceService is
 * best-effort, so create and stop log any save failure and still report success.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.ABTestMetricsPersistenceService;
import com.dalteria.searchai.search.SearchABTestManager;
import com.dalteria.searchai.search.SearchConfig;
import com.dalteria.searchai.search.SearchMetrics;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API for A/B testing of search configurations.
 */
@Path("/v1/search/abtest")
public class SearchABTestServices {

    /**
     * Assigned in the static block only after the strings table is filled, because the logger name
     * is read from that table.
     */
    private static final SBLogger logger;
    /**
     * Fetched once per resource instance; every test operation in the handlers below goes through
     * this one manager reference.
     */
    private final SearchABTestManager abTestManager = SearchABTestManager.getInstance();
    /**
     * Indexed table of every JSON key, message and match value the handlers use; it must be
     * complete before the logger or any handler reads from it.
     */
    private static final String[] strings;

    static {
        // The table has 223 slots, and the highest index read anywhere below is 222, so the two
        // blocks together have to fill the table up to that slot.
        String[] table = new String[223];
        // The first block starts at slot 0, and the count it returns becomes the start slot of the
        // second block, so the two blocks fill the table back to back.
        int count = decodeBlock(table, 0, "", '\u001c', 79);
        decodeBlock(table, count, "", '\u0018', 92);
        // The shared field is set only after both blocks have been written into the local array.
        strings = table;
        // Must come after the table assignment because the logger name is taken from strings[106].
        logger = LogManager.getLogger(strings[106]);
    }

    /**
     * Decodes one block of length-prefixed entries into the table and returns the next free index.
     */
    private static int decodeBlock(String[] table, int count, String block, int firstLength, int key) {
        // The first entry's length comes from the caller, and each later entry is preceded by one
        // char that holds its length, so the block reads as entry, length, entry, length and so
        // on.
        int length = firstLength;
        int pos = 0;
        while (true) {
            // Every entry, including a zero-length one, takes the next slot and goes through
            // decodeEntry with this block's key.
            table[count++] = decodeEntry(block.substring(pos, pos + length), key);
            pos += length;
            // Stops once the read position reaches or passes the block end, returning the next
            // free slot. Example: a first length of 3, then three chars, a length char of 2 and
            // two chars, stores two entries and returns count + 2.
            if (pos >= block.length()) {
                return count;
            }
            length = block.charAt(pos);
            pos++;
        }
    }

    /**
     * Each char is XORed with the block key combined with one of seven masks chosen by position
     * mod 7, so the mask pattern repeats every seven chars; for example, the char at position 8
     * uses i % 7 = 1, giving key ^ 51.
     */
    private static String decodeEntry(String entry, int key) {
        char[] chars = entry.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 24;
                    break;
                case 5:
                    mask = 102;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interned, so entries with equal text share one String instance.
        return new String(chars).intern();
    }

    /**
     * Create a new A/B test.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response createABTest(String body) {
        // One try covers all parsing and building. JSONException maps to a friendly 400,
        // IllegalArgumentException and IllegalStateException map to a 400 carrying their own
        // message, and anything else maps to a 500.
        try {
            JSONObject requestJson = new JSONObject(body);
            
            // Required field
            int colId = requestJson.getInt(strings[81]);
            
            // The collection id above is read with getInt, which throws JSONException when the
            // field is absent or not numeric, so a missing id becomes a 400 through the
            // JSONException handler.
            CollectionManager collectionManager = CollectionManager.getInstance();
            
            // Validate primary collection exists
            if (!collectionManager.isCollectionExist(colId)) {
                return badRequest(strings[76] + colId);
            }
            
            // Optional variant collection for cross-collection testing
            int variantColId = -1;
            // -1 stands for "no variant collection"; the has plus isNull check makes an explicit
            // JSON null behave like an absent field.
            if (requestJson.has(strings[216]) && !requestJson.isNull(strings[216])) {
                variantColId = requestJson.getInt(strings[216]);
                if (!collectionManager.isCollectionExist(variantColId)) {
                    return badRequest(strings[194] + variantColId);
                }
            }
            
            // Parse search types, falling back to the default types when none are given
            Set<String> searchTypes = new HashSet<>();
            // A given array fully replaces the defaults, so an empty array leaves searchTypes
            // empty; a non-string element makes getString throw, which becomes a 400.
            if (requestJson.has(strings[44])) {
                JSONArray typesArray = requestJson.getJSONArray(strings[44]);
                for (int i = 0; i < typesArray.length(); i++) {
                    searchTypes.add(typesArray.getString(i));
                }
            } else {
                // Used only when the field is absent; the four default entries go into a set, so
                // the search types never contain duplicates.
                searchTypes.addAll(Set.of(strings[195], strings[110], strings[133], strings[57]));
            }
            
            // Parse N-way variants or a single variant config
            List<SearchABTestManager.SearchVariantConfig> variants = null;
            SearchConfig variantConfig = null;
            SearchConfig controlConfig = null;
            
            // The N-way branch leaves variantConfig and controlConfig null, and the other branch
            // leaves variants null; the builder calls below choose between withVariants and
            // withVariantConfig by testing variants.
            if (requestJson.has(strings[182]) && !requestJson.isNull(strings[77])) {
                // N-way format
                JSONArray variantsArray = requestJson.getJSONArray(strings[77]);
                // Fewer than two entries is rejected before anything is built.
                if (variantsArray.length() < 2) {
                    return badRequest(strings[99]);
                }
                
                variants = new ArrayList<>();
                int totalWeight = 0;
                // Each entry needs a name, an integer weight and a config object; a missing or
                // mistyped member throws JSONException, which becomes a 400.
                for (int i = 0; i < variantsArray.length(); i++) {
                    JSONObject v = variantsArray.getJSONObject(i);
                    String name = v.getString(strings[201]);
                    int weight = v.getInt(strings[109]);
                    SearchConfig config = parseSearchConfig(v.getJSONObject(strings[75]));
                    variants.add(new SearchABTestManager.SearchVariantConfig(name, config, weight));
                    totalWeight += weight;
                }
                
                // Validate weights sum to 100
                if (totalWeight != 100) {
                    // Weights are summed as ints and must total exactly 100. For example, 50 + 30
                    // + 20 passes, while 50 + 40 gives 90 and is rejected with 90 appended to the
                    // message.
                    return badRequest(strings[60] + 
                                    totalWeight);
                }
            } else {
                // Single variant config with an optional control config
                if (!requestJson.has(strings[41])) {
                    // Without the variant config object, this format has nothing to test, so it
                    // returns 400.
                    return badRequest(strings[177]);
                }
                variantConfig = parseSearchConfig(requestJson.getJSONObject(strings[41]));
                // The control config is optional; when it is absent or null, controlConfig stays
                // null and withControlConfig is never called.
                if (requestJson.has(strings[93]) && !requestJson.isNull(strings[93])) {
                    controlConfig = parseSearchConfig(requestJson.getJSONObject(strings[93]));
                }
            }
            
            // Build test with optional parameters including composite weights
            SearchABTestManager.SearchABTestBuilder testBuilder = abTestManager
                .createTest(colId)
                .withSearchTypes(searchTypes)
                .withVariantCollectionId(variantColId);
            // Exactly one of the two variant setters is called, depending on which request format
            // was parsed.
            if (variants != null) {
                testBuilder.withVariants(variants);
            } else {
                testBuilder.withVariantConfig(variantConfig);
            }
            if (controlConfig != null) {
                testBuilder.withControlConfig(controlConfig);
            }
            // Each optional setting reaches the builder only when its field is present. A wrongly
            // typed value, such as text where getInt expects a number, throws JSONException and
            // becomes a 400.
            if (requestJson.has(strings[201])) {
                testBuilder.withName(requestJson.getString(strings[201]));
            }
            if (requestJson.has(strings[36])) {
                testBuilder.withDescription(requestJson.getString(strings[36]));
            }
            if (requestJson.has(strings[66])) {
                testBuilder.withTrafficSplit(requestJson.getInt(strings[66]));
            }
            if (requestJson.has(strings[34])) {
                testBuilder.withMinSampleSize(requestJson.getInt(strings[34]));
            }
            if (requestJson.has(strings[43])) {
                testBuilder.withMaxDuration(requestJson.getInt(strings[43]));
            }
            if (requestJson.has(strings[52])) {
                testBuilder.withSuccessMetric(requestJson.getString(strings[52]));
            }
            if (requestJson.has(strings[85])) {
                testBuilder.withAutoPromote(requestJson.getBoolean(strings[85]));
            }
            if (requestJson.has(strings[199])) {
                testBuilder.withConfidenceLevel(requestJson.getDouble(strings[199]));
            }
            if (requestJson.has(strings[185])) {
                boolean useThompson = requestJson.getBoolean(strings[185]);
                // Thompson sampling supports at most two variants
                if (useThompson && variants != null && variants.size() > 2) {
                    // Rejected before start(), so no test is created. A single-variant request has
                    // variants null and always passes this check.
                    return badRequest(strings[140]);
                }
                testBuilder.withThompsonSampling(useThompson);
            }
            // Composite weights for multi-metric scoring
            if (requestJson.has(strings[112])) {
                // Every member of the weights object is read as a double under its own key; a
                // non-numeric member throws JSONException and becomes a 400.
                java.util.Map<String, Double> weightsMap = new java.util.HashMap<>();
                JSONObject weightsJson = requestJson.getJSONObject(strings[112]);
                for (String key : weightsJson.keySet()) {
                    weightsMap.put(key, weightsJson.getDouble(key));
                }
                testBuilder.withCompositeWeights(weightsMap);
            }
            // An IllegalArgumentException or IllegalStateException escaping start() is caught
            // below and returned as a 400 with its own message.
            SearchABTestManager.SearchABTest test = testBuilder.start();
                
            // Get collection name
            Collection collection = collectionManager.getCollection(colId);
            
            // Persist test configuration (best-effort)
            try {
                // Has its own try, so a save failure is only logged and the already started test
                // is still reported as created.
                com.dalteria.searchai.search.ABTestMetricsPersistenceService persistence = 
                    com.dalteria.searchai.search.ABTestMetricsPersistenceService.getInstance();
                // Logs the test id and whether the persistence service is ready before the save is
                // attempted.
                logger.info(strings[217] + test.getId() + strings[120] + persistence.isInitialized());
                if (persistence.isInitialized()) {
                    SearchConfig persistControlConfig = test.getControlConfig();
                    // A missing control or variant config is saved as an empty map instead of
                    // null.
                    Map<String, Object> controlMap = persistControlConfig != null 
                        ? persistControlConfig.toMap() : new HashMap<>();
                    SearchConfig persistVariantConfig = test.getVariantConfig();
                    Map<String, Object> variantMap = persistVariantConfig != null 
                        ? persistVariantConfig.toMap() : new HashMap<>();
                    
                    persistence.persistTestConfig(
                        test.getId(),
                        strings[206],
                        test.getName(),
                        test.getDescription(),
                        colId,
                        test.getRawVariantCollectionId(),
                        test.getStatus().name(),
                        test.getVariantTrafficPercent(),
                        controlMap,
                        variantMap
                    );
                    // Reached only after persistTestConfig returns without throwing.
                    logger.info(strings[67] + test.getId());
                } else {
                    // When the service is not initialized, nothing is saved and only a warning is
                    // logged.
                    logger.warn(strings[151]);
                }
            } catch (Exception persistEx) {
                logger.error(strings[166] + test.getId() + strings[13] + 
                    persistEx.getMessage(), persistEx);
            }
            
            // The reply is built after start() and the save attempt, so every value in it reflects
            // the started test.
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[22]);
            response.put(strings[187], test.getId());
            response.put(strings[81], colId);
            // Uses the collection fetched after start(); the id was already checked with
            // isCollectionExist.
            response.put(strings[14], collection.getName());
            // Cross-collection info
            if (test.isCrossCollection()) {
                // Only cross-collection tests get the variant collection id and flag; the variant
                // collection name is left out when the lookup returns null.
                response.put(strings[216], test.getVariantCollectionId());
                Collection variantCollection = collectionManager.getCollection(test.getVariantCollectionId());
                if (variantCollection != null) {
                    response.put(strings[101], variantCollection.getName());
                }
                response.put(strings[11], true);
            }
            // Carries the full map of the started test so the client sees the values the builder
            // settled on.
            response.put(strings[29], new JSONObject(test.toMap()));
            
            // The variant collection part of the log line is added only for cross-collection
            // tests.
            logger.info(strings[212] + test.getId() + strings[28] + colId + 
                (test.isCrossCollection() ? strings[175] + test.getVariantCollectionId() : "") + strings[63] + searchTypes);
            
            return Response.ok(response.toString()).build();
            
        } catch (JSONException e) {
            logger.error(strings[161] + e.getMessage());
            // JSON errors go through friendlyJsonError before being wrapped as a 400.
            return jsonErrorResponse(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            logger.error(strings[167] + e.getMessage());
            // Validation errors from the manager or builder keep their own message in the 400
            // body.
            return badRequest(e.getMessage());
        } catch (Exception e) {
            logger.error(strings[167] + e.getMessage());
            // Any other failure, including a null collection or a persistence error outside the
            // inner try, becomes a 500.
            return serverErrorResponse(strings[78] + e.getMessage());
        }
    }
    
    /**
     * Get tests, filtered by status.
     */
    @GET
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getTests(@QueryParam("status") @DefaultValue("all") String statusFilter) {
        try {
            // Get tests based on status filter
            String statusKey = statusFilter.toLowerCase();
            List<SearchABTestManager.SearchABTest> tests;
            if (statusKey.equals(strings[172]) || statusKey.equals(strings[123])) {
                tests = abTestManager.getActiveTests();
            } else if (statusKey.equals(strings[188]) || statusKey.equals(strings[184])
                    || statusKey.equals(strings[6])) {
                tests = abTestManager.getCompletedTests();
            } else {
                tests = abTestManager.getAllTests();
            }
            // Logs the filter as received and the number of tests it matched.
            logger.debug(strings[0] + statusFilter + strings[189] + tests.size());
            
            CollectionManager collectionManager = CollectionManager.getInstance();
            JSONArray testsArray = new JSONArray();
            // Collection names are added best-effort: a failed lookup only logs a warning and
            // leaves the name out of that test's entry.
            for (SearchABTestManager.SearchABTest test : tests) {
                JSONObject testJson = new JSONObject(test.toMap());
                // Add collection names
                try {
                    Collection collection = collectionManager.getCollection(test.getCollectionId());
                    if (collection != null) {
                        testJson.put(strings[14], collection.getName());
                    }
                } catch (Exception e) {
                    logger.warn(strings[7] + 
                        test.getId() + strings[48] + e.getMessage());
                }
                // Add cross-collection variant collection name if applicable
                if (test.isCrossCollection()) {
                    try {
                        Collection variantCollection = collectionManager.getCollection(test.getVariantCollectionId());
                        if (variantCollection != null) {
                            testJson.put(strings[101], variantCollection.getName());
                        }
                    } catch (Exception e) {
                        logger.warn(strings[71] + 
                            test.getId() + strings[48] + e.getMessage());
                    }
                }
                // evaluateTest runs for each listed test on every call, and its result is attached
                // only when it is non-null.
                SearchABTestManager.SearchABTestResult result = abTestManager.evaluateTest(test.getId());
                if (result != null) {
                    testJson.put(strings[121], new JSONObject(result.toMap()));
                }
                testsArray.put(testJson);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            // The count is the size of the filtered list, and the filter is echoed as received,
            // not lowercased.
            response.put(strings[173], tests.size());
            response.put(strings[198], testsArray);
            response.put(strings[159], statusFilter);
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            // Any error not caught per test, such as one from evaluateTest, turns the whole
            // listing into a 500.
            return serverErrorResponse(strings[55] + e.getMessage());
        }
    }
    
    /**
     * Get details of a specific test.
     */
    @GET
    @Path("/{testId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getTest(@PathParam("testId") String testId) {
        try {
            SearchABTestManager.SearchABTest test = abTestManager.getTest(testId);
            // An unknown id is reported as a 400, not a 404.
            if (test == null) {
                return badRequest(strings[218] + testId);
            }
            
            CollectionManager collectionManager = CollectionManager.getInstance();
            // Evaluated once up front, so the test details and the result section use the same
            // evaluation.
            SearchABTestManager.SearchABTestResult result = abTestManager.evaluateTest(testId);
            
            JSONObject response = new JSONObject();
            response.put(strings[213], true);
            
            // Add collection names to test details
            JSONObject testJson = new JSONObject(test.toMap());
            // Each name lookup is best-effort; a failure logs a warning and only that name is left
            // out.
            try {
                Collection collection = collectionManager.getCollection(test.getCollectionId());
                if (collection != null) {
                    testJson.put(strings[113], collection.getName());
                }
            } catch (Exception e) {
                logger.warn(strings[46] + testId + strings[164] + e.getMessage());
            }
            // Add cross-collection variant collection name if applicable
            if (test.isCrossCollection()) {
                try {
                    Collection variantCollection = collectionManager.getCollection(test.getVariantCollectionId());
                    if (variantCollection != null) {
                        testJson.put(strings[111], variantCollection.getName());
                    }
                } catch (Exception e) {
                    logger.warn(strings[40] +
                        testId + strings[48] + e.getMessage());
                }
            }
            response.put(strings[153], testJson);
            
            // The result section appears only when evaluateTest returns a value, and its
            // collection name is looked up from the result's own collectionId.
            if (result != null) {
                JSONObject resultJson = new JSONObject(result.toMap());
                // Add collection name to results
                try {
                    Collection collection = collectionManager.getCollection(result.collectionId());
                    if (collection != null) {
                        resultJson.put(strings[14], collection.getName());
                    }
                } catch (Exception e) {
                    logger.warn(strings[10] + 
                        testId + strings[48] + e.getMessage());
                }
                response.put(strings[64], resultJson);
            }
            
            // Include config diff
            Map<String, String> configDiff = test.getControlConfig()
                .getDifferences(test.getVariantConfig());
            // The control-versus-variant differences are added only when at least one difference
            // exists.
            if (!configDiff.isEmpty()) {
                response.put(strings[9], new JSONObject(configDiff));
            }
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            // Any failure while building the details becomes a 500.
            return serverErrorResponse(strings[20] + e.getMessage());
        }
    }
    
    /**
     * Stop a running test and get final results.
     */
    @POST
    @Path("/{testId}/stop")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response stopTest(@PathParam("testId") String testId) {
        try {
            // A null final result means the manager stopped nothing for this id, which is answered
            // with 400.
            SearchABTestManager.SearchABTestResult finalResult = abTestManager.stopTest(testId);
            
            if (finalResult == null) {
                return badRequest(strings[141] + testId);
            }
            
            // Persist the final result (best-effort)
            try {
                // Saving is best-effort; a failure is only logged as a warning and the stop is
                // still reported as successful.
                ABTestMetricsPersistenceService persistence = ABTestMetricsPersistenceService.getInstance();
                if (persistence.isInitialized()) {
                    // Saves the winner and improvement taken from the same final result that is
                    // returned to the client.
                    persistence.updateTestCompletion(
                        testId,
                        strings[89],
                        finalResult.winner(),
                        finalResult.improvement()
                    );
                }
            } catch (Exception e) {
                logger.warn(strings[118] + testId + strings[13] + e.getMessage());
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[191]);
            response.put(strings[187], testId);
            response.put(strings[94], new JSONObject(finalResult.toMap()));
            
            // Logs the test id together with the winner of the final result.
            logger.info(strings[80] + testId + strings[16] + finalResult.winner());
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[132] + e.getMessage());
        }
    }
    
    /**
     * Promote the winning configuration to the collection.
     */
    @POST
    @Path("/{testId}/promote")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response promoteWinner(@PathParam("testId") String testId) {
        try {
            // First check if the test exists
            SearchABTestManager.SearchABTest test = abTestManager.getTest(testId);
            // Existence is checked first so an unknown id gets its own message, separate from the
            // no-winner case.
            if (test == null) {
                return badRequest(strings[214] + testId);
            }
            
            SearchABTestManager.SearchABTestResult result = abTestManager.evaluateTest(testId);
            // Promotion is refused when there is no result or the winner equals strings[68], and
            // then also when it equals strings[135]; only after both checks does promoteWinner
            // run.
            if (result == null || strings[68].equals(result.winner())) {
                return badRequest(strings[47]);
            }
            
            if (strings[135].equals(result.winner())) {
                return badRequest(strings[37]);
            }
            
            boolean success = abTestManager.promoteWinner(testId);
            if (!success) {
                // A false return from the manager means nothing was promoted.
                return badRequest(strings[137]);
            }
            // The result is evaluated and the test fetched again after promotion so the reply
            // reflects the new state. When the result is null, the reply falls back to strings[87]
            // as the winner and 0.0 as the improvement.
            SearchABTestManager.SearchABTestResult updatedResult = abTestManager.evaluateTest(testId);
            SearchABTestManager.SearchABTest updatedTest = abTestManager.getTest(testId);
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[95]);
            response.put(strings[187], testId);
            response.put(strings[114], updatedResult != null 
                ? updatedResult.winner() : strings[87]);
            response.put(strings[210], updatedResult != null 
                ? updatedResult.improvement() : 0.0);
            // Include the promoted config
            if (updatedTest != null && strings[117].equals(updatedResult.winner())) {
                response.put(strings[45], new JSONObject(updatedTest.getVariantConfig().toMap()));
            }
            
            // The log line falls back to strings[129] for the winner when the updated result is
            // null.
            logger.info(strings[74] + testId + strings[84] + 
                (updatedResult != null ? updatedResult.winner() : strings[129]));
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[176] + e.getMessage());
        }
    }
    
    /**
     * Delete a test.
     */
    @DELETE
    @Path("/{testId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteTest(@PathParam("testId") String testId) {
        try {
            // A false return means no test was removed for this id, answered with 400.
            boolean deleted = abTestManager.deleteTest(testId);
            
            if (!deleted) {
                return badRequest(strings[179] + testId);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[104], strings[204]);
            response.put(strings[33], testId);
            
            logger.info(strings[88] + testId);
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            // Unlike most handlers here, a delete failure is logged before the 500 is returned.
            logger.error(strings[183] + testId + strings[207] + e.getMessage());
            return serverErrorResponse(strings[165] + e.getMessage());
        }
    }
    
    /**
     * Update traffic split for a test.
     */
    @PUT
    @Path("/{testId}/traffic")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateTrafficSplit(@PathParam("testId") String testId, String body) {
        try {
            JSONObject requestJson = new JSONObject(body);
            // requireIntegerField accepts 70, 70.0 and the string "70" as 70. It rejects 70.5 or a
            // missing field with IllegalArgumentException, which becomes a 400.
            int trafficSplit = requireIntegerField(requestJson, strings[134]);
            
            // Range checks are left to the manager; a false return gives a generic 400.
            boolean updated = abTestManager.updateTrafficSplit(testId, trafficSplit);
            
            if (!updated) {
                return badRequest(strings[49]);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[162]);
            response.put(strings[187], testId);
            // Echoes the value as it was parsed from the request.
            response.put(strings[91], trafficSplit);
            
            return Response.ok(response.toString()).build();
            
        } catch (JSONException e) {
            return jsonErrorResponse(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverErrorResponse(strings[193] + e.getMessage());
        }
    }
    
    /**
     * Update test properties.
     */
    @PUT
    @Path("/{testId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateTest(@PathParam("testId") String testId, String body) {
        try {
            JSONObject requestJson = new JSONObject(body);
            
            // Collects only the settings present in the request, keyed by table names, so
            // updateTest receives a partial update.
            Map<String, Object> updates = new HashMap<>();
            
            if (requestJson.has(strings[186])) {
                updates.put(strings[201], requestJson.getString(strings[201]));
            }
            if (requestJson.has(strings[108])) {
                // org.json's optString with a null default returns null for an explicit JSON null,
                // so the description entry can be set to null.
                updates.put(strings[36], requestJson.optString(strings[36], null));
            }
            if (requestJson.has(strings[169])) {
                // getInt, getDouble and getBoolean throw JSONException on a wrong type, which
                // becomes a friendly 400.
                updates.put(strings[34], requestJson.getInt(strings[34]));
            }
            if (requestJson.has(strings[163])) {
                updates.put(strings[43], requestJson.getInt(strings[43]));
            }
            if (requestJson.has(strings[196])) {
                updates.put(strings[199], requestJson.getDouble(strings[199]));
            }
            if (requestJson.has(strings[70])) {
                updates.put(strings[85], requestJson.getBoolean(strings[85]));
            }
            if (requestJson.has(strings[131])) {
                updates.put(strings[185], requestJson.getBoolean(strings[185]));
            }
            if (requestJson.has(strings[174])) {
                // Every member of the weights object is read as a double; a non-numeric member
                // becomes a 400.
                JSONObject weightsJson = requestJson.getJSONObject(strings[112]);
                java.util.Map<String, Double> weightsMap = new java.util.HashMap<>();
                for (String key : weightsJson.keySet()) {
                    weightsMap.put(key, weightsJson.getDouble(key));
                }
                updates.put(strings[112], weightsMap);
            }
            
            // Collect config fields present at the top level of the request
            List<String> configFieldsFound = new ArrayList<>();
            // These seven config field names are only detected. They are never put into updates,
            // so sending them alone cannot change the test.
            String[] configFields = {
                strings[42], strings[62], strings[219], strings[18], strings[150], strings[58], strings[38]
            };
            for (String field : configFields) {
                if (requestJson.has(field)) {
                    configFieldsFound.add(field);
                }
            }
            // A body with no recognised field at all gets a generic 400.
            if (updates.isEmpty() && configFieldsFound.isEmpty()) {
                return badRequest(strings[149]);
            }
            if (updates.isEmpty()) {
                // A body that carries only config fields gets a 400 that lists them.
                return badRequest(strings[56] + configFieldsFound + strings[65]);
            }
            
            // A null return means no test matched the id, answered with the same message prefix
            // that deleteTest uses.
            SearchABTestManager.SearchABTest updated = abTestManager.updateTest(testId, updates);
            
            if (updated == null) {
                return badRequest(strings[179] + testId);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[205]);
            response.put(strings[187], testId);
            // Lists the names of the settings that were sent to the manager.
            response.put(strings[160], new JSONArray(updates.keySet()));
            // Include config parameters if they were present
            if (!configFieldsFound.isEmpty()) {
                // Config fields that arrived alongside real updates are listed with an extra note,
                // but they were not applied.
                response.put(strings[32], new JSONArray(configFieldsFound));
                response.put(strings[102], strings[222]);
            }
            response.put(strings[29], new JSONObject(updated.toMap()));
            
            logger.info(strings[139] + testId + strings[215] + updates.keySet());
            
            return Response.ok(response.toString()).build();
            
        } catch (JSONException e) {
            logger.error(strings[181] + e.getMessage());
            return jsonErrorResponse(e);
        } catch (Exception e) {
            // Unlike the other handlers, unexpected errors here are logged with their stack trace.
            logger.error(strings[5] + e.getMessage(), e);
            return serverErrorResponse(strings[92] + e.getMessage());
        }
    }
    
    /**
     * Record a click event.
     */
    @POST
    @Path("/{testId}/click")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response recordClick(@PathParam("testId") String testId, String body) {
        try {
            JSONObject requestJson = new JSONObject(body);
            
            // The session id and integer position are required, and clickedUrl is optional and may
            // be null. This handler has no JSONException branch, so a missing field becomes a 500.
            String sessionId = requestJson.getString(strings[171]);
            int position = requestJson.getInt(strings[31]);
            String clickedUrl = requestJson.optString(strings[59], null);
            
            // The click is passed to the manager unchanged, and any error it raises becomes a 500.
            abTestManager.recordClick(testId, sessionId, position, clickedUrl);
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[73], strings[209]);
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[221] + e.getMessage());
        }
    }
    
    /**
     * Get metrics summary for all tracked tests.
     */
    @GET
    @Path("/metrics")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getAllMetrics() {
        try {
            // The metrics map is wrapped directly into the reply without any per-test processing.
            Map<String, Map<String, Object>> allMetrics = SearchMetrics.getAllMetrics();
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[211], new JSONObject(allMetrics));
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[154] + e.getMessage());
        }
    }
    
    /**
     * Get metrics for a specific test, filling in empty entries for missing variants.
     */
    @GET
    @Path("/metrics/{testId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTestMetrics(@PathParam("testId") String testId) {
        try {
            // The returned map is modified in place. When the checked entries are missing,
            // zero-valued placeholders are added so the client always gets both shapes.
            Map<String, Object> metrics = SearchMetrics.getTestMetrics(testId);
            if (!metrics.containsKey(strings[125])) {
                // Integer fields are filled with 0 and decimal fields with 0.0, so a client
                // reading them by type gets valid numbers before any traffic exists.
                Map<String, Object> emptyControl = new HashMap<>();
                emptyControl.put(strings[187], testId);
                emptyControl.put(strings[171], strings[203]);
                emptyControl.put(strings[82], 0);
                emptyControl.put(strings[124], 0);
                emptyControl.put(strings[17], 0.0);
                emptyControl.put(strings[158], 0.0);
                emptyControl.put(strings[23], 0);
                emptyControl.put(strings[144], 0.0);
                emptyControl.put(strings[86], 0.0);
                emptyControl.put(strings[19], 0);
                emptyControl.put(strings[21], 0.0);
                emptyControl.put(strings[197], 0.0);
                metrics.put(strings[203], emptyControl);
            }
            if (!metrics.containsKey(strings[171])) {
                // Built the same way as the control placeholder, with its own set of table keys.
                Map<String, Object> emptyVariant = new HashMap<>();
                emptyVariant.put(strings[187], testId);
                emptyVariant.put(strings[171], strings[171]);
                emptyVariant.put(strings[192], 0);
                emptyVariant.put(strings[180], 0);
                emptyVariant.put(strings[61], 0.0);
                emptyVariant.put(strings[24], 0.0);
                emptyVariant.put(strings[168], 0);
                emptyVariant.put(strings[100], 0.0);
                emptyVariant.put(strings[90], 0.0);
                emptyVariant.put(strings[30], 0);
                emptyVariant.put(strings[142], 0.0);
                emptyVariant.put(strings[39], 0.0);
                metrics.put(strings[171], emptyVariant);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[187], testId);
            response.put(strings[122], new JSONObject(metrics));
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[26] + e.getMessage());
        }
    }
    
    /**
     * Get recent search events.
     */
    @GET
    @Path("/metrics/recent")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getRecentEvents(@QueryParam("limit") @DefaultValue("20") int limit) {
        try {
            // The limit is passed on unchanged, and a request without one uses 20.
            List<SearchMetrics.SearchEvent> events = SearchMetrics.getRecentEvents(limit);
            
            JSONArray eventsArray = new JSONArray();
            for (SearchMetrics.SearchEvent event : events) {
                eventsArray.put(new JSONObject(event.toMap()));
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            // The count is the number of events actually returned, which may be fewer than the
            // limit.
            response.put(strings[220], events.size());
            response.put(strings[2], eventsArray);
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[202] + e.getMessage());
        }
    }
    
    /**
     * Get currently active tests, optionally for one collection.
     */
    @GET
    @Path("/active")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response getActiveTestIds(@QueryParam("col") Integer collectionId) {
        try {
            List<SearchABTestManager.SearchABTest> activeTests;
            // Declared as Integer so an absent query parameter is null, which selects active tests
            // across all collections.
            if (collectionId != null) {
                activeTests = abTestManager.getActiveTestsForCollection(collectionId);
            } else {
                activeTests = abTestManager.getActiveTests();
            }
            // Two parallel arrays are built in the same loop, so the ids and the summaries are in
            // the same order.
            JSONArray testIds = new JSONArray();
            JSONArray testsArray = new JSONArray();
            for (SearchABTestManager.SearchABTest test : activeTests) {
                testIds.put(test.getId());
                JSONObject testSummary = new JSONObject();
                testSummary.put(strings[187], test.getId());
                testSummary.put(strings[201], test.getName());
                testSummary.put(strings[81], test.getCollectionId());
                testSummary.put(strings[44], new JSONArray(test.getSearchTypes()));
                testSummary.put(strings[35], test.getVariantTrafficPercent());
                // The variant collection id and flag are added only to summaries of
                // cross-collection tests.
                if (test.isCrossCollection()) {
                    testSummary.put(strings[216], test.getVariantCollectionId());
                    testSummary.put(strings[97], true);
                }
                testsArray.put(testSummary);
            }
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[220], activeTests.size());
            response.put(strings[27], testIds);
            response.put(strings[148], testsArray);
            // The collection id is echoed only when the list was filtered by it.
            if (collectionId != null) {
                response.put(strings[81], collectionId);
            }
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[116] + e.getMessage());
        }
    }
    
    /**
     * Get all active tests for a specific collection.
     */
    @GET
    @Path("/collection/{colId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getTestsForCollection(@PathParam("colId") int colId) {
        try {
            // Lists active tests only; each one is evaluated, and its result is attached when it
            // is non-null.
            List<SearchABTestManager.SearchABTest> tests = 
                abTestManager.getActiveTestsForCollection(colId);
            
            JSONArray testsArray = new JSONArray();
            for (SearchABTestManager.SearchABTest test : tests) {
                JSONObject testJson = new JSONObject(test.toMap());
                
                SearchABTestManager.SearchABTestResult result = 
                    abTestManager.evaluateTest(test.getId());
                if (result != null) {
                    testJson.put(strings[8], new JSONObject(result.toMap()));
                }
                
                testsArray.put(testJson);
            }
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[81], colId);
            // The count is the number of active tests found for this collection.
            response.put(strings[220], tests.size());
            response.put(strings[148], testsArray);
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[127] + e.getMessage());
        }
    }
    
    /**
     * Compare two search configs without creating a test.
     */
    @POST
    @Path("/compare")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response compareConfigs(String body) {
        try {
            JSONObject requestJson = new JSONObject(body);
            // Both config objects are required. A missing one throws JSONException, which this
            // handler returns as a 500 because it has only a generic catch.
            SearchConfig config1 = parseSearchConfig(requestJson.getJSONObject(strings[25]));
            SearchConfig config2 = parseSearchConfig(requestJson.getJSONObject(strings[128]));
            
            // Differences are computed from config1 toward config2, and their count is returned
            // alongside them.
            Map<String, String> differences = config1.getDifferences(config2);
            
            JSONObject response = new JSONObject();
            response.put(strings[138], true);
            response.put(strings[15], new JSONObject(config1.toMap()));
            response.put(strings[12], new JSONObject(config2.toMap()));
            response.put(strings[115], new JSONObject(differences));
            response.put(strings[79], differences.size());
            
            return Response.ok(response.toString()).build();
            
        } catch (Exception e) {
            return serverErrorResponse(strings[105] + e.getMessage());
        }
    }
    
    /**
     * Parse SearchConfig from JSON.
     */
    private SearchConfig parseSearchConfig(JSONObject json) {
        // Booleans, numbers and strings are copied as they are, and any other non-null value, such
        // as a nested object or array, is copied as its org.json object. JSON nulls are skipped,
        // so {"a":1,"b":null} yields a map holding only a.
        Map<String, Object> configMap = new HashMap<>();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof Boolean) {
                configMap.put(key, json.getBoolean(key));
            } else if (value instanceof Number) {
                configMap.put(key, value);
            } else if (value instanceof String) {
                configMap.put(key, json.getString(key));
            } else if (!json.isNull(key)) {
                configMap.put(key, value);
            }
        }
        return SearchConfig.fromMap(configMap);
    }
    
    /**
     * Build a 400 Bad Request response.
     */
    private Response badRequest(String message) {
        // The error body has the false flag, the message and the 400 code, under the same keys
        // each time.
        JSONObject error = new JSONObject();
        error.put(strings[138], false);
        error.put(strings[147], message);
        error.put(strings[72], 400);
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(error.toString())
            .build();
    }
    
    /**
     * Build a 500 Server Error response.
     */
    private Response serverErrorResponse(String message) {
        // Same shape as badRequest, but the message goes under strings[3] and the code under
        // strings[145].
        JSONObject error = new JSONObject();
        error.put(strings[138], false);
        error.put(strings[3], message);
        error.put(strings[145], 500);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(error.toString())
            .build();
    }
    
    /**
     * Build a 400 response from a JSONException with a friendlier message.
     */
    private Response jsonErrorResponse(org.json.JSONException e) {
        // Only the message text of the exception is used; the exception itself is not logged here.
        return badRequest(friendlyJsonError(e.getMessage()));
    }

    /**
     * Strict integer extraction. Returns the value as an int only when it is a
     * valid whole number (an integral Number, a whole-valued Number like 70.0,
     * or a string holding an integer). Throws IllegalArgumentException for
     * absent, null, non-numeric or fractional values, so that fractional
     * values are rejected rather than silently truncated.
     */
    public static int requireIntegerField(JSONObject input, String field) {
        // An absent field and an explicit JSON null are rejected alike.
        if (!input.has(field) || input.isNull(field)) {
            throw new IllegalArgumentException(field + strings[4]);
        }
        Object value = input.get(field);
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            // Integral boxed types are converted with intValue without any further check.
            return ((Number) value).intValue();
        }
        if (value instanceof Number) {
            double dv = ((Number) value).doubleValue();
            // Only whole values pass: 70.0 equals its floor and becomes 70, while 70.5 has floor
            // 70 and is rejected. NaN is rejected too, because it never equals its own floor.
            if (dv != Math.floor(dv) || Double.isInfinite(dv)) {
                throw new IllegalArgumentException(field + strings[1]);
            }
            return (int) dv;
        }
        if (value instanceof String) {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Text such as "4.2" or "abc"
            // fails parseInt and is rejected.
            String sv = ((String) value).trim();
            try {
                return Integer.parseInt(sv);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(field + strings[170]);
            }
        }
        // Booleans, arrays and objects reach this point and are rejected.
        throw new IllegalArgumentException(field + strings[143]);
    }

    /**
     * Turns a JSON parse error message into a message naming the field and the
     * expected value type where the message allows it.
     */
    public static String friendlyJsonError(String raw) {
        if (raw == null) {
            // A null message gets a fixed fallback text.
            return strings[69];
        }
        // The first pattern is tried first; on a match, only its first group is kept and a fixed
        // suffix is appended.
        Matcher expected = Pattern
                .compile(strings[208]).matcher(raw);
        if (expected.find()) {
            return expected.group(1) + strings[119];
        }
        // The second pattern must capture two groups, the field name and the reported type; with
        // no match, the raw message is returned behind a fixed prefix.
        Matcher notA = Pattern
                .compile(strings[103]).matcher(raw);
        if (!notA.find()) {
            return strings[107] + raw;
        }
        String field = notA.group(1);
        String type = notA.group(2);
        String expectedType;
        // Matched type names map to an expected-type phrase from the table; any unlisted type
        // falls through to a generic phrase followed by the raw type name.
        if (type.equals(strings[96]) || type.equals(strings[53]) || type.equals(strings[136])
                || type.equals(strings[157]) || type.equals(strings[152])) {
            expectedType = strings[83];
        } else if (type.equals(strings[54])) {
            expectedType = strings[146];
        } else if (type.equals(strings[156])) {
            expectedType = strings[190];
        } else if (type.equals(strings[126]) || type.equals(strings[50])) {
            expectedType = strings[155];
        } else if (type.equals(strings[51]) || type.equals(strings[98])) {
            expectedType = strings[200];
        } else {
            expectedType = strings[178] + type;
        }
        // The result joins the captured field name, a fixed connector and the chosen expected-type
        // phrase.
        return field + strings[130] + expectedType;
    }
    
}
