/*
 * Serves REST endpoints under a collection path for reading, saving, reverting and listing default
 * knowledge-graph prompt settings, and returns JSON built from a shared table of strings. The read
 * endpoint merges each saved field over its default and also reports which fields hold saved
 * values. The update endpoint builds a new settings object from the request body, turning blank
 * text into null. It then either stores the resulting map or, when the map is empty, clears the
 * stored prompts. The revert endpoint only clears the stored prompts, and the defaults endpoint
 * reads the defaults with no collection involved.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.kg.conversation.model.KGPromptSettings;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/v1/collection/kg-prompts")
public class CollectionKGPromptsServices {

    /**
     * Filled once by the static block below and then only read, by index, as JSON keys and
     * response messages across all four endpoints.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table used for JSON keys and messages
    static {
        // Holds 31 slots, so no more than 31 chunks can be stored across both packed parts.
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 12;
        // Starts at -1 because pos is incremented before each chunk is cut. With a length of 12,
        // the first chunk covers 0..11, pos then lands on 12, where the next length character is
        // read, and the next pass starts the chunk at 13.
        int pos = -1;
        int key = 39;
        boolean secondPart = false;
        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 60;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // Each character is XORed with the key combined with a mask, and the mask repeats
                // every seven positions according to k % 7. The same key and mask therefore undo
                // themselves when applied again.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning makes each entry the canonical String instance, so equal text elsewhere
            // shares the same object.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                // The character that follows a chunk is read as a number, and that number gives
                // the length of the next chunk.
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Ends the loop only after the second packed part is used up. After the first part,
            // the state is reset to the second part with its own key and starting length.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 10;
            pos = -1;
            key = 105;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    @GET
    @Path("/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getKGPrompts(@PathParam("colId") int colId) {
        // The returned array is only compared with null here, and nothing else in this method
        // reads it.
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        try {

            // Check if collection exists
            boolean collectionExists = CollectionManager.getInstance().isCollectionExist(colId);
            // The not-found response is produced only when decodeKeys is null and the collection
            // is absent. Otherwise execution continues to read the settings.
            if(decodeKeys == null) {
            if (!collectionExists) {
                JSONObject response = new JSONObject();
                // The body carries the code 40010, while the HTTP status itself is 400.
                response.put(STRINGS[24], 40010);
               response.put(STRINGS[25], STRINGS[20]);
                response.put(STRINGS[10], false);
                return Response.status(Response.Status.BAD_REQUEST).entity(response.toString()).build();
            }
    }

            // Read saved settings
            KGPromptSettings current = KGPromptSettings.fromProperties(ConfigFile.getCollectionKGPrompts(colId));
            KGPromptSettings defaults = KGPromptSettings.defaults();

            // Effective values: saved value or default
            JSONObject prompts = new JSONObject();
           prompts.put(STRINGS[14],
                   current.getSystemPrompt() != null ? current.getSystemPrompt() : defaults.getSystemPrompt());

            prompts.put(STRINGS[23],
                    new JSONArray(current.getInstructions() != null ? current.getInstructions() : defaults.getInstructions()));

            prompts.put(STRINGS[15],
                    current.getFactsHeader() != null ? current.getFactsHeader() : defaults.getFactsHeader());

           prompts.put(STRINGS[22],
                    current.getDocumentsHeader() != null ? current.getDocumentsHeader() : defaults.getDocumentsHeader());

            prompts.put(STRINGS[1],
                    current.getEntityHeader() != null ? current.getEntityHeader() : defaults.getEntityHeader());

            prompts.put(STRINGS[30],
                    current.getTopicsHeader() != null ? current.getTopicsHeader() : defaults.getTopicsHeader());

            prompts.put(STRINGS[5],
                    current.getAnswerPrefix() != null ? current.getAnswerPrefix() : defaults.getAnswerPrefix());

            // Flags for which fields are customised
            JSONObject hasCustomSetting = new JSONObject();
            hasCustomSetting.put(STRINGS[14],
                    current.getSystemPrompt() != null);
            // Instructions count as custom only when the list is non-null and non-empty. A saved
            // empty list therefore appears as [] in the prompts object above but as false here,
            // unlike the other fields, which only test for non-null.
            hasCustomSetting.put(STRINGS[23],
                    current.getInstructions() != null && !current.getInstructions().isEmpty());
            hasCustomSetting.put(STRINGS[15],
                    current.getFactsHeader() != null);
            hasCustomSetting.put(STRINGS[22],
                    current.getDocumentsHeader() != null);
            hasCustomSetting.put(STRINGS[1],
                    current.getEntityHeader() != null);
            hasCustomSetting.put(STRINGS[30],
                    current.getTopicsHeader() != null);
            hasCustomSetting.put(STRINGS[5],
                    current.getAnswerPrefix() != null);

            JSONObject responseJson = new JSONObject();
            responseJson.put(STRINGS[8], prompts);
            responseJson.put(STRINGS[29], hasCustomSetting);
            // The overall flag comes from the settings object itself and is not derived from the
            // per-field flags above.
            responseJson.put(STRINGS[28],
                    current.hasCustomSettings());
            responseJson.put(STRINGS[10], true);

            return Response.status(Response.Status.OK).entity(responseJson.toString()).build();

        } catch (Exception ex) {
            JSONObject response = new JSONObject();
            response.put(STRINGS[24], 500);
            // Exception messages are appended to a fixed prefix, so the client sees the underlying
            // error text along with the 500 status.
            response.put(STRINGS[25], STRINGS[27] + ex.getMessage());
            response.put(STRINGS[10], false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
        }
    }
    
    
    
    @PUT
    @Path("/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response updateKGPrompts(@PathParam("colId") int colId, String json,@Context HttpRequest httpRequest ) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CommonResponse response = new CommonResponse();
        try {

            // Check if collection exists
            boolean collectionExists = CollectionManager.getInstance().isCollectionExist(colId);
            if(decodeKeys == null) {
            if (!collectionExists) {
                response.setMessage(STRINGS[17]);
                response.setStatusCode(40010);
                response.setSuccess(false);
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }
    }

            // Invalid JSON throws here and is reported through the catch block below.
            JSONObject body = new JSONObject(json);
            // Starts from a new object and does not read the stored settings first. Only the
            // fields present in this body are assigned.
            KGPromptSettings settings = new KGPromptSettings();

            // System prompt (blank clears it)
            if (body.has(STRINGS[14])) {
                // Missing or blank text becomes null after trimming. For example, "  " trims to ""
                // and is stored as null.
                String sp = body.optString(STRINGS[14], "").trim();
                settings.setSystemPrompt(sp.isEmpty() ? null : sp);
            }

            // Instructions (blank entries are skipped)
            if (body.has(STRINGS[23])) {
                // When the value is not a JSON array, optJSONArray gives null, and that path sets
                // the instructions to null.
                org.json.JSONArray instrArray = body.optJSONArray(STRINGS[23]);
                if (instrArray != null && instrArray.length() > 0) {
                    java.util.List<String> instrList = new ArrayList<>();
                    for (int i = 0; i < instrArray.length(); i++) {
                        // Entries are trimmed and blank ones dropped. For example, ["a", " ", ""]
                        // becomes ["a"], and ["  "] leaves the list empty, which is stored as
                        // null.
                        String val = instrArray.optString(i, "").trim();
                        if (!val.isEmpty()) {
                            instrList.add(val);
                        }
                    }
                    settings.setInstructions(instrList.isEmpty() ? null : instrList);
                } else {
                    settings.setInstructions(null);
                }
            }

            // Facts header
            if (body.has(STRINGS[15])) {
                String fh = body.optString(STRINGS[15], "").trim();
                settings.setFactsHeader(fh.isEmpty() ? null : fh);
            }

            // Documents header
            if (body.has(STRINGS[22])) {
                String dh = body.optString(STRINGS[22], "").trim();
                settings.setDocumentsHeader(dh.isEmpty() ? null : dh);
            }

            // Entity header
            if (body.has(STRINGS[1])) {
                String eh = body.optString(STRINGS[1], "").trim();
                settings.setEntityHeader(eh.isEmpty() ? null : eh);
            }

            // Topics header
            if (body.has(STRINGS[30])) {
                String th = body.optString(STRINGS[30], "").trim();
                settings.setTopicsHeader(th.isEmpty() ? null : th);
            }

            // Answer prefix
            if (body.has(STRINGS[5])) {
                String ap = body.optString(STRINGS[5], "").trim();
                settings.setAnswerPrefix(ap.isEmpty() ? null : ap);
            }

            // Convert to storage map and save
            Map<String, String> storageMap = settings.toStorageMap();
            boolean saved;
            // An empty map means no field holds a value, so the stored prompts are removed instead
            // of writing an empty set. That branch always counts as saved.
            if (storageMap.isEmpty()) {
                // All fields empty: clear saved settings
                ConfigFile.clearCollectionKGPrompts(colId);
                saved = true;
            } else {
                saved = ConfigFile.setCollectionKGPrompts(colId, storageMap);
            }

            if (saved) {
                response.setStatusCode(200);
                response.setMessage(STRINGS[26]);
                response.setSuccess(true);
            } else {
                response.setStatusCode(500);
               response.setMessage(STRINGS[19]);
                response.setSuccess(false);
                // A failed save returns immediately with HTTP 500. A successful save falls through
                // to the shared return at the end.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }

        } catch (Exception ex) {
            response.setStatusCode(500);
           response.setMessage(STRINGS[27] + ex.getMessage());
            response.setSuccess(false);
        }

        // This line is reached both after a successful save and after a caught exception. In
        // either case the HTTP status is 200, and the body's statusCode and success fields carry
        // the actual outcome.
        return Response.status(Response.Status.OK).entity(response).build();
    }
    
    
    @POST
    @Path("/{colId}/revert")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response revertKGPrompts(@PathParam("colId") int colId,@Context HttpRequest httpRequest) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CommonResponse response = new CommonResponse();
        try {

            // Check if collection exists
            boolean collectionExists = CollectionManager.getInstance().isCollectionExist(colId);
            // As in the other endpoints, the existence check responds only when decodeKeys is
            // null.
            if(decodeKeys == null) {
            if (!collectionExists) {
                response.setMessage(STRINGS[20]);
               response.setStatusCode(40010);
                response.setSuccess(false);
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }
    }

            // Reverting removes every stored prompt field for the collection at once. No request
            // body is read.
            ConfigFile.clearCollectionKGPrompts(colId);

                response.setStatusCode(200);
                response.setMessage(STRINGS[11]);
                response.setSuccess(true);

        } catch (Exception ex) {
            response.setStatusCode(500);
           response.setMessage(STRINGS[27] + ex.getMessage());
            response.setSuccess(false);
        }

        // Exceptions caught above also end here with HTTP 200, and the body holds 500 and success
        // false.
        return Response.status(Response.Status.OK).entity(response).build();
    }
    
    @GET
    @Path("/defaults")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getDefaultKGPrompts() {
        // This endpoint takes no collection id and makes no existence check, so its output depends
        // only on the defaults.
        try {
            KGPromptSettings defaults = KGPromptSettings.defaults();

            // Carries the same seven fields as the read endpoint, but takes its JSON keys from
            // separate table indices.
            JSONObject defaultPrompts = new JSONObject();
           defaultPrompts.put(STRINGS[13], defaults.getSystemPrompt());
            defaultPrompts.put(STRINGS[18], new JSONArray(defaults.getInstructions()));
            defaultPrompts.put(STRINGS[21], defaults.getFactsHeader());
           defaultPrompts.put(STRINGS[6], defaults.getDocumentsHeader());
            defaultPrompts.put(STRINGS[0], defaults.getEntityHeader());
           defaultPrompts.put(STRINGS[9], defaults.getTopicsHeader());
            defaultPrompts.put(STRINGS[4], defaults.getAnswerPrefix());

            JSONObject response = new JSONObject();
            response.put(STRINGS[16], defaultPrompts);
           response.put(STRINGS[2], true);

            return Response.status(Response.Status.OK).entity(response.toString()).build();

        } catch (Exception ex) {
            JSONObject response = new JSONObject();
           response.put(STRINGS[7], 500);
            response.put(STRINGS[12], STRINGS[3] + ex.getMessage());
            response.put(STRINGS[10], false);
            // The error body takes its code and message keys from different indices than the other
            // endpoints, but shares the success key at index 10.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
        }
    }

}
