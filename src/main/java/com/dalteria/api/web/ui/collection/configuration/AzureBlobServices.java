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

import java.security.GeneralSecurityException;

import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/azure-blob")
public class AzureBlobServices {
    private static final String collectionMissingMessage;
    private static final String successKey;
    private static final String statusCodeKey;
    private static final String messageKey;
    private static final String connectionStringKey;
    private static final String accountNameKey;
    private static final String accountKeyKey;
    private static final String containerNameKey;
    private static final String prefixKey;
    private static final String sasTokenKey;
    private static final String[] strings;

    static {
        String[] decoded = new String[67];
        int count = decode("", '\u0006', 11, decoded, 0);
        decode("", '\u0012', 51, decoded, count);
        strings = decoded;
        collectionMissingMessage = strings[4];
        statusCodeKey = strings[45];
        connectionStringKey = strings[23];
        sasTokenKey = strings[9];
        successKey = strings[47];
        accountKeyKey = strings[13];
        prefixKey = strings[0];
        messageKey = strings[16];
        accountNameKey = strings[66];
        containerNameKey = strings[50];
    }

    // Decodes the length-prefixed chunks of an encoded string table into target, starting at count.
    private static int decode(String data, int chunkLength, int key, String[] target, int count) {
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 6;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            target[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(position);
            position++;
        }
    }

    @PUT
    @Path("/update-credentials")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateCredentials(CollectionSettingItem azureBlobItem, @Context HttpRequest request) throws GeneralSecurityException {
        JSONObject jsonObject = new JSONObject();
        int id = azureBlobItem.getId();
        String message;
        boolean success;
        int statusCode;
        CollectionManager collectionManager = CollectionManager.getInstance();
        if (collectionManager.isCollectionExist(id)) {
            Collection collection = collectionManager.getCollection(id);
            Properties properties = collection.getScannerSettings();
            Properties collectionProperties = new Properties();
            if (properties != null) collectionProperties.putAll(properties);
            String connectionString = null;
            String sessionKey = null;
            String accountName = null;
            String accountKey = null;
            String containerName = null;
            String prefix = null;
            String sasToken = null;

            AzureBlobCredentials azureBlob = azureBlobItem.getAzureBlob();
            if (azureBlob != null) {
                connectionString = azureBlob.getConnectionString();
                accountName = azureBlob.getAccountName();
                accountKey = azureBlob.getAccountKey();
                containerName = azureBlob.getContainerName();
                prefix = azureBlob.getPrefix();
                sasToken = azureBlob.getSasToken();
            }

            if (accountName != null && !accountName.isEmpty()) collectionProperties.put(accountNameKey, accountName);
            if (containerName != null && !containerName.isEmpty())
                collectionProperties.put(containerNameKey, containerName);
            if (prefix != null) collectionProperties.put(prefixKey, prefix);
            if (connectionString != null && !connectionString.isEmpty()) {
                AESAlgorithm2 algorithm2 = collectionManager.getAESAlgorithm();
                connectionString = algorithm2.encrypt2(connectionString, strings[35]);
                collectionProperties.put(connectionStringKey, connectionString);
            }
            if (accountKey != null && !accountKey.isEmpty()) {
                sessionKey = collectionManager.getAESAlgorithm().encrypt2(accountKey, strings[35]);
                collectionProperties.put(accountKeyKey, sessionKey);
            }
            if (sasToken != null && !sasToken.isEmpty()) {
                AESAlgorithm2 algorithm2 = collectionManager.getAESAlgorithm();
                sasToken = algorithm2.encrypt2(sasToken, strings[35]);
                collectionProperties.put(sasTokenKey, sasToken);
            }
            collectionManager.updateScannerSettings(id, collectionProperties);
            collectionManager.updateConfigFile(id);

            properties = collection.getScannerSettings();

            JSONObject blobSettings = new JSONObject();
            blobSettings.put(strings[5], properties.getProperty(accountNameKey, ""));
            blobSettings.put(strings[22], properties.getProperty(containerNameKey, ""));
            blobSettings.put(prefixKey, properties.getProperty(prefixKey, ""));
            connectionString = properties.getProperty(connectionStringKey, "");
            connectionString = connectionString.isEmpty() ? "" : strings[37];
            blobSettings.put(strings[15], connectionString);
            accountKey = properties.getProperty(accountKeyKey, "");
            accountKey = accountKey.isEmpty() ? "" : strings[37];
            blobSettings.put(strings[36], accountKey);
            sasToken = properties.getProperty(sasTokenKey, "");
            sasToken = sasToken.isEmpty() ? "" : strings[37];
            blobSettings.put(strings[26], sasToken);

            jsonObject.put(strings[61], blobSettings);
            statusCode = 200;
            message = strings[38];
            success = true;

        } else {
            statusCode = 40010;
            message = collectionMissingMessage;
            success = false;
        }
        jsonObject.put(statusCodeKey, statusCode);
        jsonObject.put(messageKey, message);
        jsonObject.put(successKey, success);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @PUT
    @Path("/update-setting")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSetting(CollectionSettingItem settingItem, @Context HttpRequest request) {

        JSONObject jsonObject = new JSONObject();
        String message;
        boolean success;
        int statusCode;
        int id = settingItem.getId();
        CollectionManager collectionManager = CollectionManager.getInstance();
        if (collectionManager.isCollectionExist(id)) {
            CollectionConfig collectionConfig = new CollectionConfig();
            collectionConfig.settings(settingItem, request);
            Collection collection = collectionManager.getCollection(id);
            CollectionHtmlSettings configItem = settingItem.getCollectionHTMLSettings();
            Properties properties = new Properties();
            Properties webCrawlProperties = collection.getScannerSettings();
            if (webCrawlProperties != null) properties.putAll(webCrawlProperties);
            if (configItem != null) {
                properties.put(strings[27], String.valueOf(configItem.isAutoRelevance()));
                properties.put(strings[54], String.valueOf(configItem.isGenerateLLMTitle()));
                properties.put(strings[39], String.valueOf(configItem.isGenerateLLMDescription()));
                properties.put(strings[7], String.valueOf(configItem.isGenerateLLMTopics()));
                properties.put(strings[11], String.valueOf(configItem.isGenerateImageDescription()));
                properties.put(strings[52], String.valueOf(configItem.isOcr()));
                properties.put(strings[60], String.valueOf(configItem.isStoreImages()));
            }
            boolean logging = settingItem.isLogging();
            if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(strings[55], strings[59]).toString())) {
                RestUIUtils.logParameterSetting(request, strings[29], collection.getSettings().getOrDefault(strings[18], strings[28]).toString(), String.valueOf(logging), collection);
            }
            Properties colletionProps = new Properties();
            colletionProps.setProperty(strings[18], String.valueOf(logging));
            collectionManager.updateCollectionSettings(id, colletionProps);
            collectionManager.updateScannerSettings(id, properties);
            collectionManager.updateConfigFile(id);
            Properties collectionProperties = collection.getScannerSettings();
            JSONObject settings = new JSONObject();
            settings.put(strings[30], collectionProperties.getProperty(strings[30], strings[44]));
            settings.put(strings[48], collectionProperties.getProperty(strings[48], strings[28]));
            settings.put(strings[3], collectionProperties.getProperty(strings[3], strings[28]));
            settings.put(strings[51], collectionProperties.getProperty(strings[51], strings[28]));
            settings.put(strings[42], collectionProperties.getProperty(strings[42], strings[28]));
            settings.put(strings[57], collectionProperties.getProperty(strings[57], strings[28]));
            jsonObject.put(strings[49], settings);
            statusCode = 200;
            message = strings[31];
            success = true;
        } else {
            statusCode = 40010;
            message = collectionMissingMessage;
            success = false;
        }
        jsonObject.put(statusCodeKey, statusCode);
        jsonObject.put(messageKey, message);
        jsonObject.put(successKey, success);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();

    }

    @GET
    @Path("/blob-setting/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getBlobSettings(@PathParam("colId") int id, @QueryParam("unmask") @DefaultValue("false") boolean unmask, @Context HttpRequest request) {
        // only the roles that may edit these settings get the stored secrets decrypted
        unmask = unmask && UISecurityFilter.canEditSettings(request);
        JSONObject jsonObject = new JSONObject();
        JSONObject blobSettings = new JSONObject();
        String connectionString;
        String accountName;
        String accountKey;
        String containerName;
        String prefix;
        String sasToken;
        CollectionManager collectionManager = CollectionManager.getInstance();

        if (collectionManager.isCollectionExist(id)) {
            Collection collection = collectionManager.getCollection(id);
            Properties properties = collection.getScannerSettings();

            accountName = properties.getProperty(strings[21], "");
            containerName = properties.getProperty(strings[10], "");
            prefix = properties.getProperty(prefixKey, "");
            blobSettings.put(strings[46], accountName);
            blobSettings.put(strings[64], containerName);
            blobSettings.put(strings[2], prefix);

            connectionString = properties.getProperty(strings[19], "");
            if (unmask && !connectionString.isEmpty()) {
                try {
                    AESAlgorithm2 algorithm2 = collectionManager.getAESAlgorithm();
                    blobSettings.put(strings[8], algorithm2.decrypt2(connectionString, strings[20]));
                } catch (Exception e) {
                    blobSettings.put(strings[15], strings[62]);
                }
            } else {
                blobSettings.put(strings[15], connectionString.isEmpty() ? "" : strings[37]);
            }
            blobSettings.put(strings[17], !connectionString.isEmpty());

            accountKey = properties.getProperty(strings[58], "");
            if (unmask && !accountKey.isEmpty()) {
                try {
                    AESAlgorithm2 algorithm2 = collectionManager.getAESAlgorithm();
                    blobSettings.put(strings[1], algorithm2.decrypt2(accountKey, strings[35]));
                } catch (Exception e) {
                    blobSettings.put(strings[36], strings[37]);
                }
            } else {
                blobSettings.put(strings[36], accountKey.isEmpty() ? "" : strings[37]);
            }
            blobSettings.put(strings[6], !accountKey.isEmpty());

            sasToken = properties.getProperty(strings[53], "");
            if (unmask && !sasToken.isEmpty()) {
                try {
                    AESAlgorithm2 algorithm2 = collectionManager.getAESAlgorithm();
                    blobSettings.put(strings[56], algorithm2.decrypt2(sasToken, strings[35]));
                } catch (Exception e) {
                    blobSettings.put(strings[26], strings[37]);
                }
            } else {
                blobSettings.put(strings[26], sasToken.isEmpty() ? "" : strings[37]);
            }
            blobSettings.put(strings[65], !sasToken.isEmpty());
            jsonObject.put(strings[41], blobSettings);
            jsonObject.put(strings[43], true);
        } else {
            jsonObject.put(strings[33], 40010);
            jsonObject.put(strings[40], strings[25]);
            jsonObject.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/setting/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int id) {
        JSONObject jsonObject = new JSONObject();
        JSONObject settings = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        if (collectionManager.isCollectionExist(id)) {
            Collection collection = collectionManager.getCollection(id);
            Properties collectionProperties = collection.getScannerSettings();
            settings.put(strings[30], collectionProperties.getProperty(strings[30], strings[34]));
            settings.put(strings[48], collectionProperties.getProperty(strings[48], strings[28]));
            settings.put(strings[3], collectionProperties.getProperty(strings[3], strings[28]));
            settings.put(strings[51], collectionProperties.getProperty(strings[51], strings[28]));
            settings.put(strings[42], collectionProperties.getProperty(strings[42], strings[28]));
            settings.put(strings[57], collectionProperties.getProperty(strings[57], strings[28]));
            settings.put(strings[18], collection.getSettings().getOrDefault(strings[18], strings[28]));
            jsonObject.put(strings[12], settings);
            jsonObject.put(successKey, true);
        } else {
            jsonObject.put(statusCodeKey, 40010);
            jsonObject.put(messageKey, collectionMissingMessage);
            jsonObject.put(successKey, false);
        }

        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/test/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int id) {
        JSONObject jsonObject = new JSONObject();
        boolean success;
        int statusCode;
        String message;
        CollectionManager collectionManager = CollectionManager.getInstance();
        if (collectionManager.isCollectionExist(id)) {
            Collection collection = collectionManager.getCollection(id);
            if (collection.getCollectionType() == 234) {
                try {
                    Properties collectionProperties = collection.getScannerSettings();
                    String connectionString = collectionProperties.getProperty(connectionStringKey, "");
                    String accountName = collectionProperties.getProperty(accountNameKey, "");
                    String containerName = collectionProperties.getProperty(containerNameKey, "");
                    boolean valid = false;
                    if ((!connectionString.isEmpty() || !accountName.isEmpty())
                            && !containerName.isEmpty()) {
                        valid = true;
                    }

                    if (valid) {
                        success = true;
                        statusCode = 200;
                        message = strings[63];
                    } else {
                        success = false;
                        statusCode = 40055;
                        message = strings[24];

                    }

                } catch (Exception ex) {
                    success = false;
                    statusCode = 40055;
                    message = strings[14] + ex.getMessage();

                }
            } else {
                success = false;
                statusCode = 40056;
                message = strings[32];

            }

        } else {
            success = false;
            statusCode = 40010;
            message = collectionMissingMessage;

        }
        jsonObject.put(statusCodeKey, statusCode);
        jsonObject.put(messageKey, message);
        jsonObject.put(successKey, success);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }
}
