package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.scanner.storm.mongodb.MongoDBConnection;
import com.dalteria.security.AESAlgorithm2;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/mongo")
public class MongoDBServices {

    private static final String[] strings;
    private static final String collectionNotFoundMessage;
    private static final String messageKey;
    private static final String mongoDbNameKey;
    private static final String mongoCollectionKey;
    private static final String successKey;
    private static final String mongoHostKey;
    private static final String userNameKey;
    private static final String passwordKey;
    private static final String mongoPortKey;
    private static final String mongoDbTypeKey;
    private static final String statusCodeKey;
    private static final String bulkSizeKey;

    static {
        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        String[] decoded = new String[43];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '&';
        int position = -1;
        int key = 68;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0007';
            position = -1;
            key = 76;
            lastBlock = true;
        }
        strings = decoded;
        mongoDbNameKey = strings[28];
        mongoCollectionKey = strings[25];
        collectionNotFoundMessage = strings[37];
        successKey = strings[41];
        statusCodeKey = strings[18];
        mongoPortKey = strings[14];
        messageKey = strings[3];
        mongoDbTypeKey = strings[27];
        mongoHostKey = strings[32];
        bulkSizeKey = strings[42];
        passwordKey = strings[33];
        userNameKey = strings[22];
    }

    @PUT
    @Path("/update-setting")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest httpRequest) {
        JSONObject jsonObject = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int collectionId = collectionSettingItem.getId();
        if( collectionManager.isCollectionExist(collectionId)) {
            CollectionConfig collectionConfig = new CollectionConfig();
            collectionConfig.settings(collectionSettingItem, httpRequest);
            collectionManager.updateConfigFile(collectionId);
            Collection collection = collectionManager.getCollection(collectionId);
            jsonObject.put(strings[13], collection.getSettings());
            jsonObject.put(statusCodeKey, 200);
            jsonObject.put(messageKey, strings[12]);
            jsonObject.put(successKey, true);
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(statusCodeKey, 40010);
            jsonObject.put(messageKey, collectionNotFoundMessage);
        }
        jsonObject.put(successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @PUT
    @Path("/update-mongo-settings")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response mongoSettings(CollectionSettingItem collectionSettingItem, @Context HttpRequest httpRequest) {
        JSONObject jsonObject = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        Properties properties = new Properties();
        int collId = collectionSettingItem.getId();
        if( collectionManager.isCollectionExist(collId)) {
            Collection collection = collectionManager.getCollection(collId);
            MongoConfig mongoConfig = collectionSettingItem.getMongoDB();
            if(!mongoConfig.getMongoHostName().equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[9], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[10], collection.getScannerSettings().getOrDefault(MongoDBServices.mongoHostKey, "").toString(), mongoConfig.getMongoHostName(), collection);
            }

            if(!String.valueOf(mongoConfig.getMongoPort()).equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[6], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[17], collection.getScannerSettings().getOrDefault(MongoDBServices.mongoPortKey, "").toString(), String.valueOf(mongoConfig.getMongoPort()), collection);
            }

            if(!mongoConfig.getMongoDBType().equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[36], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[19], collection.getScannerSettings().getOrDefault(MongoDBServices.mongoDbTypeKey, "").toString(), mongoConfig.getMongoDBType(), collection);
            }

            if(!mongoConfig.getUserName().equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[20], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[2], collection.getScannerSettings().getOrDefault(MongoDBServices.userNameKey, "").toString(), mongoConfig.getUserName(), collection);
            }

            properties.put(MongoDBServices.mongoHostKey, mongoConfig.getMongoHostName());
            properties.put(MongoDBServices.mongoPortKey, String.valueOf(mongoConfig.getMongoPort()));
            properties.put(MongoDBServices.mongoDbTypeKey, mongoConfig.getMongoDBType());
            properties.put(MongoDBServices.userNameKey, mongoConfig.getUserName());
           try {
               if( !mongoConfig.getPassword().isEmpty() ) {
                   String encPass = CollectionManager.getInstance().getAESAlgorithm().encrypt2(mongoConfig.getPassword(), MongoDBServices.strings[8]);
                   properties.put(MongoDBServices.passwordKey, encPass);
               } else {
                   properties.put(MongoDBServices.passwordKey, "");
               }
           } catch ( Exception ex) {
               properties.put(MongoDBServices.passwordKey, "");
           }

            if(!mongoConfig.getMongoDBName().equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[1], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[30], collection.getScannerSettings().getOrDefault(MongoDBServices.mongoDbNameKey, "").toString(), mongoConfig.getMongoDBName(), collection);
            }

            if(!mongoConfig.getMongoDBCollection().equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[34], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[31], collection.getScannerSettings().getOrDefault(MongoDBServices.mongoCollectionKey, "").toString(), mongoConfig.getMongoDBCollection(), collection);
            }

            if(!String.valueOf(mongoConfig.getBulkSize()).equalsIgnoreCase(
                    collection.getScannerSettings().getOrDefault(MongoDBServices.strings[4], "").toString())){
                RestUIUtils.logParameterSetting(httpRequest, MongoDBServices.strings[26], collection.getScannerSettings().getOrDefault(MongoDBServices.bulkSizeKey, "").toString(), String.valueOf(mongoConfig.getBulkSize()), collection);
            }

            properties.put(MongoDBServices.mongoDbNameKey, mongoConfig.getMongoDBName());
            properties.put(MongoDBServices.mongoCollectionKey, mongoConfig.getMongoDBCollection());
            properties.put(MongoDBServices.bulkSizeKey, String.valueOf(mongoConfig.getBulkSize()));
            collectionManager.updateScannerSettings(collId, properties);
            collectionManager.updateConfigFile(collId);
            jsonObject.put(MongoDBServices.strings[38], collection.getScannerSettings());
            jsonObject.put(MongoDBServices.statusCodeKey, 200);
            jsonObject.put(MongoDBServices.messageKey, MongoDBServices.strings[29]);
            jsonObject.put(MongoDBServices.successKey, true);
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(MongoDBServices.statusCodeKey, 40010);
            jsonObject.put(MongoDBServices.messageKey, MongoDBServices.collectionNotFoundMessage);
        }
        jsonObject.put(MongoDBServices.successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/test/{colId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam(value = "colId") int collectionId) {
        JSONObject jsonObject = new JSONObject();
        if( CollectionManager.getInstance().isCollectionExist(collectionId)) {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if( collection.getCollectionType() == 109 ) {
                ErrorUtils errorUtils = MongoDBConnection.getInstance().testMongoConnection(collection);
                if( errorUtils.isSuccess() ) {
                    jsonObject.put(MongoDBServices.statusCodeKey, 200);
                    jsonObject.put(MongoDBServices.messageKey, MongoDBServices.strings[0]);
                    jsonObject.put(MongoDBServices.successKey, true);
                } else {
                    jsonObject.put(MongoDBServices.statusCodeKey, 40028);
                    jsonObject.put(MongoDBServices.messageKey, MongoDBServices.strings[11]);
                    jsonObject.put(MongoDBServices.successKey, false);
                }
            }
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(MongoDBServices.statusCodeKey, 40010);
            jsonObject.put(MongoDBServices.messageKey, MongoDBServices.collectionNotFoundMessage);
        }
        jsonObject.put(MongoDBServices.successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/settings/{colId}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getSettings(@PathParam(value="colId") int id) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean isCollectionExists = collectionManager.isCollectionExist(id);
        JSONObject jsonObject= new JSONObject();
        if( isCollectionExists) {
            Collection collection = collectionManager.getCollection(id);
            jsonObject.put(MongoDBServices.strings[15], collection.getSettings());
            jsonObject.put(MongoDBServices.successKey, true);
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(MongoDBServices.statusCodeKey, 40010);
            jsonObject.put(MongoDBServices.messageKey, MongoDBServices.collectionNotFoundMessage);
        }
        jsonObject.put(MongoDBServices.successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/mongo-db-settings/{colId}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getMongoSettings(@PathParam(value="colId") int id) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean isCollectionExists = collectionManager.isCollectionExist(id);
        JSONObject jsonObject = new JSONObject();
        if( isCollectionExists) {
            Collection collection = collectionManager.getCollection(id);
            jsonObject.put(MongoDBServices.strings[7], collection.getScannerSettings());
            jsonObject.put(MongoDBServices.successKey, true);
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(MongoDBServices.statusCodeKey, 40010);
            jsonObject.put(MongoDBServices.messageKey, MongoDBServices.collectionNotFoundMessage);
        }
        jsonObject.put(MongoDBServices.successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    @GET
    @Path("/decrypt-pass/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getMongoDBPassword(@PathParam(value = "colId") int collectionId) throws Exception {
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean isCollectionExists = collectionManager.isCollectionExist(collectionId);
        Collection collection = collectionManager.getCollection(collectionId);
        JSONObject jsonObject = new JSONObject();
        if (isCollectionExists) {
            if (collection != null && collection.getCollectionType() == 109) {
                Properties properties = ConfigFile.getDBScannerSettings(collectionId);
                String password = (String) properties.get(strings[23]);
                AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                String decryptedPassword = aesAlgorithm2.decrypt2(password, strings[40]);
                jsonObject.put(strings[16], decryptedPassword);
            } else {
                jsonObject.put(strings[39], 40056);
                jsonObject.put(strings[5], strings[35]);
                jsonObject.put(strings[21], false);
            }
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else {
            jsonObject.put(statusCodeKey, 40010);
            jsonObject.put(messageKey, strings[24]);
        }
        jsonObject.put(successKey, false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }


}
