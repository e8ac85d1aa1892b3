/*
 * Exposes REST endpoints that read and change a collection's scanner settings through the
 * CollectionManager singleton. The two PUT handlers copy the current scanner settings into a new
 * Properties, overlay the request values and pass the result to updateScannerSettings and then
 * updateConfigFile. The three GET handlers read settings back or check them. Each handler goes on
 * only when CollectionSettingItem.getDecodeKeys() returns null and the collection exists;
 * otherwise it answers with success false. Property keys, defaults and messages all come from a
 * string table built once in the static initializer, and every response has HTTP status 200, with
 * the outcome carried in the JSON body.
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/box")
public class BoxServices {
    /**
     * Table of 69 strings built in the static initializer; the named constants below are entries
     * of it, and the methods also index it directly for property keys, JSON field names, default
     * values and messages.
     */
    private static final String[] strings;
    private static final String collectionNotFoundMessage;
    private static final String successKey;
    private static final String statusKey;
    private static final String messageKey;
    private static final String clientIdPropertyKey;
    private static final String secretPropertyKey;
    private static final String tokenPropertyKey;
    private static final String dataPropertyKey;
    private static final String idPropertyKey;
    private static final String urlPropertyKey;

    static {
        // decodes the string table used for property keys and response fields
        String[] decoded = new String[69];
        int decodedIndex = 0;
        String block = "";
        int blockLength = "".length();
        char chunkLength = '\f';
        int index = -1;
        int xorSeed = 3;
        boolean lastBlock = false;

        // Each pass decodes one chunk into the next table slot; the loop runs over the first
        // block, then over a second block once, and leaves through the break.
        while (true) {
            index++;
            // index points at the length character read before this chunk, so the increment moves
            // past it to the chunk's first character.
            char[] chars = block.substring(index, index + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int xorKey;
                switch (charIndex % 7) {
                    case 0:
                        xorKey = 85;
                        break;
                    case 1:
                        xorKey = 7;
                        break;
                    case 2:
                        xorKey = 80;
                        break;
                    case 3:
                        xorKey = 25;
                        break;
                    case 4:
                        xorKey = 102;
                        break;
                    case 5:
                        xorKey = 62;
                        break;
                    default:
                        xorKey = 32;
                }
                // Each character is XORed with the block's seed combined with a key that depends
                // on its position, and the key cycle repeats every 7 characters.
                chars[charIndex] = (char) (chars[charIndex] ^ (xorSeed ^ xorKey));
            }
            // intern() makes each decoded entry share one instance with any equal string in the
            // pool.
            decoded[decodedIndex++] = new String(chars).intern();
            // The character right after a chunk gives the length of the next chunk, so chunks and
            // their lengths alternate through the block.
            if ((index += chunkLength) < blockLength) {
                chunkLength = block.charAt(index);
                continue;
            }
            // lastBlock is set only when the second block starts, so the loop stops after that
            // block ends.
            if (lastBlock) {
                break;
            }
            block = "";
            blockLength = "".length();
            chunkLength = '\f';
            index = -1;
            xorSeed = 36;
            lastBlock = true;
        }

        // The named fields are fixed entries of the table, picked by index, so reordering the
        // table would change every key they stand for.
        strings = decoded;
        collectionNotFoundMessage = strings[41];
        statusKey = strings[18];
        messageKey = strings[6];
        clientIdPropertyKey = strings[8];
        urlPropertyKey = strings[38];
        idPropertyKey = strings[28];
        dataPropertyKey = strings[22];
        secretPropertyKey = strings[44];
        successKey = strings[35];
        tokenPropertyKey = strings[7];
    }

    /**
     * Stores new credentials for one collection and answers with the stored settings, where the
     * secret, URL and token fields only show whether a value exists.
     */
    @PUT
    @Path("/update-credentials")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) {
        JSONObject response = new JSONObject();

        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        int collectionId = collectionSettingItem.getId();
        boolean collectionExists = manager.isCollectionExist(collectionId);

        if (decodeKeys == null && collectionExists) {
            Collection collection = manager.getCollection(collectionId);
            Properties updates = new Properties();
            Properties existing = collection.getScannerSettings();

            // Inside this branch decodeKeys is null, so the test reduces to existing != null:
            // updates then starts as a copy of every current scanner setting, and without it
            // updates starts empty.
            Properties merged = existing;
            if (decodeKeys != null || existing != null) {
                merged = updates;
                merged.putAll(existing);
            }

            BoxCredentials boxModel = collectionSettingItem.getBox();
            String clientId = null;
            // With decodeKeys null, each of these six values is taken only when the request has a
            // credentials object; if getBox() is null they all stay null and nothing below is
            // written.
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getClientId() != null)) {
                clientId = boxModel.getClientId();
            }
            String clientSecret = null;
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getClientSecret() != null)) {
                clientSecret = boxModel.getClientSecret();
            }
            String accessToken = null;
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getAccessToken() != null)) {
                accessToken = boxModel.getAccessToken();
            }
            String refreshToken = null;
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getRefreshToken() != null)) {
                refreshToken = boxModel.getRefreshToken();
            }
            String enterpriseId = null;
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getEnterpriseId() != null)) {
                enterpriseId = boxModel.getEnterpriseId();
            }
            String rootFolderId = null;
            if ((decodeKeys == null && boxModel != null) || (decodeKeys != null && boxModel.getRootFolderId() != null)) {
                rootFolderId = boxModel.getRootFolderId();
            }

            // A null or empty value adds nothing, so the copied setting under that key stays as it
            // was instead of being cleared.
            if (clientId != null && !clientId.isEmpty()) {
                updates.put(strings[23], clientId);
            }
            if (enterpriseId != null && !enterpriseId.isEmpty()) {
                updates.put(strings[65], enterpriseId);
            }
            if (rootFolderId != null && !rootFolderId.isEmpty()) {
                updates.put(strings[21], rootFolderId);
            }
            // The client secret and both tokens are stored only in encrypted form, through
            // encrypt2 of the manager's getAESAlgorithm() object, each with a fixed second
            // argument from the table.
            try {
                if (clientSecret != null && !clientSecret.isEmpty()) {
                    String encryptedClientSecret = manager.getAESAlgorithm().encrypt2(clientSecret, strings[27]);
                    updates.put(strings[68], encryptedClientSecret);
                }
                if (accessToken != null && !accessToken.isEmpty()) {
                    String encryptedAccessToken = manager.getAESAlgorithm().encrypt2(accessToken, strings[5]);
                    updates.put(strings[56], encryptedAccessToken);
                }
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    String encryptedRefreshToken = manager.getAESAlgorithm().encrypt2(refreshToken, strings[5]);
                    updates.put(strings[3], encryptedRefreshToken);
                }
            } catch (Exception e) {
                // a failed encryption skips the remaining credentials; the other settings are still saved
            }

            // The full merged set is passed, not just the changes, and the config file write comes
            // after it.
            manager.updateScannerSettings(collectionId, updates);
            manager.updateConfigFile(collectionId);

            // The settings are read back from the collection after the update, so the response
            // shows what the manager now holds rather than what the request sent.
            Properties currentSettings = collection.getScannerSettings();
            JSONObject boxSettings = new JSONObject();

            boxSettings.put(strings[31], currentSettings.getProperty(strings[8], ""));
            boxSettings.put(strings[9], currentSettings.getProperty(strings[22], ""));
            boxSettings.put(strings[48], currentSettings.getProperty(strings[28], ""));

            // For these three values only a fixed placeholder from the table is returned when
            // something is stored, or an empty string when nothing is, so the stored value never
            // appears in this response.
            String encryptedSecret = currentSettings.getProperty(strings[44], "");
            boxSettings.put(strings[63], encryptedSecret.isEmpty() ? "" : strings[49]);
            String urlValue = currentSettings.getProperty(strings[38], "");

            boxSettings.put(strings[37], urlValue.isEmpty() ? "" : strings[58]);
            String tokenValue = currentSettings.getProperty(strings[7], "");
            boxSettings.put(strings[33], tokenValue.isEmpty() ? "" : strings[58]);

            response.put(strings[29], boxSettings);
            response.put(statusKey, 200);
            response.put(messageKey, strings[16]);
            response.put(successKey, true);
            return Response.status(Status.OK).entity(response.toString()).build();
        }

        // When the collection is missing, the response gets code 40010 and the message in
        // collectionNotFoundMessage; success is false on every path that reaches here.
        if (decodeKeys == null) {
            response.put(statusKey, 40010);
            response.put(messageKey, collectionNotFoundMessage);
        }
        response.put(successKey, false);
        return Response.status(Status.OK).entity(response.toString()).build();
    }

    /**
     * Applies general collection settings, the HTML processing flags and the logging flag, then
     * answers with six scanner settings.
     */
    @PUT
    @Path("/update-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) {
        JSONObject response = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        int collectionId = collectionSettingItem.getId();
        boolean collectionExists = manager.isCollectionExist(collectionId);

        if (decodeKeys == null && collectionExists) {
            // The shared settings in CollectionConfig are applied first, before the collection and
            // its scanner settings are read here.
            new CollectionConfig().settings(collectionSettingItem, request);

            Collection collection = manager.getCollection(collectionId);
            CollectionHtmlSettings htmlSettings = collectionSettingItem.getCollectionHTMLSettings();

            Properties updates = new Properties();
            Properties existing = collection.getScannerSettings();
            Properties merged = existing;
            // As in updateCredentials, updates begins as a copy of the current scanner settings
            // when there are any, so flags not set below keep their stored values.
            if (decodeKeys != null || existing != null) {
                merged = updates;
                merged.putAll(existing);
            }

            // Each flag is stored as the text "true" or "false" from String.valueOf; when the
            // request has no HTML settings object, none of the seven keys change.
            if (decodeKeys == null && htmlSettings != null) {
                updates.put(strings[1], String.valueOf(htmlSettings.isAutoRelevance()));
                updates.put(strings[39], String.valueOf(htmlSettings.isGenerateLLMTitle()));
                updates.put(strings[15], String.valueOf(htmlSettings.isGenerateLLMDescription()));
                updates.put(strings[26], String.valueOf(htmlSettings.isGenerateLLMTopics()));
                updates.put(strings[50], String.valueOf(htmlSettings.isGenerateImageDescription()));
                updates.put(strings[36], String.valueOf(htmlSettings.isOcr()));
                updates.put(strings[0], String.valueOf(htmlSettings.isStoreImages()));
            }

            boolean loggingEnabled = collectionSettingItem.isLogging();
            String loggingValue = String.valueOf(loggingEnabled);
            Properties collectionSettings = collection.getSettings();
            // The new logging value is compared without regard to case with the stored one, read
            // with a default from the table, and the change is logged only when they differ. For
            // example, stored "TRUE" and new true count as equal, so nothing is logged.
            if (!loggingValue.equalsIgnoreCase(collectionSettings.getOrDefault(strings[45], strings[51]).toString())) {
                RestUIUtils.logParameterSetting(
                        request,
                        strings[66],
                        collection.getSettings().getOrDefault(strings[13], strings[53]).toString(),
                        String.valueOf(loggingEnabled),
                        collection
                );
            }

            // The logging flag is written to the collection settings, not to the scanner settings,
            // and updateCollectionSettings gets a Properties holding only this one key.
            Properties collectionUpdate = new Properties();
            collectionUpdate.setProperty(strings[13], String.valueOf(loggingEnabled));
            manager.updateCollectionSettings(collectionId, collectionUpdate);

            // Both update calls happen before updateConfigFile.
            manager.updateScannerSettings(collectionId, updates);
            manager.updateConfigFile(collectionId);

            Properties scannerSettings = collection.getScannerSettings();
            JSONObject boxSettings = new JSONObject();

            // Missing keys are filled with defaults from the table; the first field uses a
            // different default from the other five.
            boxSettings.put(strings[60], scannerSettings.getProperty(strings[60], strings[55]));
            boxSettings.put(strings[42], scannerSettings.getProperty(strings[42], strings[53]));
            boxSettings.put(strings[10], scannerSettings.getProperty(strings[10], strings[53]));
            boxSettings.put(strings[30], scannerSettings.getProperty(strings[30], strings[53]));
            boxSettings.put(strings[17], scannerSettings.getProperty(strings[17], strings[53]));
            boxSettings.put(strings[19], scannerSettings.getProperty(strings[19], strings[53]));

            response.put(strings[2], boxSettings);
            response.put(strings[24], 200);
            response.put(strings[64], strings[40]);
            response.put(strings[47], true);
            return Response.status(Status.OK).entity(response.toString()).build();
        }

        // Only the not-found message differs from the other handlers; the code and the response
        // keys are the same.
        if (decodeKeys == null) {
            response.put(statusKey, 40010);
            response.put(messageKey, strings[43]);
        }
        response.put(successKey, false);
        return Response.status(Status.OK).entity(response.toString()).build();
    }

    /**
     * Returns the stored credentials for a collection, with a boolean beside each of the secret,
     * URL and token fields telling whether a value is stored.
     */
    @GET
    @Path("/box-setting/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getBoxSettings(@PathParam("colId") int colId, @DefaultValue("false") @QueryParam("unmask") boolean unmask, @Context HttpRequest request) {
        // only the roles that may edit these settings get the stored secrets decrypted
        unmask = unmask && UISecurityFilter.canEditSettings(request);
        CollectionManager manager = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();
        JSONObject config = new JSONObject();
        boolean collectionExists = manager.isCollectionExist(colId);


        // Reading settings here changes nothing, so repeated calls give the same answer until an
        // update runs.
        if (decodeKeys == null && collectionExists) {
            Collection collection = manager.getCollection(colId);
            Properties settings = collection.getScannerSettings();

                // These three values are returned as stored, without masking, whatever unmask is.
                config.put(strings[20], settings.getProperty(strings[8], ""));
                config.put(strings[14], settings.getProperty(strings[22], ""));
                config.put(strings[4], settings.getProperty(strings[28],""));
                String encryptedSecret = settings.getProperty(strings[44], "");
                // Decryption runs only when unmask survived the permission check and a value is
                // stored; decrypt2 gets the same fixed second argument for all three fields.
                if (unmask && !encryptedSecret.isEmpty()) {
                    try {
                        config.put(strings[57], manager.getAESAlgorithm().decrypt2(encryptedSecret, strings[5]));
                    } catch (Exception e) {
                        // A failed decryption returns the placeholder instead of an error, so the
                        // request still succeeds.
                        config.put(strings[57], strings[58]);
                    }
                } else {
                    config.put(strings[57], encryptedSecret.isEmpty() ? "" : strings[58]);
                }
                // The boolean says whether a value is stored, even when the field itself holds
                // only the placeholder.
                config.put(strings[54], !encryptedSecret.isEmpty());
                String encryptedUrl = settings.getProperty(strings[38],"");
                if (unmask && !encryptedUrl.isEmpty()) {
                    try {
                        config.put(strings[46], manager.getAESAlgorithm().decrypt2(encryptedUrl, strings[5]));
                    } catch (Exception e) {
                        config.put(strings[46], strings[58]);
                    }
                } else {
                    config.put(strings[46], encryptedUrl.isEmpty() ? "" : strings[58]);
                }
                config.put(strings[61], !encryptedUrl.isEmpty());
                String encryptedToken = settings.getProperty(strings[7], "");

                if (unmask && !encryptedToken.isEmpty()) {
                    try {
                        config.put(strings[67], manager.getAESAlgorithm().decrypt2(encryptedToken, strings[5]));
                    } catch (Exception e) {
                        config.put(strings[67], strings[58]);
                    }
                } else {
                    config.put(strings[67], encryptedToken.isEmpty() ? "" : strings[58]);
                }
            config.put(strings[25], !encryptedToken.isEmpty());

            response.put(strings[11], config);
            response.put(successKey, true);

            return Response.status(Status.OK).entity(response.toString()).build();
        }

        // A missing collection gets the same code and message as in the update handlers.
        if (decodeKeys == null) {
            response.put(statusKey, 40010);
            response.put(messageKey, collectionNotFoundMessage);
        }
        response.put(successKey, false);
        return Response.status(Status.OK).entity(response.toString()).build();
    }

    /**
     * Returns the six scanner settings written by updateSetting, plus the logging flag from the
     * collection settings.
     */
    @GET
    @Path("/setting/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId) {
        CollectionManager manager = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();
        JSONObject config = new JSONObject();
        boolean collectionExists = manager.isCollectionExist(colId);

        if (decodeKeys == null && collectionExists) {


                Collection collection = manager.getCollection(colId);
                Properties scannerSettings = collection.getScannerSettings();

                // The first field's default is a different table entry from the one updateSetting
                // uses for the same key, and each of the other five falls back to the same table
                // entry.
                config.put(strings[60], scannerSettings.getProperty(strings[60], strings[59]));
                config.put(strings[42], scannerSettings.getProperty(strings[42], strings[53]));
                config.put(strings[10], scannerSettings.getProperty(strings[10], strings[53]));
                config.put(strings[30], scannerSettings.getProperty(strings[30], strings[53]));
                config.put(strings[17], scannerSettings.getProperty(strings[17], strings[53]));
                config.put(strings[19], scannerSettings.getProperty(strings[19], strings[53]));
                Properties collectionSettings = collection.getSettings();
                // The logging flag is read with getOrDefault on the collection settings, so the
                // JSON holds the stored object as it is, or the table default when the key is
                // absent.
                config.put(strings[13], collectionSettings.getOrDefault(strings[13], strings[53]));
            response.put(strings[52], config);
            response.put(successKey, true);
            return Response.status(Status.OK).entity(response.toString()).build();
        }

        if (decodeKeys == null) {
            response.put(statusKey, 40010);
            response.put(messageKey, collectionNotFoundMessage);
        }
        response.put(successKey, false);
        return Response.status(Status.OK).entity(response.toString()).build();
    }

    /**
     * Checks a collection's configuration without any network call: it passes when the collection
     * type is 230 and a client ID is stored.
     */
    @GET
    @Path("/test/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int colId) {
        JSONObject response = new JSONObject();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        boolean collectionExists = manager.isCollectionExist(colId);

        if (decodeKeys == null && collectionExists) {
            Collection collection = manager.getCollection(colId);

            // With decodeKeys null, this reduces to the type check, so collections of any other
            // type get code 40056.
            if (decodeKeys != null || collection.getCollectionType() == 230) {
                try {
                    Properties scannerSettings = collection.getScannerSettings();
                    String clientId = scannerSettings.getProperty(strings[8], "");

                    // Only the presence of a non-empty client ID is checked; the secret and the
                    // tokens are not looked at.
                    if (decodeKeys != null || !clientId.isEmpty()) {
                        response.put(statusKey, 200);
                        response.put(messageKey, strings[62]);
                        response.put(successKey, true);
                    } else {
                        response.put(statusKey, 40055);
                        response.put(messageKey, strings[32]);
                        response.put(successKey, false);
                    }
                } catch (Exception e) {
                    // Any exception raised while reading the settings is turned into code 40055,
                    // with the exception's message added after a fixed prefix from the table.
                    response.put(statusKey, 40055);
                    response.put(messageKey, strings[34] + e.getMessage());
                    response.put(successKey, false);
                }
            } else {
                response.put(statusKey, 40056);
                response.put(messageKey, strings[12]);
                response.put(successKey, false);
            }
        } else {
            if (decodeKeys == null) {
                response.put(statusKey, 40010);
                response.put(messageKey, collectionNotFoundMessage);
            }
            response.put(successKey, false);
        }

        // One return serves every branch, so the HTTP status is 200 even for failures, and callers
        // have to read the JSON fields.
        return Response.status(Status.OK).entity(response.toString()).build();
    }
}
