package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.ecommerce.abtest.ProductMetrics;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ProductABTestUIServices - REST endpoints for Product A/B test metrics.
 *
 * Endpoints:
 *   GET  /v1/product/abtest/metrics              -> all tests all variants
 *   GET  /v1/product/abtest/metrics/{testId}     -> single test metrics
 *   GET  /v1/product/abtest/events/recent        -> recent events
 */
@Path("/v1/product/abtest")
@Produces(MediaType.APPLICATION_JSON)
public class ProductABTestUIServices {

    private static final SBLogger logger;
    private static final String[] strings;

    // Decodes the string table used throughout this class.
    static {
        String[] decoded = new String[32];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 50;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 73;
            secondPart = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[26]);
    }

    /**
     * GET /v1/product/abtest/metrics
     * Returns the metrics of every registered A/B test.
     */
    @GET
    @Path("/metrics")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getAllMetrics() {
        try {
            java.util.Map<String, java.util.Map<String, ProductMetrics.ProductVariantMetrics>> allMetrics =
                    ProductMetrics.getAllMetrics();

            JSONObject response = new JSONObject();
            response.put(strings[5], true);
            response.put(strings[6], new JSONObject(allMetrics));
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(strings[14] + e.getMessage(), e);
            return errorResponse(strings[22] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/metrics/{testId}
     * Returns the metrics of a specific test per variant.
     */
    @GET
    @Path("/metrics/{testId}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTestMetrics(@PathParam("testId") String testId) {
        try {
            java.util.Map<String, ProductMetrics.ProductVariantMetrics> metrics =
                    ProductMetrics.getTestMetrics(testId);

            JSONObject variantJson = new JSONObject();
            for (java.util.Map.Entry<String, ProductMetrics.ProductVariantMetrics> entry : metrics.entrySet()) {
                variantJson.put(entry.getKey(), new JSONObject(entry.getValue().toMap()));
            }

            // Ensure both variants are present even if no events yet
            if (!variantJson.has(strings[28])) {
                variantJson.put(strings[15],
                        buildPlaceholderMetrics(testId, strings[15]));
            }
            if (!variantJson.has(strings[24])) {
                variantJson.put(strings[0],
                        buildPlaceholderMetrics(testId, strings[0]));
            }

            JSONObject response = new JSONObject();
            response.put(strings[5], true);
            response.put(strings[31], testId);
            response.put(strings[8], variantJson);
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(strings[21] + e.getMessage(), e);
            return errorResponse(strings[25] + e.getMessage());
        }
    }

    /**
     * GET /v1/product/abtest/events/recent
     * Returns the last N recorded events.
     * Query params: limit (default 50)
     */
    @GET
    @Path("/events/recent")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getRecentEvents(@QueryParam("limit") @DefaultValue("50") int limit) {
        try {
            java.util.List<ProductMetrics.ProductEvent> events = ProductMetrics.getRecentEvents(limit);

            JSONArray eventsArray = new JSONArray();
            for (ProductMetrics.ProductEvent event : events) {
                eventsArray.put(new JSONObject(event.toMap()));
            }

            JSONObject response = new JSONObject();
            response.put(strings[3], true);
            response.put(strings[4], eventsArray);
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(strings[2] + e.getMessage(), e);
            return errorResponse(strings[9] + e.getMessage());
        }
    }

    // =========================================================================
    // PRIVATE HELPERS
    // =========================================================================

    private JSONObject buildPlaceholderMetrics(String testId, String variant) {
        JSONObject p = new JSONObject();
        p.put(strings[7], testId);
        p.put(strings[0], variant);
        p.put(strings[18], new JSONObject()
                .put(strings[17], 0)
                .put(strings[16], 0)
                .put(strings[27], 0)
                .put(strings[20], 0)
                .put(strings[29], 0)
                .put(strings[10], 0.0));
        p.put(strings[11], new JSONObject()
                .put(strings[23], 0.0)
                .put(strings[1], 0.0)
                .put(strings[12], 0.0)
                .put(strings[13], 0.0)
                .put(strings[19], 0.0));
        return p;
    }

    private Response errorResponse(String message) {
        return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(new JSONObject().put(strings[30], message).toString())
                .build();
    }
}
