/*
 * Exposes REST endpoints under /v1/collection/database that read and change a collection's
 * database scanner settings, root URLs and general settings, test its connection, list pooled
 * database names and return its decrypted password. A static string table, decoded once when the
 * class loads, supplies every JSON field name, setting key and message used below. Each endpoint
 * gets the shared CollectionManager singleton, checks that the collection id exists, and then
 * reads or updates that collection. When an endpoint returns normally it builds an HTTP 200
 * response, and failures are reported either in the JSON body (statusCode, message, success) or by
 * throwing DalteRiaException.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.database.PooledDatabaseConnection;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.security.AESAlgorithm2;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/database")
public class DatabaseServices {

    /**
     * Declared before the constants below because static fields initialize in source order; if it
     * came later, the index lookups would run against a null array and class loading would fail.
     */
    private static final String[] settingKeys = decodeStrings();
    /**
     * Each constant is a fixed slot in the decoded table, and the methods also index the table
     * directly, so reordering or resizing the table shifts every one of these lookups.
     */
    private static final String serverNameKey = settingKeys[10];
    private static final String serverPortKey = settingKeys[12];
    private static final String databaseTypeKey = settingKeys[17];
    private static final String databaseNameKey = settingKeys[28];
    private static final String userNameKey = settingKeys[13];
    private static final String passwordKey = settingKeys[11];
    private static final String urlKey = settingKeys[34];
    private static final String collectionNotFoundMessage = settingKeys[35];
    private static final String successKey = settingKeys[16];
    private static final String messageKey = settingKeys[7];
    private static final String statusCodeKey = settingKeys[42];

    /**
     * Decodes the string table from two encoded segments; within a segment every chunk
     * after the first is preceded by a character holding its length.
     */
    private static String[] decodeStrings() {
        // The table has fixed capacity 50; together the two segments must yield at most 50 chunks,
        // or the store in decodeSegment throws ArrayIndexOutOfBoundsException.
        String[] decoded = new String[50];
        // The first segment fills slots from 0 and returns the next free slot, so the second
        // segment's chunks continue from there.
        int count = decodeSegment("", 7, 120, decoded, 0);
        decodeSegment("", 14, 65, decoded, count);
        return decoded;
    }

    /**
     * Walks one segment chunk by chunk: the first chunk is firstLength characters long, and after
     * each chunk the next character's numeric code gives the length of the following chunk, e.g.
     * with firstLength 7, chunk one is positions 0 to 6, the character at 7 holds n, and chunk two
     * is positions 8 to 7+n. Returns the slot index after the last stored chunk.
     */
    private static int decodeSegment(String data, int firstLength, int seed, String[] decoded, int count) {
        int length = firstLength;
        int position = 0;
        while (true) {
            decoded[count++] = decodeChunk(data.substring(position, position + length), seed);
            position += length;
            // The walk stops only when a chunk ends at or past the end of the data, so a
            // well-formed segment must end exactly on a chunk boundary.
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * XORs each character with seed ^ mask, where mask cycles through seven constants by index
     * modulo 7; for example index 9 gives 9 % 7 = 2, mask 113, and with seed 120 the applied value
     * is 120 ^ 113 = 9. XOR is its own inverse, so applying the same function again restores the
     * input.
     */
    private static String decodeChunk(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 15;
                    break;
                case 4:
                    mask = 38;
                    break;
                case 5:
                    mask = 13;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
        // Interning returns the canonical pooled instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }


    /**
     * For an existing collection with root URLs in the request, compares each incoming database
     * field with the stored scanner setting and logs every change with its old and new value, then
     * collects the new values into a Properties object, encrypts a non-empty password, handles the
     * URL, and writes everything back. A missing collection yields code 40010 in the body, while
     * null root URLs throw.
     */
    @PUT
    @Path("/update-path")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDatabaseColPath(UpdatePathItem updatePathItem, @Context HttpRequest httpRequest) throws DalteRiaException {
        JSONObject res = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int id = updatePathItem.getId();
        Properties properties = new Properties();
        boolean isCollectionExist = collectionManager.isCollectionExist(id);
        if (isCollectionExist) {
            CollectionConfig collectionConfig = new CollectionConfig();
            if (updatePathItem.getRootUrls() != null) {
                Collection collection = collectionManager.getCollection(id);
                DatabaseConfig databaseConfig = updatePathItem.getDatabase();
                // Read before the comparisons; unlike the other fields the password is never
                // compared or logged.
                String password = databaseConfig.getPassword();
                // getOrDefault supplies empty text for a missing stored key, so toString is never
                // called on null and the incoming value is simply treated as changed.
                boolean same = databaseConfig.getServerName().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[0], "").toString());
                if (!same) {
                    RestUIUtils.logParameterSetting(httpRequest, settingKeys[30], collection.getScannerSettings().getOrDefault(settingKeys[10], "").toString(), databaseConfig.getServerName(), collection);
                }
                // The numeric port is turned into text before comparing, e.g. 5432 becomes "5432",
                // to match the text form held in the stored settings.
                same = String.valueOf(databaseConfig.getServerPort()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[33], "").toString());
                if (!same) {
                    RestUIUtils.logParameterSetting(httpRequest, settingKeys[8], collection.getScannerSettings().getOrDefault(settingKeys[12], "").toString(), String.valueOf(databaseConfig.getServerPort()), collection);
                }
                same = databaseConfig.getDatabaseType().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[9], "").toString());
                if (!same) {
                    RestUIUtils.logParameterSetting(httpRequest, settingKeys[46], collection.getScannerSettings().getOrDefault(databaseTypeKey, "").toString(), databaseConfig.getDatabaseType(), collection);
                }
                same = databaseConfig.getDatabaseName().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[38], "").toString());
                if (!same) {
                    RestUIUtils.logParameterSetting(httpRequest, settingKeys[29], collection.getScannerSettings().getOrDefault(databaseNameKey, "").toString(), databaseConfig.getDatabaseName(), collection);
                }
                same = databaseConfig.getUserName().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[3], "").toString());
                if (!same) {
                    RestUIUtils.logParameterSetting(httpRequest, settingKeys[45], collection.getScannerSettings().getOrDefault(userNameKey, "").toString(), databaseConfig.getUserName(), collection);
                }
                // Properties is a Hashtable, so putting a null value throws NullPointerException;
                // each incoming field written here must be non-null.
                properties.put(serverNameKey, databaseConfig.getServerName());
                properties.put(serverPortKey, String.valueOf(databaseConfig.getServerPort()));
                properties.put(databaseTypeKey, databaseConfig.getDatabaseType());
                properties.put(databaseNameKey, databaseConfig.getDatabaseName());
                properties.put(userNameKey, databaseConfig.getUserName());
                // Any failure while encrypting is swallowed and leaves an empty password in place
                // of the request failing.
                try {
                    // Only a non-empty password is encrypted, using the manager's AES helper with
                    // a table entry as its second argument; an empty one is stored as empty text
                    // under passwordKey.
                    if (!databaseConfig.getPassword().isEmpty()) {
                        AESAlgorithm2 aesAlgorithm = CollectionManager.getInstance().getAESAlgorithm();
                        String encryptedPassword = aesAlgorithm.encrypt2(password, settingKeys[25]);
                        properties.put(settingKeys[6], encryptedPassword);
                    } else {
                        properties.put(passwordKey, "");
                    }
                } catch (Exception e) {
                    properties.put(passwordKey, "");
                }
                // database types that do not use a connection URL
                boolean urlEmpty = false;
                // Four database types, checked in turn until one matches, skip URL handling
                // entirely, so no URL entry is added to the properties for them.
                urlEmpty = databaseConfig.getDatabaseType().equals(settingKeys[37]);
                if (!urlEmpty) {
                    urlEmpty = databaseConfig.getDatabaseType().equals(settingKeys[39]);
                }

                if (!urlEmpty) {
                    urlEmpty = databaseConfig.getDatabaseType().equals(settingKeys[26]);
                }
                if (!urlEmpty) {
                    urlEmpty = databaseConfig.getDatabaseType().equals(settingKeys[49]);
                }
                if (!urlEmpty) {
                    // A null or empty URL stores empty text; any other URL is compared and logged
                    // like the fields above before being stored.
                    if (databaseConfig.getUrl() == null || databaseConfig.getUrl().isEmpty()) {
                        properties.put(urlKey, "");
                    } else {
                        try {
                            String value = databaseConfig.getUrl();
                            same = value.equalsIgnoreCase(collection.getScannerSettings().getOrDefault(settingKeys[23], "").toString());
                            if (!same) {
                                RestUIUtils.logParameterSetting(httpRequest, settingKeys[14], collection.getScannerSettings().getOrDefault(settingKeys[34], "").toString(), databaseConfig.getUrl(), collection);
                            }
                            properties.put(urlKey, databaseConfig.getUrl());
                        } catch (Exception e) {
                            // If the comparison or logging throws, the URL is stored as empty text
                            // and the update still goes on.
                            properties.put(urlKey, "");
                        }
                    }

                }
                // Order matters here: the collection's pooled connection is closed, then the new
                // scanner settings are written, then root URLs are applied and the config file is
                // saved, and only afterwards is the response read back from the collection so it
                // shows the updated values.
                PooledDatabaseConnection.getInstance().close(collection);
                collectionManager.updateScannerSettings(id, properties);
                collectionConfig.rootUrls(updatePathItem);
                collectionManager.updateConfigFile(id);
                res.put(settingKeys[43], collection.getRootURLs());
                res.put(settingKeys[15], collection.getScannerSettings());
                res.put(settingKeys[47], 200);
                res.put(settingKeys[27], settingKeys[4]);
                res.put(settingKeys[5], true);
            } else {
                // Null root URLs end the request with an exception rather than a JSON error body,
                // and nothing has been written at that point.
                throw new DalteRiaException(settingKeys[18]);
            }
        } else {
            // 40010 is the in-body code every endpoint here uses when the collection id is
            // unknown, except testConnection, which throws instead.
            res.put(statusCodeKey, 40010);
            res.put(messageKey, settingKeys[22]);
            res.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(res.toString()).build();
    }

    /**
     * Applies general settings through CollectionConfig and persists the config file, but only for
     * a collection that already has root URLs (for example set through update-path); otherwise it
     * answers with code 40022. The response returns the collection's settings plus a single
     * scanner setting value.
     */
    @PUT
    @Path("/update-setting")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setting(CollectionSettingItem req, @Context HttpRequest httpRequest) {
        JSONObject res = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int id = req.getId();
        boolean isCollectionExist = collectionManager.isCollectionExist(id);
        if (isCollectionExist) {
            CollectionConfig collectionConfig = new CollectionConfig();
            Collection collection = collectionManager.getCollection(id);
            // getRootURLs must return a non-null collection here; an empty one is the case
            // rejected with 40022.
            if (!collection.getRootURLs().isEmpty()) {
                collectionConfig.settings(req, httpRequest);
                collectionManager.updateConfigFile(id);
                res.put(settingKeys[36], collection.getSettings());
                res.put(settingKeys[44], collection.getScannerSettings().get(settingKeys[48]));
                res.put(statusCodeKey, 200);
                res.put(messageKey, settingKeys[24]);
                res.put(successKey, true);
            } else {
                res.put(statusCodeKey, 40022);
                res.put(messageKey, settingKeys[1]);
                res.put(successKey, false);
            }
        } else {
            res.put(statusCodeKey, 40010);
            res.put(messageKey, collectionNotFoundMessage);
            res.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(res.toString()).build();
    }

    @GET
    @Path("/test/{colId}")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response testConnection(@PathParam("colId") int collectionId) throws DalteRiaException {
        // Runs the collection's own database connection test and reports its message and success
        // flag with status 200 in the body; a collection that is missing or not of type 105 makes
        // the method throw instead.
        JSONObject res = new JSONObject();
        boolean isCollectionExist = CollectionManager.getInstance().isCollectionExist(collectionId);
        if (isCollectionExist) {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            // database collections only
            if (collection.getCollectionType() == 105) {
                ErrorUtils msg = collection.getDatabaseCollectionManager().testConnection(collection);
                res.put(statusCodeKey, 200);
                res.put(messageKey, msg.getMsg());
                res.put(successKey, msg.isSuccess());
            } else {
                throw new DalteRiaException(settingKeys[32]);
            }
        } else {
            throw new DalteRiaException(settingKeys[31]);
        }
        return Response.status(Response.Status.OK).entity(res.toString()).build();
    }

    @GET
    @Path("/path/{colId}")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPath(@PathParam("colId") int colId) {
        // Returns the collection's root URLs and all of its scanner settings together, without
        // filtering out any entry.
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject jResponse = new JSONObject();
        boolean isCollectionExist = collectionManager.isCollectionExist(colId);
        if (isCollectionExist) {
            Collection collection = collectionManager.getCollection(colId);
            jResponse.put(settingKeys[20], collection.getRootURLs());
            jResponse.put(settingKeys[2], collection.getScannerSettings());
            jResponse.put(successKey, true);
        } else {
            jResponse.put(statusCodeKey, 40010);
            jResponse.put(messageKey, collectionNotFoundMessage);
            jResponse.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jResponse.toString()).build();
    }

    @GET
    @Path("/list")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response list() {
        // Returns the key set of the pooled database map directly as the entity, not wrapped in a
        // JSONObject, and takes no collection id or existence check.
        return Response.status(Response.Status.OK).entity(PooledDatabaseConnection.getInstance().getDatabaselistMap().keySet()).build();
    }

    @GET
    @Path("/settings/{colId}")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSettings(@PathParam("colId") int colId) {
        // Returns the general settings plus one scanner setting, which is read with get, so a
        // missing entry gives null rather than a default.
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject jResponse = new JSONObject();
        boolean isCollectionExist = collectionManager.isCollectionExist(colId);
        if (isCollectionExist) {
            Collection collection = collectionManager.getCollection(colId);
            jResponse.put(settingKeys[41], collection.getSettings());
            jResponse.put(settingKeys[48], collection.getScannerSettings().get(settingKeys[48]));
            jResponse.put(successKey, true);
        } else {
            jResponse.put(statusCodeKey, 40010);
            jResponse.put(messageKey, collectionNotFoundMessage);
            jResponse.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jResponse.toString()).build();
    }

    @GET
    @Path("/database-settings/{colId}")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDatabaseSettings(@PathParam("colId") int colId) {
        // Returns the full scanner settings under the same response field that getSettings uses
        // for the general settings.
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject jResponse = new JSONObject();
        boolean isCollectionExist = collectionManager.isCollectionExist(colId);
        if (isCollectionExist) {
            Collection collection = collectionManager.getCollection(colId);
            jResponse.put(settingKeys[41], collection.getScannerSettings());
            jResponse.put(successKey, true);
        } else {
            jResponse.put(statusCodeKey, 40010);
            jResponse.put(messageKey, collectionNotFoundMessage);
            jResponse.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jResponse.toString()).build();
    }

    @GET
    @Path("/decrypt-pass/{colId}")
    @RolesAllowed(value = {"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDatabasePassword(@PathParam("colId") int colId) throws Exception {
        // Reads the stored password from the config file through ConfigFile rather than from the
        // in-memory collection, and returns it after decryption. Decryption errors are not caught
        // and leave the method as exceptions.
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject jResponse = new JSONObject();
        boolean isCollectionExist = collectionManager.isCollectionExist(colId);
        // Fetched before the existence check, so the type check below also tests for null before
        // calling getCollectionType.
        Collection collection = collectionManager.getCollection(colId);
        if (isCollectionExist) {
            // Only type 105 collections get a password back; any other type yields code 40056.
            if (collection != null && collection.getCollectionType() == 105) {
                Properties prop = ConfigFile.getDBScannerSettings(colId);
                String decryptPAss = (String) prop.get(settingKeys[11]);
                decryptPAss = CollectionManager.getInstance().getAESAlgorithm().decrypt2(decryptPAss, settingKeys[19]);
                // The success response holds only the decrypted value, with no success or status
                // field.
                jResponse.put(settingKeys[21], decryptPAss);
            } else {
                jResponse.put(statusCodeKey, 40056);
                jResponse.put(messageKey, settingKeys[40]);
                jResponse.put(successKey, false);
            }
        } else {
            jResponse.put(statusCodeKey, 40010);
            jResponse.put(messageKey, collectionNotFoundMessage);
            jResponse.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jResponse.toString()).build();
    }
}
