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

import java.security.GeneralSecurityException;

import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * REST API services for OneDrive collection configuration.
 */
@Path("/v1/collection/onedrive")
public class OneDriveServices {

    private static final String CLIENT_ID_KEY;
    private static final String TENANT_ID_KEY;
    private static final String DRIVE_ID_KEY;
    private static final String ROOT_PATH_KEY;
    private static final String ENCRYPTED_CLIENT_SECRET_KEY;
    private static final String ENCRYPTED_ACCESS_TOKEN_KEY;
    private static final String ENCRYPTED_REFRESH_TOKEN_KEY;
    private static final String STATUS_CODE_KEY;
    private static final String SUCCESS_KEY;
    private static final String MESSAGE_KEY;
    private static final String ADMIN_MESSAGE_KEY;
    private static final String[] STRINGS;

    // Decodes the packed string table: two parts, each a run of length-prefixed chunks
    static {
        String[] decoded = new String[81];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 125;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 122;
            lastPart = true;
        }
        STRINGS = decoded;
        MESSAGE_KEY = STRINGS[55];
        CLIENT_ID_KEY = STRINGS[10];
        ENCRYPTED_CLIENT_SECRET_KEY = STRINGS[28];
        ADMIN_MESSAGE_KEY = STRINGS[59];
        DRIVE_ID_KEY = STRINGS[4];
        ENCRYPTED_REFRESH_TOKEN_KEY = STRINGS[56];
        SUCCESS_KEY = STRINGS[35];
        STATUS_CODE_KEY = STRINGS[21];
        TENANT_ID_KEY = STRINGS[41];
        ENCRYPTED_ACCESS_TOKEN_KEY = STRINGS[20];
        ROOT_PATH_KEY = STRINGS[2];
    }

    @PUT
    @Path("/update-credentials")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem coll, @Context HttpRequest request) throws GeneralSecurityException {

        JSONObject output = new JSONObject();
        CollectionManager collManager = CollectionManager.getInstance();
        boolean collExist = collManager.isCollectionExist(coll.getId());
        if (collExist) {
            String clientId;
            String clientSecret;
            String tenantId;
            String driveId;
            String accessToken;
            String refreshToken;
            String rootPath;

            Collection c = collManager.getCollection(coll.getId());
            Properties scannerSetting = c.getScannerSettings();
            Properties updatesettings = new Properties();
            if (scannerSetting != null) {
                updatesettings.putAll(scannerSetting);
            }

            OneDriveConfig onedrive = coll.getOneDrive();
            if (onedrive != null) {
                if (onedrive.getClientId() != null) {
                    clientId = onedrive.getClientId();
                } else {
                    clientId = null;
                }

                if (onedrive.getClientSecret() != null) {
                    clientSecret = onedrive.getClientSecret();
                } else {
                    clientSecret = null;
                }

                if (onedrive.getTenantId() != null) {
                    tenantId = onedrive.getTenantId();
                } else {
                    tenantId = null;
                }

                if (onedrive.getDriveId() != null) {
                    driveId = onedrive.getDriveId();
                } else {
                    driveId = null;
                }

                if (onedrive.getAccessToken() != null) {
                    accessToken = onedrive.getAccessToken();
                } else {
                    accessToken = null;
                }

                if (onedrive.getRefreshToken() != null) {
                    refreshToken = onedrive.getRefreshToken();
                } else {
                    refreshToken = null;
                }

                if (onedrive.getRootPath() != null) {
                    rootPath = onedrive.getRootPath();
                } else {
                    rootPath = null;
                }
            } else {
                clientId = null;
                clientSecret = null;
                tenantId = null;
                driveId = null;
                accessToken = null;
                refreshToken = null;
                rootPath = null;
            }

            if (clientId != null && !clientId.isEmpty()) {
                updatesettings.put(CLIENT_ID_KEY, clientId);
            }
            if (tenantId != null && !tenantId.isEmpty()) {
                updatesettings.put(TENANT_ID_KEY, tenantId);
            }
            if (driveId != null && !driveId.isEmpty()) {
                updatesettings.put(DRIVE_ID_KEY, driveId);
            }
            if (rootPath != null && !rootPath.isEmpty()) {
                updatesettings.put(ROOT_PATH_KEY, rootPath);
            }

            if (clientSecret != null && !clientSecret.isEmpty()) {
                String encryptedClientSecret = collManager.getAESAlgorithm().encrypt2(clientSecret, STRINGS[78]);
                updatesettings.put(STRINGS[72], encryptedClientSecret);
            }
            if (refreshToken != null && !refreshToken.isEmpty()) {
                String encryptedToken = collManager.getAESAlgorithm().encrypt2(refreshToken, STRINGS[26]);
                updatesettings.put(STRINGS[9], encryptedToken);
            }
            if (accessToken != null && !accessToken.isEmpty()) {
                String encryptedToken = collManager.getAESAlgorithm().encrypt2(accessToken, STRINGS[26]);
                updatesettings.put(STRINGS[46], encryptedToken);
            }

            collManager.updateScannerSettings(coll.getId(), updatesettings);
            collManager.updateConfigFile(coll.getId());

            Properties updated = c.getScannerSettings();
            JSONObject onedriveJson = new JSONObject();
            onedriveJson.put(STRINGS[34], updated.getProperty(CLIENT_ID_KEY, ""));
            onedriveJson.put(STRINGS[33], updated.getProperty(TENANT_ID_KEY, ""));
            onedriveJson.put(STRINGS[45], updated.getProperty(DRIVE_ID_KEY, ""));
            onedriveJson.put(STRINGS[69], updated.getProperty(ROOT_PATH_KEY, ""));

            String clientSecretVal = updated.getProperty(ENCRYPTED_CLIENT_SECRET_KEY, "");
            onedriveJson.put(STRINGS[49], clientSecretVal.isEmpty() ? "" : STRINGS[68]);
            onedriveJson.put(STRINGS[67], !clientSecretVal.isEmpty());

            String accessTokenVal = updated.getProperty(ENCRYPTED_ACCESS_TOKEN_KEY, "");
            onedriveJson.put(STRINGS[1], accessTokenVal.isEmpty() ? "" : STRINGS[27]);
            onedriveJson.put(STRINGS[75], !accessTokenVal.isEmpty());

            String refreshTokenVal = updated.getProperty(ENCRYPTED_REFRESH_TOKEN_KEY, "");
            onedriveJson.put(STRINGS[62], refreshTokenVal.isEmpty() ? "" : STRINGS[27]);
            onedriveJson.put(STRINGS[7], !refreshTokenVal.isEmpty());

            output.put(STRINGS[36], onedriveJson);
            output.put(STATUS_CODE_KEY, 200);
            output.put(MESSAGE_KEY, STRINGS[57]);
            output.put(SUCCESS_KEY, true);
        } else {
            output.put(SUCCESS_KEY, false);
            output.put(STATUS_CODE_KEY, 40010);
            output.put(MESSAGE_KEY, ADMIN_MESSAGE_KEY);
        }
        return Response.status(Response.Status.OK).entity(output.toString()).build();
    }

    @PUT
    @Path("/update-setting")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem coll, @Context HttpRequest request) {

        JSONObject output = new JSONObject();
        CollectionManager collManager = CollectionManager.getInstance();

        boolean collExist = collManager.isCollectionExist(coll.getId());
        if (collExist) {
            // Generic settings
            new CollectionConfig().settings(coll, request);

            Collection c = collManager.getCollection(coll.getId());
            Properties scannerSetting = c.getScannerSettings();
            Properties updatesettings = new Properties();
            if (scannerSetting != null) {
                updatesettings.putAll(scannerSetting);
            }

            // HTML settings
            CollectionHtmlSettings htmlSettings = coll.getCollectionHTMLSettings();
            if (htmlSettings != null) {
                updatesettings.put(STRINGS[66], String.valueOf(htmlSettings.isAutoRelevance()));
                updatesettings.put(STRINGS[32], String.valueOf(htmlSettings.isGenerateLLMTitle()));
                updatesettings.put(STRINGS[51], String.valueOf(htmlSettings.isGenerateLLMDescription()));
                updatesettings.put(STRINGS[79], String.valueOf(htmlSettings.isGenerateLLMTopics()));
                updatesettings.put(STRINGS[19], String.valueOf(htmlSettings.isGenerateImageDescription()));

                List<String> imageExtensions = htmlSettings.getAllowedFormats();
                if (Boolean.TRUE.equals(htmlSettings.isGenerateImageDescription())) {
                    String imageFormatsBuffer = (imageExtensions == null || imageExtensions.isEmpty())
                            ? STRINGS[80]
                            : String.join("", imageExtensions);
                    updatesettings.put(STRINGS[11], imageFormatsBuffer);
                }
                updatesettings.put(STRINGS[29], String.valueOf(htmlSettings.isStoreImages()));
            }

            // Logging setting
            boolean loggingEnabled = coll.isLogging();
            if (!String.valueOf(loggingEnabled).equalsIgnoreCase(c.getSettings().getOrDefault(STRINGS[0], STRINGS[61]).toString())) {
                RestUIUtils.logParameterSetting(request, STRINGS[8], c.getSettings().getOrDefault(STRINGS[44], STRINGS[15]).toString(), String.valueOf(loggingEnabled), c);
            }
            Properties settings = new Properties();
            settings.setProperty(STRINGS[44], String.valueOf(loggingEnabled));
            collManager.updateCollectionSettings(coll.getId(), settings);

            collManager.updateScannerSettings(coll.getId(), updatesettings);
            collManager.updateConfigFile(coll.getId());

            Properties scannerSettings = c.getScannerSettings();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(STRINGS[37], scannerSettings.getProperty(STRINGS[39], ""));
            jsonObject.put(STRINGS[47], scannerSettings.getProperty(STRINGS[42], ""));
            jsonObject.put(STRINGS[12], scannerSettings.getProperty(STRINGS[22], ""));
            jsonObject.put(STRINGS[13], scannerSettings.getProperty(STRINGS[70], ""));

            jsonObject.put(STRINGS[17], scannerSettings.getProperty(STRINGS[17], STRINGS[40]));
            jsonObject.put(STRINGS[24], scannerSettings.getProperty(STRINGS[24], STRINGS[15]));
            jsonObject.put(STRINGS[43], scannerSettings.getProperty(STRINGS[43], STRINGS[15]));
            jsonObject.put(STRINGS[48], scannerSettings.getProperty(STRINGS[48], STRINGS[15]));
            jsonObject.put(STRINGS[18], scannerSettings.getProperty(STRINGS[18], STRINGS[15]));
            jsonObject.put(STRINGS[25], scannerSettings.getProperty(STRINGS[25], STRINGS[15]));
            jsonObject.put(STRINGS[38], scannerSettings.getProperty(STRINGS[76], STRINGS[15]));

            output.put(STRINGS[16], jsonObject);
            output.put(STRINGS[73], 200);
            output.put(STRINGS[58], STRINGS[74]);
            output.put(STRINGS[53], true);
        } else {
            output.put(SUCCESS_KEY, false);
            output.put(STATUS_CODE_KEY, 40010);
            output.put(MESSAGE_KEY, STRINGS[31]);
        }
        return Response.status(Response.Status.OK).entity(output.toString()).build();
    }

    @GET
    @Path("/setting/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId, @Context HttpRequest request) {
        CollectionManager collManager = CollectionManager.getInstance();
        JSONObject output = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        boolean collExist = collManager.isCollectionExist(colId);
        if (collExist) {
            Collection c = collManager.getCollection(colId);
            Properties settings = c.getScannerSettings();

            jsonObject.put(STRINGS[34], settings.getProperty(STRINGS[10], ""));
            jsonObject.put(STRINGS[33], settings.getProperty(STRINGS[41], ""));
            jsonObject.put(STRINGS[45], settings.getProperty(STRINGS[4], ""));
            jsonObject.put(STRINGS[69], settings.getProperty(STRINGS[2], ""));

            jsonObject.put(STRINGS[17], settings.getProperty(STRINGS[17], STRINGS[60]));
            jsonObject.put(STRINGS[24], settings.getProperty(STRINGS[24], STRINGS[15]));
            jsonObject.put(STRINGS[43], settings.getProperty(STRINGS[43], STRINGS[15]));
            jsonObject.put(STRINGS[48], settings.getProperty(STRINGS[48], STRINGS[15]));
            jsonObject.put(STRINGS[18], settings.getProperty(STRINGS[18], STRINGS[15]));
            jsonObject.put(STRINGS[25], settings.getProperty(STRINGS[25], STRINGS[15]));
            jsonObject.put(STRINGS[50], settings.getProperty(STRINGS[50], STRINGS[77]));
            jsonObject.put(STRINGS[44], c.getSettings().getOrDefault(STRINGS[44], STRINGS[15]));

            // credentials (decrypted for the roles that may edit these settings; empty for other roles, when missing or undecryptable)
            boolean unmask = UISecurityFilter.canEditSettings(request);
            String clientSecretEncrypted = settings.getProperty(ENCRYPTED_CLIENT_SECRET_KEY, "");
            if (unmask && !clientSecretEncrypted.isEmpty()) {
                try {
                    jsonObject.put(STRINGS[5], collManager.getAESAlgorithm().decrypt2(clientSecretEncrypted, STRINGS[26]));
                } catch (Exception e) {
                    jsonObject.put(STRINGS[5], "");
                }
            } else {
                jsonObject.put(STRINGS[5], "");
            }

            String accessTokenEncrypted = settings.getProperty(ENCRYPTED_ACCESS_TOKEN_KEY, "");
            if (unmask && !accessTokenEncrypted.isEmpty()) {
                try {
                    jsonObject.put(STRINGS[63], collManager.getAESAlgorithm().decrypt2(accessTokenEncrypted, STRINGS[26]));
                } catch (Exception e) {
                    jsonObject.put(STRINGS[63], "");
                }
            } else {
                jsonObject.put(STRINGS[63], "");
            }

            String refreshTokenEncrypted = settings.getProperty(ENCRYPTED_REFRESH_TOKEN_KEY, "");
            if (unmask && !refreshTokenEncrypted.isEmpty()) {
                try {
                    jsonObject.put(STRINGS[3], collManager.getAESAlgorithm().decrypt2(refreshTokenEncrypted, STRINGS[26]));
                } catch (Exception e) {
                    jsonObject.put(STRINGS[3], "");
                }
            } else {
                jsonObject.put(STRINGS[3], "");
            }

            output.put(STRINGS[65], jsonObject);
            output.put(SUCCESS_KEY, true);
        } else {
            output.put(SUCCESS_KEY, false);
            output.put(STATUS_CODE_KEY, 40010);
            output.put(MESSAGE_KEY, ADMIN_MESSAGE_KEY);
        }
        return Response.status(Response.Status.OK).entity(output.toString()).build();
    }

    @GET
    @Path("/test/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int colId) {
        JSONObject output = new JSONObject();

        CollectionManager collManager = CollectionManager.getInstance();
        boolean collExist = collManager.isCollectionExist(colId);
        if (collExist) {
            Collection c = collManager.getCollection(colId);

            if (c.getCollectionType() == 233) {
                try {
                    Properties scannerSettings = c.getScannerSettings();
                    String clientId = scannerSettings.getProperty(CLIENT_ID_KEY, "");
                    String tenantId = scannerSettings.getProperty(TENANT_ID_KEY, "");

                    if (!clientId.isEmpty() && !tenantId.isEmpty()) {
                        output.put(STATUS_CODE_KEY, 200);
                        output.put(MESSAGE_KEY, STRINGS[71]);
                        output.put(SUCCESS_KEY, true);
                    } else {
                        output.put(STATUS_CODE_KEY, 40055);
                        output.put(MESSAGE_KEY, STRINGS[6]);
                        output.put(SUCCESS_KEY, false);
                    }
                } catch (Exception e) {
                    output.put(STATUS_CODE_KEY, 40055);
                    output.put(MESSAGE_KEY, STRINGS[30] + e.getMessage());
                    output.put(SUCCESS_KEY, false);
                }
            } else {
                output.put(STATUS_CODE_KEY, 40056);
                output.put(MESSAGE_KEY, STRINGS[14]);
                output.put(SUCCESS_KEY, false);
            }
        } else {
            output.put(SUCCESS_KEY, false);
            output.put(STATUS_CODE_KEY, 40010);
            output.put(MESSAGE_KEY, ADMIN_MESSAGE_KEY);
        }
        return Response.status(Response.Status.OK).entity(output.toString()).build();
    }

    @GET
    @Path("/credentials/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getCredentials(@PathParam("colId") int colId,
                                   @QueryParam("unmask") @DefaultValue("false") boolean unmask,
                                   @Context HttpRequest request) {
        // only the roles that may edit these settings get the stored secrets decrypted
        unmask = unmask && UISecurityFilter.canEditSettings(request);
        CollectionManager collManager = CollectionManager.getInstance();
        JSONObject output = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        boolean collExist = collManager.isCollectionExist(colId);
        if (collExist) {
            Collection c = collManager.getCollection(colId);
            Properties settings = c.getScannerSettings();

            jsonObject.put(STRINGS[34], settings.getProperty(CLIENT_ID_KEY, ""));
            jsonObject.put(STRINGS[33], settings.getProperty(TENANT_ID_KEY, ""));
            jsonObject.put(STRINGS[45], settings.getProperty(DRIVE_ID_KEY, ""));
            jsonObject.put(STRINGS[69], settings.getProperty(ROOT_PATH_KEY, ""));

            // Client Secret
            String clientSecretEncrypted = settings.getProperty(ENCRYPTED_CLIENT_SECRET_KEY, "");
            if (unmask && !clientSecretEncrypted.isEmpty()) {
                try {
                    String decrypted = collManager.getAESAlgorithm().decrypt2(clientSecretEncrypted, STRINGS[26]);
                    jsonObject.put(STRINGS[5], decrypted);
                } catch (Exception e) {
                    jsonObject.put(STRINGS[5], STRINGS[27]);
                }
            } else {
                jsonObject.put(STRINGS[5], clientSecretEncrypted.isEmpty() ? "" : STRINGS[27]);
            }
            jsonObject.put(STRINGS[54], !clientSecretEncrypted.isEmpty());

            // Access Token
            String accessTokenEncrypted = settings.getProperty(ENCRYPTED_ACCESS_TOKEN_KEY, "");
            if (unmask && !accessTokenEncrypted.isEmpty()) {
                try {
                    String decrypted = collManager.getAESAlgorithm().decrypt2(accessTokenEncrypted, STRINGS[26]);
                    jsonObject.put(STRINGS[63], decrypted);
                } catch (Exception e) {
                    jsonObject.put(STRINGS[63], STRINGS[27]);
                }
            } else {
                jsonObject.put(STRINGS[63], accessTokenEncrypted.isEmpty() ? "" : STRINGS[27]);
            }
            jsonObject.put(STRINGS[52], !accessTokenEncrypted.isEmpty());

            // Refresh Token
            String refreshTokenEncrypted = settings.getProperty(ENCRYPTED_REFRESH_TOKEN_KEY, "");
            if (unmask && !refreshTokenEncrypted.isEmpty()) {
                try {
                    String decrypted = collManager.getAESAlgorithm().decrypt2(refreshTokenEncrypted, STRINGS[26]);
                    jsonObject.put(STRINGS[3], decrypted);
                } catch (Exception e) {
                    jsonObject.put(STRINGS[3], STRINGS[27]);
                }
            } else {
                jsonObject.put(STRINGS[3], refreshTokenEncrypted.isEmpty() ? "" : STRINGS[27]);
            }
            jsonObject.put(STRINGS[64], !refreshTokenEncrypted.isEmpty());

            output.put(STRINGS[23], jsonObject);
            output.put(SUCCESS_KEY, true);
        } else {
            output.put(SUCCESS_KEY, false);
            output.put(STATUS_CODE_KEY, 40010);
            output.put(MESSAGE_KEY, ADMIN_MESSAGE_KEY);
        }
        return Response.status(Response.Status.OK).entity(output.toString()).build();
    }
}
