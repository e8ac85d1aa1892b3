/*
 * Serves REST endpoints that read, store and clear the ServiceNow credentials of one collection,
 * each open only to the SUPER_ADMIN, ADMIN and MANAGER roles. Every handler first checks that the
 * collection exists (404 with code 40010) and that its type is 238 (400 with code 40020) before it
 * touches ConfigFile. GET loads the stored properties and masks both secrets, PUT builds a fresh
 * Properties from the JSON body and encrypts two of the values with the collection manager's AES
 * algorithm, and DELETE clears the stored entry. All JSON keys, messages and log texts come from
 * one static string table, which is filled when the class loads, before any field or handler reads
 * it.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.json.JSONObject;

@Path("/v1/collection/servicenow-credentials")
public class ServiceNowCredentialsServices {

    /**
     * Alias for a table entry, assigned in the static block after the table is filled; used as the
     * success flag key in every response.
     */
    private static final String successKey;
    private static final String notFoundMessage;
    private static final String invalidTypeMessage;
    // Encoded string table, decoded once when the class is loaded
    private static final String[] strings;

    static {
        // Sized to hold the entries of both decode calls below; the second call starts at the
        // index the first returns, so the two runs never overwrite each other.
        String[] table = new String[58];
        int count = decodeChunks(table, 0, "", 10, 89);
        decodeChunks(table, count, "", 2, 108);
        strings = table;
        // These aliases must be read after the assignment to strings above, because they index
        // into the finished table.
        invalidTypeMessage = table[17];
        notFoundMessage = table[52];
        successKey = table[9];
    }

    /**
     * The logger name is a table entry, which works because the static block runs before any
     * instance field is initialised.
     */
    private SBLogger logger = LogManager.getLogger(strings[31]);

    @GET
    @Path("/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getServiceNowCredentials(@PathParam("colId") int colId) {
        JSONObject jSONObject = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();

        if (!cm.isCollectionExist(colId)) {
            jSONObject.put(strings[32], 40010);
            jSONObject.put(strings[40], notFoundMessage);
            jSONObject.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(jSONObject.toString()).build();
        }

        Collection c = cm.getCollection(colId);

        // The response for a wrong collection type mirrors the not-found response above, differing
        // only in status, code and message.
        if (c.getCollectionType() != 238) {
            jSONObject.put(strings[32], 40020);
            jSONObject.put(strings[40], invalidTypeMessage);
            jSONObject.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(jSONObject.toString()).build();
        }

        // A null result is replaced by an empty credentials object, so every getter below may
        // return null and each is defaulted one by one.
        ServiceNowCredentials credentials = ServiceNowCredentials.fromProperties(ConfigFile.getCollectionServiceNowCredentials(colId));

        if (credentials == null) {
            credentials = new ServiceNowCredentials();
        }

        jSONObject.put(successKey, true);
        jSONObject.put(strings[38], colId);
        jSONObject.put(strings[57], c.getName());
        jSONObject.put(strings[7], credentials.getInstanceUrl() == null ? "" : credentials.getInstanceUrl());
        jSONObject.put(strings[44], credentials.getClientId() == null ? "" : credentials.getClientId());
        // The client secret and password never leave in full; maskSecret reduces them as described
        // there.
        jSONObject.put(strings[50], maskSecret(credentials.getClientSecret()));
        jSONObject.put(strings[27], credentials.getUsername() == null ? "" : credentials.getUsername());
        jSONObject.put(strings[29], maskSecret(credentials.getPassword()));
        // The fallback for authType is the same entry that getDefaultAuthType returns.
        jSONObject.put(strings[48], credentials.getAuthType() == null ? strings[47] : credentials.getAuthType());
        jSONObject.put(strings[18], credentials.isEnabled());
        jSONObject.put(strings[46], credentials.getLastSync() == null ? "" : credentials.getLastSync());
        jSONObject.put(strings[37], credentials.getSyncStatus() == null ? strings[30] : credentials.getSyncStatus());
        jSONObject.put(strings[6], credentials.isValid());

        return Response.status(Response.Status.OK).entity(jSONObject.toString()).build();
    }

    @PUT
    @Path("/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateServiceNowCredentials(@PathParam("colId") int colId, String jSONInfo) {
        JSONObject jSONObject = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();

        if (!cm.isCollectionExist(colId)) {
            jSONObject.put(strings[32], 40010);
            jSONObject.put(strings[40], notFoundMessage);
            jSONObject.put(successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(jSONObject.toString()).build();
        }

        Collection c = cm.getCollection(colId);

        if (c.getCollectionType() != 238) {
            jSONObject.put(strings[32], 40020);
            jSONObject.put(strings[40], invalidTypeMessage);
            jSONObject.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(jSONObject.toString()).build();
        }

        try {
            // With org.json, a malformed body or a missing field read by getString throws a
            // JSONException, which the catch below turns into a 500 with code 50000.
            JSONObject jSONparam = new JSONObject(jSONInfo);
            // The Properties starts empty, so only the keys set in this block are passed to
            // ConfigFile.
            Properties prop = new Properties();

            prop.setProperty(strings[53], jSONparam.getString(strings[15]));
            prop.setProperty(strings[11], jSONparam.getString(strings[4]));
            prop.setProperty(strings[2], jSONparam.optString(strings[35], strings[22]));

            // This value is required and is stored only in its encrypt2 form, with a fixed table
            // entry as the second argument.
            String plainPassword = jSONparam.getString(strings[25]);
            prop.setProperty(strings[13],
                    cm.getAESAlgorithm().encrypt2(plainPassword, strings[33]));

            // Username and user password are optional; an absent or empty value leaves its key out
            // of prop instead of storing an empty string.
            String plainUsername = jSONparam.optString(strings[16], "");
            if (!plainUsername.isEmpty()) {
                prop.setProperty(strings[5], plainUsername);
            }
            String plainUserPassword = jSONparam.optString(strings[8], "");
            if (!plainUserPassword.isEmpty()) {
                prop.setProperty(strings[39],
                        cm.getAESAlgorithm().encrypt2(plainUserPassword, strings[34]));
            }

            // Every save writes this fixed key and value pair, whatever the request body holds.
            prop.setProperty(strings[0], strings[41]);

            ConfigFile.setCollectionServiceNowCredentials(colId, prop);

            logger.info(strings[12] + colId + strings[54] + c.getName() + "");

            jSONObject.put(successKey, true);
            jSONObject.put(strings[38], colId);
            jSONObject.put(strings[57], c.getName());
            jSONObject.put(strings[40], strings[23]);
        } catch (Exception ex) {
            logger.error(strings[26] + colId + strings[20] + ex.getMessage(), ex);
            jSONObject.put(successKey, false);
            jSONObject.put(strings[32], 50000);
            // The exception message is appended to the client-facing message, so its text reaches
            // the caller.
            jSONObject.put(strings[40], strings[3] + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jSONObject.toString()).build();
        }
        return Response.status(Response.Status.OK).entity(jSONObject.toString()).build();
    }

    @DELETE
    @Path("/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response removeServiceNowCredentials(@PathParam("colId") int colId) {
        JSONObject jSONObject = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();

        // This not-found response uses its own set of keys and message entries from the table, not
        // the ones used by GET and PUT.
        if (!cm.isCollectionExist(colId)) {
            jSONObject.put(strings[49], 40010);
            jSONObject.put(strings[51], strings[21]);
            jSONObject.put(strings[42], false);
            return Response.status(Response.Status.NOT_FOUND).entity(jSONObject.toString()).build();
        }

        Collection c = cm.getCollection(colId);

        if (c.getCollectionType() != 238) {
            jSONObject.put(strings[32], 40020);
            jSONObject.put(strings[40], strings[24]);
            jSONObject.put(successKey, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(jSONObject.toString()).build();
        }

        try {
            // Clearing happens only after both checks pass; any exception from ConfigFile or the
            // logger is reported as a 500.
            ConfigFile.clearCollectionServiceNowCredentials(colId);

            logger.info(strings[55] + colId + strings[45] + c.getName() + "");

            jSONObject.put(successKey, true);
            jSONObject.put(strings[14], colId);
            jSONObject.put(strings[10], c.getName());
            jSONObject.put(strings[40], strings[28]);
        } catch (Exception ex) {
            logger.error(strings[19] + colId + strings[56] + ex.getMessage(), ex);
            jSONObject.put(successKey, false);
            jSONObject.put(strings[32], 50000);
            jSONObject.put(strings[40], strings[43] + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jSONObject.toString()).build();
        }
        return Response.status(Response.Status.OK).entity(jSONObject.toString()).build();
    }

    /** Authentication type reported when the credentials name none. */
    static String getDefaultAuthType() {
        return strings[47];
    }

    private String maskSecret(String secret) {
        // A null secret gives an empty string, and a secret shorter than 8 characters is replaced
        // as a whole by one fixed table entry, so none of its characters are shown.
        if (secret == null || secret.length() < 8) {
            return secret == null ? "" : strings[36];
        }
        // Keeps the first and last four characters around a fixed separator, so a 12-character
        // secret shows 8 of its characters and hides the middle 4.
        return secret.substring(0, 4) + strings[1] + secret.substring(secret.length() - 4);
    }

    // Decodes length-prefixed chunks of data into table starting at index; returns the next free index
    private static int decodeChunks(String[] table, int index, String data, int length, int key) {
        // Every character is XORed with key ^ mask[j % 7], so the seven mask values repeat along a
        // chunk; with key 89, the first character is XORed with 89 ^ 24 = 65.
        int[] mask = {24, 74, 41, 1, 28, 83, 37};
        int position = 0;
        while (true) {
            // The first chunk's length comes from the length argument; each later chunk's length
            // is read from the single character that follows the previous chunk.
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            // Interning lets equal decoded strings share one instance.
            table[index++] = new String(chars).intern();
            position += length;
            // Decoding stops once position reaches or passes the end of data, and the returned
            // index is where the next call should continue filling the table.
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }
}
