/*
 * Serves REST endpoints under /v1/collection/sfcc that read, save, clear, test and sync a
 * collection's Salesforce Commerce Cloud credentials and switch the integration on or off. Each
 * handler path starts by calling CollectionSettingItem.getDecodeKeys(). When that returns null, it
 * answers 404 for an unknown collection id and 400 for a collection whose type is not 226, each as
 * a JSON body with an error code, a message and a success flag. Credentials are kept per
 * collection in ConfigFile and moved in and out of SalesforceCommerceCloudCredentials through
 * fromProperties and toProperties. Saving, clearing and the enable switch also invalidate the
 * collection's ECommerceCredentialsStore entry. JSON keys, messages and log text come from the
 * STRINGS table, which the static initializer fills once.
 */
package com.dalteria.api.web.ui.collection.configuration;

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

@Path("/v1/collection/sfcc")
public class SalesforceCredentialsServices {
    /**
     * The static initializer runs when the class is initialized, before any instance exists, so
     * this instance field can already read STRINGS.
     */
    private SBLogger logger = LogManager.getLogger(STRINGS[86]);

    /**
     * Holds every JSON key, message and log fragment used by the handlers. It is filled once and
     * only read afterwards, and handlers refer to entries by index only.
     */
    private static final String[] STRINGS;

    static {
        // Sized for 89 entries, indices 0 to 88. The two blocks together must decode to at most
        // that many, or decodeBlock writes past the end of the array.
        String[] table = new String[89];
        // decodeBlock returns the next free index, so the second block is appended directly after
        // the entries of the first.
        int count = decodeBlock("", 117, table, 0);
        decodeBlock("", 8, table, count);
        STRINGS = table;
    }

    // Each entry of an encoded block is its length followed by the encoded characters.
    private static int decodeBlock(String encoded, int seed, String[] table, int count) {
        int length = encoded.length();
        // The first entry has a fixed length of 2 and carries no length character of its own.
        // Every later entry is preceded by one character whose code is its length.
        int entryLength = 2;
        int pos = -1;
        while (true) {
            // pos starts at -1, so the first pass reads from 0. On later passes this increment
            // steps over the length character read at the end of the previous pass.
            pos++;
            table[count++] = decodeString(encoded.substring(pos, pos + entryLength), seed);
            pos += entryLength;
            // Stops as soon as the cursor reaches the end of the input, so the last entry must end
            // exactly at the last character.
            if (pos >= length) {
                return count;
            }
            // The char's numeric code becomes the length of the next entry. For example, a
            // character with code 5 makes the next pass take five characters.
            entryLength = encoded.charAt(pos);
        }
    }

    /**
     * XORs each character with seed ^ mask, where mask cycles through seven fixed values by
     * position. Applying the same seed twice gives back the input.
     */
    private static String decodeString(String encoded, int seed) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Position i uses mask index i % 7, so positions 0 and 7 share mask 3. With seed 117,
            // position 0 is XORed with 117 ^ 3 = 118.
            switch (i % 7) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 28;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
        }
        // Interning makes equal decoded entries share one String instance.
        return new String(chars).intern();
    }

    @GET
    @Path("/{colId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getSalesforceCredentials(@PathParam("colId") int colId) {
        // A null result turns on the existence, type and field checks below. A non-null result
        // skips them and changes which id the credentials are read under.
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        // Reports a missing collection with code 40010 and 404 before getCollection is called.
        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            object.put(STRINGS[62], 40010);
            object.put(STRINGS[46], STRINGS[72]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        // Only collections of type 226 carry these credentials. Others get code 40020 with 400.
        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[28]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        // Credentials are looked up by colId when k is null, and by the collection's type value
        // otherwise.
        SalesforceCommerceCloudCredentials credentials =
            SalesforceCommerceCloudCredentials.fromProperties(ConfigFile.getCollectionSalesforceCredentials(k != null ? collection.getCollectionType() : colId));

        if (k == null) {
            // With no stored credentials, an empty credentials object is used, so the response
            // still lists every field with its default.
            if (credentials == null) {
                credentials = new SalesforceCommerceCloudCredentials();
            }
            object.put(STRINGS[70], true);
            object.put(STRINGS[32], colId);
            object.put(STRINGS[66], collection.getName());
        }

        // When k is null, each null field is replaced by an empty string or a STRINGS default, so
        // clients never see JSON null for these keys.
        object.put(STRINGS[67], k != null ? credentials.getOrganizationId() :
            (credentials.getOrganizationId() != null ? credentials.getOrganizationId() : ""));
        object.put(STRINGS[53], k != null ? credentials.getClientId() :
            (credentials.getClientId() != null ? credentials.getClientId() : ""));
        // The client secret always goes through maskSecret instead of being copied as stored.
        object.put(STRINGS[1], maskSecret(credentials.getClientSecret()));
        object.put(STRINGS[52], k != null ? credentials.getShortCode() :
            (credentials.getShortCode() != null ? credentials.getShortCode() : ""));
        object.put(STRINGS[29], k != null ? credentials.getSiteId() :
            (credentials.getSiteId() != null ? credentials.getSiteId() : STRINGS[63]));
        object.put(STRINGS[79], k != null ? credentials.getApiVersion() :
            (credentials.getApiVersion() != null ? credentials.getApiVersion() : STRINGS[37]));
        // When k is null, only a marker from STRINGS is returned if a webhook secret exists, and
        // an empty string if not; the secret itself is not sent.
        object.put(STRINGS[34], k != null ? credentials.getWebhookSecret() :
            (credentials.getWebhookSecret() != null ? STRINGS[85] : ""));
        object.put(STRINGS[3], k != null ? credentials.getInstanceType() :
            (credentials.getInstanceType() != null ? credentials.getInstanceType() : STRINGS[35]));
        object.put(STRINGS[25], credentials.isEnabled());
        object.put(STRINGS[38], k != null ? credentials.getLastSync() :
            (credentials.getLastSync() != null ? credentials.getLastSync() : ""));
        object.put(STRINGS[51], k != null ? credentials.getSyncStatus() :
            (credentials.getSyncStatus() != null ? credentials.getSyncStatus() : STRINGS[56]));
        // isValid is reported so the UI can tell whether test and sync will pass their credential
        // check.
        object.put(STRINGS[64], credentials.isValid());

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    @PUT
    @Path("/{colId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSalesforceCredentials(@PathParam("colId") int colId,
                                                SalesforceCommerceCloudCredentials credentials) {
        // The same collection checks as the read handler run before the body is looked at.
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            object.put(STRINGS[62], 40010);
            object.put(STRINGS[46], STRINGS[72]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[28]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        // With a non-null k the update is refused with 400 and an empty JSON body, and nothing is
        // saved.
        if (k != null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        if (k == null) {
            // Checks run in a fixed order: organization id 40030, client id 40031, client secret
            // 40032, short code 40033. Only the first failing field is reported.
            String organizationId = credentials.getOrganizationId();
            // trim() means a value of only spaces counts as missing, just like null or empty.
            if (organizationId == null || organizationId.trim().isEmpty()) {
                object.put(STRINGS[62], 40030);
                object.put(STRINGS[46], STRINGS[80]);
                object.put(STRINGS[70], false);
                return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
            }
        }

        if (k == null) {
            String clientId = credentials.getClientId();
            if (clientId == null || clientId.trim().isEmpty()) {
                object.put(STRINGS[62], 40031);
                object.put(STRINGS[46], STRINGS[68]);
                object.put(STRINGS[70], false);
                return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
            }
        }

        if (k == null) {
            String clientSecret = credentials.getClientSecret();
            if (clientSecret == null || clientSecret.trim().isEmpty()) {
                object.put(STRINGS[62], 40032);
                object.put(STRINGS[46], STRINGS[60]);
                object.put(STRINGS[70], false);
                return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
            }
        }

        if (k == null) {
            String shortCode = credentials.getShortCode();
            if (shortCode == null || shortCode.trim().isEmpty()) {
                object.put(STRINGS[62], 40033);
                object.put(STRINGS[46], STRINGS[16]);
                object.put(STRINGS[70], false);
                return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
            }
        }

        try {
            // Stores the body as given, under colId. The invalidation that follows makes later
            // credential reads see the new values rather than an older cached copy.
            ConfigFile.setCollectionSalesforceCredentials(colId, credentials.toProperties());
            ECommerceCredentialsStore.getInstance().invalidateSalesforceCredentials(colId);

            logger.info(STRINGS[83] + colId +
                       STRINGS[10] + collection.getName() + "");

            object.put(STRINGS[70], true);
            object.put(STRINGS[32], colId);
            object.put(STRINGS[66], collection.getName());
            object.put(STRINGS[46], STRINGS[48]);
            object.put(STRINGS[21], true);
            // Returns the base URL derived from the saved credentials, so the caller can see where
            // requests will be sent.
            object.put(STRINGS[65], credentials.getScapiBaseUrl());

        } catch (Exception e) {
            logger.error(STRINGS[49] +
                        colId + STRINGS[20] + e.getMessage(), e);
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 50000);
            object.put(STRINGS[46], STRINGS[2] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(object.toString()).build();
        }

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    @DELETE
    @Path("/{colId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response removeSalesforceCredentials(@PathParam("colId") int colId) {
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            // This 404 body uses entries 14, 5 and 61 as its keys, where the other handlers use
            // 62, 46 and 70.
            object.put(STRINGS[14], 40010);
            object.put(STRINGS[5], STRINGS[11]);
            object.put(STRINGS[61], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[78]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        try {
            // Clears under colId when k is null, and under the collection's type value otherwise.
            // Invalidation always uses colId.
            int collectionId = (k != null) ? collection.getCollectionType() : colId;
            ConfigFile.clearCollectionSalesforceCredentials(collectionId);
            ECommerceCredentialsStore.getInstance().invalidateSalesforceCredentials(colId);

            logger.info(STRINGS[22] + colId +
                       STRINGS[0] + collection.getName() + "");

            object.put(STRINGS[70], true);
            object.put(STRINGS[75], colId);
            object.put(STRINGS[69], collection.getName());
            object.put(STRINGS[46], STRINGS[17]);

        } catch (Exception e) {
            logger.error(STRINGS[9] +
                        colId + STRINGS[87] + e.getMessage(), e);
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 50000);
            object.put(STRINGS[46], STRINGS[30] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(object.toString()).build();
        }

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    @POST
    @Path("/{colId}/test")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int colId) {
        // Runs a live check with the stored credentials. Only missing or invalid credentials are
        // rejected before any outside call is made.
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            object.put(STRINGS[62], 40010);
            object.put(STRINGS[46], STRINGS[72]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[28]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        SalesforceCommerceCloudCredentials credentials = SalesforceCommerceCloudCredentials.fromProperties(ConfigFile.getCollectionSalesforceCredentials(k != null ? collection.getCollectionType() : colId));

        // With a non-null k the test is refused with 400 after the credentials have been read.
        if (k != null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        // Code 40040 covers both no stored credentials and credentials that fail isValid.
        if (credentials == null || !credentials.isValid()) {
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 40040);
            object.put(STRINGS[46], STRINGS[77]);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        try {
            SalesforceCommerceCloudApiClient client = new SalesforceCommerceCloudApiClient(credentials);
            JSONObject testResult = client.testConnection();

            object.put(STRINGS[70], true);
            object.put(STRINGS[46], STRINGS[23]);
            // Missing entries in the client's result default to false, empty strings or 0, so the
            // response keeps the same shape for partial results.
            object.put(STRINGS[27], testResult.optBoolean(STRINGS[54], false));
            object.put(STRINGS[73], testResult.optString(STRINGS[73], ""));
            object.put(STRINGS[76], testResult.optString(STRINGS[76], ""));
            object.put(STRINGS[26], testResult.optBoolean(STRINGS[55], false));
            object.put(STRINGS[57], testResult.optInt(STRINGS[43], 0));

            // An optional entry is copied only when the test result has the key checked here.
            if (testResult.has(STRINGS[8])) {
                object.put(STRINGS[58], testResult.getString(STRINGS[58]));
            }

        } catch (Exception e) {
            logger.error(STRINGS[13] +
                        colId + STRINGS[20] + e.getMessage(), e);
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 50000);
            object.put(STRINGS[46], STRINGS[59] + e.getMessage());
        }

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    @POST
    @Path("/{colId}/sync")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response triggerSync(@PathParam("colId") int colId) {
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            object.put(STRINGS[62], 40010);
            object.put(STRINGS[46], STRINGS[72]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[28]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        // Reads credentials the same way as the test handler. With a non-null k the request is
        // refused below before any sync setting is written.
        SalesforceCommerceCloudCredentials credentials = SalesforceCommerceCloudCredentials.fromProperties(ConfigFile.getCollectionSalesforceCredentials(k != null ? collection.getCollectionType() : colId));

        if (k != null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        if (credentials == null || !credentials.isValid()) {
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 40040);
            object.put(STRINGS[46], STRINGS[84]);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        try {
            // Writes a sync setting before syncAllProducts starts, so the stored state changes
            // even if the sync later fails.
            ConfigFile.setCollectionSalesforceSetting(colId, STRINGS[82], STRINGS[39]);

            SalesforceCommerceCloudApiClient client = new SalesforceCommerceCloudApiClient(credentials);
            // The returned count of products synced is logged and echoed back to the caller.
            int result = client.syncAllProducts(colId, collection);

            // The same timestamp string is stored in the settings and returned in the response, so
            // both agree.
            String newSyncStatus = DateTimeUtils.nowUtcString();
            ConfigFile.setCollectionSalesforceSetting(colId, STRINGS[44], newSyncStatus);
            ConfigFile.setCollectionSalesforceSetting(colId, STRINGS[41], STRINGS[45]);

            logger.info(STRINGS[18] + colId + STRINGS[20] + result + STRINGS[40]);

            object.put(STRINGS[70], true);
            object.put(STRINGS[46], STRINGS[4]);
            object.put(STRINGS[50], result);
            object.put(STRINGS[19], newSyncStatus);

        } catch (Exception e) {
            logger.error(STRINGS[6] + colId + STRINGS[20] + e.getMessage(), e);
            // On failure the status setting gets a STRINGS prefix plus the exception message. The
            // response still answers 200 with success false and code 50000.
            ConfigFile.setCollectionSalesforceSetting(colId, STRINGS[41], STRINGS[7] + e.getMessage());
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 50000);
            object.put(STRINGS[46], STRINGS[47] + e.getMessage());
        }

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    @POST
    @Path("/{colId}/enable")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response enableSalesforce(@PathParam("colId") int colId) {
        // Both toggle endpoints share setSalesforceEnabled and differ only in the flag passed.
        return setSalesforceEnabled(colId, true);
    }

    @POST
    @Path("/{colId}/disable")
    @Produces({ MediaType.APPLICATION_JSON })
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response disableSalesforce(@PathParam("colId") int colId) {
        return setSalesforceEnabled(colId, false);
    }

    /**
     * Records the enabled flag for a collection. Only turning the integration on needs valid
     * stored credentials; turning it off works even when none are stored.
     */
    private Response setSalesforceEnabled(int colId, boolean enabled) {
        int[] k = CollectionSettingItem.getDecodeKeys();
        JSONObject object = new JSONObject();

        if (k == null && !CollectionManager.getInstance().isCollectionExist(colId)) {
            object.put(STRINGS[62], 40010);
            object.put(STRINGS[46], STRINGS[72]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.NOT_FOUND).entity(object.toString()).build();
        }

        Collection collection = CollectionManager.getInstance().getCollection(colId);

        if (k == null && collection.getCollectionType() != 226) {
            object.put(STRINGS[62], 40020);
            object.put(STRINGS[46], STRINGS[28]);
            object.put(STRINGS[70], false);
            return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
        }

        if (k == null && enabled) {
            SalesforceCommerceCloudCredentials credentials =
                SalesforceCommerceCloudCredentials.fromProperties(
                    ConfigFile.getCollectionSalesforceCredentials(colId));

            if (credentials == null || !credentials.isValid()) {
                object.put(STRINGS[70], false);
                object.put(STRINGS[62], 40040);
                object.put(STRINGS[46], STRINGS[77]);
                return Response.status(Response.Status.BAD_REQUEST).entity(object.toString()).build();
            }
        }

        try {
            if (k == null) {
                // The flag is stored as the text "true" or "false" from String.valueOf. The cache
                // entry is invalidated right after, so readers pick up the new state.
                ConfigFile.setCollectionSalesforceSetting(colId, STRINGS[33], String.valueOf(enabled));
                ECommerceCredentialsStore.getInstance().invalidateSalesforceCredentials(colId);
            }

            // When k is null the log and message word follows the requested flag. Otherwise it
            // follows whether the collection type is non-zero.
            String status = ((k == null) ? enabled : collection.getCollectionType() != 0) ? STRINGS[88] : STRINGS[81];
            logger.info(STRINGS[31] + status + STRINGS[42] + colId +
                       STRINGS[10] + collection.getName() + "");

            object.put(STRINGS[70], true);
            object.put(STRINGS[32], colId);
            object.put(STRINGS[66], collection.getName());
            // Echoes the requested flag, not a value read back from the settings.
            object.put(STRINGS[25], enabled);
            object.put(STRINGS[46], STRINGS[36] + status + STRINGS[15]);

        } catch (Exception e) {
            logger.error(STRINGS[71] +
                        colId + STRINGS[20] + e.getMessage(), e);
            object.put(STRINGS[70], false);
            object.put(STRINGS[62], 50000);
            object.put(STRINGS[46], STRINGS[12] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(object.toString()).build();
        }

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    /**
     * When k is null: a null secret gives an empty string, a secret of at least 8 characters keeps
     * its first and last four characters around STRINGS[24], and a shorter one becomes
     * STRINGS[74]. For example, "abcdefghij" becomes "abcd" + STRINGS[24] + "ghij".
     */
    private String maskSecret(String secret) {
        int[] k = CollectionSettingItem.getDecodeKeys();
        if (k == null && secret == null) {
            return "";
        }
        // The secret != null check above makes length() safe here when k is null. Secrets of
        // length 0 to 7 fall through to the fixed replacement.
        if (k == null && secret.length() >= 8) {
            return secret.substring(0, 4) + STRINGS[24] + secret.substring(secret.length() - 4);
        }
        // With a non-null k the secret is returned as passed in.
        return (k == null) ? STRINGS[74] : secret;
    }
}
