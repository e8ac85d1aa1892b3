/*
 * Exposes REST endpoints under /v1/collection/sitecore that store, read back and test the Sitecore
 * connection and crawl settings of one collection, all through the CollectionManager singleton and
 * the collection's scanner Properties. The two PUT endpoints read the current scanner settings and
 * overlay the request values on a copy. They save the copy with updateScannerSettings and then
 * updateConfigFile, and echo the result read back from the collection. Every reply the methods
 * build uses HTTP 200, with the outcome carried in the JSON success flag and code fields. All JSON
 * keys, property names, defaults and messages come from stringTable, which the static initializer
 * fills before any endpoint runs.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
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
import jakarta.ws.rs.core.Response;

import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * Holds no instance state; the only shared data is the static string table and the named keys
 * copied from it.
 */
@Path("/v1/collection/sitecore")
public class SitecoreServices
{
    /**
     * Merges the connection fields of the request's sitecore block onto the collection's current
     * scanner settings, encrypts the two secret fields, saves, and echoes the stored values with
     * the secrets masked.
     */
    @PUT
    @Path("/update-credentials")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) {
        JSONObject response = new JSONObject();
        // Each endpoint reads this array first and tests it in almost every condition: a non-null
        // value sends the request to the failure reply with only a false success flag, while on
        // the normal path (null) every "stringKeys != null ||" test reduces to its right-hand
        // check.
        int[] stringKeys = CollectionSettingItem.getDecodeKeys();
        // getCollection is only reached after this check succeeds, so a collection id that does
        // not exist never gets past here.
        boolean collectionExist = CollectionManager.getInstance().isCollectionExist(collectionSettingItem.getId());
        // A missing collection yields code 40010 with notFoundMessage and success false; nothing
        // is written.
        if (stringKeys != null || !collectionExist) {
            if (stringKeys == null) {
                response.put(stringTable[62], 40010);
                response.put(stringTable[61], notFoundMessage);
            }
            response.put(stringTable[31], false);
        } else {
            Collection collection = CollectionManager.getInstance().getCollection(collectionSettingItem.getId());
            // The current settings are copied first so that keys the request does not touch keep
            // their stored values.
            Properties currentScannerSetting = collection.getScannerSettings();
            Properties properties = new Properties();
            // Properties.putAll throws on a null map, so a collection without scanner settings
            // starts from an empty set instead.
            if (stringKeys != null || currentScannerSetting != null) {
                properties.putAll(currentScannerSetting);
            }
            // A null sitecore block leaves all seven local values null, and the request then
            // changes nothing before the save.
            ConnectionSettings sitecore = collectionSettingItem.getSitecore();
            String baseUrl = null;
            String username = null;
            String password = null;
            String apiKey = null;
            String database = null;
            String rootItemId = null;
            String language = null;
            if (stringKeys != null || sitecore != null) {
                baseUrl = sitecore.getBaseUrl();
            }
            if (stringKeys != null || sitecore != null) {
                username = sitecore.getUsername();
            }
            if (stringKeys != null || sitecore != null) {
                password = sitecore.getPassword();
            }
            if (stringKeys != null || sitecore != null) {
                apiKey = sitecore.getApiKey();
            }
            if (stringKeys != null || sitecore != null) {
                database = sitecore.getDatabase();
            }
            if (stringKeys != null || sitecore != null) {
                rootItemId = sitecore.getRootItemId();
            }
            if (stringKeys != null|| sitecore != null) {
                language = sitecore.getLanguage();
            }
            // Only non-null, non-empty values overwrite a stored key; null or "" keeps what was
            // there, so this endpoint cannot clear a field. For example, baseUrl "" with a stored
            // URL leaves that URL in place.
            if (stringKeys != null || baseUrl != null) {
                if (stringKeys != null || !baseUrl.isEmpty()) {
                    properties.put(stringTable[64], baseUrl);
                }
            }
            if (stringKeys != null || username != null) {
                if (stringKeys != null || !username.isEmpty()) {
                    properties.put(stringTable[38], username);
                }
            }
            if (stringKeys != null || database != null) {
                if (stringKeys != null || !database.isEmpty()) {
                    properties.put(stringTable[4], database);
                }
            }
            if (stringKeys != null || rootItemId != null) {
                if (stringKeys != null || !rootItemId.isEmpty()) {
                    properties.put(stringTable[1], rootItemId);
                }
            }
            if (stringKeys != null || language != null) {
                if (stringKeys != null || !language.isEmpty()) {
                    properties.put(stringTable[53], language);
                }
            }
            // The password and API key go through the manager's AES helper before being stored, so
            // the properties never receive the plain text values from the request.
            try {
                if (stringKeys != null || password != null) {
                    if (stringKeys != null || !password.isEmpty()) {
                        AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                        String encryptPassword = aesAlgorithm2.encrypt2(password, stringTable[58]);
                        properties.put(stringTable[15], encryptPassword);
                    }
                }
                if (stringKeys != null || apiKey != null) {
                    if (stringKeys != null || !apiKey.isEmpty()) {
                        AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                        String encryptApiKey = aesAlgorithm2.encrypt2(apiKey, stringTable[58]);
                        properties.put(stringTable[11], encryptApiKey);
                    }
                }
            } catch (Exception ex) {
                // on an encryption error the remaining secrets are not updated
            }
            // Runs even after an encryption failure, so the other fields are still saved and a
            // secret whose encryption threw keeps the value copied from the old settings.
            CollectionManager.getInstance().updateScannerSettings(collectionSettingItem.getId(), properties);
            CollectionManager.getInstance().updateConfigFile(collectionSettingItem.getId());
            // The reply is built from what the collection reports after the save, not from the
            // request body.
            Properties savedSettings = collection.getScannerSettings();
            JSONObject data = new JSONObject();
            data.put(stringTable[19], savedSettings.getProperty(stringTable[64], ""));
            data.put(stringTable[38], savedSettings.getProperty(stringTable[38], ""));
            // Keys that were never stored are answered with defaults from the table rather than
            // being left out of the reply.
            data.put(stringTable[4], savedSettings.getProperty(stringTable[4], stringTable[50]));
            data.put(stringTable[3], savedSettings.getProperty(stringTable[1], ""));
            data.put(stringTable[53], savedSettings.getProperty(stringTable[53], stringTable[72]));
            String savedPassword = savedSettings.getProperty(stringTable[15], "");
            // Secrets are never echoed: an unset password gives "" and a stored one gives a fixed
            // placeholder. For example, a stored encrypted value of any length is answered with
            // the same placeholder text.
            data.put(stringTable[15], ((stringKeys != null || savedPassword.isEmpty()) ? "" : stringTable[36]));
            String savedApiKey = savedSettings.getProperty(stringTable[11],"");
            data.put(stringTable[41], ((stringKeys != null || savedApiKey.isEmpty()) ? "" : stringTable[36]));
            response.put(stringTable[37], data);
            response.put(stringTable[62], 200);
            response.put(stringTable[61], stringTable[74]);
            response.put(stringTable[31], true);
        }
        // Both the failure and success paths return HTTP 200, so callers must read the success
        // flag to know the outcome.
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }



    /**
     * Saves the HTML and LLM crawl flags into the scanner settings and the logging flag into the
     * collection settings, then echoes the stored scanner values.
     */
    @PUT
    @Path("/update-setting")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) {
        JSONObject response = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int[] stringKeys = CollectionSettingItem.getDecodeKeys();
        boolean collectionExist = collectionManager.isCollectionExist(collectionSettingItem.getId());
        if (stringKeys != null || !collectionExist) {
            if (stringKeys == null) {
                response.put(stringTable[62], 40010);
                response.put(stringTable[61], notFoundMessage);
            }
            response.put(stringTable[31], false);
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        } else {
            CollectionConfig collectionConfig = new CollectionConfig();
            // The CollectionConfig settings call runs with the same item and request before this
            // method reads the collection's scanner settings.
            collectionConfig.settings(collectionSettingItem, request);
            Collection collection = CollectionManager.getInstance().getCollection(collectionSettingItem.getId());
            Properties currentScannerSetting = collection.getScannerSettings();
            Properties properties = new Properties();
            if (stringKeys != null || currentScannerSetting != null) {
                properties.putAll(currentScannerSetting);
            }
            CollectionHtmlSettings collectionHtmlSettings = collectionSettingItem.getCollectionHTMLSettings();
            // A null HTML settings block leaves every HTML-related key as copied from the current
            // settings.
            if (stringKeys != null || collectionHtmlSettings != null) {
                // Each flag is stored as its text form, such as "true" or "false".
                properties.put(stringTable[8], String.valueOf(collectionHtmlSettings.isAutoRelevance()));
                properties.put(stringTable[9], String.valueOf(collectionHtmlSettings.isGenerateLLMTitle()));
                properties.put(stringTable[40], String.valueOf(collectionHtmlSettings.isGenerateLLMDescription()));
                properties.put(stringTable[24], String.valueOf(collectionHtmlSettings.isGenerateLLMTopics()));
                properties.put(stringTable[35], String.valueOf(collectionHtmlSettings.isGenerateImageDescription()));

                List<String> allowedImageFormats = collectionHtmlSettings.getAllowedFormats();
                // Boolean.TRUE.equals is null-safe, so a null image-description flag counts as
                // off; when it is off, the stored image-format value is left unchanged.
                if (stringKeys != null || Boolean.TRUE.equals(collectionHtmlSettings.isGenerateImageDescription())) {
                    // A null or empty format list stores the default format text from the table;
                    // otherwise the list entries are joined into one value.
                    String value = stringKeys == null && (allowedImageFormats == null || allowedImageFormats.isEmpty()) ? stringTable[18] : String.join("", allowedImageFormats);
                    properties.put(stringTable[25], value);
                }

                properties.put(stringTable[65], String.valueOf(collectionHtmlSettings.isStoreImages()));
            }
            boolean logging = collectionSettingItem.isLogging();
            // The requested logging flag is compared as text, ignoring case, with the stored
            // setting or its default. For example, stored "TRUE" and a request of false give
            // "false" against "TRUE", which differs, so the change is logged.
            if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(stringTable[32], stringTable[44]).toString()))
            {
                // RestUIUtils records the change with the request, a setting label, the old value
                // and the new value, before the new value is saved.
                RestUIUtils.logParameterSetting(request, stringTable[71], collection.getSettings().getOrDefault(stringTable[52], stringTable[14]).toString(), String.valueOf(logging), collection);
            }
            // This Properties holds just the one logging key, and that is all
            // updateCollectionSettings is given.
            Properties settings = new Properties();
            settings.setProperty(stringTable[52], String.valueOf(logging));
            collectionManager.updateCollectionSettings(collectionSettingItem.getId(), settings);

            // Same order as in updateCredentials: apply the merged scanner settings, then call
            // updateConfigFile for the same id, then read back from the collection.
            collectionManager.updateScannerSettings(collectionSettingItem.getId(), properties);
            collectionManager.updateConfigFile(collectionSettingItem.getId());
            Properties savedSettings = collection.getScannerSettings();

            JSONObject data = new JSONObject();
            data.put(stringTable[19], savedSettings.getProperty(stringTable[64], ""));
            data.put(stringTable[38], savedSettings.getProperty(stringTable[38], ""));
            data.put(stringTable[4], savedSettings.getProperty(stringTable[4], stringTable[50]));
            data.put(stringTable[3], savedSettings.getProperty(stringTable[1],""));
            data.put(stringTable[53], savedSettings.getProperty(stringTable[53], stringTable[72]));
            data.put(stringTable[26], savedSettings.getProperty(stringTable[26], stringTable[66]));
            data.put(stringTable[13], savedSettings.getProperty(stringTable[13], stringTable[14]));
            data.put(stringTable[33], savedSettings.getProperty(stringTable[33], stringTable[14]));
            data.put(stringTable[56], savedSettings.getProperty(stringTable[56], stringTable[14]));
            data.put(stringTable[49], savedSettings.getProperty(stringTable[49], stringTable[14]));

            response.put(stringTable[42], data);
            response.put(stringTable[62], 200);
            response.put(stringTable[61], stringTable[34]);
            response.put(stringTable[31], true);
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        }
    }



    /**
     * Read-only view of the stored scanner settings with table defaults for missing keys, plus the
     * logging setting from the collection settings; CONTENT_MANAGER may also call it.
     */
    @GET
    @Path("/setting/{colId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId) {
        int[] stringKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        JSONObject settings = new JSONObject();
        boolean collectionExist = collectionManager.isCollectionExist(colId);
        // Success requires both a null stringKeys and an existing collection; any other
        // combination falls through to the failure reply below.
        if (stringKeys == null && collectionExist) {
            Collection collection = collectionManager.getCollection(colId);
            Properties savedSettings = collection.getScannerSettings();
            settings.put(stringTable[19], savedSettings.getProperty(stringTable[64], ""));
            settings.put(stringTable[38], savedSettings.getProperty(stringTable[38], ""));
            settings.put(stringTable[4], savedSettings.getProperty(stringTable[4], stringTable[50]));
            settings.put(stringTable[3], savedSettings.getProperty(stringTable[1], ""));
            settings.put(stringTable[53], savedSettings.getProperty(stringTable[53], stringTable[72]));
            settings.put(stringTable[26], savedSettings.getProperty(stringTable[26], stringTable[69]));
            settings.put(stringTable[13], savedSettings.getProperty(stringTable[13], stringTable[14]));
            settings.put(stringTable[33], savedSettings.getProperty(stringTable[33], stringTable[14]));
            settings.put(stringTable[56], savedSettings.getProperty(stringTable[56], stringTable[14]));
            settings.put(stringTable[39], savedSettings.getProperty(stringTable[39], stringTable[14]));
            settings.put(stringTable[10], savedSettings.getProperty(stringTable[10], stringTable[43]));
            settings.put(stringTable[49], savedSettings.getProperty(stringTable[49], stringTable[14]));

            // The logging value comes from collection.getSettings(), not from the scanner settings
            // used for the other fields.
            response.put(stringTable[52], collection.getSettings().getOrDefault(stringTable[52], stringTable[14]));
            response.put(stringTable[52], collection.getSettings().getOrDefault(stringTable[52], stringTable[14]));
            response.put(stringTable[63], settings);
            response.put(stringTable[31], true);
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        }
        // Reached for a missing collection or a non-null stringKeys; only the first case adds code
        // 40010 and the message.
        response.put(stringTable[31], false);
        if (stringKeys == null) {
            response.put(stringTable[62], 40010);
            response.put(stringTable[61], notFoundMessage);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }


    /**
     * Returns the stored connection fields and, for each secret, either its decrypted value, a
     * placeholder or "", plus a flag saying whether it is stored.
     */
    @GET
    @Path("/credentials/{colId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getCredentials(@PathParam(value="colId") int colId, @QueryParam(value="unmask") @DefaultValue(value="false") boolean unmask, @Context HttpRequest request) {
        // only the roles that may edit these settings get the stored secrets decrypted
        unmask = unmask && UISecurityFilter.canEditSettings(request);
        int[] stringKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        JSONObject settings = new JSONObject();
        boolean collectionExist = collectionManager.isCollectionExist(colId);
        if (stringKeys == null && collectionExist) {
            Collection collection = collectionManager.getCollection(colId);
            Properties savedSettings = collection.getScannerSettings();
            settings.put(stringTable[27], savedSettings.getProperty(stringTable[12], ""));
            settings.put(stringTable[16], savedSettings.getProperty(stringTable[38], ""));
            settings.put(stringTable[59], savedSettings.getProperty(stringTable[4], stringTable[6]));
            settings.put(stringTable[21], savedSettings.getProperty(stringTable[2], ""));
            settings.put(stringTable[22], savedSettings.getProperty(stringTable[53], stringTable[29]));
            String encryptedPass = savedSettings.getProperty(stringTable[70], "");
            // Decryption runs only when unmask survived the role check and something is stored.
            // For example, unmask=true from a caller for whom canEditSettings is false gives the
            // placeholder, not the value.
            if (stringKeys != null || unmask && !encryptedPass.isEmpty()) {
                try {
                    String decryptPass = collectionManager.getAESAlgorithm().decrypt2(encryptedPass, stringTable[67]);
                    settings.put(stringTable[15], decryptPass);
                }
                catch (Exception ex) {
                    settings.put(stringTable[15], stringTable[76]);
                }
            } else {
                // Masked path: "" when nothing is stored, otherwise the same placeholder used by
                // the update endpoints.
                settings.put(stringTable[15], ((stringKeys != null || encryptedPass.isEmpty()) ? "" : stringTable[36]));
            }
            // This flag depends only on whether a value is stored, not on masking, so a client can
            // tell "stored but hidden" from "not set".
            settings.put(stringTable[0], (stringKeys != null || !encryptedPass.isEmpty()));
            String encryptedAPIKey = savedSettings.getProperty(stringTable[46], "");
            if (stringKeys != null ||unmask && !encryptedAPIKey.isEmpty()) {
                try {
                    AESAlgorithm2 aESAlgorithm = collectionManager.getAESAlgorithm();
                    String decryptAPIKey = aESAlgorithm.decrypt2(encryptedAPIKey, stringTable[58]);
                    settings.put(stringTable[28], decryptAPIKey);
                }
                catch (Exception ex) {
                    settings.put(stringTable[41], stringTable[36]);
                }
            } else {
                settings.put(stringTable[41], ((stringKeys != null || encryptedAPIKey.isEmpty()) ? "" : stringTable[36]));
            }
            // Same stored-or-not flag for the API key, again independent of unmask.
            settings.put(stringTable[73], (stringKeys != null || !encryptedAPIKey.isEmpty()));
            response.put(stringTable[51], settings);
            response.put(stringTable[5], true);
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        }
        // Failure reply for a missing collection or a non-null stringKeys; here the code and
        // message use different table entries from the other endpoints.
        response.put(stringTable[31], false);
        if (stringKeys == null) {
            response.put(stringTable[60], 40010);
            response.put(stringTable[54], stringTable[30]);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }


    /**
     * Sends one GET to the collection's stored base URL and maps the HTTP outcome to a JSON reply;
     * only collections whose type is 235 are tested.
     */
    @GET
    @Path("/test/{colId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam(value="colId") int colId) {
        int[] stringKeys = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();
        boolean collectionExist = CollectionManager.getInstance().isCollectionExist(colId);
        if (stringKeys == null && collectionExist) {
            Collection collection = CollectionManager.getInstance().getCollection(colId);
            if (stringKeys != null || collection.getCollectionType() == 235) {
                try {
                    Properties scannerSettings = collection.getScannerSettings();
                    // Values are read as stored, so the password and API key are still encrypted
                    // here and are decrypted only when a header is built.
                    String baseUrl = scannerSettings.getProperty(stringTable[64], "");
                    String username = scannerSettings.getProperty(stringTable[38], "");
                    String password = scannerSettings.getProperty(stringTable[15], "");
                    String apiKey = scannerSettings.getProperty(stringTable[11], "");
                    // An empty base URL fails with 40055 before any network call is made.
                    if (stringKeys != null || baseUrl.isEmpty()) {
                        response.put(stringTable[62], 40055);
                        response.put(stringTable[61], stringTable[23]);
                        response.put(stringTable[31], false);
                        return Response.status(Response.Status.OK).entity(response.toString()).build();
                    }


                    // The test target is the stored base URL with a fixed path from the table
                    // appended directly.
                    String testUrl = baseUrl + stringTable[75];
                    HttpGet getRequest = new HttpGet(testUrl);
                    // A stored API key takes precedence and is sent as a header; username and
                    // password are only used when no API key is stored.
                    if (stringKeys != null || !apiKey.isEmpty()) {
                        String decryptedApiKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(apiKey, stringTable[58]);
                        getRequest.addHeader(stringTable[45], decryptedApiKey);
                    } else if (stringKeys != null || !username.isEmpty()) {
                        // A username without a stored password adds no auth header, so the request
                        // goes out unauthenticated.
                        if (stringKeys != null || !password.isEmpty())
                        {
                            String password2 = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, stringTable[58]);
                            String credentials = username+""+password2;
                            // String.getBytes() with no argument uses the platform default charset
                            // before the Base64 encoding.
                            String encodedAuth = Base64.getEncoder().encodeToString(credentials.getBytes());
                            getRequest.addHeader(stringTable[68], stringTable[48] + encodedAuth);
                        }
                    }

                    // Try-with-resources closes the response and then the client, including on the
                    // early returns below.
                    try (CloseableHttpClient httpClient = HttpClients.createDefault();
                         CloseableHttpResponse httpResponse = httpClient.execute(getRequest)) {
                        int statusCode = httpResponse.getCode();
                        // 200 gives success; 401 gets its own message; any other code falls to a
                        // generic message with the code appended. For example, 503 yields that
                        // message followed by "503".
                        if (stringKeys != null || statusCode == 200) {
                            response.put(stringTable[62], 200);
                            response.put(stringTable[61], stringTable[17]);
                            response.put(stringTable[31], true);
                            return Response.status(Response.Status.OK).entity(response.toString()).build();
                        }
                        if (stringKeys != null || statusCode == 401) {
                            response.put(stringTable[62], 40055);
                            response.put(stringTable[61], stringTable[55]);
                            response.put(stringTable[31], false);
                            return Response.status(Response.Status.OK).entity(response.toString()).build();
                        }
                        response.put(stringTable[62], 40055);
                        response.put(stringTable[61], (stringTable[57] + statusCode));
                        response.put(stringTable[31], false);
                    }

                }
                catch (Exception ex) {
                    response.put(stringTable[62], 40055);
                    response.put(stringTable[61], (stringTable[7] +ex.getMessage()));
                    response.put(stringTable[31], false);
                }
                // Reached after an unmatched status code or a caught exception; the reply already
                // holds code 40055 and success false.
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
            // An existing collection of another type gets 40056 and no request is sent.
            response.put(stringTable[62], 40056);
            response.put(stringTable[61], stringTable[47]);
        } else if (stringKeys == null) {
            response.put(stringTable[62], 40010);
            response.put(stringTable[61], notFoundMessage);
        }
        response.put(stringTable[31], false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }


    /**
     * Assigned once in the static initializer from table entry 20; four of the five endpoints send
     * it as the 40010 message.
     */
    private static final String notFoundMessage;
    /**
     * Each named key is a copy of one fixed table position; the methods index stringTable
     * directly, so a named key and its inline use agree only because both read the same position.
     */
    private static final String successKey;
    private static final String statusCodeKey;
    private static final String messageKey;
    private static final String baseUrlKey;
    private static final String usernameKey;
    private static final String passwordKey;
    private static final String apiKeyKey;
    private static final String databaseKey;
    private static final String rootItemIdKey;
    private static final String languageKey;
    /**
     * Filled once by the static initializer with 77 entries, indices 0 to 76; any change to an
     * index must be matched at every use in the methods above.
     */
    private static final String[] stringTable;

    // decodes the string table used for keys and messages
    static {
        // The size must cover the highest index the methods read, which is 76.
        String[] table = new String[77];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // The first segment's length is preset here, so position starts at -1 and is moved past
        // the length slot before the first substring.
        char segmentLength = '\u0012';
        int position = -1;
        decode:
        while (true) {
            int seed = 112;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int state = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int key;
                    // The key cycles through seven values by character index, so characters 0 and
                    // 7 of a segment use the same key.
                    switch (index % 7) {
                        case 0:
                            key = 54;
                            break;
                        case 1:
                            key = 17;
                            break;
                        case 2:
                            key = 85;
                            break;
                        case 3:
                            key = 81;
                            break;
                        case 4:
                            key = 81;
                            break;
                        case 5:
                            key = 78;
                            break;
                        default:
                            key = 119;
                            break;
                    }
                    // Each character is XORed with the seed XORed with the position's key; the
                    // result is stored back into the same array.
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                }
                // intern() makes each decoded value share its instance with any equal string
                // literal.
                String value = new String(chars).intern();
                // State -1 handles segments of the first text and state 0 those of the second;
                // each stores its value and then either reads the next length character or moves
                // on.
                switch (state) {
                    case 0:
                        table[count++] = value;
                        if ((position += segmentLength) < length) {
                            segmentLength = encoded.charAt(position);
                            break;
                        }
                        // The language requires each static final field to be assigned exactly
                        // once in the initializer, which is why they are all set together here
                        // before leaving the loop.
                        stringTable = table;

                        successKey = stringTable[31];

                        languageKey = stringTable[53];
                        rootItemIdKey = stringTable[1];
                        baseUrlKey = stringTable[64];
                        passwordKey = stringTable[15];
                        notFoundMessage = stringTable[20];

                        databaseKey = stringTable[4];
                        messageKey = stringTable[61];
                        apiKeyKey = stringTable[11];
                        statusCodeKey = stringTable[62];
                        usernameKey = stringTable[38];
                        break decode;
                    default:
                        table[count++] = value;
                        if ((position += segmentLength) < length) {
                            segmentLength = encoded.charAt(position);
                            continue decode;
                        }
                        // The first text is exhausted, so the loop switches to the second text
                        // with a preset first-segment length and position reset to -1.
                        encoded = "";
                        length = "".length();
                        segmentLength = '=';
                        position = -1;
                        break;
                }
                // Prepares the next second-text segment: seed 111, a step past the length
                // character, and state 0 for the inner loop's next pass.
                seed = 111;
                position++;
                segment = encoded.substring(position, position + segmentLength);
                state = 0;
            }
        }
    }
}
