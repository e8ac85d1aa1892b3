package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.ecommerce.customer.ECommerceCredentialsStore;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.DateTimeUtils;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * REST API for managing Shopify store credentials per e-commerce collection.
 * <p>
 * Endpoints:
 * <ul>
 *   <li>GET    /v1/collection/shopify/{colId}               — Get Shopify credentials</li>
 *   <li>PUT    /v1/collection/shopify/{colId}               — Save Shopify credentials</li>
 *   <li>DELETE /v1/collection/shopify/{colId}               — Remove Shopify credentials</li>
 *   <li>POST   /v1/collection/shopify/{colId}/test          — Test connection to Shopify</li>
 *   <li>POST   /v1/collection/shopify/{colId}/sync          — Trigger full catalog sync</li>
 *   <li>POST   /v1/collection/shopify/{colId}/register-webhooks — Register Shopify webhooks</li>
 * </ul>
 * </p>
 *
 * @see ShopifyCredentials
 * @see ECommerceCredentialsStore
 */
@Path("/v1/collection/shopify")
public class ShopifyCredentialsServices {

    private SBLogger logger = LogManager.getLogger(strings[68]);

    // ==================== GET CREDENTIALS ====================

    /**
     * Get stored Shopify credentials for a collection.
     *
     * @param colId
     *            the collection ID
     * @return JSONObject with credential details (access token masked)
     */
    @GET
    @Path("/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getShopifyCredentials(@PathParam("colId") int colId) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[28], 40010);
            json.put(strings[12], notFoundMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], invalidTypeMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        ShopifyCredentials credentials = ShopifyCredentials
                .fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));

        if (credentials == null) {
            credentials = new ShopifyCredentials();
        }

        json.put(successKey, true);
        json.put(strings[75], colId);
        json.put(strings[11], col.getName());
        json.put(strings[62], credentials.getStoreDomain() != null ? credentials.getStoreDomain() : "");
        json.put(strings[23], maskSecret(credentials.getAccessToken()));
        json.put(strings[5], credentials.getApiVersion());
        json.put(strings[58], maskSecret(credentials.getWebhookSecret()));
        json.put(strings[81], credentials.isEnabled());
        json.put(strings[92], credentials.getLastSync() != null ? credentials.getLastSync() : "");
        json.put(strings[38], credentials.getSyncStatus() != null ? credentials.getSyncStatus() : strings[18]);
        json.put(strings[0], credentials.isValid());

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    // ==================== SAVE CREDENTIALS ====================

    /**
     * Save or update Shopify credentials for a collection.
     *
     * @param colId
     *            the collection ID
     * @param credentials
     *            the Shopify credentials to save
     * @return JSONObject with success/error status
     */
    @PUT
    @Path("/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateShopifyCredentials(@PathParam("colId") int colId, ShopifyCredentials credentials) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[28], 40010);
            json.put(strings[12], notFoundMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], invalidTypeMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        // Validate required fields
        if (credentials.getStoreDomain() == null || credentials.getStoreDomain().trim().isEmpty()) {
            json.put(strings[28], 40030);
            json.put(strings[12], strings[91]);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        if (credentials.getAccessToken() == null || credentials.getAccessToken().trim().isEmpty()) {
            json.put(strings[28], 40031);
            json.put(strings[12], strings[16]);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        try {
            // Merge with existing credentials: preserve masked fields (access_token, webhook_secret)
            // when the frontend sends back the masked values it received from GET
            ShopifyCredentials existing = ShopifyCredentials
                    .fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));
            if (existing != null) {
                if (isMasked(credentials.getAccessToken()) && existing.getAccessToken() != null) {
                    credentials.setAccessToken(existing.getAccessToken());
                }
                if (isMasked(credentials.getWebhookSecret()) && existing.getWebhookSecret() != null) {
                    credentials.setWebhookSecret(existing.getWebhookSecret());
                }
            }

            // Save to collection store
            ConfigFile.setCollectionShopifyCredentials(colId, credentials.toProperties());

            // Invalidate cached credentials so the next load picks up the new values
            ECommerceCredentialsStore.getInstance().invalidateShopifyCredentials(colId);

            logger.info(strings[34] + colId + strings[76] + col.getName() + "");

            json.put(successKey, true);
            json.put(strings[73], colId);
            json.put(strings[37], col.getName());
            json.put(strings[12], strings[10]);
            json.put(strings[89], true);
            json.put(strings[1], credentials.getApiBaseUrl());

            return Response.status(Response.Status.OK).entity(json.toString()).build();

        } catch (Exception e) {
            logger.error(strings[6] + colId + strings[90] + e.getMessage(), e);

            json.put(successKey, false);
            json.put(strings[28], 50000);
            json.put(strings[12], strings[54] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
        }
    }

    // ==================== DELETE CREDENTIALS ====================

    /**
     * Remove all Shopify credentials for a collection.
     *
     * @param colId
     *            the collection ID
     * @return JSONObject with success/error status
     */
    @DELETE
    @Path("/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response removeShopifyCredentials(@PathParam("colId") int colId) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[28], 40010);
            json.put(strings[12], notFoundMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], invalidTypeMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        try {
            // Clear all Shopify credentials from collection store
            ConfigFile.clearCollectionShopifyCredentials(colId);

            // Invalidate cached credentials so services stop using stale data
            ECommerceCredentialsStore.getInstance().invalidateShopifyCredentials(colId);

            logger.info(strings[48] + colId + strings[56] + col.getName() + "");

            json.put(successKey, true);
            json.put(strings[75], colId);
            json.put(strings[11], col.getName());
            json.put(strings[12], strings[46]);

            return Response.status(Response.Status.OK).entity(json.toString()).build();

        } catch (Exception e) {
            logger.error(strings[24] + colId + strings[90] + e.getMessage(), e);

            json.put(successKey, false);
            json.put(strings[28], 50000);
            json.put(strings[12], strings[66] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
        }
    }

    // ==================== TEST CONNECTION ====================

    /**
     * Test the connection to the configured Shopify store.
     *
     * @param colId
     *            the collection ID
     * @return JSONObject with test results
     */
    @POST
    @Path("/{colId}/test")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response testConnection(@PathParam("colId") int colId) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[28], 40010);
            json.put(strings[12], notFoundMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], invalidTypeMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        // Get credentials from store
        ShopifyCredentials credentials = ShopifyCredentials
                .fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));
        if (credentials == null || !credentials.isValid()) {
            json.put(successKey, false);
            json.put(strings[28], 40040);
            json.put(strings[12], strings[60]);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        try {
            ShopifyApiClient client = new ShopifyApiClient(credentials);
            JSONObject shop = client.getShopInfo();

            if (shop != null && shop.has(strings[47])) {
                JSONObject shopObj = shop.getJSONObject(strings[84]);

                json.put(successKey, true);
                json.put(strings[12], strings[53]);
                json.put(strings[44], shopObj.optString(strings[72], ""));
                json.put(strings[41], shopObj.optString(strings[36], ""));
                json.put(strings[64], shopObj.optString(strings[78], ""));
                json.put(strings[2], shopObj.optInt(strings[14], 0));

            } else {
                json.put(successKey, false);
                json.put(strings[12], strings[25]);
            }

        } catch (Exception e) {
            logger.error(strings[86] + colId + strings[90] + e.getMessage(), e);

            json.put(successKey, false);
            json.put(strings[28], 50000);
            json.put(strings[12], strings[27] + e.getMessage());
        }

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    // ==================== TRIGGER SYNC ====================

    /**
     * Trigger a full catalog synchronization from Shopify to DalteRia.
     *
     * @param colId
     *            the collection ID
     * @return JSONObject with sync results
     */
    @POST
    @Path("/{colId}/sync")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response triggerSync(@PathParam("colId") int colId) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[28], 40010);
            json.put(strings[12], notFoundMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], invalidTypeMessage);
            json.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        // Get credentials from store
        ShopifyCredentials credentials = ShopifyCredentials
                .fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));
        if (credentials == null || !credentials.isValid()) {
            json.put(successKey, false);
            json.put(strings[28], 40040);
            json.put(strings[12], strings[60]);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        try {
            ConfigFile.setCollectionShopifySetting(colId, strings[52], strings[70]);

            ShopifyApiClient client = new ShopifyApiClient(credentials);
            int indexed = client.syncAllProducts(colId, col);

            // Store the sync timestamp
            String syncTime = DateTimeUtils.nowUtcString();
            ConfigFile.setCollectionShopifySetting(colId, strings[82], syncTime);
            ConfigFile.setCollectionShopifySetting(colId, strings[8], strings[83]);

            logger.info(strings[45] + colId
                    + strings[90] + indexed + strings[55]);

            json.put(successKey, true);
            json.put(strings[12], strings[22]);
            json.put(strings[61], indexed);
            json.put(strings[71], syncTime);

        } catch (Exception e) {
            logger.error(strings[67] + colId + strings[90] + e.getMessage(), e);

            ConfigFile.setCollectionShopifySetting(colId, strings[8], strings[17] + e.getMessage());

            json.put(successKey, false);
            json.put(strings[28], 50000);
            json.put(strings[12], strings[39] + e.getMessage());
        }

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    // ==================== REGISTER WEBHOOKS ====================

    /**
     * Register Shopify webhooks with the store for real-time sync.
     *
     * @param colId
     *            the collection ID
     * @param request
     *            JSON body with "callback_url" field
     * @return JSONObject with registration results
     */
    @POST
    @Path("/{colId}/register-webhooks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response registerWebhooks(@PathParam("colId") int colId, WebhookRegistrationRequest request) {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        // Validate collection exists
        if (!manager.isCollectionExist(colId)) {
            json.put(strings[74], 40010);
            json.put(strings[42], strings[4]);
            json.put(strings[19], false);
            return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
        }
        Collection col = manager.getCollection(colId);

        // Validate e-commerce collection type
        if (col.getCollectionType() != 226) {
            json.put(strings[28], 40020);
            json.put(strings[12], strings[43]);
            json.put(strings[63], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        // Get credentials from store
        ShopifyCredentials credentials = ShopifyCredentials
                .fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));
        if (credentials == null || !credentials.isValid()) {
            json.put(strings[63], false);
            json.put(strings[28], 40040);
            json.put(strings[12], strings[20]);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        // Validate callback URL
        if (request == null || request.getCallbackUrl() == null
                || request.getCallbackUrl().trim().isEmpty()) {
            json.put(strings[63], false);
            json.put(strings[28], 40050);
            json.put(strings[12], strings[31]);
            return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
        }

        try {
            ShopifyApiClient client = new ShopifyApiClient(credentials);
            int registered = 0;
            String[] topics = { strings[87], strings[85], strings[15],
                                strings[32], strings[13], strings[80], strings[29] };
            StringBuilder errors = new StringBuilder();

            for (String topic : topics) {
                try {
                    // Build the callback URL for this topic
                    String callbackUrl = request.getCallbackUrl() + strings[65]
                            + colId + strings[93] + topic.replace("", "");
                    
                    client.registerWebhook(topic, callbackUrl);
                    registered++;
                    
                    // Log the exact URL for debugging
                    logger.info(strings[40] + topic 
                            + strings[49] + callbackUrl);
                } catch (Exception e) {
                    // Collect failures for the response
                    errors.append(topic).append(strings[21]).append(e.getMessage()).append(strings[88]);
                }
            }

            ConfigFile.setCollectionShopifySetting(colId, strings[33], strings[77]);

            json.put(strings[63], registered > 0);
            json.put(strings[3], registered);
            json.put(strings[12], registered + strings[35] + topics.length 
                    + strings[51]);
            if (errors.length() > 0) {
                json.put(strings[26], errors.toString());
            }

        } catch (Exception e) {
            logger.error(strings[79] + colId + strings[90] + e.getMessage(), e);
            json.put(strings[63], false);
            json.put(strings[28], 50000);
            json.put(strings[12], strings[59] + e.getMessage());
        }

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    // ==================== HELPER METHODS ====================

    /**
     * Mask a secret value for display (show first and last 4 characters).
     * Values shorter than 8 characters are replaced entirely.
     *
     * @param value
     *            the secret value to mask
     * @return the masked value, or an empty string for null
     */
    private String maskSecret(String value) {
        if (value == null) return "";
        if (value.length() < 8) return strings[9];
        return value.substring(0, 4) + strings[50] + value.substring(value.length() - 4);
    }

    /**
     * Check if a value appears to be masked.
     * Masked values should not be saved — the existing value should be preserved.
     *
     * @param value
     *            the value to check
     * @return true if the value appears to be masked
     */
    private boolean isMasked(String value) {
        if (value == null) return false;
        return value.contains(strings[30]) || value.matches(strings[69]);
    }

    // ------------------------------------------------------------------
    // String table, decoded from two packed blocks of length-prefixed,
    // XOR-encoded chunks
    // ------------------------------------------------------------------
    private static final String[] strings;
    static {
        String[] table = new String[94];
        int idx = unpack("", 10, 96, table, 0);
        unpack("", 9, 127, table, idx);
        strings = table;
        notFoundMessage = strings[7];
        invalidTypeMessage = strings[57];
        successKey = strings[63];
    }

    private static final String notFoundMessage;
    private static final String invalidTypeMessage;
    private static final String successKey;

    private static int unpack(String packed, int chunkLength, int mask, String[] table, int idx) {
        int length = packed.length();
        int pos = -1;
        while (true) {
            pos++;
            char[] data = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < data.length; i++) {
                int keyIdx = i % 7;
                data[i] = (char)(data[i] ^ (mask ^ (keyIdx == 0 ? 117 : keyIdx == 1 ? 83 : keyIdx == 2 ? 56 : keyIdx == 3 ? 31 : keyIdx == 4 ? 122 : keyIdx == 5 ? 126 : 59)));
            }
            table[idx++] = new String(data).intern();
            pos += chunkLength;
            if (pos >= length) {
                return idx;
            }
            // Next chunk length is stored as a single char before the chunk
            chunkLength = packed.charAt(pos);
        }
    }

    /**
     * Request object for Shopify webhook registration.
     */
    public static class WebhookRegistrationRequest {

        @JsonProperty("callback_url")
        private String callbackUrl;

        /**
         * Get the callback URL for webhook registration.
         *
         * @return callback URL
         */
        public String getCallbackUrl() {
            return callbackUrl;
        }

        /**
         * Set the callback URL for webhook registration.
         *
         * @param callbackUrl
         *            callback URL
         */
        public void setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }
    }
}
