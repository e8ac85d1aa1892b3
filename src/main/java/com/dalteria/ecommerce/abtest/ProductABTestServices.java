/*
 * Serves the REST API for A/B testing product search on a collection. Admin endpoints create,
 * list, read, update, stop, promote, delete and evaluate tests through the ProductABTestManager
 * singleton, while PermitAll event endpoints feed impressions, clicks, views, cart adds and
 * purchases into the static ProductMetrics store. Read endpoints merge the manager's test state
 * with ProductMetrics aggregates and, when ProductABTestPersistenceService is initialized, with
 * its stored history. Every JSON key, request field name, log prefix and message comes from the
 * STRINGS table, which the static initializer fills before it creates the logger. Failures become
 * JSON bodies with status 400, 409 or 500 through the shared response helpers.
 */
package com.dalteria.ecommerce.abtest;

import com.dalteria.api.web.ui.collection.configuration.SearchABTestServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.PermitAll;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API endpoints for Product Search A/B Testing.
 *
 * Provides CRUD operations for A/B tests, metrics collection,
 * and test evaluation endpoints.
 */
@Path("/v1/product/abtest")
public class ProductABTestServices {
    /**
     * Assigned at the end of the static initializer rather than here, because the logger name is
     * read from STRINGS and must wait until the table is filled.
     */
    private static final SBLogger logger;

    // Manager singleton
    private final ProductABTestManager manager = ProductABTestManager.getInstance();

    /**
     * Fixed table of 205 interned strings that every endpoint indexes for JSON keys, field names
     * and messages. The indices are positional, so inserting, removing or reordering entries
     * shifts every lookup in the class.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table in two blocks, then creates the logger.
    static {
        // Sized to hold the entries of both blocks; count is the next free slot and grows by one
        // per chunk, so the two blocks together must yield at most 205 chunks.
        String[] decoded = new String[205];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk of the first block; each later chunk takes its length from the
        // single character that follows the previous chunk.
        char chunkLength = '\r';
        // Starts at -1 because the loop increments offset before reading: on the first pass that
        // gives 0, and on later passes it steps over the length character.
        int offset = -1;
        // The key is combined with a per-position mask, so changing it alters every character of
        // the block.
        int key = 46;
        boolean lastBlock = false;
        // Each pass reads one chunk into one table entry. The exit comes only after the second
        // block's data is used up, signalled by lastBlock.
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven constants by position within the chunk. For
                // example, position 9 gives 9 % 7 = 2, so mask 70, and with key 46 that character
                // is XORed with 46 ^ 70 = 104.
                switch (j % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 124;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                // XOR with the same value is its own inverse, so each character is restored in
                // place and the array length, and therefore the chunk length, is unchanged.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal entries share one instance; the comparisons in this class
            // still use equals, so interning is not needed for correctness.
            decoded[count++] = new String(chars).intern();
            // Moves offset onto the length character that follows the chunk, or past the end when
            // the chunk was the last one.
            offset += chunkLength;
            // When more data remains, the character at offset becomes the next chunk length, and
            // the next pass's offset++ skips over it.
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // Reached when the current block is exhausted. After the second block it ends the
            // loop; after the first it falls through to switch blocks.
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own first-chunk length of 24 and key 47. count
            // is not reset, so its entries follow the first block's in the same table.
            data = "";
            dataLength = data.length();
            chunkLength = '\u0018';
            offset = -1;
            key = 47;
            lastBlock = true;
        }
        // Published only after both blocks have been decoded, so every index is filled before any
        // endpoint runs.
        STRINGS = decoded;
        // Created last, because its name is one of the decoded entries.
        logger = LogManager.getLogger(STRINGS[12]);
    }

    // ==================== TEST MANAGEMENT ====================

    /**
     * GET /v1/product/abtest
     * List A/B tests, optionally filtered by status.
     */
    @GET
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listTests(
            @QueryParam("status") @DefaultValue("all") String statusFilter) {
        // Any failure, including one raised while reading metrics for a single test, turns the
        // whole listing into a 500 response.
        try {
            List<ProductABTestManager.ProductABTest> tests;

            // The filter is lowercased before comparison, so matching is case-insensitive; an
            // uppercase table entry could never match.
            String normalized = statusFilter.toLowerCase();
            // Two spellings select active tests and three select completed tests. Any other value,
            // including an unrecognised one, falls through to getAllTests instead of causing an
            // error.
            if (normalized.equals(STRINGS[95]) || normalized.equals(STRINGS[99])) {
                tests = manager.getActiveTests();
            } else if (normalized.equals(STRINGS[106]) || normalized.equals(STRINGS[16])
                    || normalized.equals(STRINGS[162])) {
                tests = manager.getCompletedTests();
            } else {
                tests = manager.getAllTests();
            }

            JSONArray testsArray = new JSONArray();
            for (ProductABTestManager.ProductABTest test : tests) {
                // Starts from the test's own map form and then enriches it with metrics.
                JSONObject testJson = new JSONObject(test.toMap());

                // Include current metrics summary
                Map<String, ProductMetrics.ProductVariantMetrics> metrics =
                        ProductMetrics.getTestMetrics(test.id);
                // The metrics key is added only when some events exist, so a test with no recorded
                // events lacks it entirely rather than carrying an empty object.
                if (!metrics.isEmpty()) {
                    JSONObject metricsJson = new JSONObject();
                    for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : metrics.entrySet()) {
                        metricsJson.put(entry.getKey(), new JSONObject(entry.getValue().toMap()));
                    }
                    testJson.put(STRINGS[60], metricsJson);
                }

                testsArray.put(testJson);
            }

            JSONObject result = new JSONObject();
            // Echoes the raw filter as the caller sent it, not the lowercased form used for
            // matching.
            result.put(STRINGS[137], statusFilter);
            result.put(STRINGS[66], testsArray);
            // The count is taken from the built array, so it always agrees with the number of
            // tests returned.
            result.put(STRINGS[10], testsArray.length());
            result.put(STRINGS[114], true);

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[196] + e.getMessage(), e);
            return serverError(STRINGS[79] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest
     * Create and start a new A/B test.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response createABTest(String body) {
        // Catch order sets the status: bad or missing JSON fields give 400 with a friendly
        // message, IllegalArgumentException (for example a bad enum name) gives 400,
        // IllegalStateException gives 409 Conflict, and anything else gives 500.
        try {
            JSONObject json = new JSONObject(body);

            // Validate required fields; the collection id may be a String or a Number
            if (!json.has(STRINGS[44]) || json.isNull(STRINGS[44])) {
                return badRequest(STRINGS[203]);
            }
            Object rawCollId = json.get(STRINGS[44]);
            // Numbers are truncated through intValue and strings are trimmed. For example, 12.7
            // becomes "12" and " 12 " becomes "12", so both forms reach the manager as the same
            // text id.
            String collectionId = (rawCollId instanceof Number)
                ? String.valueOf(((Number) rawCollId).intValue())
                : String.valueOf(rawCollId).trim();
            // Only checks that the field is present. A missing or non-object config at the read
            // below throws JSONException, which is answered with a 400 response.
            if (!json.has(STRINGS[173])) {
                return badRequest(STRINGS[14]);
            }

            // Parse variant config
            JSONObject variantConfigJson = json.getJSONObject(STRINGS[177]);
            // Converts the JSON object to a map and builds the config through
            // ProductSearchConfig.fromMap.
            ProductSearchConfig variantConfig = parseSearchConfig(variantConfigJson);

            // Parse control config (optional)
            ProductSearchConfig controlConfig = null;
            // The control config is optional; when it is not supplied, the builder keeps whatever
            // control it already holds.
            if (json.has(STRINGS[127]) && !json.isNull(STRINGS[124])) {
                JSONObject controlConfigJson = json.getJSONObject(STRINGS[124]);
                controlConfig = parseSearchConfig(controlConfigJson);
            }

            // Build the test
            ProductABTestManager.ProductABTestBuilder builder =
                    manager.createTest(collectionId).withVariantConfig(variantConfig);

            // Only an explicitly parsed control config replaces the builder's default.
            if (controlConfig != null) {
                builder.withControlConfig(controlConfig);
            }

            // Variant collection id may be a String or a Number
            String variantCollectionId = null;
            // Uses the same number-or-string coercion as the collection id, so 7 and "7" give the
            // same variant collection id.
            if (json.has(STRINGS[116]) && !json.isNull(STRINGS[115])) {
                Object raw = json.get(STRINGS[115]);
                variantCollectionId = (raw instanceof Number)
                        ? String.valueOf(((Number) raw).intValue())
                        : String.valueOf(raw).trim();
            }
            // The builder is left untouched when no variant collection id was given.
            if (variantCollectionId != null) {
                builder.withVariantCollectionId(variantCollectionId);
            }

            // Each optional setter runs only when its field is present. A value of the wrong JSON
            // type makes getString, getInt and the rest throw JSONException, which returns 400.
            if (json.has(STRINGS[193])) builder.withName(json.getString(STRINGS[52]));
            if (json.has(STRINGS[105])) builder.withDescription(json.getString(STRINGS[42]));
            if (json.has(STRINGS[38])) builder.withTrafficSplit(json.getInt(STRINGS[8]));
            if (json.has(STRINGS[76])) builder.withMinSampleSize(json.getInt(STRINGS[81]));
            if (json.has(STRINGS[2])) builder.withMaxDurationHours(json.getInt(STRINGS[180]));
            // The name is uppercased before Enum.valueOf, so any casing of a constant name is
            // accepted. An unknown name throws IllegalArgumentException, which becomes a 400
            // response carrying that message.
            if (json.has(STRINGS[104])) {
                builder.withSuccessMetric(ProductABTestManager.SuccessMetric.valueOf(
                        json.getString(STRINGS[62]).toUpperCase()));
            }
            if (json.has(STRINGS[3])) builder.withConfidenceThreshold(json.getDouble(STRINGS[26]));
            if (json.has(STRINGS[20])) builder.withAutoPromote(json.getBoolean(STRINGS[98]));
            // Persona targeting
            if (json.has(STRINGS[72])) { Set<String> pf = new HashSet<>(); JSONArray pa = json.getJSONArray(STRINGS[41]); for (int pi = 0; pi < pa.length(); pi++) pf.add(pa.getString(pi)); builder.withPersonaFilter(pf); }
            // Category targeting
            if (json.has(STRINGS[6])) { Set<String> cf = new HashSet<>(); JSONArray ca = json.getJSONArray(STRINGS[134]); for (int ci = 0; ci < ca.length(); ci++) cf.add(ca.getString(ci)); builder.withCategoryFilter(cf); }
            // Audience targeting
            if (json.has(STRINGS[63])) { Set<String> af = new HashSet<>(); JSONArray aa = json.getJSONArray(STRINGS[146]); for (int i = 0; i < aa.length(); i++) af.add(aa.getString(i)); builder.withAudienceFilter(af); }
            // Normalization bounds
            if (json.has(STRINGS[136])) builder.withRevenueNormMax(json.getDouble(STRINGS[47]));
            // Normalization bounds are passed through as doubles with no range check at this
            // level.
            if (json.has(STRINGS[69])) builder.withCtrNormMax(json.getDouble(STRINGS[64]));

            // Handle variants array
            if (json.has(STRINGS[121])) {
                // A variants array, when present, overrides the single control and variant configs
                // set above.
                JSONArray variantsArray = json.getJSONArray(STRINGS[84]);
                List<ProductABTestManager.VariantConfig> variants = new ArrayList<>();
                // Sum of the per-variant percentages, which must equal exactly 100.
                int totalTraffic = 0;

                // Each element must be an object with a name, a config object and an integer
                // traffic percent; a missing piece throws JSONException and the request gets 400.
                for (int i = 0; i < variantsArray.length(); i++) {
                    JSONObject variantJson = variantsArray.getJSONObject(i);
                    ProductABTestManager.VariantConfig variant = new ProductABTestManager.VariantConfig();
                    variant.name = variantJson.getString(STRINGS[52]);
                    variant.config = parseSearchConfig(variantJson.getJSONObject(STRINGS[36]));
                    variant.trafficPercent = variantJson.getInt(STRINGS[145]);
                    // Individual percentages are not range-checked here, only their sum. For
                    // example, 50 + 30 + 20 = 100 passes, while 50 + 40 = 90 is rejected with 90
                    // appended to the message.
                    totalTraffic += variant.trafficPercent;
                    variants.add(variant);
                }

                // Verify traffic adds to 100%
                if (totalTraffic != 100) {
                    // Rejects the request before anything has been started, so a bad split leaves
                    // no partial test behind.
                    return badRequest(STRINGS[198] + totalTraffic);
                }

                // The full list, including any variants after the second, is handed to the
                // builder.
                builder.withVariants(variants);

                // Control and variant configs come from the first two variants
                if (variants.size() >= 2) {
                    // The first variant becomes the control and the second the test variant,
                    // replacing any control_config or variant_config given at the top level. With
                    // fewer than two variants, the earlier configs stay.
                    builder.withControlConfig(variants.get(0).config);
                    builder.withVariantConfig(variants.get(1).config);
                }
            }

            // Start the test
            ProductABTestManager.ProductABTest test = builder.start();

            // Reached only after start() succeeds; a failure inside start() is handled by the
            // catch blocks below.
            logger.info(STRINGS[43] + test.id + STRINGS[166] + collectionId);

            // The integer form is needed for the CollectionManager lookup. A non-numeric id such
            // as "abc" becomes -1.
            int collectionIdInt;
            try {
                collectionIdInt = Integer.parseInt(collectionId);
            } catch (NumberFormatException e) {
                collectionIdInt = -1;
            }

            // Look up the collection name
            String collectionName = null;
            try {
                // Any failure during the lookup is swallowed so that a test that already started
                // still gets a success response.
                Collection coll = CollectionManager.getInstance().getCollection(collectionIdInt);
                if (coll != null) {
                    collectionName = coll.getName();
                }
            } catch (Exception e) {
                // Collection name is optional - continue without it
            }

            JSONObject response = new JSONObject();
            response.put(STRINGS[114], true);
            response.put(STRINGS[35], test.id);
            response.put(STRINGS[153], STRINGS[200]);
            response.put(STRINGS[174], new JSONObject(test.toMap()));
            // Sends the id as a number when it parsed to a value of 0 or more, and otherwise as
            // the text id. For example, "42" gives 42, while "abc" and "-5" stay strings.
            response.put(STRINGS[44], collectionIdInt >= 0 ? collectionIdInt : collectionId);
            // The name key is omitted when the collection could not be found or resolved.
            if (collectionName != null) response.put(STRINGS[29], collectionName);

            return Response.ok(response.toString()).build();

        } catch (JSONException e) {
            // JSON errors are logged without a stack trace, since they come from the request body.
            logger.error(STRINGS[88] + e.getMessage());
            return badRequestFromJsonError(e);
        } catch (IllegalArgumentException e) {
            logger.error(STRINGS[109] + e.getMessage());
            return badRequest(e.getMessage());
        } catch (IllegalStateException e) {
            logger.error(STRINGS[109] + e.getMessage());
            // IllegalStateException from the builder or manager is reported as 409 Conflict,
            // distinct from validation failures.
            return conflict(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[109] + e.getMessage(), e);
            return serverError(STRINGS[204] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/{testId}
     * Get details and metrics for a specific test.
     */
    @GET
    @Path("/{testId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTest(@PathParam("testId") String testId) {
        try {
            // Looks the test up first, so that an unknown id is answered before any metrics work
            // is done.
            ProductABTestManager.ProductABTest test = manager.getTest(testId);

            if (test == null) {
                // An unknown test id is answered with 400, not 404.
                return badRequestMessage(STRINGS[194] + testId);
            }

            // Starts from the test's own map form and then adds metrics and the evaluation to it.
            JSONObject result = new JSONObject(test.toMap());

            // Include current metrics
            Map<String, ProductMetrics.ProductVariantMetrics> metrics =
                    ProductMetrics.getTestMetrics(testId);
            // As in listTests, the metrics key appears only when events exist.
            if (!metrics.isEmpty()) {
                JSONObject metricsJson = new JSONObject();
                for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : metrics.entrySet()) {
                    metricsJson.put(entry.getKey(), new JSONObject(entry.getValue().toMap()));
                }
                result.put(STRINGS[60], metricsJson);
            }

            // Include statistical evaluation; on failure report the error message instead
            try {
                // An evaluation failure, for example one caused by too little data, does not fail
                // the request; the message is placed under a separate key instead.
                ProductABTestManager.TestEvaluation evaluation = manager.evaluateTest(testId);
                result.put(STRINGS[181], new JSONObject(evaluation.toMap()));
            } catch (Exception e) {
                result.put(STRINGS[37], e.getMessage());
            }

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[82] + e.getMessage(), e);
            return serverError(STRINGS[188] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/{testId}/stop
     * Stop a running test.
     */
    @POST
    @Path("/{testId}/stop")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response stopTest(@PathParam("testId") String testId) {
        try {
            ProductABTestManager.ProductABTest test = manager.getTest(testId);
            // Checking existence here turns an unknown id into 400 before the manager is called.
            if (test == null) {
                return badRequest(STRINGS[54] + testId);
            }
            // Only a RUNNING test can be stopped; stopping a test in any other status returns 400
            // without calling the manager.
            if (test.status != ProductABTestManager.TestStatus.RUNNING) {
                return badRequest(STRINGS[175] + testId);
            }
            // The stopped test returned by the manager supplies the state reported in the
            // response.
            ProductABTestManager.ProductABTest stopped = manager.stopTest(testId);

            logger.info(STRINGS[65] + testId);

            JSONObject result = new JSONObject();
            result.put(STRINGS[114], true);
            result.put(STRINGS[153], STRINGS[92]);
            result.put(STRINGS[35], testId);
            result.put(STRINGS[174], new JSONObject(stopped.toMap()));

            return Response.ok(result.toString()).build();

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the manager is returned as 400 without being logged.
            return badRequestMessage(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[49] + e.getMessage(), e);
            return serverError(STRINGS[93] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/{testId}/promote
     * Promote the winning variant.
     */
    @POST
    @Path("/{testId}/promote")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response promoteWinner(@PathParam("testId") String testId, String body) {
        try {
            // A null or blank body is treated as an empty object, so the default winner applies.
            JSONObject json = (body != null && !body.trim().isEmpty()) ? new JSONObject(body) : new JSONObject();
            // Falls back to a table default when the field is absent, then trims and lowercases so
            // that the comparison below ignores case and surrounding spaces.
            String winner = json.optString(STRINGS[155], STRINGS[118]).trim().toLowerCase();

            // The winner must equal one of two accepted values; any other value is rejected before
            // the test is even looked up.
            if (!STRINGS[197].equals(winner) && !STRINGS[132].equals(winner)) {
                return badRequest(STRINGS[77]);
            }

            // Because this check follows the winner check, a request with a bad winner for an
            // unknown test reports the winner error.
            ProductABTestManager.ProductABTest test = manager.getTest(testId);
            if (test == null) {
                return badRequest(STRINGS[32] + testId);
            }

            // The manager performs the promotion; IllegalArgumentException from it becomes 400,
            // and other failures become 500.
            ProductABTestManager.ProductABTest promoted = manager.promoteWinner(testId, winner);

            logger.info(STRINGS[57] + testId + STRINGS[131] + winner);

            JSONObject result = new JSONObject();
            result.put(STRINGS[195], true);
            result.put(STRINGS[25], STRINGS[90]);
            result.put(STRINGS[130], testId);
            result.put(STRINGS[1], winner);
            result.put(STRINGS[187], new JSONObject(promoted.toMap()));

            return Response.ok(result.toString()).build();

        } catch (JSONException e) {
            return badRequestFromJsonError(e);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[111] + e.getMessage(), e);
            return serverError(STRINGS[179] + e.getMessage());
        }
    }

    /**
     * DELETE /v1/product/abtest/{testId}
     * Delete a test.
     */
    @DELETE
    @Path("/{testId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteTest(@PathParam("testId") String testId) {
        try {
            // The manager's false result is taken to mean the test did not exist, and the caller
            // gets 400.
            boolean deleted = manager.deleteTest(testId);
            if (!deleted) {
                return badRequestMessage(STRINGS[117] + testId);
            }
            logger.info(STRINGS[83] + testId);
            return Response.ok(new JSONObject()
                    .put(STRINGS[114], true)
                    .put(STRINGS[153], STRINGS[178])
                    .put(STRINGS[35], testId)
                    .toString()).build();
        } catch (Exception e) {
            logger.error(STRINGS[123] + e.getMessage(), e);
            return serverError(STRINGS[140] + e.getMessage());
        }
    }

    /**
     * PUT /v1/product/abtest/{testId}/traffic
     * Update the traffic split percentage of a test.
     */
    @PUT
    @Path("/{testId}/traffic")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateTrafficSplit(@PathParam("testId") String testId, String body) {
        try {
            // A malformed body throws JSONException, which returns 400 with the friendly message.
            JSONObject json = new JSONObject(body);
            // Reads the field through the shared helper; whatever it throws is routed by the catch
            // blocks below.
            int trafficSplit = SearchABTestServices.requireIntegerField(json, STRINGS[119]);
            // Validation of the split value and the test id is left to the manager;
            // IllegalArgumentException from it becomes 400.
            manager.updateTrafficSplit(testId, trafficSplit);
            logger.info(STRINGS[141] + testId + STRINGS[172] + trafficSplit);
            return Response.ok(new JSONObject()
                    .put(STRINGS[114], true)
                    .put(STRINGS[35], testId)
                    .put(STRINGS[153], STRINGS[13])
                    .put(STRINGS[27], trafficSplit)
                    .toString()).build();
        } catch (JSONException e) {
            logger.error(STRINGS[39] + e.getMessage());
            return badRequestFromJsonError(e);
        } catch (IllegalArgumentException e) {
            logger.error(STRINGS[17] + e.getMessage());
            return badRequest(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[17] + e.getMessage(), e);
            return serverError(STRINGS[161] + e.getMessage());
        }
    }

    /**
     * PUT /v1/product/abtest/{testId}
     * Update test settings.
     */
    @PUT
    @Path("/{testId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateTest(@PathParam("testId") String testId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Keys are the same table strings as the request fields, and the manager interprets
            // them. Only fields present in the body are included, which gives a partial update.
            Map<String, Object> updates = new HashMap<>();

            if (json.has(STRINGS[52])) updates.put(STRINGS[52], json.getString(STRINGS[52]));
            // Unlike the other fields, an explicit JSON null stores a null value under the key
            // instead of throwing.
            if (json.has(STRINGS[42])) updates.put(STRINGS[42], json.optString(STRINGS[42], null));
            // Type mismatches on these reads throw JSONException, which returns 400 before any
            // update is applied.
            if (json.has(STRINGS[81])) updates.put(STRINGS[81], json.getInt(STRINGS[81]));
            if (json.has(STRINGS[180])) updates.put(STRINGS[180], json.getInt(STRINGS[180]));
            if (json.has(STRINGS[26])) updates.put(STRINGS[26], json.getDouble(STRINGS[26]));
            if (json.has(STRINGS[98])) updates.put(STRINGS[98], json.getBoolean(STRINGS[98]));
            if (json.has(STRINGS[40]))
                updates.put(STRINGS[202], json.getBoolean(STRINGS[202]));
            // Persona + category targeting
            if (json.has(STRINGS[41])) { JSONArray pa = json.getJSONArray(STRINGS[41]); Set<String> pf = new HashSet<>(); for (int pi = 0; pi < pa.length(); pi++) pf.add(pa.getString(pi)); updates.put(STRINGS[41], pf); }
            // Arrays become sets, so duplicate entries collapse; a non-string element throws
            // JSONException.
            if (json.has(STRINGS[134])) { JSONArray ca = json.getJSONArray(STRINGS[134]); Set<String> cf = new HashSet<>(); for (int ci = 0; ci < ca.length(); ci++) cf.add(ca.getString(ci)); updates.put(STRINGS[134], cf); }
            // Audience targeting
            if (json.has(STRINGS[146])) { JSONArray aa = json.getJSONArray(STRINGS[146]); Set<String> af = new HashSet<>(); for (int i = 0; i < aa.length(); i++) af.add(aa.getString(i)); updates.put(STRINGS[146], af); }
            // Normalization bounds
            if (json.has(STRINGS[47])) updates.put(STRINGS[47], json.getDouble(STRINGS[47]));
            // Bounds are stored as doubles with no range check at this level.
            if (json.has(STRINGS[64])) updates.put(STRINGS[64], json.getDouble(STRINGS[64]));

            // A body containing none of the recognised fields is rejected rather than sent to the
            // manager as an empty update.
            if (updates.isEmpty()) {
                return badRequest(STRINGS[101]);
            }

            // Every collected field is passed to the manager in one call; a null result is treated
            // as an unknown test.
            ProductABTestManager.ProductABTest updated = manager.updateTest(testId, updates);
            if (updated == null) {
                return badRequest(STRINGS[30] + testId);
            }

            JSONObject result = new JSONObject();
            result.put(STRINGS[114], true);
            result.put(STRINGS[153], STRINGS[24]);
            result.put(STRINGS[35], testId);
            // Lists the applied keys in the order of the HashMap's key set, which is unspecified.
            result.put(STRINGS[199], new JSONArray(updates.keySet()));
            result.put(STRINGS[174], new JSONObject(updated.toMap()));

            logger.info(STRINGS[55] + testId + STRINGS[5] + updates.keySet());
            return Response.ok(result.toString()).build();

        } catch (JSONException e) {
            logger.error(STRINGS[190] + e.getMessage());
            return badRequestFromJsonError(e);
        } catch (Exception e) {
            logger.error(STRINGS[103] + e.getMessage(), e);
            return serverError(STRINGS[110] + e.getMessage());
        }
    }

    // ==================== TEST EVALUATION ====================

    /**
     * GET /v1/product/abtest/{testId}/evaluate
     * Get statistical evaluation of a test.
     */
    @GET
    @Path("/{testId}/evaluate")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response evaluateTest(@PathParam("testId") String testId) {
        try {
            // Unlike getTest, an evaluation failure here fails the request instead of being folded
            // into the body.
            ProductABTestManager.TestEvaluation evaluation = manager.evaluateTest(testId);
            return Response.ok(new JSONObject(evaluation.toMap()).toString()).build();

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the manager is returned as 400 without logging.
            return badRequestMessage(e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[133] + e.getMessage(), e);
            return serverError(STRINGS[18] + e.getMessage());
        }
    }

    // ==================== METRICS COLLECTION ENDPOINTS ====================

    /**
     * POST /v1/product/abtest/event/impression
     * Record a search results impression.
     */
    @POST
    @Path("/event/impression")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response recordImpression(String body) {
        try {
            // This endpoint is PermitAll, so any caller may post events. A malformed body reaches
            // only the generic catch and returns 500, not 400.
            JSONObject json = new JSONObject(body);

            // The test id, variant and collection id are required, and a missing one throws.
            // Optional fields default to null for strings and 0 for numbers.
            ProductMetrics.recordSearchImpression(
                    json.getString(STRINGS[35]), json.getString(STRINGS[132]), json.getString(STRINGS[44]),
                    json.optString(STRINGS[158], null), json.optInt(STRINGS[96], 0),
                    json.optLong(STRINGS[122], 0L), json.optString(STRINGS[170], null),
                    json.optString(STRINGS[80], null));

            // A small acknowledgement object, separate from the success shape used by the admin
            // endpoints.
            return Response.ok(new JSONObject().put(STRINGS[129], true).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[169] + e.getMessage(), e);
            return serverError(STRINGS[185] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/event/click
     * Record a product click event.
     */
    @POST
    @Path("/event/click")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response recordClick(String body) {
        try {
            JSONObject json = new JSONObject(body);

            // The test id, variant and both identifier fields are required; the position field
            // defaults to 0 and the last string to null.
            ProductMetrics.recordProductClick(
                    json.getString(STRINGS[35]), json.getString(STRINGS[132]), json.getString(STRINGS[150]),
                    json.getString(STRINGS[28]), json.optInt(STRINGS[94], 0), json.optString(STRINGS[97], null));

            return Response.ok(new JSONObject().put(STRINGS[148], true).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[176] + e.getMessage(), e);
            return serverError(STRINGS[142] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/event/view
     * Record a product page view.
     */
    @POST
    @Path("/event/view")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response recordProductView(String body) {
        try {
            JSONObject json = new JSONObject(body);

            // The same three routing fields as the impression event, plus a required product id;
            // the duration defaults to 0.
            ProductMetrics.recordProductView(
                    json.getString(STRINGS[35]), json.getString(STRINGS[132]), json.getString(STRINGS[44]),
                    json.getString(STRINGS[120]), json.optString(STRINGS[170], null), json.optLong(STRINGS[85], 0L));

            return Response.ok(new JSONObject().put(STRINGS[129], true).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[68] + e.getMessage(), e);
            return serverError(STRINGS[125] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/event/cart
     * Record an add to cart event.
     */
    @POST
    @Path("/event/cart")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response recordAddToCart(String body) {
        try {
            JSONObject json = new JSONObject(body);

            // Quantity defaults to 1 rather than 0, while price is required and must be numeric.
            ProductMetrics.recordAddToCart(
                    json.getString(STRINGS[35]), json.getString(STRINGS[132]), json.getString(STRINGS[44]),
                    json.getString(STRINGS[120]), json.optInt(STRINGS[22], 1), json.getDouble(STRINGS[74]),
                    json.optString(STRINGS[170], null));

            return Response.ok(new JSONObject().put(STRINGS[129], true).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[164] + e.getMessage(), e);
            return serverError(STRINGS[138] + e.getMessage());
        }
    }

    /**
     * POST /v1/product/abtest/event/purchase
     * Record a purchase/order completion event.
     */
    @POST
    @Path("/event/purchase")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    public Response recordPurchase(String body) {
        try {
            JSONObject json = new JSONObject(body);

            // Product ids keep their array order; an empty array is accepted, and a non-string
            // element throws.
            List<String> productIds = new ArrayList<>();
            JSONArray productsArray = json.getJSONArray(STRINGS[102]);
            for (int i = 0; i < productsArray.length(); i++) {
                productIds.add(productsArray.getString(i));
            }

            // The order id and total are required; the last string defaults to null.
            ProductMetrics.recordPurchase(
                    json.getString(STRINGS[35]), json.getString(STRINGS[132]), json.getString(STRINGS[44]),
                    json.getString(STRINGS[135]), productIds, json.getDouble(STRINGS[23]),
                    json.optString(STRINGS[170], null));

            return Response.ok(new JSONObject().put(STRINGS[129], true).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[34] + e.getMessage(), e);
            return serverError(STRINGS[15] + e.getMessage());
        }
    }

    // ==================== METRICS ENDPOINTS ====================

    /**
     * GET /v1/product/abtest/metrics
     * Get metrics for all tests.
     */
    @GET
    @Path("/metrics")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getAllMetrics() {
        try {
            Map<String, Map<String, ProductMetrics.ProductVariantMetrics>> allMetrics =
                    ProductMetrics.getAllMetrics();

            JSONObject result = new JSONObject();
            result.put(STRINGS[114], true);
            // The nested map is serialized through org.json's generic map wrapping, not through
            // the toMap calls used by the other endpoints.
            result.put(STRINGS[189], new JSONObject(allMetrics));

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[157] + e.getMessage(), e);
            return serverError(STRINGS[159] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/{testId}/metrics
     * Get metrics for a specific test.
     */
    @GET
    @Path("/{testId}/metrics")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTestMetrics(@PathParam("testId") String testId) {
        try {
            Map<String, ProductMetrics.ProductVariantMetrics> metrics =
                    ProductMetrics.getTestMetrics(testId);

            JSONObject result = new JSONObject();
            // Each variant's metrics are keyed by the group name that ProductMetrics supplies.
            for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : metrics.entrySet()) {
                result.put(entry.getKey(), new JSONObject(entry.getValue().toMap()));
            }
            // Ensure both groups are always present, with zeroed metrics when no data exists yet
            if (!result.has(STRINGS[48])) {
                JSONObject emptyGroup = new JSONObject();
                emptyGroup.put(STRINGS[35], testId);
                emptyGroup.put(STRINGS[132], STRINGS[48]);
                // Integer zeros for the count fields and 0.0 for the last field, plus a separate
                // object of 0.0 rates.
                emptyGroup.put(STRINGS[183], new JSONObject().put(STRINGS[11], 0).put(STRINGS[33], 0)
                        .put(STRINGS[86], 0).put(STRINGS[53], 0)
                        .put(STRINGS[160], 0).put(STRINGS[75], 0.0));
                emptyGroup.put(STRINGS[71], new JSONObject().put(STRINGS[191], 0.0).put(STRINGS[51], 0.0)
                        .put(STRINGS[151], 0.0).put(STRINGS[201], 0.0).put(STRINGS[46], 0.0));
                result.put(STRINGS[48], emptyGroup);
            }
            // Same fill-in for the second group; a group that already has real data is never
            // overwritten.
            if (!result.has(STRINGS[132])) {
                JSONObject emptyGroup = new JSONObject();
                emptyGroup.put(STRINGS[35], testId);
                emptyGroup.put(STRINGS[132], STRINGS[132]);
                emptyGroup.put(STRINGS[108], new JSONObject().put(STRINGS[19], 0).put(STRINGS[0], 0)
                        .put(STRINGS[144], 0).put(STRINGS[100], 0)
                        .put(STRINGS[4], 0).put(STRINGS[156], 0.0));
                emptyGroup.put(STRINGS[78], new JSONObject().put(STRINGS[113], 0.0).put(STRINGS[139], 0.0)
                        .put(STRINGS[165], 0.0).put(STRINGS[167], 0.0).put(STRINGS[186], 0.0));
                result.put(STRINGS[132], emptyGroup);
            }

            return Response.ok(new JSONObject()
                    .put(STRINGS[114], true)
                    .put(STRINGS[35], testId)
                    .put(STRINGS[60], result).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[182] + e.getMessage(), e);
            return serverError(STRINGS[149] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/events/recent
     * Get recent product events.
     */
    @GET
    @Path("/events/recent")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getRecentEvents(@QueryParam("limit") @DefaultValue("50") int limit) {
        try {
            // The limit is passed straight through, defaulting to 50, and is not bounds-checked
            // here.
            List<ProductMetrics.ProductEvent> events = ProductMetrics.getRecentEvents(limit);

            JSONArray result = new JSONArray();
            for (ProductMetrics.ProductEvent event : events) {
                result.put(new JSONObject(event.toMap()));
            }

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[163] + e.getMessage(), e);
            return serverError(STRINGS[9] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/session/{sessionId}
     * Get session data.
     */
    @GET
    @Path("/session/{sessionId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getSession(@PathParam("sessionId") String sessionId) {
        try {
            ProductMetrics.SessionData session = ProductMetrics.getSession(sessionId);

            // An unknown session is answered with 400, matching how other lookups in this class
            // report a missing entity.
            if (session == null) {
                return badRequestMessage(STRINGS[171] + sessionId);
            }

            return Response.ok(new JSONObject(session.toMap()).toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[31] + e.getMessage(), e);
            return serverError(STRINGS[107] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/collection/{collectionId}
     * Get active test and promoted config for a collection.
     */
    @GET
    @Path("/collection/{collectionId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTestsForCollection(
            @PathParam("collectionId") String collectionId,
            @QueryParam("includeCompleted") @DefaultValue("false") boolean includeCompleted) {
        try {
            JSONObject result = new JSONObject();

            // Get active test
            ProductABTestManager.ProductABTest activeTest = manager.getTestForCollection(collectionId);
            // The active-test key is omitted when the collection has no running test.
            if (activeTest != null) result.put(STRINGS[67], new JSONObject(activeTest.toMap()));

            // Get completed tests if requested
            if (includeCompleted) {
                List<ProductABTestManager.ProductABTest> completed =
                        manager.getCompletedTestsForCollection(collectionId);
                JSONArray completedArray = new JSONArray();
                for (ProductABTestManager.ProductABTest t : completed) {
                    completedArray.put(new JSONObject(t.toMap()));
                }
                result.put(STRINGS[87], completedArray);
            }

            // Get promoted config
            ProductSearchConfig promoted = manager.getPromotedConfig(collectionId);
            // The promoted config key is omitted when no winner has been promoted for the
            // collection.
            if (promoted != null) result.put(STRINGS[143], new JSONObject(promoted.toMap()));

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[59] + e.getMessage(), e);
            return serverError(STRINGS[21] + e.getMessage());
        }
    }

    // ==================== HELPER METHODS ====================

    /**
     * Parse ProductSearchConfig from JSON.
     */
    private ProductSearchConfig parseSearchConfig(JSONObject json) {
        // Converting to a plain map lets ProductSearchConfig.fromMap ignore how the JSON was laid
        // out.
        Map<String, Object> map = json.toMap();
        return ProductSearchConfig.fromMap(map);
    }

    /**
     * Build a bad request response.
     */
    private Response badRequest(String message) {
        // Shared 400 shape: a false success flag, the message and the numeric code under fixed
        // table keys.
        JSONObject error = new JSONObject();
        error.put(STRINGS[114], false);
        error.put(STRINGS[50], message);
        error.put(STRINGS[70], 400);
        return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).build();
    }

    /**
     * Builds exactly the same body and status as badRequest; the two are interchangeable.
     */
    private Response badRequestMessage(String message) {
        JSONObject error = new JSONObject();
        error.put(STRINGS[114], false);
        error.put(STRINGS[50], message);
        error.put(STRINGS[70], 400);
        return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).build();
    }

    /**
     * Same shape as the 400 builders, but with code and status 409, used when the manager reports
     * a state conflict.
     */
    private Response conflict(String message) {
        JSONObject error = new JSONObject();
        error.put(STRINGS[114], false);
        error.put(STRINGS[50], message);
        error.put(STRINGS[70], 409);
        return Response.status(Response.Status.CONFLICT).entity(error.toString()).build();
    }

    /**
     * Build a server error response.
     */
    private Response serverError(String message) {
        // Uses different table keys for the message and code than the 400/409 builders, so a
        // client reading error bodies has to handle both layouts.
        JSONObject error = new JSONObject();
        error.put(STRINGS[114], false);
        error.put(STRINGS[112], message);
        error.put(STRINGS[147], 500);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
    }

    /**
     * Build a 400 response from a JSONException.
     */
    private Response badRequestFromJsonError(JSONException e) {
        // Passes the raw parser message through SearchABTestServices.friendlyJsonError before
        // wrapping it in a 400 response.
        return badRequest(SearchABTestServices.friendlyJsonError(e.getMessage()));
    }

    // ==================== ANALYTICS CORRELATION ====================

    /**
     * GET /v1/product/abtest/{testId}/analytics-correlation
     *
     * Get per-variant session metrics, event breakdown and historical metrics for a test.
     *
     * Query params:
     *   hours - Number of hours of history (default: 24)
     */
    @GET
    @Path("/{testId}/analytics-correlation")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getAnalyticsCorrelation(
            @PathParam("testId") String testId,
            @QueryParam("hours") @DefaultValue("24") int hours) {
        try {
            // Checking existence first makes an unknown test return 400 before any metrics or
            // persistence call.
            ProductABTestManager.ProductABTest test = manager.getTest(testId);
            if (test == null) {
                return badRequestMessage(STRINGS[117] + testId);
            }

            JSONObject result = new JSONObject();
            result.put(STRINGS[35], testId);
            // Name and status come from the in-memory test and sit beside the per-variant entries
            // added below.
            result.put(STRINGS[91], test.name);
            result.put(STRINGS[73], test.status.name());

            // Get current session metrics
            Map<String, ProductMetrics.ProductVariantMetrics> allMetrics =
                    ProductMetrics.getTestMetrics(testId);

            // Get event breakdown from the persistence service
            Map<String, Map<String, Long>> hourlyMetrics = Map.of();
            // Persistence is optional here: when it is not initialized, or fails, the response
            // still carries session metrics.
            ProductABTestPersistenceService persistenceService = ProductABTestPersistenceService.getInstance();
            boolean persistenceReady = false;
            // A failure is logged only at debug level and leaves the breakdown map empty, so no
            // variant gets a breakdown key.
            try {
                persistenceReady = persistenceService.isInitialized();
                if (persistenceReady) {
                    hourlyMetrics = persistenceService.getEventBreakdown(testId);
                }
            } catch (Exception e) {
                logger.debug(STRINGS[126] + testId + STRINGS[89] + e.getMessage());
            }

            // Only variants that have in-memory session metrics appear; a variant that has
            // persisted history but no current metrics is left out.
            for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : allMetrics.entrySet()) {
                String variant = entry.getKey();
                ProductMetrics.ProductVariantMetrics sessionMetrics = entry.getValue();

                JSONObject variantData = new JSONObject();
                variantData.put(STRINGS[60], new JSONObject(sessionMetrics.toMap()));

                // The breakdown key is added only when persistence returned data for this variant.
                Map<String, Long> variantEventData = hourlyMetrics.get(variant);
                if (variantEventData != null) variantData.put(STRINGS[192], new JSONObject(variantEventData));

                // Get historical data if available
                if (persistenceReady) {
                    try {
                        List<Map<String, Object>> hourlyData =
                                persistenceService.getHistoricalMetrics(testId, variant, hours);

                        JSONArray hourlyArray = new JSONArray();
                        for (Map<String, Object> hourData : hourlyData) {
                            hourlyArray.put(new JSONObject(hourData));
                        }
                        variantData.put(STRINGS[128], hourlyArray);
                    } catch (Exception e) {
                        // A history failure drops only this variant's history array and does not
                        // affect the other variants.
                        logger.debug(STRINGS[61] + testId + "" + variant + STRINGS[58] + e.getMessage());
                    }
                }

                // Variant names become top-level keys beside the id, name and status fields, so a
                // variant whose name matches one of those keys would overwrite that field.
                result.put(variant, variantData);
            }

            // Get statistical evaluation; on failure report the error message instead
            try {
                // As in getTest, an evaluation failure is reported inside the body rather than
                // failing the request.
                ProductABTestManager.TestEvaluation evaluation = manager.evaluateTest(testId);
                result.put(STRINGS[152], new JSONObject(evaluation.toMap()));
            } catch (Exception e) {
                result.put(STRINGS[154], e.getMessage());
            }

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[56] + e.getMessage(), e);
            return serverError(STRINGS[168] + e.getMessage());
        }
    }

    // ==================== Global Test Listing ====================

    /**
     * GET /v1/product/abtest/all
     *
     * List A/B tests across all collections.
     *
     * Query params:
     *   status  - Filter by status
     *   limit   - Max tests to return (default: 50)
     */
    @GET
    @Path("/all")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getAllTests(@QueryParam("status") String statusFilter,
                                @QueryParam("limit") @DefaultValue("50") int limit) {
        try {
            JSONArray result = new JSONArray();

            // Try persistence service first for historical data
            try {
                ProductABTestPersistenceService persistence = ProductABTestPersistenceService.getInstance();
                // When persistence is ready its result is returned at once; the status filter and
                // limit take effect only on this path.
                if (persistence.isInitialized()) {
                    List<Map<String, Object>> allTests = persistence.getAllTests(statusFilter, limit);
                    for (Map<String, Object> testMap : allTests) {
                        result.put(new JSONObject(testMap));
                    }
                    return Response.ok(result.toString()).build();
                }
            } catch (Exception e) {
                // Any persistence failure is logged at debug level and falls through to the
                // in-memory fallback.
                logger.debug(STRINGS[7] + e.getMessage());
            }

            // Fallback: return in-memory tests
            List<ProductABTestManager.ProductABTest> activeTests = manager.getActiveTests();
            // The fallback returns the manager's active tests and applies neither the status
            // filter nor the limit.
            for (ProductABTestManager.ProductABTest test : activeTests) {
                result.put(new JSONObject(test.toMap()));
            }

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(STRINGS[184] + e.getMessage(), e);
            return serverError(STRINGS[45] + e.getMessage());
        }
    }

}
