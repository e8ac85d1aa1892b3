package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Handles merging collections
 */
@Path("/v1/collection/merge")
public class MergeServices {
    /**
     * Define a string array to hold data
     */
    private static final String[] strings;
    /**
     * @param collectionSettingItem collection merge object
     * @return response
     * @throws DalteRiaException if the primary and secondary collections are the same
     */
    @PUT
    @Path("/update-settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateSettings(CollectionSettingItem collectionSettingItem) throws DalteRiaException {
        CommonResponse response = new CommonResponse();
        CollectionManager cm = CollectionManager.getInstance();
        if (cm.isCollectionExist( collectionSettingItem.getId()  )){
            Properties properties = new Properties();
            JoinConfig merge = collectionSettingItem.getMerge();
            if (merge.getPrimaryCol() == merge.getSecondaryCol() ) {
                throw new DalteRiaException(strings[11]);
            }
            properties.put(strings[9], String.valueOf(merge.getPrimaryCol()));
            properties.put(strings[8], String.valueOf(merge.getSecondaryCol()));
            properties.put(strings[0], merge.getPrimaryKey());
            properties.put(strings[6], merge.getSecondaryKey());
            cm.updateScannerSettings( collectionSettingItem.getId(),properties);
            cm.updateConfigFile( collectionSettingItem.getId());
            response.setStatusCode(200);
            response.setMessage(strings[10]);
            response.setSuccess(true);
        } else {
            response.setStatusCode(40010);
            response.setMessage(strings[5]);
            response.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }
    /**
     * Gets collection merge settings
     * @param colId collection id
     * @return response
     */
    @GET
    @Path("/settings/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId) {
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject jsonObject = new JSONObject();
        if (cm.isCollectionExist( colId )){
            Collection collection = cm.getCollection(colId);
            jsonObject.put(strings[2], collection.getScannerSettings());
            jsonObject.put(strings[7], true);
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        } else{
            jsonObject.put(strings[12], 40010);
            jsonObject.put(strings[13], strings[1]);
        }
        jsonObject.put(strings[4], false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }
    /**
     * Gets collection fields
     * @param colId collection id
     * @return response
     * @throws DalteRiaException if the collection does not exist
     */
    @GET
    @Path("/fields/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response fields(@PathParam("colId") int colId) throws DalteRiaException {
        CollectionManager cm = CollectionManager.getInstance();
        if (cm.isCollectionExist( colId )) {
            Collection collection = cm.getCollection(colId);
            Map mapping = SearchClientFactory.getClient().getMapping(collection.getFileName());
            return Response.status(Response.Status.OK).entity(mapping).build();
        } else {
            throw new DalteRiaException(strings[3]);
        }
    }

    // Decodes the packed string table in two sections with different keys.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        outer:
        while (true) {
            int key = 31;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    char mask;
                    switch (index % 7) {
                        case 0:
                            mask = '?';
                            break;
                        case 1:
                            mask = 'u';
                            break;
                        case 2:
                            mask = '2';
                            break;
                        case 3:
                            mask = '\n';
                            break;
                        case 4:
                            mask = 'N';
                            break;
                        case 5:
                            mask = 'M';
                            break;
                        default:
                            mask = 'S';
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
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                }
                key = 60;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                section = 0;
            }
        }
    }

}
