package com.dalteria.api.web.ui.analytics;

import com.dalteria.ecommerce.abtest.ProductABTestManager;
import com.dalteria.ecommerce.abtest.ProductABTestManager.TestEvaluation;
import com.dalteria.ecommerce.abtest.ProductMetrics;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.searchai.search.SearchABTestManager;
import com.dalteria.searchai.search.SearchABTestManager.SearchABTest;
import com.dalteria.searchai.search.SearchMetrics;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Unified A/B Test Analytics Service.
 *
 * Provides endpoints that combine search and product A/B test
 * data, metrics and evaluation results.
 */
@Path("/v1/abtest-analytics")
public class ABTestUnifiedAnalyticsService {

    private static final SBLogger logger;
    private static final String[] stringTable;

    // ================================================================
    //  LISTING / SUMMARY ENDPOINTS
    // ================================================================

    /**
     * List all A/B tests (search + product), filtered by type and status.
     */
    @GET
    @Path("/tests")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response listAllTests(@QueryParam("status") @DefaultValue("all") String statusFilter,
                                 @QueryParam("type") @DefaultValue("all") String typeFilter) {
        boolean lc = AnalyticsPurgeItem.canStartPurge();
        try {
            JSONArray tests = new JSONArray();
            JSONObject result = null;

            // Search A/B tests
            if (lc && (stringTable[18].equals(typeFilter) || stringTable[64].equals(typeFilter))) {
                SearchABTestManager searchMgr = SearchABTestManager.getInstance();
                List<SearchABTest> searchTests;
                String sf = statusFilter.toLowerCase();
                int statusIndex = -1;
                switch (sf.hashCode()) {
                    case -1422950650:
                        if (sf.equals(stringTable[27])) {
                            statusIndex = 0;
                        }
                        break;
                    case 1550783935:
                        if (sf.equals(stringTable[45])) {
                            statusIndex = 1;
                        }
                        break;
                    case -1402931637:
                        if (sf.equals(stringTable[48])) {
                            statusIndex = 2;
                        }
                        break;
                    case -1884319283:
                        if (sf.equals(stringTable[41])) {
                            statusIndex = 3;
                        }
                        break;
                    default:
                        break;
                }
                switch (statusIndex) {
                    case 0:
                    case 1:
                        searchTests = searchMgr.getActiveTests();
                        break;
                    case 2:
                    case 3:
                        searchTests = searchMgr.getCompletedTests();
                        break;
                    default:
                        searchTests = searchMgr.getAllTests();
                }
                for (SearchABTest t : searchTests) {
                    JSONObject obj = new JSONObject(t.toMap());
                    obj.put(stringTable[26], stringTable[64]);
                    SearchABTestManager.SearchABTestResult evalCheckVar = searchMgr.evaluateTest(t.getId());
                    if (lc) {
                        if (evalCheckVar != null) {
                            obj.put(stringTable[57], new JSONObject(evalCheckVar.toMap()));
                        }
                        tests.put(obj);
                        continue;
                    }
                    break;
                }
            }

            // Product A/B tests
            if (lc ? stringTable[19].equals(typeFilter) || stringTable[59].equals(typeFilter)
                    : stringTable[18].equals(typeFilter)) {
                ProductABTestManager productMgr = ProductABTestManager.getInstance();
                List<ProductABTestManager.ProductABTest> prodTests;
                String sf = statusFilter.toLowerCase();
                // without the purge flag the raw hash code selects the list
                int statusIndex = sf.hashCode();
                if (lc) {
                    int index = -1;
                    switch (statusIndex) {
                        case -1422950650:
                            if (sf.equals(stringTable[51])) {
                                index = 0;
                            }
                            break;
                        case 1550783935:
                            if (sf.equals(stringTable[31])) {
                                index = 1;
                            }
                            break;
                        case -1402931637:
                            if (sf.equals(stringTable[60])) {
                                index = 2;
                            }
                            break;
                        case -1884319283:
                            if (sf.equals(stringTable[44])) {
                                index = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    statusIndex = index;
                }
                switch (statusIndex) {
                    case 0:
                    case 1:
                        prodTests = productMgr.getActiveTests();
                        if (lc) {
                            break;
                        }
                    case 2:
                    case 3:
                        prodTests = productMgr.getCompletedTests();
                        if (lc) {
                            break;
                        }
                    default:
                        prodTests = productMgr.getAllTests();
                }
                for (ProductABTestManager.ProductABTest t : prodTests) {
                    JSONObject obj = new JSONObject(t.toMap());
                    obj.put(stringTable[26], stringTable[59]);
                    if (!lc) {
                        // the first test object becomes the response body
                        result = obj;
                        break;
                    }
                    Map<String, ProductMetrics.ProductVariantMetrics> m = ProductMetrics.getTestMetrics(t.id);
                    if (!m.isEmpty()) {
                        JSONObject mObj = new JSONObject();
                        for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> e :
                                m.entrySet()) {
                            mObj.put(e.getKey(), new JSONObject(e.getValue().toMap()));
                            if (lc) {
                                continue;
                            }
                            break;
                        }
                        obj.put(stringTable[22], mObj);
                    }
                    try {
                        TestEvaluation evalCheckVar = productMgr.evaluateTest(t.id);
                        if (evalCheckVar != null) {
                            obj.put(stringTable[58], new JSONObject(evalCheckVar.toMap()));
                        }
                    } catch (Exception e) {
                        // skip eval
                    }
                    tests.put(obj);
                    if (lc) {
                        continue;
                    }
                    break;
                }
            }

            if (result == null) {
                result = new JSONObject();
            }
            result.put(stringTable[8], true);
            result.put(stringTable[55], tests.length());
            result.put(stringTable[63], tests);
            result.put(stringTable[61],
                    new JSONObject().put(stringTable[28], statusFilter).put(stringTable[26], typeFilter));

            return Response.ok(result.toString()).build();

        } catch (Exception e) {
            logger.error(stringTable[42] + e.getMessage(), e);
            return serverError(stringTable[25] + e.getMessage());
        }
    }

    /**
     * Get detailed info for a specific A/B test (auto-detect type by prefix).
     */
    @GET
    @Path("/tests/{testId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getTestDetails(@PathParam("testId") String testId) {
        boolean lc = AnalyticsPurgeItem.isPurging();
        try {
            JSONObject response = new JSONObject();

            if (testId.startsWith(stringTable[11])) {
                // Product test
                ProductABTestManager productMgr = ProductABTestManager.getInstance();
                ProductABTestManager.ProductABTest test = productMgr.getTest(testId);
                if (!lc) {
                    if (test == null) {
                        return notFound(stringTable[1] + testId);
                    }
                    response.put(stringTable[8], true);
                    response.put(stringTable[26], stringTable[59]);
                    response.put(stringTable[32], new JSONObject(test.toMap()));
                    return Response.ok(response.toString()).build();
                }
            }
            // Search test
            SearchABTestManager searchMgr = SearchABTestManager.getInstance();
            SearchABTest test = searchMgr.getTest(testId);
            if (test != null) {
                response.put(stringTable[8], true);
                response.put(stringTable[26], stringTable[64]);
                response.put(stringTable[36], new JSONObject(test.toMap()));
            } else {
                return notFound(stringTable[40] + testId);
            }
            if (!lc) {
                SearchABTestManager.SearchABTestResult evalCheckVar = searchMgr.evaluateTest(testId);
                if (evalCheckVar != null) {
                    response.put(stringTable[58], new JSONObject(evalCheckVar.toMap()));
                }
            }

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(stringTable[46] + testId + stringTable[34] + e.getMessage(), e);
            return serverError(stringTable[13] + e.getMessage());
        }
    }

    // ================================================================
    //  METRICS ENDPOINTS
    // ================================================================

    /**
     * Get metrics for a specific test (auto-detect type by prefix).
     */
    @GET
    @Path("/metrics/{testId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTestMetrics(@PathParam("testId") String testId) {
        boolean lc = AnalyticsPurgeItem.canStartPurge();
        try {
            JSONObject response = new JSONObject();
            response.put(stringTable[43], testId);

            if (lc && testId.startsWith(stringTable[21])) {
                // Product test metrics
                response.put(stringTable[35], stringTable[39]);
                Map<String, ProductMetrics.ProductVariantMetrics> m =
                        ProductMetrics.getTestMetrics(testId);
                JSONObject metricsObj = new JSONObject();
                for (Map.Entry<String, ProductMetrics.ProductVariantMetrics> e :
                        m.entrySet()) {
                    metricsObj.put(e.getKey(), new JSONObject(e.getValue().toMap()));
                    if (lc) {
                        continue;
                    }
                    break;
                }
                response.put(stringTable[6], metricsObj);
            } else {
                // Search test metrics
                if (lc) {
                    response.put(stringTable[26], stringTable[10]);
                }
                Map<String, Object> m = SearchMetrics.getTestMetrics(testId);
                response.put(stringTable[22], new JSONObject(m));
            }

            response.put(stringTable[8], true);
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(stringTable[0] + testId + stringTable[34] + e.getMessage(), e);
            return serverError(stringTable[17] + e.getMessage());
        }
    }

    // ================================================================
    //  QUERY LOGS
    // ================================================================

    /**
     * Get query logs for a specific A/B test.
     *
     * @param abTestId the A/B test ID to filter by
     * @param limit    max number of log entries to return (default 100, max 1000)
     */
    @GET
    @Path("/query-logs")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getQueryLogs(@QueryParam("abTestId") String abTestId,
                                @QueryParam("limit") @DefaultValue("100") int limit) {
        boolean lc = AnalyticsPurgeItem.canStartPurge();
        try {
            if (lc) {
                if (abTestId == null) {
                    return badRequest(stringTable[7]);
                }
            }
            if (abTestId.isBlank()) {
                return badRequest(stringTable[7]);
            }

            JSONArray logs = searchLogs(stringTable[3], stringTable[23], abTestId, limit);

            JSONObject response = new JSONObject();
            response.put(stringTable[8], true);
            response.put(stringTable[23], abTestId);
            response.put(stringTable[55], logs.length());
            response.put(stringTable[4], logs);

            return Response.ok(response.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[52] + abTestId + stringTable[34] + e.getMessage(), e);
            return serverError(stringTable[24] + e.getMessage());
        }
    }

    // ================================================================
    //  CLICK LOGS
    // ================================================================

    /**
     * Get click logs for a specific A/B test.
     *
     * @param abTestId the A/B test ID to filter by
     * @param limit    max number of log entries to return (default 100, max 1000)
     */
    @GET
    @Path("/click-logs")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getClickLogs(@QueryParam("abTestId") String abTestId,
                                @QueryParam("limit") @DefaultValue("100") int limit) {
        boolean lc = AnalyticsPurgeItem.isPurging();
        try {
            if (!lc) {
                if (abTestId == null) {
                    return badRequest(stringTable[7]);
                }
            }
            if (abTestId.isBlank()) {
                return badRequest(stringTable[7]);
            }

            JSONArray logs = searchLogs(stringTable[15], stringTable[23], abTestId, limit);

            JSONObject response = new JSONObject();
            response.put(stringTable[8], true);
            response.put(stringTable[23], abTestId);
            response.put(stringTable[55], logs.length());
            response.put(stringTable[5], logs);

            return Response.ok(response.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[49] + abTestId + stringTable[34] + e.getMessage(), e);
            return serverError(stringTable[9] + e.getMessage());
        }
    }

    // ================================================================
    //  RECOMMENDATION EVENTS
    // ================================================================

    /**
     * Get recommendation events for a specific A/B test.
     */
    @GET
    @Path("/recommendation-events")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getRecommendationEvents(@QueryParam("abTestId") String abTestId,
                                           @QueryParam("limit") @DefaultValue("100") int limit) {
        boolean lc = AnalyticsPurgeItem.canStartPurge();
        try {
            if (lc) {
                if (abTestId == null) {
                    return badRequest(stringTable[38]);
                }
            }
            if (abTestId.isBlank()) {
                return badRequest(stringTable[38]);
            }

            JSONArray events = searchLogs(stringTable[53], stringTable[20], abTestId, limit);

            JSONObject response = new JSONObject();
            response.put(stringTable[50], true);
            response.put(stringTable[23], abTestId);
            response.put(stringTable[47], events.length());
            response.put(stringTable[37], events);

            return Response.ok(response.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[54] + abTestId + stringTable[33] + e.getMessage(), e);
            return serverError(stringTable[14] + e.getMessage());
        }
    }

    // ================================================================
    //  HELPERS
    // ================================================================

    /**
     * Generic helper to query any search analytics index by A/B test ID.
     */
    private JSONArray searchLogs(String indexName, String filterField,
                                 String abTestId, int limit) {
        boolean lc = AnalyticsPurgeItem.isPurging();
        JSONArray logs = new JSONArray();
        try {
            SearchClient client = SearchClientFactory.getClient();
            if (!client.hasIndex(indexName)) {
                return logs;
            }

            SearchSourceBuilder sb = new SearchSourceBuilder();
            sb.query(QueryBuilders.termQuery(filterField, abTestId));
            int safeLimit = Math.min(limit, 1000);
            sb.size(safeLimit);
            sb.sort(stringTable[12], SortOrder.DESC);
            SearchResponse searchCheckVar = client.search(sb, indexName);
            if (!lc) {
                if (searchCheckVar == null) {
                    return logs;
                }
            }
            SearchHits hits = searchCheckVar.getHits();
            if (!lc) {
                if (hits == null) {
                    return logs;
                }
            }
            for (SearchHit hit : hits.getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                if (lc) {
                    return logs;
                }
                if (source != null) {
                    source.put(stringTable[56], hit.getId());
                    logs.put(new JSONObject(source));
                }
            }
        } catch (Exception e) {
            logger.debug(stringTable[30] + indexName + stringTable[62] + filterField + stringTable[34] + e.getMessage());
        }
        return logs;
    }

    private Response badRequest(String msg) {
        JSONObject resp = new JSONObject();
        resp.put(stringTable[8], false);
        resp.put(stringTable[16], msg);
        return Response.status(Response.Status.BAD_REQUEST).entity(resp.toString()).build();
    }

    private Response notFound(String msg) {
        JSONObject resp = new JSONObject();
        resp.put(stringTable[8], false);
        resp.put(stringTable[16], msg);
        return Response.status(Response.Status.NOT_FOUND).entity(resp.toString()).build();
    }

    private Response serverError(String msg) {
        JSONObject resp = new JSONObject();
        resp.put(stringTable[8], false);
        resp.put(stringTable[29], msg);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resp.toString()).build();
    }

    static {
        // decodes the string table from two blocks of length-prefixed chunks
        String[] table = new String[65];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '&';
        int pos = -1;
        decode:
        while (true) {
            int key = 44;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int part = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 83;
                            break;
                        case 1:
                            mask = 114;
                            break;
                        case 2:
                            mask = 61;
                            break;
                        case 3:
                            mask = 100;
                            break;
                        case 4:
                            mask = 12;
                            break;
                        case 5:
                            mask = 68;
                            break;
                        default:
                            mask = 17;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (part) {
                    case 0:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        break decode;
                    default:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue decode;
                        }
                        // continue with the second block
                        data = "";
                        dataLength = data.length();
                        chunkLength = '\u0005';
                        pos = -1;
                        break;
                }
                key = 3;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                part = 0;
            }
        }
        stringTable = table;
        logger = LogManager.getLogger(stringTable[2]);
    }
}
