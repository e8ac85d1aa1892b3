/*
 * Serves the search UI's JSON settings and holds a class-wide on/off flag that this class and the
 * database viewer read through isDisabled. The refresh handler reads one result setting and the
 * config file's smart-suggest mappings, turning each mapping into an AI processing item. Its keys
 * come from a string table the static initializer fills at class load, which also switches the
 * flag on.
 */
package com.dalteria.api.web.ui.search;

import com.dalteria.api.web.ui.ai.AIProcessingItem;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path(value="v1/search")
public class UISearchService {
    /**
     * Shared by every request rather than held per request: one setEnabled call changes what all
     * later handler calls here and in the viewer see.
     */
    private static boolean enabled;
    private static final String[] texts;

    @GET
    @Path(value="/settings")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @PermitAll
    public Response refresh(@Context HttpRequest httpRequest) throws Exception {
        boolean disabled = isDisabled();
        JSONObject jSONObject = new JSONObject();
        // The setting is cast to String, so a stored value of another type would throw
        // ClassCastException here.
        String setting = (String) CollectionManager.getInstance().getResultSettings().get(texts[2]);
        if (!disabled) {
            // True only for a non-null, non-empty setting; when disabled, the key is left out
            // entirely.
            jSONObject.put(texts[1], setting != null && !setting.isEmpty());
        }
        List<AIProcessingItem> arrayList = new ArrayList<>();
        ArrayList smartSuggestMappings = ConfigFile.getSmartSuggestMappings();
        // Cleared only when the loop body runs while disabled; with no mappings it stays true, so
        // even a disabled service returns an empty list.
        boolean complete = true;
        for (int i = 0; i < smartSuggestMappings.size(); i++) {
            HashMap hashMap = (HashMap) smartSuggestMappings.get(i);
            String name = (String) hashMap.get(texts[4]);
            String collectionName = (String) hashMap.get(texts[3]);
            Collection collection = CollectionManager.getInstance().getCollection(collectionName);
            AIProcessingItem aIProcessingItem = new AIProcessingItem(name, collectionName);
            if (disabled) {
                complete = false;
                break;
            }
            // An unknown collection name still yields an item, just without a collection ID.
            if (collection != null) {
                aIProcessingItem.setCollectionID(collection.getCollectionID());
            }
            arrayList.add(aIProcessingItem);
        }
        if (complete) {
            jSONObject.put(texts[0], arrayList);
        }
        return Response.status(Response.Status.OK).entity(jSONObject.toString()).build();
    }

    public static void setEnabled(boolean enabled) {
        UISearchService.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    // Decodes the encoded string table
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\f';
        UISearchService.setEnabled(true);
        int key = 90;
        boolean lastBlock = false;
        int offset = -1;
        // Each pass decodes one entry: its chars are XORed with key ^ mask, the mask cycling by
        // index modulo 7, and the char right after it gives the next entry's length; when a block
        // runs out, a second block with its own key and first length is read once, then the loop
        // ends.
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    case 4:
                        mask = 34;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < dataLength) {
                partLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\n';
            offset = -1;
            key = 84;
            lastBlock = true;
        }
        texts = decoded;
    }
}
