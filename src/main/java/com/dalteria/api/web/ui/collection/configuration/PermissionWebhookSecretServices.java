package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.security.sync.PermissionWebhookSecretStore;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Admin REST API for managing per-collection shared secrets used by
 * permission webhooks. The actual writes go through
 * {@link PermissionWebhookSecretStore}. The read endpoint returns the secret
 * in plaintext to authorized roles.
 *
 * Endpoints:
 *   GET    /v1/collection/permission-webhook/secret/{colId}
 *   POST   /v1/collection/permission-webhook/secret/{colId}
 *                  no secret value in the body => rotate
 *                  a secret value in the body  => store the provided value
 *   DELETE /v1/collection/permission-webhook/secret/{colId}
 */
@Path("/v1/collection/permission-webhook")
public class PermissionWebhookSecretServices {
    private static final SBLogger logger;
    /**
     * Define a string array to hold data
     */
    private static final String[] strings;

    /**
     * Builds the per-collection endpoint map for a given collection id.
     *
     * @param colId collection id appended to each value
     * @return ordered map of labels to values
     */
    private static Map<String, String> buildStatusMap(int colId) {
        Map<String, String> endpoints = new LinkedHashMap<>();
        endpoints.put(strings[4], strings[21] + colId);
        endpoints.put(strings[5], strings[14] + colId);
        endpoints.put(strings[3], strings[20] + colId);
        endpoints.put(strings[8], strings[17] + colId);
        endpoints.put(strings[13], strings[11] + colId);
        endpoints.put(strings[1], strings[26] + colId);
        return endpoints;
    }
    /**
     * @param colId collection id
     * @return response
     */
    @GET
    @Path("/secret/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSecret(@PathParam("colId") int colId) {
        CollectionManager cm = CollectionManager.getInstance();
        if (!cm.isCollectionExist(colId)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new CommonResponse(404, strings[2], false))
                    .build();
        }
        String plain = PermissionWebhookSecretStore.getSecret(colId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[16], true);
        body.put(strings[15], colId);
        body.put(strings[23],
                plain != null && !plain.isEmpty());
        body.put(strings[12], plain != null ? plain : "");
        body.put(strings[7], buildStatusMap(colId));
        return Response.ok(body).build();
    }
    /**
     * Stores the provided secret, or rotates it when none is provided.
     *
     * @param colId collection id
     * @param body  optional body with a secret value to store; a missing or
     *              empty value triggers rotation
     * @return response with the stored secret (or 500 if storing fails)
     */
    @POST
    @Path("/secret/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response rotateSecret(@PathParam("colId") int colId, Map<String, Object> body) {
        CollectionManager cm = CollectionManager.getInstance();
        if (!cm.isCollectionExist(colId)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new CommonResponse(404, strings[22], false))
                    .build();
        }
        // Allow body to be omitted entirely (treat as rotate).
        String provided = null;
        if (body != null && body.get(strings[0]) != null) {
            provided = body.get(strings[0]).toString().trim();
        }
        String newSecret;
        if (provided == null || provided.isEmpty()) {
            // No value submitted — rotate.
            newSecret = PermissionWebhookSecretStore.rotateSecret(colId);
        } else {
            // Save verbatim. If the store fails, return an error.
            boolean saved = PermissionWebhookSecretStore.setSecret(colId, provided);
            newSecret = saved ? provided : null;
        }
        if (newSecret == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new CommonResponse(500, strings[9], false))
                    .build();
        }
        logger.info(strings[25]
                + (provided != null ? strings[10] : strings[24])
                + strings[28] + colId);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put(strings[27], true);
        resp.put(strings[29], colId);
        resp.put(strings[0], newSecret);
        resp.put(strings[6], buildStatusMap(colId));
        return Response.ok(resp).build();
    }
    /**
     * @param colId collection id
     * @return response
     */
    @DELETE
    @Path("/secret/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response deleteSecret(@PathParam("colId") int colId) {
        CollectionManager cm = CollectionManager.getInstance();
        if (!cm.isCollectionExist(colId)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new CommonResponse(404, strings[22], false))
                    .build();
        }
        PermissionWebhookSecretStore.deleteSecret(colId);
        return Response.ok(new CommonResponse(200, strings[19], true)).build();
    }

    // Decodes the packed string table in two sections with different keys.
    static {
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        outer:
        while (true) {
            int key = 44;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    char mask;
                    switch (index % 7) {
                        case 0:
                            mask = 'n';
                            break;
                        case 1:
                            mask = 'M';
                            break;
                        case 2:
                            mask = '\005';
                            break;
                        case 3:
                            mask = '\022';
                            break;
                        case 4:
                            mask = '\036';
                            break;
                        case 5:
                            mask = '9';
                            break;
                        default:
                            mask = '"';
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (section) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        strings = decoded;
                        logger = LogManager.getLogger(strings[18]);
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0018';
                        position = -1;
                        break;
                }
                key = 94;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                section = 0;
            }
        }
    }
}
