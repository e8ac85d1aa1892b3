/*
 * Serves REST endpoints that update, read and test a collection's scanner settings, each handler
 * looking the collection up by id through the object returned by CollectionManager.getInstance().
 * The two PUT handlers copy the collection's current scanner Properties, overlay request values,
 * pass the copy to updateScannerSettings and then call updateConfigFile, and answer by re-reading
 * the collection's settings. The credential is stored encrypted through the manager's
 * AESAlgorithm2; getCredentials decrypts it on request, and testConnection decrypts it and sends
 * it in a header of an outbound HTTP POST. Every handler returns HTTP 200 and reports its outcome
 * in the body, with code 40010 when the collection does not exist. Keys and fixed texts come from
 * the STRINGS table built in the static initializer.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.security.AESAlgorithm2;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * <h1>Dropbox Services - REST API</h1>
 * REST Services to configure Dropbox
 *
 */
@Path("/v1/collection/dropbox")
public class DropboxServices {

    /**
     * The logger name comes from STRINGS, so it depends on the static initializer. Java runs that
     * initializer when the class is initialized, before any instance field initializer, even
     * though it appears later in the source.
     */
    private SBLogger logger = LogManager.getLogger(STRINGS[49]);

    /**
     * Merges a new credential and path into the collection's scanner settings, then answers with a
     * masked view of the stored result. A blank or missing token or path leaves any value already
     * stored under that key unchanged.
     */
    @PUT
    @Path("/update-credentials")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem item,@Context HttpRequest request) {
        JSONObject responseMain = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int collectionId = item.getId();
        // An unknown id skips all updates and returns code 40010 in the body, still under HTTP
        // 200.
        if (collectionManager.isCollectionExist(collectionId)) {
            Collection collection = collectionManager.getCollection(collectionId);
            Properties collectionScannerSettings = collection.getScannerSettings();
            // Works on a copy so that keys not touched by this request are carried over into what
            // updateScannerSettings receives; a collection with null scanner settings starts from
            // an empty set.
            Properties newDropboxScannerSettings = new Properties();
            if (collectionScannerSettings != null) {
                newDropboxScannerSettings.putAll(collectionScannerSettings);
            }
            DropboxConfig dropbox = item.getDropbox();
            // A null dropbox block makes both values null, so neither key is written.
            String accessToken = dropbox != null?dropbox.getAccessToken():null;
            String path = dropbox != null && dropbox.getPath() != null?dropbox.getPath():null;
            if (accessToken != null && !accessToken.isEmpty()) {
                try {
                    AESAlgorithm2 aes = collectionManager.getAESAlgorithm();
                    // The token is stored only in encrypted form under ACCESS_TOKEN_KEY. If
                    // encryption throws, the copy keeps whatever encrypted token it already held
                    // from the old settings.
                    String encryptedString = aes.encrypt2(accessToken, STRINGS[60]);
                    newDropboxScannerSettings.put(ACCESS_TOKEN_KEY, encryptedString);
                } catch (Exception e) {
                    // a token that cannot be encrypted is not stored
                }
            }
            if (path != null && !path.isEmpty()) {
                newDropboxScannerSettings.put(PATH_KEY, path);
            }
            // The scanner settings are updated first and the config file second.
            collectionManager.updateScannerSettings(collectionId, newDropboxScannerSettings);
            collectionManager.updateConfigFile(collectionId);
            // Re-reads the settings from the collection, not from the local copy, so the response
            // reflects what the manager holds after the update.
            Properties collectionScannerSetting = collection.getScannerSettings();
            JSONObject obj = new JSONObject();
            // The token itself is never echoed: the field is empty when no token is stored,
            // otherwise the fixed marker STRINGS[13].
            obj.put(STRINGS[40], collectionScannerSetting.getProperty(ACCESS_TOKEN_KEY, "").isEmpty() ? "" : STRINGS[13]);
            obj.put(PATH_KEY, collectionScannerSetting.getProperty(PATH_KEY, ""));
            obj.put(SETTING_KEY_19, collectionScannerSetting.getProperty(SETTING_KEY_19, ""));
            obj.put(SETTING_KEY_36, collectionScannerSetting.getProperty(SETTING_KEY_36, ""));

            responseMain.put(STRINGS[46], obj);
            responseMain.put(CODE_KEY, 200);
            responseMain.put(STATUS_KEY, STRINGS[37]);
            responseMain.put(SUCCESS_KEY, true);
        } else {
            responseMain.put(CODE_KEY, 40010);
            responseMain.put(STATUS_KEY, ERROR_VALUE);
            responseMain.put(SUCCESS_KEY, false);
        }
        return Response.status(Status.OK).entity(responseMain.toString()).build();
    }

    /**
     * Applies the general collection settings through CollectionConfig, then writes
     * content-processing flags into the scanner settings and a logging flag into the collection
     * settings.
     */
    @PUT
    @Path("/update-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem item,@Context HttpRequest request) {
        JSONObject responseMain = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int collectionId = item.getId();
        if (collectionManager.isCollectionExist(collectionId)) {
            // The general settings are applied through CollectionConfig with the same item and
            // request before the collection is fetched and its scanner settings are copied.
            new CollectionConfig().settings(item,request);
            Collection collection = collectionManager.getCollection(collectionId);

            Properties collectionScannerSettings = collection.getScannerSettings();
            Properties newDropboxScannerSettings = new Properties();
            if (collectionScannerSettings != null) {
                newDropboxScannerSettings.putAll(collectionScannerSettings);
            }

            CollectionHtmlSettings collectionHTMLSettings = item.getCollectionHTMLSettings();

            // Without an HTML-settings block, none of the flag keys are written and the copied
            // values remain.
            if (collectionHTMLSettings != null) {
                // Each boolean flag is stored as its String.valueOf text, so later reads compare
                // and return strings rather than booleans.
                newDropboxScannerSettings.put(STRINGS[11],String.valueOf(collectionHTMLSettings.isAutoRelevance()));
                newDropboxScannerSettings.put(STRINGS[4],String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()));
                newDropboxScannerSettings.put(STRINGS[54],String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()));
                newDropboxScannerSettings.put(STRINGS[27],String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()));
                newDropboxScannerSettings.put(STRINGS[61],String.valueOf(collectionHTMLSettings.isGenerateImageDescription()));

                List<String> allowedFormats = collectionHTMLSettings.getAllowedFormats();
                String format = "";
                // The format list is written only when image description is enabled;
                // Boolean.TRUE.equals also treats a null result as disabled. The entries are
                // joined with no separator, so ["x","y"] is stored as "xy". A null or empty list
                // stores STRINGS[43] instead.
                if(Boolean.TRUE.equals(collectionHTMLSettings.isGenerateImageDescription())){
                    if(allowedFormats != null && !allowedFormats.isEmpty()){
                        format = String.join("",allowedFormats);
                    }else {
                        format = STRINGS[43];
                    }
                    newDropboxScannerSettings.put(STRINGS[23],format);
                }

                newDropboxScannerSettings.put(STRINGS[5],String.valueOf(collectionHTMLSettings.isStoreImages()));
            }

            boolean loggingSettings = item.isLogging();
            // The new logging flag is compared, ignoring case, with the stored value, or with
            // STRINGS[44] when none is stored. Only a difference is passed to
            // RestUIUtils.logParameterSetting, along with the old and new values.
            if (!String.valueOf(loggingSettings).equalsIgnoreCase(collection.getSettings().getOrDefault(STRINGS[29],STRINGS[44]).toString())) {
                RestUIUtils.logParameterSetting(request,STRINGS[32],collection.getSettings().getOrDefault(STRINGS[29],STRINGS[44]).toString(),
                        String.valueOf(loggingSettings),collection);
            }
            // Only the logging key goes into newSettings, so updateCollectionSettings receives
            // that single property from this handler.
            Properties newSettings = new Properties();
            newSettings.setProperty(STRINGS[29], String.valueOf(loggingSettings));
            collectionManager.updateCollectionSettings(collectionId, newSettings);
            collectionManager.updateScannerSettings(collectionId, newDropboxScannerSettings);
            // updateConfigFile is called after both the collection-settings and scanner-settings
            // updates.
            collectionManager.updateConfigFile(collectionId);

            Properties collectionScannerSetting = collection.getScannerSettings();
            JSONObject obj = new JSONObject();
            obj.put(PATH_KEY, collectionScannerSetting.getProperty(PATH_KEY, ""));
            obj.put(SETTING_KEY_19, collectionScannerSetting.getProperty(SETTING_KEY_19, ""));
            obj.put(SETTING_KEY_36, collectionScannerSetting.getProperty(SETTING_KEY_36, ""));
            // Unset keys are reported with defaults: STRINGS[1] for the first flag and STRINGS[44]
            // for the rest.
            obj.put(STRINGS[11],collectionScannerSetting.getProperty(STRINGS[11],STRINGS[1]));
            obj.put(STRINGS[4],collectionScannerSetting.getProperty(STRINGS[4],STRINGS[44]));
            obj.put(STRINGS[54],collectionScannerSetting.getProperty(STRINGS[54],STRINGS[44]));
            obj.put(STRINGS[27],collectionScannerSetting.getProperty(STRINGS[27],STRINGS[44]));
            obj.put(STRINGS[61],collectionScannerSetting.getProperty(STRINGS[61],STRINGS[44]));
            obj.put(STRINGS[5],collectionScannerSetting.getProperty(STRINGS[5],STRINGS[44]));

            responseMain.put(STRINGS[25], obj);
            responseMain.put(CODE_KEY, 200);
            responseMain.put(STATUS_KEY, STRINGS[0]);
            responseMain.put(SUCCESS_KEY, true);
        } else {
            responseMain.put(CODE_KEY, 40010);
            responseMain.put(STATUS_KEY, ERROR_VALUE);
            responseMain.put(SUCCESS_KEY, false);
        }
        return Response.status(Status.OK).entity(responseMain.toString()).build();
    }

    /**
     * Read-only view of the scanner settings, open to one more role than the update handlers. Some
     * values are returned under different keys than the ones they are stored under, such as
     * STRINGS[11] reported as STRINGS[51].
     */
    @GET
    @Path("/setting/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int collectionId) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject responseMain = new JSONObject();
        JSONObject obj = new JSONObject();
        if (collectionManager.isCollectionExist(collectionId)) {
            Collection collection = collectionManager.getCollection(collectionId);
            Properties collectionScannerSettings = collection.getScannerSettings();

            obj.put(PATH_KEY, collectionScannerSettings.getProperty(PATH_KEY, ""));
            obj.put(SETTING_KEY_19, collectionScannerSettings.getProperty(SETTING_KEY_19, ""));
            obj.put(SETTING_KEY_36, collectionScannerSettings.getProperty(SETTING_KEY_36, ""));
            // The defaults here differ from the ones used by updateSetting's response for the same
            // stored keys (STRINGS[53] and STRINGS[14] here for the first two flags).
            obj.put(STRINGS[51],collectionScannerSettings.getProperty(STRINGS[11],STRINGS[53]));
            obj.put(STRINGS[57],collectionScannerSettings.getProperty(STRINGS[4],STRINGS[14]));
            obj.put(STRINGS[28],collectionScannerSettings.getProperty(STRINGS[54],STRINGS[44]));
            obj.put(STRINGS[17],collectionScannerSettings.getProperty(STRINGS[27],STRINGS[44]));
            obj.put(STRINGS[45],collectionScannerSettings.getProperty(STRINGS[61],STRINGS[44]));
            obj.put(STRINGS[2],collectionScannerSettings.getProperty(STRINGS[5],STRINGS[44]));
            // Reports the stored format string, or STRINGS[39] when none has been written.
            obj.put(STRINGS[59],collectionScannerSettings.getProperty(STRINGS[23],STRINGS[39]));

            // The logging flag comes from the collection settings, not the scanner settings, with
            // the same STRINGS[44] fallback used when it is compared in updateSetting.
            responseMain.put(STRINGS[47], collection.getSettings().getOrDefault(STRINGS[29],STRINGS[44]));
            responseMain.put(STRINGS[7], obj);
            // A successful read sets only the success flag, with no code or status entry.
            responseMain.put(SUCCESS_KEY, true);
        } else {
            responseMain.put(CODE_KEY, 40010);
            responseMain.put(STATUS_KEY, ERROR_VALUE);
            responseMain.put(SUCCESS_KEY, false);
        }
        return Response.status(Status.OK).entity(responseMain.toString()).build();
    }

    /**
     * Returns the stored credential details, masked unless the caller passes unmask=true, which
     * defaults to false.
     */
    @GET
    @Path("/get-credentials/{colId}")
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getCredentials(@PathParam("colId") int collectionId, @QueryParam("unmask") @DefaultValue("false") boolean unmask,@Context HttpRequest request) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject responseMain = new JSONObject();
        JSONObject obj = new JSONObject();

        if(collectionManager.isCollectionExist(collectionId)) {
            Collection collection = collectionManager.getCollection(collectionId);
            Properties collectionScannerSettings = collection.getScannerSettings();
            // The stored value is read with STRINGS[6] as the key, and an empty string when it is
            // absent drives every branch below.
            String encryptedString = collectionScannerSettings.getProperty(STRINGS[6], "");

            // The clear value is returned only when unmask is requested and a value is stored. If
            // decryption throws, the marker STRINGS[33] is returned in the masked field instead.
            if(unmask && !encryptedString.isEmpty()) {
                try {
                    String clearString = collectionManager.getAESAlgorithm().decrypt2(encryptedString, STRINGS[26]);
                    obj.put(STRINGS[9], clearString);
                } catch (Exception e) {
                    obj.put(STRINGS[40], STRINGS[33]);
                }
            } else {
                // The masked form matches updateCredentials: empty when nothing is stored,
                // otherwise STRINGS[13].
                obj.put(STRINGS[40], encryptedString.isEmpty() ? "" : STRINGS[13]);
            }
            // The presence flag is set from the stored string alone, so it is true even if
            // decryption failed above.
            obj.put(STRINGS[10], !encryptedString.isEmpty());
            obj.put(STRINGS[24], collectionScannerSettings.getProperty(PATH_KEY, ""));
            obj.put(STRINGS[21], collectionScannerSettings.getProperty(SETTING_KEY_19, ""));
            obj.put(STRINGS[58], collectionScannerSettings.getProperty(SETTING_KEY_36, ""));

            responseMain.put(STRINGS[30], obj);
            responseMain.put(STRINGS[16], true);
        } else {
            // This error body uses its own key names from STRINGS rather than CODE_KEY and
            // STATUS_KEY.
            responseMain.put(STRINGS[56], 40010);
            responseMain.put(STRINGS[8], STRINGS[38]);
            responseMain.put(SUCCESS_KEY, false);
        }
        return Response.status(Status.OK).entity(responseMain.toString()).build();
    }

    /**
     * Checks the stored credential by sending one POST to a fixed endpoint and classifying the
     * reply's HTTP status.
     */
    @GET
    @Path("/test/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int collectionId) {
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager collectionManager = CollectionManager.getInstance();
        if (collectionManager.isCollectionExist(collectionId)) {
            Collection collection = collectionManager.getCollection(collectionId);
            // Only collections of type 229 are tested; any other type gets code 40056.
            if (collection.getCollectionType() == 229) {
                Properties collectionScannerSettings = collection.getScannerSettings();
                String encodedCredentials = collectionScannerSettings.getProperty(ACCESS_TOKEN_KEY,"");
                String credentials;
                try {
                    // A missing or undecryptable token becomes an empty string, so the request is
                    // still sent with just the STRINGS[15] prefix in the header.
                    credentials = collectionManager.getAESAlgorithm().decrypt2(encodedCredentials, STRINGS[60]);
                } catch (Exception e) {
                    credentials = "";
                }

                HttpPost request = new HttpPost(STRINGS[20]);
                request.addHeader(STRINGS[34], STRINGS[15] + credentials);
                StringEntity stringEntity = new StringEntity(STRINGS[22], ContentType.APPLICATION_JSON);
                request.setEntity(stringEntity);
                // try-with-resources closes both the response and the client, in reverse order,
                // whether or not classification succeeds.
                try (CloseableHttpClient httpClient = HttpClients.createDefault();
                     CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                    int statusCode = httpResponse.getCode();
                    logger.info(STRINGS[35]+statusCode);
                    // Only 401 and 403 count as failure. Every other status, such as 200 or 404,
                    // is reported as success, and the actual status code is passed through in the
                    // response.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        commonResponse.setStatusCode(statusCode);
                        commonResponse.setSuccess(false);
                        commonResponse.setMessage(STRINGS[55]);
                    } else {
                        commonResponse.setStatusCode(statusCode);
                        commonResponse.setSuccess(true);
                        commonResponse.setMessage(STRINGS[52]);
                    }
                } catch (IOException ex) {
                    commonResponse.setStatusCode(40055);
                    commonResponse.setSuccess(false);
                    commonResponse.setMessage(STRINGS[50] + ex.getMessage());
                }

            } else {
                commonResponse.setStatusCode(40056);
                commonResponse.setSuccess(false);
                commonResponse.setMessage(STRINGS[48]);
            }
        } else {
            commonResponse.setMessage(ERROR_VALUE);
            commonResponse.setStatusCode(40010);
            commonResponse.setSuccess(false);
        }
        // CommonResponse is handed to JAX-RS as the entity, unlike the other handlers, which
        // return a JSON string.
        return Response.status(Status.OK).entity(commonResponse).build();
    }

    /**
     * These named constants are aliases for entries of STRINGS and are assigned at the end of the
     * static initializer.
     */
    private static final String ERROR_VALUE;
    private static final String SUCCESS_KEY;
    private static final String CODE_KEY;
    private static final String STATUS_KEY;
    private static final String ACCESS_TOKEN_KEY;
    private static final String PATH_KEY;
    private static final String SETTING_KEY_19;
    private static final String SETTING_KEY_36;

    private static final String[] STRINGS;

    // Each encoded block holds length-prefixed chunks; every chunk is XOR-decoded with its block's key.
    static {
        // Holds 62 slots; count advances by one per decoded chunk, across both blocks.
        String[] decoded = new String[62];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk's length is the char '/', which is 47. Each later chunk's length is read
        // from the character just before that chunk.
        int chunkLength = '/';
        // Starts at -1 because the loop increments offset before each read. That increment later
        // steps past the length character.
        int offset = -1;
        int key = 28;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles with period 7 over the position within a chunk, so index 8 uses
                // the case for 1, which is 14.
                switch (index % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                // Each character is XORed with key ^ mask. With key 28 and mask 14 that is 18;
                // with key 73 and mask 55 it is 126.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning lets equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves offset to the length character of the next chunk. The loop continues while
            // that position is still inside the current block.
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // After the second block has been consumed, the table is complete.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0014';
            offset = -1;
            key = 73;
            lastBlock = true;
        }
        // The named aliases are read from fixed indices after the whole table has been filled.
        STRINGS = decoded;
        SETTING_KEY_19 = STRINGS[19];
        ERROR_VALUE = STRINGS[12];
        STATUS_KEY = STRINGS[18];
        ACCESS_TOKEN_KEY = STRINGS[42];
        PATH_KEY = STRINGS[3];
        SETTING_KEY_36 = STRINGS[36];
        SUCCESS_KEY = STRINGS[41];
        CODE_KEY = STRINGS[31];
    }
}
