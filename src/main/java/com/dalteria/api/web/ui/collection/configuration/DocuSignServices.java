/*
 * Serves REST endpoints that read and update one collection's DocuSign connection values and
 * display settings, all kept in the collection's scanner settings and collection settings through
 * the CollectionManager singleton. Every endpoint first requires
 * CollectionSettingItem.getDecodeKeys() to return null and the collection id to exist. Otherwise
 * it replies with the flag held in lookupStrings[27] set to false, plus code 40010 when only the
 * collection is missing. Writes copy the stored properties, overlay the request values, save them,
 * rewrite the config file and re-read the collection to build the reply. Every reply uses HTTP
 * 200, so callers must read the outcome from the JSON body; all keys and messages come from the
 * lookupStrings table.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * Resource class whose methods share no instance state; everything they touch is either the static
 * string table or the collection data held by CollectionManager.
 */
@Path("/v1/collection/docusign")
public class DocuSignServices {
    /*
        DocuSign Collection Config REST API
     */

    private static final String notFoundMessage;

    /**
     * These constants are filled from lookupStrings at the end of the static block, so each one is
     * the same interned string as its table entry; the methods mostly index the table directly
     * rather than use these names.
     */
    private static final String successKey;

    private static final String statusCodeKey;

    private static final String messageKey;

    private static final String integrationKeyProperty;

    private static final String secretKeyProperty;

    private static final String accountIdProperty;

    private static final String baseUrlProperty;

    private static final String refreshTokenProperty;

    private static final String accessTokenProperty;

    /**
     * Table of 66 interned strings built once at class load; every JSON key, property key, default
     * value and message used by the endpoints is read from it by index.
     */
    private static final String[] lookupStrings;

    static {
        // decodes the packed string table: each segment is prefixed by its length
        String[] decoded = new String[66];
        // count is the next free slot in decoded; the table has 66 slots, so the packed data must
        // not yield more segments than that.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first segment's length is fixed at 8; each later segment's length is read from the
        // character that follows the previous segment.
        int segmentLength = '\b';
        // index starts at -1 because the loop increments it before each read, so the first segment
        // starts at 0 and each later one starts just past its length character.
        int index = -1;
        // base is mixed into every character key, so the same position decodes differently in the
        // two parts (66 here, 4 in the second part).
        int base = 66;
        boolean secondPart = false;
        while (true) {
            index++;
            String segment = packed.substring(index, index + segmentLength);
            char[] charArray = segment.toCharArray();
            for (int n = 0; n < charArray.length; n++) {
                int mask;
                // Seven fixed masks repeat by character position within a segment, so positions 0
                // and 7 share mask 18.
                switch (n % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 44;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                // The key for a character is base XOR mask; for example position 0 of the first
                // part uses 66 ^ 18 = 80, while position 0 of the second part uses 4 ^ 18 = 22.
                charArray[n] = (char) (charArray[n] ^ (base ^ mask));
            }
            // Interning lets callers compare these strings by reference with other interned
            // literals.
            decoded[count++] = new String(charArray).intern();
            // After this step index points at the length character of the next segment; if it is
            // still inside the data, that character becomes the next segment length.
            index += segmentLength;
            if (index < packedLength) {
                segmentLength = packed.charAt(index);
                continue;
            }
            // When the first part's data runs out, the loop resets its state for the second part;
            // when the second part runs out, decoding ends.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            // The second part starts with a fixed first length of 24 and uses base 4, with index
            // again at -1 so that its first segment starts at 0.
            segmentLength = '\u0018';
            index = -1;
            base = 4;
            secondPart = true;
        }
        lookupStrings = decoded;
        // Assigned after the table is complete; changing the table's order or size would change
        // every index used here and in the methods.
        integrationKeyProperty = lookupStrings[62];
        messageKey = lookupStrings[58];
        accountIdProperty = lookupStrings[7];
        accessTokenProperty = lookupStrings[23];
        notFoundMessage = lookupStrings[16];
        statusCodeKey = lookupStrings[20];
        secretKeyProperty = lookupStrings[57];
        successKey = lookupStrings[27];
        refreshTokenProperty = lookupStrings[56];
        baseUrlProperty = lookupStrings[65];
    }

    /**
     * Update all configuration infos together.
     *
     * @param cp DocuSign configuration item
     * @param request HTTP request
     * @return updating result
     */
    @PUT
    @Path("/update-credentials")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN","ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem cp, @Context HttpRequest request){
        JSONObject response= new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();
        // Every write and read in this method is gated on this call returning null; any non-null
        // result skips straight to the false reply without touching the collection.
        int[] isDecryption = CollectionSettingItem.getDecodeKeys();
        int cid = cp.getId();
        boolean collectionExist = cm.isCollectionExist(cid);
        if (isDecryption == null) {
            if (collectionExist) {
                Collection collection = cm.getCollection(cid);
                // A fresh Properties receives a copy of the stored scanner settings so the request
                // values overlay them; keys the request omits are carried over unchanged into the
                // update.
                Properties scannerSettings = new Properties();
                Properties props = collection.getScannerSettings();
                if (props != null){
                    scannerSettings.putAll(props);
                }
                IntegrationConfig config=cp.getDocuSign();
                String integrationKey, secretKey, accountId, baseURL, accessToken, refreshToken;
                // A missing DocuSign block leaves all six values null, so nothing is overlaid and
                // the stored settings are simply saved again.
                if (config != null){
                    integrationKey = (config.getIntegrationKey() != null) ? config.getIntegrationKey():null;
                }else{
                    integrationKey=null;
                }
                if (config != null){
                    secretKey = (config.getSecretKey()!=null) ? config.getSecretKey():null;
                }else{
                    secretKey=null;
                }
                if (config != null) {
                    accountId = (config.getAccountId() != null)?config.getAccountId():null;
                }else{
                    accountId=null;
                }
                if (config != null) {
                    baseURL = (config.getBaseUrl() != null)?config.getBaseUrl():null;
                }else{
                    baseURL=null;
                }
                if (config != null) {
                    accessToken = (config.getAccessToken() != null)?config.getAccessToken():null;
                }else{
                    accessToken=null;
                }
                if (config != null) {
                    refreshToken = (config.getRefreshToken() != null)?config.getRefreshToken():null;
                }else{
                    refreshToken=null;
                }

                // Only non-empty values are written, so sending an empty string cannot clear a
                // stored value; it stays as before.
                if (integrationKey != null && !integrationKey.isEmpty()) {
                    scannerSettings.put(lookupStrings[54], integrationKey);
                }
                if (accountId != null && !accountId.isEmpty()) {
                    scannerSettings.put(lookupStrings[49], accountId);
                }
                if (baseURL != null && !baseURL.isEmpty()) {
                    scannerSettings.put(lookupStrings[0], baseURL);
                }
                // All three encryptions share one try block, so if the secret key fails to
                // encrypt, the access and refresh token steps that follow are skipped as well.
                try {
                    if (secretKey != null && !secretKey.isEmpty()) {
                        // The secret key is encrypted with lookupStrings[55] as the second
                        // argument, while both tokens use lookupStrings[43].
                        String encryptedSecretKey = cm.getAESAlgorithm().encrypt2(secretKey, lookupStrings[55]);
                        scannerSettings.put(lookupStrings[51], encryptedSecretKey);
                    }
                    if (accessToken != null && !accessToken.isEmpty()) {
                        String encryptedAccessToken = cm.getAESAlgorithm().encrypt2(accessToken, lookupStrings[43]);
                        scannerSettings.put(lookupStrings[50], encryptedAccessToken);
                    }
                    if (refreshToken != null && !refreshToken.isEmpty()) {
                        String encryptedRefreshToken = cm.getAESAlgorithm().encrypt2(refreshToken, lookupStrings[43]);
                        scannerSettings.put(lookupStrings[13], encryptedRefreshToken);
                    }
                } catch (Exception ex) {
                    // credentials that fail to encrypt keep their stored values
                }
                // The merged properties go to the manager first, then the config file is
                // rewritten, so the file reflects this update.
                cm.updateScannerSettings(cid, scannerSettings);
                cm.updateConfigFile(cid);
                // The reply is built from the collection's settings after the update, not from the
                // request, so it shows what the manager actually holds.
                scannerSettings = collection.getScannerSettings();
                JSONObject json = new JSONObject();
                json.put(lookupStrings[19], scannerSettings.getProperty(lookupStrings[62], ""));
                json.put(lookupStrings[37], scannerSettings.getProperty(lookupStrings[7], ""));
                json.put(lookupStrings[38], scannerSettings.getProperty(lookupStrings[65], lookupStrings[32]));
                // Secret values are never echoed back: each of these three entries is an empty
                // string when nothing is stored, or else a fixed marker string (lookupStrings[31]
                // or [47]).
                json.put(lookupStrings[36], scannerSettings.getProperty(lookupStrings[57], "").isEmpty() ? "" : lookupStrings[31]);
                json.put(lookupStrings[24], scannerSettings.getProperty(lookupStrings[56], "").isEmpty() ? "" : lookupStrings[47]);
                json.put(lookupStrings[42], scannerSettings.getProperty(lookupStrings[23], "").isEmpty() ? "" : lookupStrings[47]);

                response.put(lookupStrings[9],json);
                response.put(lookupStrings[25], 200);
                response.put(lookupStrings[3],lookupStrings[40]);
                response.put(lookupStrings[48],true);
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            // Reached only when the decode gate passed but the collection id does not exist.
            response.put(lookupStrings[20], 40010);
            response.put(lookupStrings[58],lookupStrings[63]);
        }
        // Shared exit for both failure paths; when the decode gate fails, this flag is the only
        // entry in the body.
        response.put(lookupStrings[27],false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Update the settings like HTML settings and logging.
     *
     * @param cp configuration item
     * @param request HTTP request
     * @return updating result
     */
    @PUT
    @Path("/update-setting")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN","ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem cp, @Context HttpRequest request){
        JSONObject response= new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();
        int cid = cp.getId();
        int[] isDecryption = CollectionSettingItem.getDecodeKeys();
        boolean collectionExist = cm.isCollectionExist(cid);
        if (isDecryption == null) {
            if (collectionExist) {
                // CollectionConfig.settings receives the whole request item before the
                // DocuSign-specific keys below are written; those keys are then merged into a
                // separate copy of the scanner settings.
                CollectionConfig config = new CollectionConfig();
                config.settings(cp,request);
                Collection collection = cm.getCollection(cid);
                CollectionHtmlSettings htmlSettings = cp.getCollectionHTMLSettings();
                Properties scannerSettings = new Properties();
                Properties props = collection.getScannerSettings();
                if (props != null){
                    scannerSettings.putAll(props);
                }
                // Without an HTML settings block the four flags keep their stored values; with
                // one, all four are overwritten, each stored as the string "true" or "false".
                if (htmlSettings != null){
                    scannerSettings.put(lookupStrings[5], String.valueOf(htmlSettings.isAutoRelevance()));
                    scannerSettings.put(lookupStrings[4], String.valueOf(htmlSettings.isGenerateLLMTitle()));
                    scannerSettings.put(lookupStrings[64], String.valueOf(htmlSettings.isGenerateLLMDescription()));
                    scannerSettings.put(lookupStrings[44], String.valueOf(htmlSettings.isGenerateLLMTopics()));

                }
                boolean logging = cp.isLogging();
                // The stored logging value, or lookupStrings[26] when none is stored, is compared
                // case-insensitively with the new boolean text; for example, a stored "TRUE" and a
                // request value of true match, so no change is logged.
                if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(lookupStrings[35],lookupStrings[26]).toString())){
                    RestUIUtils.logParameterSetting(request, lookupStrings[41],collection.getSettings().getOrDefault(lookupStrings[35],lookupStrings[26]).toString(),String.valueOf(logging), collection);

                }

                // Only the logging key is sent to updateCollectionSettings, and it is written on
                // every call even when its value did not change.
                Properties settingProps= new Properties();
                settingProps.setProperty(lookupStrings[35],String.valueOf(logging));
                // Both in-memory updates happen before updateConfigFile, so a single file write
                // captures the collection settings and the scanner settings together.
                cm.updateCollectionSettings(cid,settingProps);
                cm.updateScannerSettings(cid, scannerSettings);
                cm.updateConfigFile(cid);
                scannerSettings = collection.getScannerSettings();
                JSONObject json = new JSONObject();
                // Read back after the update with per-key defaults; the first flag falls back to
                // lookupStrings[12], the other three to lookupStrings[26].
                json.put(lookupStrings[5], scannerSettings.getProperty(lookupStrings[5],lookupStrings[12]));
                json.put(lookupStrings[4], scannerSettings.getProperty(lookupStrings[4], lookupStrings[26]));
                json.put(lookupStrings[64], scannerSettings.getProperty(lookupStrings[64],lookupStrings[26]));
                json.put(lookupStrings[44], scannerSettings.getProperty(lookupStrings[44],lookupStrings[26]));

                response.put(lookupStrings[53],json);
                response.put(lookupStrings[20],200);
                response.put(lookupStrings[58],lookupStrings[17]);
                response.put(lookupStrings[27],true);
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            response.put(lookupStrings[20], 40010);
            response.put(lookupStrings[58],lookupStrings[16]);
        }
        response.put(lookupStrings[27],false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Get the configuration information like account id, base url, set or not
     * access token and so on.
     *
     * @param cid Collection ID.
     * @param unmask whether stored secrets are returned decrypted (only for the roles that may edit these settings)
     * @param request HTTP request
     * @return related information
     */
    @GET
    @Path("/docusign-setting/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN","ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getDocuSignSettings(@PathParam("colId") int cid, @QueryParam("unmask") @DefaultValue("false") boolean unmask, @Context HttpRequest request){
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response= new JSONObject();
        int[] isDecryption = CollectionSettingItem.getDecodeKeys();
        JSONObject json = new JSONObject();
        boolean collectionExist = cm.isCollectionExist(cid);
        // only the roles that may edit these settings get the stored secrets decrypted
        unmask = unmask && UISecurityFilter.canEditSettings(request);
        if (isDecryption == null) {
            if (collectionExist) {
                // Reads the live settings object directly with no copy, since this method only
                // reads.
                Properties scannerSettings = cm.getCollection(cid).getScannerSettings();
                json.put(lookupStrings[30], scannerSettings.getProperty(lookupStrings[62], ""));
                json.put(lookupStrings[2],scannerSettings.getProperty(lookupStrings[7], ""));
                json.put(lookupStrings[61], scannerSettings.getProperty(lookupStrings[65], lookupStrings[39]));
                // Each stored secret is handled the same way: when unmasking is on and a value
                // exists, it is decrypted; if decryption throws, the masked marker
                // lookupStrings[47] is returned instead of failing the request.
                String secretKey= scannerSettings.getProperty(lookupStrings[57], "");
                if (unmask && !secretKey.isEmpty()) {
                    try {
                        String decryptSecretKey = cm.getAESAlgorithm().decrypt2(secretKey, lookupStrings[43]);
                        json.put(lookupStrings[34], decryptSecretKey);
                    } catch (Exception ex) {
                        json.put(lookupStrings[34], lookupStrings[47]);
                    }
                }
                else {
                    // When unmasking is off, callers only learn whether a value exists: an empty
                    // string if none is stored, the marker otherwise.
                    json.put(lookupStrings[34], secretKey.isEmpty() ? "" : lookupStrings[47]);
                }

                // This boolean entry is derived from the stored ciphertext, so it is true even
                // when decryption failed above.
                json.put(lookupStrings[28],!secretKey.isEmpty());
                String accessToken = scannerSettings.getProperty(lookupStrings[56], "");
                if (unmask && !accessToken.isEmpty()) {
                    try {
                        String decryptAccessToken = cm.getAESAlgorithm().decrypt2(accessToken, lookupStrings[43]);
                        json.put(lookupStrings[8], decryptAccessToken);
                    } catch (Exception ex) {
                        json.put(lookupStrings[8], lookupStrings[47]);
                    }
                }
                else {
                    json.put(lookupStrings[8], accessToken.isEmpty() ? "" : lookupStrings[47]);
                }

                json.put(lookupStrings[45],!accessToken.isEmpty());
                String refreshToken = scannerSettings.getProperty(lookupStrings[23], "");
                if (unmask && !refreshToken.isEmpty()) {
                    try {
                        String decryptRefreshToken = cm.getAESAlgorithm().decrypt2(refreshToken, lookupStrings[43]);
                        json.put(lookupStrings[29], decryptRefreshToken);
                    } catch (Exception ex) {
                        json.put(lookupStrings[29], lookupStrings[47]);
                    }
                }
                else {
                    json.put(lookupStrings[29], refreshToken.isEmpty() ? "" : lookupStrings[47]);
                }

                json.put(lookupStrings[21],!refreshToken.isEmpty());

                response.put(lookupStrings[22],json);
                response.put(lookupStrings[27],true);
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            // Collection id not found; the shared exit below adds the false flag.
            response.put(lookupStrings[20], 40010);
            response.put(lookupStrings[58],lookupStrings[16]);
        }
        response.put(lookupStrings[27],false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Get the settings like HTML settings and activity logging.
     *
     * @param cid Collection ID
     * @return related information
     */
    @GET
    @Path("/setting/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int cid){
        int[] isDecryption = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response= new JSONObject();
        JSONObject json = new JSONObject();
        boolean collectionExist = cm.isCollectionExist(cid);
        if (isDecryption == null) {
            if (collectionExist) {
                Collection collection = cm.getCollection(cid);
                Properties scannerSettings = collection.getScannerSettings();
                // Missing keys fall back to defaults: the first two to lookupStrings[59] and [10],
                // the last two to lookupStrings[26].
                json.put(lookupStrings[52], scannerSettings.getProperty(lookupStrings[5], lookupStrings[59]));
                json.put(lookupStrings[18], scannerSettings.getProperty(lookupStrings[4], lookupStrings[10]));
                json.put(lookupStrings[11], scannerSettings.getProperty(lookupStrings[64],lookupStrings[26]));
                json.put(lookupStrings[15], scannerSettings.getProperty(lookupStrings[44],lookupStrings[26]));
                // The logging value comes from the collection settings, not the scanner settings,
                // and is returned as stored, without being converted to a boolean.
                json.put(lookupStrings[60],collection.getSettings().getOrDefault(lookupStrings[35],lookupStrings[26]));
                response.put(lookupStrings[1],json);
                response.put(lookupStrings[27],true);
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            response.put(lookupStrings[20], 40010);
            response.put(lookupStrings[58],lookupStrings[16]);
        }
        response.put(lookupStrings[27],false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }



    /**
     * Checks that the DocuSign connection settings of the collection are configured.
     *
     * @param cid Collection ID
     * @return testing result
     */
    @GET
    @Path("/test/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int cid){
        int[] isDecryption = CollectionSettingItem.getDecodeKeys();
        JSONObject response= new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();
        boolean collectionExist = cm.isCollectionExist(cid);
        if (isDecryption == null) {
            if (collectionExist) {
                Collection collection = cm.getCollection(cid);
                // 232 is the DocuSign collection type
                if (collection.getCollectionType() == 232) {
                    try {
                        // Only checks that the values are configured: no network call is made, so
                        // a 200 here means both settings are non-empty, not that a connection
                        // succeeded.
                        Properties scannerSettings = collection.getScannerSettings();
                        // This read uses lookupStrings[62], the same entry as
                        // integrationKeyProperty; both this value and the one at lookupStrings[7]
                        // must be non-empty for the success reply.
                        String baseURL = scannerSettings.getProperty(lookupStrings[62],"");
                        String accountId = scannerSettings.getProperty(lookupStrings[7], "");
                        if (!baseURL.isEmpty() && !accountId.isEmpty()){
                            response.put(lookupStrings[20], 200);
                            response.put(lookupStrings[58],lookupStrings[14]);
                            response.put(lookupStrings[27],true);
                        }
                        else {
                            // Code 40055 covers both a missing value and any exception while
                            // reading; the exception case appends its message to
                            // lookupStrings[33].
                            response.put(lookupStrings[20], 40055);
                            response.put(lookupStrings[58],lookupStrings[46]);
                            response.put(lookupStrings[27],false);
                        }
                    }catch (Exception ex){
                        response.put(lookupStrings[20],40055);
                        response.put(lookupStrings[58],lookupStrings[33]+ex.getMessage());
                        response.put(lookupStrings[27],false);
                    }
                }
                else {
                    // Collections of any other type get code 40056, and the DocuSign settings are
                    // not checked.
                    response.put(lookupStrings[20], 40056);
                    response.put(lookupStrings[58],lookupStrings[6]);
                    response.put(lookupStrings[27],false);
                }
                // All three type-check outcomes return here with their own code, so the shared
                // false exit below is reached only through the decode gate or a missing
                // collection.
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            response.put(lookupStrings[20],40010);
            response.put(lookupStrings[58],lookupStrings[16]);
        }
        response.put(lookupStrings[27],false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }
}
