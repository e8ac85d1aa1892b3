/*
 * Serves REST endpoints that configure a collection's Salesforce connector. They store encrypted
 * connection credentials, test the connection, list objects and their fields through
 * SalesforceApiClient, and write the chosen objects to a JSON file that becomes the collection's
 * root URL. They also read and update scanner settings. Every JSON key, message and property name
 * comes from one string table, decoded once by the static initializer. Credentials must be saved
 * through update-auth-settings before test, object listing and field description can succeed,
 * because those read them back through loadCredentials. The file written by update-path is what
 * get-path returns.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST API endpoints for Salesforce Platform Connector configuration.
 */
@Path("/v1/collection/salesforce-platform")
public class SalesforceServices {

    /**
     * Holds every key, message and property name the class uses, addressed by index. The static
     * initializer fills it before any instance or endpoint can run.
     */
    private static final String[] STRINGS;
    /**
     * Alias into the table for the response key that carries the boolean outcome, shared by nearly
     * every response.
     */
    private static final String successKey;
    private static final String notFoundMessage;
    private static final String wrongCollectionTypeMessage;

    /**
     * Reading the table in an instance initializer works because class static initialization
     * always completes before the first instance is built.
     */
    private SBLogger logger = LogManager.getLogger(STRINGS[1]);

    /**
     * Update Salesforce connection settings for a collection
     */
    @PUT
    @Path("/update-auth-settings")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateAuthSettings(String request) {
        // Both the success and failure paths write into this one object, so each response carries
        // the outcome flag plus a message or data.
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            // getInt throws a JSONException when the id is missing or not numeric; the catch turns
            // that into a 500 rather than a 400.
            int colId = requestObj.getInt(STRINGS[113]);
            CollectionManager cm = CollectionManager.getInstance();

            // Checking existence first keeps getCollection from being asked for an unknown id;
            // unknown ids get 404.
            if (!cm.isCollectionExist(colId)) {
                resultObj.put(successKey, false).put(STRINGS[103], notFoundMessage);
                return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
            }
            Collection collection = cm.getCollection(colId);
            // 237 is the Salesforce platform collection type
            if (collection.getCollectionType() != 237) {
                // A collection of any other type is rejected with 400 before anything is stored.
                resultObj.put(successKey, false).put(STRINGS[103], STRINGS[105]);
                return Response.status(Response.Status.BAD_REQUEST).entity(resultObj.toString()).build();
            }

            // These Properties hold only values from this request. optString fills absent fields
            // with table defaults, while getString makes one field and the password mandatory, so
            // a missing one throws into the catch.
            Properties props = new Properties();
            props.setProperty(STRINGS[81], requestObj.optString(STRINGS[24], STRINGS[93]));
            props.setProperty(STRINGS[2], requestObj.optString(STRINGS[106], STRINGS[37]));
            props.setProperty(STRINGS[114], requestObj.getString(STRINGS[9]));
            props.setProperty(STRINGS[68], requestObj.optString(STRINGS[116], ""));
            props.setProperty(STRINGS[45], requestObj.optString(STRINGS[51], STRINGS[75]));

            // The client secret and access token are optional. When sent empty they are never
            // added to props, so the merge below keeps whatever scanner settings already held
            // under those names.
            String newPassword = requestObj.getString(STRINGS[61]);
            String newClientSecret = requestObj.optString(STRINGS[93], "");
            String newAccessToken = requestObj.optString(STRINGS[111], "");

            // Each secret is encrypted with encrypt2 and a key string from the table before being
            // put in props, so no plain-text secret reaches storage.
            props.setProperty(STRINGS[25], cm.getAESAlgorithm().encrypt2(newPassword, STRINGS[58]));
            if (!newClientSecret.isEmpty()) {
                props.setProperty(STRINGS[15], cm.getAESAlgorithm().encrypt2(newClientSecret, STRINGS[58]));
            }
            if (!newAccessToken.isEmpty()) {
                props.setProperty(STRINGS[89], cm.getAESAlgorithm().encrypt2(newAccessToken, STRINGS[58]));
            }
            // Stamps one fixed property on every save alongside the credentials.
            props.setProperty(STRINGS[49], STRINGS[119]);
            // The credentials go to the config-file store first. The same values are then merged
            // into the scanner settings so both copies match.
            ConfigFile.setCollectionSalesforcePlatformCredentials(colId, props);

            // putAll overwrites scanner settings that share a name with a new credential and
            // leaves all others in place. The merged set is then persisted, and the config file is
            // rewritten last.
            Properties credentialProps = collection.getScannerSettings();
            credentialProps.putAll(props);
            cm.updateScannerSettings(colId, credentialProps);
            cm.updateConfigFile(colId);

            // Only the collection id is logged, never any credential value.
            this.logger.info(STRINGS[109] + colId);
            resultObj.put(successKey, true).put(STRINGS[103], STRINGS[31]);
            resultObj.put(STRINGS[113], colId);
        } catch (Exception e) {
            // Any failure from parsing, encryption or persistence ends here as a 500 whose message
            // ends with the exception text.
            this.logger.error(STRINGS[12] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[33] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultObj.toString()).build();
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Test Salesforce connection
     */
    @GET
    @Path("/test/{colId}")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response testConnection(@PathParam("colId") int colId) {
        JSONObject resultObj = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();

        // These checks run outside the try, so an exception thrown by them reaches the framework
        // instead of producing the JSON error body.
        if (!cm.isCollectionExist(colId)) {
            resultObj.put(successKey, false).put(STRINGS[103], notFoundMessage);
            return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
        }
        Collection collection = cm.getCollection(colId);
        if (collection.getCollectionType() != 237) {
            resultObj.put(successKey, false).put(STRINGS[103], wrongCollectionTypeMessage);
            return Response.status(Response.Status.BAD_REQUEST).entity(resultObj.toString()).build();
        }

        try {
            // A null result means nothing is stored or it could not be parsed; isValid rejects
            // incomplete credentials. Both cases return 400.
            SalesforcePlatformCredentials creds = loadCredentials(colId);
            if (creds == null || !creds.isValid()) {
                resultObj.put(successKey, false).put(STRINGS[103], STRINGS[10]);
                return Response.status(Response.Status.BAD_REQUEST).entity(resultObj.toString()).build();
            }

            // A new client is built per request from the decrypted credentials. Three fields of
            // its test result are copied into the response with empty or false defaults.
            SalesforceApiClient client = new SalesforceApiClient(creds);
            JSONObject testResult = client.testConnection();

            resultObj.put(successKey, true);
            resultObj.put(STRINGS[103], STRINGS[52]);
            resultObj.put(STRINGS[71], testResult.optString(STRINGS[48], ""));
            resultObj.put(STRINGS[116], testResult.optString(STRINGS[116], ""));
            // The output flag is read from a differently named key in the test result and defaults
            // to false when absent.
            resultObj.put(STRINGS[60], testResult.optBoolean(STRINGS[129], false));
        } catch (Exception e) {
            // Failures of the test are reported as 200 with a false outcome flag, unlike the other
            // write endpoints, which answer 500.
            this.logger.error(STRINGS[21] + colId, e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[82] + e.getMessage());
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * List available Salesforce objects
     */
    @POST
    @Path("/objects")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response listObjects(String request) {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            int colId = requestObj.getInt(STRINGS[113]);
            // There is no existence or type check here. A collection with no stored credentials
            // yields null and a 400.
            SalesforcePlatformCredentials creds = loadCredentials(colId);
            if (creds == null || !creds.isValid()) {
                resultObj.put(successKey, false).put(STRINGS[103], STRINGS[10]);
                return Response.status(Response.Status.BAD_REQUEST).entity(resultObj.toString()).build();
            }

            SalesforceApiClient client = new SalesforceApiClient(creds);
            JSONObject sObjects = client.listSObjects();
            JSONArray objectsArray = new JSONArray();
            // getJSONArray throws when the listing lacks the array, which surfaces as a 500.
            JSONArray rawObjects = sObjects.getJSONArray(STRINGS[100]);
            for (int i = 0; i < rawObjects.length(); i++) {
                JSONObject sobjDesc = rawObjects.getJSONObject(i);
                // Only descriptors whose flag is true are kept, and a missing flag counts as
                // false. For example, 5 raw descriptors with 2 flagged yield 2 entries and a count
                // of 2.
                if (sobjDesc.optBoolean(STRINGS[123], false)) {
                    JSONObject entry = new JSONObject();
                    entry.put(STRINGS[69], sobjDesc.getString(STRINGS[69]));
                    entry.put(STRINGS[17], sobjDesc.getString(STRINGS[17]));
                    entry.put(STRINGS[74], sobjDesc.optBoolean(STRINGS[94], false));
                    // Every kept entry is marked with a constant true.
                    entry.put(STRINGS[13], true);
                    objectsArray.put(entry);
                }
            }

            resultObj.put(successKey, true);
            resultObj.put(STRINGS[83], objectsArray);
            // The count is the filtered length, not the size of the raw listing.
            resultObj.put(STRINGS[117], objectsArray.length());
        } catch (Exception e) {
            this.logger.error(STRINGS[20] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[97] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultObj.toString()).build();
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Describe an object's fields
     */
    @POST
    @Path("/object-fields")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response describeObjectFields(String request) {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            // The collection id is read under a different table key than the other endpoints use,
            // so callers of this endpoint must send it under that key.
            int colId = requestObj.getInt(STRINGS[104]);
            // The object name is passed unchanged to describeSObject.
            String objectName = requestObj.getString(STRINGS[5]);
            SalesforcePlatformCredentials creds = loadCredentials(colId);

            if (creds == null || !creds.isValid()) {
                resultObj.put(successKey, false).put(STRINGS[103], STRINGS[64]);
                return Response.status(Response.Status.BAD_REQUEST).entity(resultObj.toString()).build();
            }

            SalesforceApiClient client = new SalesforceApiClient(creds);
            JSONObject describeResult = client.describeSObject(objectName);
            JSONArray fieldsArray = new JSONArray();
            JSONArray rawFields = describeResult.getJSONArray(STRINGS[90]);
            for (int i = 0; i < rawFields.length(); i++) {
                JSONObject fieldDesc = rawFields.getJSONObject(i);
                JSONObject entry = new JSONObject();
                // Name, label and type use getString, so one field lacking any of them aborts the
                // whole request with a 500. The two boolean attributes default to false.
                entry.put(STRINGS[7], fieldDesc.getString(STRINGS[69]));
                entry.put(STRINGS[22], fieldDesc.getString(STRINGS[17]));
                entry.put(STRINGS[29], fieldDesc.getString(STRINGS[107]));
                entry.put(STRINGS[128], fieldDesc.optBoolean(STRINGS[86], false));
                entry.put(STRINGS[57], fieldDesc.optBoolean(STRINGS[50], false));
                // Unlike listObjects, every field is kept, so the count equals the number of
                // fields Salesforce returned.
                fieldsArray.put(entry);
            }

            resultObj.put(successKey, true);
            resultObj.put(STRINGS[53], objectName);
            resultObj.put(STRINGS[95], fieldsArray);
            resultObj.put(STRINGS[127], fieldsArray.length());
        } catch (Exception e) {
            this.logger.error(STRINGS[46] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[97] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultObj.toString()).build();
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Save/update Salesforce object paths (config file generation)
     */
    @PUT
    @Path("/update-path")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updatePath(String request) {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            int colId = requestObj.getInt(STRINGS[113]);

            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                resultObj.put(successKey, false).put(STRINGS[103], notFoundMessage);
                return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
            }

            Collection collection = cm.getCollection(colId);
            String collectionName = collection.getName();

            // The target directory sits under the web-inf path. mkdir creates only the last level
            // and its result is not checked; if the directory is still missing, writeString throws
            // and the request gets a 500.
            String saPath = CollectionManager.getRealBasePath() + File.separatorChar
                    + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[99];
            File saDir = new File(saPath);
            if (!saDir.exists()) {
                saDir.mkdir();
            }

            // The name joins a prefix, the id, the collection name and a suffix with no separator.
            // For example, id 12 and name docs give prefix + "12docs" + suffix; the empty string
            // adds nothing.
            String fileName = STRINGS[84] + colId + "" + collectionName + STRINGS[26];
            String configFilePath = saPath + File.separatorChar + fileName;
            JSONObject fileContent = new JSONObject();
            // The object array is required and is stored as sent, next to its length. toString(2)
            // writes it indented by two spaces.
            JSONArray sObjectsArray = requestObj.getJSONArray(STRINGS[83]);
            fileContent.put(STRINGS[19], sObjectsArray.length());
            fileContent.put(STRINGS[83], sObjectsArray);
            // With default options writeString creates the file or truncates an existing one, so
            // each save replaces the previous selection.
            Files.writeString(Paths.get(configFilePath), fileContent.toString(2), StandardCharsets.UTF_8);
            UpdatePathItem updatePathItem = new UpdatePathItem();
            updatePathItem.setId(colId);
            // The root URLs are replaced with a single entry, the file path, which is the first
            // entry getPath later reads.
            updatePathItem.setRootUrls(new String[] { configFilePath });
            new CollectionConfig().rootUrls(updatePathItem);
            // The config file is rewritten only after the root URL has been updated, so it records
            // the new path.
            cm.updateConfigFile(colId);
            this.logger.info(STRINGS[62] + colId + STRINGS[87] + sObjectsArray.length() + STRINGS[115]);
            resultObj.put(successKey, true)
                    .put(STRINGS[103], STRINGS[6]);
            resultObj.put(STRINGS[3], sObjectsArray.length());
        } catch (Exception e) {
            this.logger.error(STRINGS[54] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[97] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultObj.toString()).build();
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Get saved Salesforce object paths
     */
    @GET
    @Path("/path/{colId}")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getPath(@PathParam("colId") int colId) {
        JSONObject resultObj = new JSONObject();
        try {
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                // This not-found response uses different table keys for the flag and message than
                // the other endpoints' not-found responses.
                resultObj.put(STRINGS[4], false).put(STRINGS[40], STRINGS[98]);
                return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
            }

            Collection collection = cm.getCollection(colId);
            ArrayList<String> rootUrls = collection.getRootURLs();
            if (rootUrls != null && !rootUrls.isEmpty()) {

                // Only the first root URL is used, trimmed of surrounding whitespace.
                String filePath = rootUrls.get(0).trim();
                java.nio.file.Path path = Paths.get(filePath);
                if (Files.exists(path)) {
                    String content = Files.readString(path, StandardCharsets.UTF_8);
                    // The saved file becomes the response body wholesale with the outcome flag
                    // added. Content that is not valid JSON throws into the catch.
                    resultObj = new JSONObject(content);
                    resultObj.put(successKey, true);
                    return Response.ok(resultObj.toString()).build();
                }
            }
            // When there is no root URL or the file is gone, the response still reports success,
            // with a zero count and an empty array.
            resultObj.put(successKey, true);
            resultObj.put(STRINGS[96], 0);
            resultObj.put(STRINGS[16], new JSONArray());
        } catch (Exception e) {
            // Errors here are returned as 200 with a false outcome flag rather than a 5xx status.
            this.logger.error(STRINGS[91] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[38] + e.getMessage());
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Update Salesforce scanner settings
     */
    @PUT
    @Path("/update-setting")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateSetting(String request, @Context HttpRequest httpRequest) {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            int colId = requestObj.getInt(STRINGS[113]);
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                resultObj.put(successKey, false).put(STRINGS[103], notFoundMessage);
                return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
            }

            Collection collection = cm.getCollection(colId);
            // The collection's current scanner settings are edited in place, so settings the
            // request does not mention keep their stored values.
            Properties props = collection.getScannerSettings();

            // Each optional setting is copied only when its key is present in the request.
            if (requestObj.has(STRINGS[30])) {
                props.setProperty(STRINGS[36],
                        requestObj.getString(STRINGS[36]));
            }
            if (requestObj.has(STRINGS[120])) {
                props.setProperty(STRINGS[67],
                        requestObj.getString(STRINGS[67]));
            }
            if (requestObj.has(STRINGS[43])) {
                props.setProperty(STRINGS[78],
                        requestObj.getString(STRINGS[78]));
            }
            if (requestObj.has(STRINGS[34])) {
                props.setProperty(STRINGS[85],
                        requestObj.getString(STRINGS[85]));
            }
            if (requestObj.has(STRINGS[14])) {
                props.setProperty(STRINGS[77],
                        requestObj.getString(STRINGS[77]));
            }
            // An absent flag reads as false, so a request that omits it turns scanning off.
            boolean enableScanning = requestObj.optBoolean(STRINGS[55], false);
            // The stored value is compared as a string ignoring case. For example, stored "false"
            // and a request of true give "true" versus "false", so the change is logged.
            String oldScanning = collection.getSettings()
                    .getOrDefault(STRINGS[8], STRINGS[124]).toString();

            if (!String.valueOf(enableScanning).equalsIgnoreCase(oldScanning)) {
                // The audit entry records the old and new values together with the caller's HTTP
                // request and the collection.
                RestUIUtils.logParameterSetting(httpRequest, STRINGS[73], collection.getSettings()
                        .getOrDefault(STRINGS[8], STRINGS[27]).toString(),
                        String.valueOf(enableScanning), collection);
            }
            // Main settings receive only the scanning flag. Scanner settings are saved next, and
            // the config file is rewritten last from both.
            Properties mainSettings = new Properties();
            mainSettings.setProperty(STRINGS[8], String.valueOf(enableScanning));
            cm.updateCollectionSettings(colId, mainSettings);
            cm.updateScannerSettings(colId, props);
            cm.updateConfigFile(colId);
            resultObj.put(successKey, true).put(STRINGS[103], STRINGS[63]);
        } catch (Exception e) {
            this.logger.error(STRINGS[110] + e.getMessage(), e);
            resultObj.put(successKey, false).put(STRINGS[103], STRINGS[97] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultObj.toString()).build();
        }
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Get Salesforce scanner settings
     */
    @GET
    @Path("/settings/{colId}")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getSettings(@PathParam("colId") int colId) {
        JSONObject resultObj = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();

        if (!cm.isCollectionExist(colId)) {
            resultObj.put(successKey, false).put(STRINGS[103], notFoundMessage);
            return Response.status(Response.Status.NOT_FOUND).entity(resultObj.toString()).build();
        }

        Collection collection = cm.getCollection(colId);
        // There is no try block in this method, so any exception from these lookups goes to the
        // framework rather than a JSON error body.
        Properties credsProps = ConfigFile.getCollectionSalesforcePlatformCredentials(colId);

        resultObj.put(successKey, true);
        resultObj.put(STRINGS[113], colId);
        resultObj.put(STRINGS[126], collection.getName());

        resultObj.put(STRINGS[125],
                credsProps.getProperty(STRINGS[80], STRINGS[108]));
        resultObj.put(STRINGS[92],
                credsProps.getProperty(STRINGS[70], ""));
        // Secrets pass through maskSecret, so the response shows only whether each one is set,
        // never its value.
        resultObj.put(STRINGS[56], maskSecret(credsProps.getProperty(STRINGS[118])));
        resultObj.put(STRINGS[59],
                credsProps.getProperty(STRINGS[0], ""));
        resultObj.put(STRINGS[76], maskSecret(credsProps.getProperty(STRINGS[41])));
        resultObj.put(STRINGS[72], maskSecret(credsProps.getProperty(STRINGS[47])));
        resultObj.put(STRINGS[35], credsProps.getProperty(STRINGS[121], STRINGS[42]));

        // Boolean.parseBoolean yields true only for "true" ignoring case; any other stored text
        // reads as false.
        resultObj.put(STRINGS[11],
                Boolean.parseBoolean(credsProps.getProperty(STRINGS[101], STRINGS[27])));
        // The response reports only whether this property exists, never its value.
        resultObj.put(STRINGS[44],
                credsProps.getProperty(STRINGS[114]) != null);

        Properties props = collection.getScannerSettings();
        // Each scanner setting falls back to a table default when it was never saved.
        resultObj.put(STRINGS[36],
                props.getProperty(STRINGS[36], STRINGS[18]));
        resultObj.put(STRINGS[67],
                props.getProperty(STRINGS[67], STRINGS[27]));
        resultObj.put(STRINGS[78],
                props.getProperty(STRINGS[78], STRINGS[27]));
        resultObj.put(STRINGS[85],
                props.getProperty(STRINGS[85], STRINGS[27]));
        resultObj.put(STRINGS[77],
                props.getProperty(STRINGS[77], STRINGS[27]));
        // The scanning flag is returned as stored, or as the default when it was never set.
        resultObj.put(STRINGS[8], collection.getSettings().getOrDefault(STRINGS[8], STRINGS[27]));
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Get Salesforce object templates
     */
    @GET
    @Path("/templates")
    @Produces("application/json")
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getTemplates() {
        JSONObject resultObj = new JSONObject();

        // Templates come from SalesforceObjectTemplates, and the array follows the iteration order
        // of the returned map.
        Map<String, SalesforceObjectTemplates.Template> templates = SalesforceObjectTemplates.getTemplates();
        JSONArray templatesArray = new JSONArray();

        for (Map.Entry<String, SalesforceObjectTemplates.Template> entry : templates.entrySet()) {
            SalesforceObjectTemplates.Template template = entry.getValue();
            JSONObject tObj = new JSONObject();
            tObj.put(STRINGS[53], template.getObjectName());
            tObj.put(STRINGS[66], template.getDefaultSOQL());
            // The important fields are wrapped in a JSONArray so they serialize as a list.
            tObj.put(STRINGS[23], new JSONArray(template.getImportantFields()));
            tObj.put(STRINGS[28], template.getDescription());
            tObj.put(STRINGS[102], template.isSupportsAttachments());
            templatesArray.put(tObj);
        }

        resultObj.put(successKey, true);
        resultObj.put(STRINGS[79], templatesArray);
        // The count is the number of templates emitted.
        resultObj.put(STRINGS[117], templatesArray.length());
        return Response.ok(resultObj.toString()).build();
    }

    /**
     * Load and decrypt Salesforce credentials from config file
     */
    private SalesforcePlatformCredentials loadCredentials(int colId) {
        // A missing or empty property set returns null, which every caller treats as "not
        // configured".
        Properties props = ConfigFile.getCollectionSalesforcePlatformCredentials(colId);
        if (props == null || props.isEmpty()) {
            return null;
        }
        // fromProperties can also return null, which is passed through to the caller in the same
        // way.
        SalesforcePlatformCredentials creds = SalesforcePlatformCredentials.fromProperties(props);
        if (creds == null) {
            return null;
        }
        try {
            CollectionManager cm = CollectionManager.getInstance();
            // Each secret is decrypted in place only when non-empty. Null or empty values are left
            // untouched and do not reach decrypt2.
            if (creds.getClientSecret() != null && !creds.getClientSecret().isEmpty()) {
                creds.setClientSecret(cm.getAESAlgorithm().decrypt2(creds.getClientSecret(), STRINGS[65]));
            }
            if (creds.getPassword() != null && !creds.getPassword().isEmpty()) {
                creds.setPassword(cm.getAESAlgorithm().decrypt2(creds.getPassword(), STRINGS[58]));
            }
            if (creds.getSecurityToken() != null && !creds.getSecurityToken().isEmpty()) {
                creds.setSecurityToken(cm.getAESAlgorithm().decrypt2(creds.getSecurityToken(), STRINGS[58]));
            }
        } catch (Exception e) {
            // A decryption failure is logged and the credentials are still returned. Secrets are
            // decrypted in the order client secret, password, token, so those before the failure
            // hold plain text and the rest stay encrypted.
            this.logger.error(STRINGS[88] + e.getMessage());
        }
        return creds;
    }

    /**
     * Mask a secret value for safe display in API responses.
     */
    private String maskSecret(String value) {
        // Null and empty both map to an empty string, so a missing secret and an unset one look
        // the same.
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Every non-empty secret is replaced by the same table string, so its length is not
        // revealed either.
        return STRINGS[112];
    }

    // Decodes the string table used by this class.
    static {
        // The table has 130 slots, and the total number of decoded chunks must not exceed that.
        String[] table = new String[130];
        int count = 0;
        // Each source is a run of chunks. The first chunk's length comes from firstChunkLengths,
        // and every later chunk is preceded by one char whose code is that chunk's length.
        String[] sources = { "", "" };
        int[] firstChunkLengths = { 11, 10 };
        int[] keys = { 97, 72 };
        int[] mask = { 111, 126, 58, 49, 80, 124, 112 };
        for (int part = 0; part < sources.length; part++) {
            String source = sources[part];
            int length = source.length();
            int chunkLength = firstChunkLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // Each char is XORed with keys[part] ^ mask[j % 7], and j restarts at 0 in
                    // every chunk. For example, the ninth char of a chunk uses mask[1].
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                }
                // Decoded strings are interned, so equal entries share one instance.
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                // Decoding of a source stops once the position reaches or passes its end;
                // otherwise the next char is read as the following chunk's length.
                if (pos >= length) {
                    break;
                }
                chunkLength = source.charAt(pos);
                pos++;
            }
        }
        // The final fields are assigned only after the whole table is built, so the three aliases
        // point at finished entries.
        STRINGS = table;
        notFoundMessage = STRINGS[39];
        wrongCollectionTypeMessage = STRINGS[122];
        successKey = STRINGS[32];
    }
}
