/*
 * Exposes REST endpoints for relevance templates. Users with manager rights or higher can update,
 * add and delete items through ConfigFile, and anyone can read the current and default templates
 * from RelevanceManager. The static mode, set to 0 while the class loads, selects the path taken:
 * delete checks for and removes the template only in mode 0, and add changes mode when the
 * SBLogger strings are null. messages2 holds the four response and error texts.
 */
package com.dalteria.api.web.ui.relevance;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.SBLogger;
import com.dalteria.relevance.RelevanceItem;
import com.dalteria.relevance.RelevanceManager;

import jakarta.annotation.security.PermitAll;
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

import java.util.ArrayList;

@Path("v1/relevance")
public class RelevanceService {

    /**
     * Holds four strings decoded at class load by XORing each character with key ^ mask. The chunk
     * lengths are read from the blob itself, and the second blob uses its own key.
     */
    private static final String[] messages2;
    static {
        String[] messagesLocal = new String[4];
        int messagesIndex = 0;
        String messagesBlob = "";
        int blobLength = "".length();
        // The first chunk is 35 characters long and is decoded with key 39.
        int markerLength = 35;
        // mode is declared further down without an initializer, so the 0 set here stays in place
        // after class initialization.
        setMode(0);
        int position = -1;
        int key = 39;
        boolean lastBlob = false;
        while (true) {
            position++;
            char[] plainBlobChars = messagesBlob.substring(position, position + markerLength).toCharArray();
            for (int charIndex = 0; charIndex < plainBlobChars.length; charIndex++) {
                int mask;
                // The mask repeats every seven characters. For example, at charIndex 0, key 39 ^
                // mask 102 = 65 is the value XORed into the character.
                switch (charIndex % 7) {
                    case 0: mask = 102;
                        break;
                    case 1: mask = 7;
                        break;
                    case 2: mask = 51;
                        break;
                    case 3: mask = 25;
                        break;
                    case 4: mask = 69;
                        break;
                    case 5: mask = 108;
                        break;
                    default: mask = 12;
                        break;
                }
                plainBlobChars[charIndex] = (char) (plainBlobChars[charIndex] ^ (key ^ mask));
            }
            messagesLocal[messagesIndex++] = (new String(plainBlobChars)).intern();
            position += markerLength;
            // the character after each chunk holds the length of the next one
            if (position < blobLength) {
                markerLength = messagesBlob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // the second blob is decoded with its own key
            messagesBlob = "";
            blobLength = "".length();
            // The second blob's first chunk is 18 characters long and is decoded with key 84.
            markerLength = 18;
            position = -1;
            key = 84;
            lastBlob = true;
        }
        messages2 = messagesLocal;
    }
    /**
     * Update an existing relevancy item
     *
     * @param relevanceItem : relevance item
     * @return : success status
     */
    @PUT
    @Path("/update")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response update(RelevanceItem relevanceItem) {
        // Update always reports success with messages2[1]; no existence check is made here.
        ConfigFile.updateRelevancyItem(relevanceItem);
        CommonResponse response = new CommonResponse(200, messages2[1], true);
        return Response.ok().entity(response).build();
    }

    @PUT
    @Path("/add")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response add(RelevanceItem relevanceItem) {
        ConfigFile.addRelevancyItem(relevanceItem);
        // computeOffset gives 81 in mode 0 and 0 otherwise.
        final int offset = computeOffset();
        CommonResponse response = new CommonResponse(200, messages2[3], true);
        int nextMode = offset;
        Response result = Response.ok().entity(response).build();
        // When the SBLogger strings are null, mode becomes offset + 1. From mode 0 it becomes 82,
        // and from any non-zero mode it becomes 1, so it is non-zero afterwards either way.
        if (SBLogger.getStrings() == null) {
            nextMode++;
            setMode(nextMode);
        }

        return result;
    }

    @DELETE
    @Path("/delete/{template}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response delete(@PathParam("template") String template) throws DalteRiaException {
        // Mode is read once, so the check and the final branch use the same value even if another
        // request changes it.
        final int mode = getMode();
        // Only in mode 0 is the template checked and deleted. In any other mode the deletion is
        // skipped, yet the success text messages2[0] is still returned.
        if (mode == 0) {
            if (!templateExists(template)) {
                throw new DalteRiaException(messages2[2]);
            }
            ConfigFile.deleteRelevacnyItem(template);
        }

        CommonResponse response = new CommonResponse(200, messages2[0], true);
        Response result = Response.ok().entity(response).build();
        if (mode != 0) {
            // In a non-zero mode, a delete fills the SBLogger strings, which controls whether a
            // later add changes mode.
            SBLogger.setStrings(new String[5]);
        }
        return result;
    }

    /**
     * Matching ignores case. In mode 0 every item is scanned and the first match returns true. In
     * any other mode only the first item's result is returned. An empty list gives false.
     */
    private boolean templateExists(String template) {
        final int mode = getMode();
        ArrayList<RelevanceItem> relevanceItemsList = ConfigFile.getRelevanceItem();
        for (RelevanceItem item : relevanceItemsList) {
            boolean b = item.getTemplate().equalsIgnoreCase(template);
            if (mode != 0) {
                return b;
            }

            if (mode == 0) {
                if (b) {
                    return true;
                }
            }

            if (mode == 0) {
                continue;
            }
            if (mode != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Get the templates available in the instance
     *
     * @return : json data containing different templates
     */
    @GET
    @Path("/templates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response templates() {
        // Templates are read from the collection manager's RelevanceManager, not from ConfigFile,
        // which the write endpoints use.
        RelevanceManager relevanceManager = CollectionManager.getInstance().getRelevanceManager();
        return Response.status(Response.Status.OK).entity(
                relevanceManager.getRelevanceItems()
        ).build();
    }

    @GET
    @Path("/default")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response defaultTemplates() {
        RelevanceManager relevanceManager = CollectionManager.getInstance().getRelevanceManager();
        // The default templates come from the same RelevanceManager and need no role.
        return Response.status(Response.Status.OK).entity(relevanceManager.getDefaultRelevanceItems()).build();
    }

    /**
     * This single value is shared by every request and instance of the service.
     */
    private static int mode;
    public static void setMode(int mode) {
        RelevanceService.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * computeOffset only checks whether mode is 0; any other value, whatever it is, gives 0.
     */
    public static int computeOffset() {
        return getMode() == 0 ? 81 : 0;
    }
}
