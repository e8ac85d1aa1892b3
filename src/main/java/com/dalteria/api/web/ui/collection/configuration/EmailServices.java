/*
 * A REST resource under /v1/collection/email that reads and updates a collection's root paths,
 * filters and scanner settings through the CollectionManager singleton. Each handler first checks
 * that the collection id exists, then reads from or writes to that collection and builds a
 * JSONObject that is returned as the body of an HTTP 200 response. Failures are reported inside
 * the body as a numeric status code with success set to false, not as an HTTP error status. All
 * JSON keys and messages are entries of a string table built once when the class loads.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/email")
public class EmailServices {
    /**
     * Built at class initialisation, so the key constants below and every literal index in the
     * handlers depend on the order in which decodeStrings fills the table.
     */
    private final static String[] lookupStrings = decodeStrings();
    private final static String maxDocAgeKey = lookupStrings[13];
    private final static String maxDocSizeKey = lookupStrings[27];
    private final static String messageKey = lookupStrings[18];
    private final static String statusCodeKey = lookupStrings[34];
    private final static String successKey = lookupStrings[30];
    private final static String errorMessage = lookupStrings[14];


    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update-path")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateEmailColPath(UpdatePathItem updatePathItem) throws DalteRiaException{
        JSONObject obj = new JSONObject();
        CollectionManager collectionManager = CollectionManager.getInstance();
        // An unknown id is handled before the root-URL check, so it gets the 40010 body instead of
        // an exception.
        if (collectionManager.isCollectionExist(updatePathItem.getId()) ) {
            CollectionConfig config = new CollectionConfig();
            // The null check runs before either config call, so a request without root URLs
            // changes nothing and surfaces as a DalteRiaException.
            if(updatePathItem.getRootUrls() == null){
                throw new DalteRiaException(lookupStrings[38]);
            }
            config.rootUrls(updatePathItem);
            config.filters(updatePathItem);

            // The collection is read only after both config calls, so the response shows what the
            // manager holds once they have run.
            Collection collection = collectionManager.getCollection(updatePathItem.getId());
            obj.put(lookupStrings[8], collection.getRootURLs());
            obj.put(lookupStrings[9], collection.getAllowRootFilters());
            obj.put(lookupStrings[21], collection.getDisallowRootFilters());
            obj.put(lookupStrings[7], collection.getFormatProperties());
            obj.put(statusCodeKey, 200);
            obj.put(messageKey, lookupStrings[17]);
            obj.put(successKey, true);
        } else {
            // The HTTP status stays 200 here as well, so clients must inspect the success and
            // status-code fields.
            obj.put(statusCodeKey, 40010);
            obj.put(messageKey, errorMessage);
            obj.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }
    /**
     * Requires an existing collection with at least one root URL; otherwise it answers 40010 or
     * 40024 in the body. Four of the settings are compared with the stored values and logged only
     * when they differ, and every new value is collected into properties and applied in one
     * update.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update-setting")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest httpRequest) {
        JSONObject obj = new JSONObject();

        com.dalteria.index.CollectionManager collectionManager = com.dalteria.index.CollectionManager.getInstance();
        Properties properties = new Properties();
        int id = collectionSettingItem.getId();
        if (collectionManager.isCollectionExist(id)) {
            Collection collection = collectionManager.getCollection(id);
            CollectionConfig config = new CollectionConfig();
            // A collection with no root URLs takes the 40024 branch, and none of the submitted
            // settings are applied.
            if (!collection.getRootURLs().isEmpty()) {
                config.settings(collectionSettingItem,httpRequest);
                CollectionHtmlSettings collectionHTMLSettings = collectionSettingItem.getCollectionHTMLSettings();
                // Values are compared as text, ignoring case. A new age of 30 against a stored
                // "30" logs nothing, but the value is still put into properties below.
                String maxDocAge = String.valueOf(collectionHTMLSettings.getMaxDocAge());
                if (!maxDocAge.equalsIgnoreCase(collection.getScannerSettings().get(lookupStrings[1]).toString())) {
                    RestUIUtils.logParameterSetting(httpRequest, lookupStrings[12], collection.getScannerSettings().get(maxDocAgeKey).toString(), maxDocAge, collection);
                }
                properties.put(maxDocAgeKey, maxDocAge);
                String maxDocSize = String.valueOf(collectionHTMLSettings.getMaxDocSize());
                if (!maxDocSize.equalsIgnoreCase(collection.getScannerSettings().get(lookupStrings[4]).toString())) {
                    RestUIUtils.logParameterSetting(httpRequest, lookupStrings[42], collection.getScannerSettings().get(maxDocSizeKey).toString(), maxDocSize, collection);
                }
                properties.put(maxDocSizeKey, maxDocSize);
                Boolean generateImageDescription = collectionHTMLSettings.isGenerateImageDescription();
                if (!String.valueOf(generateImageDescription).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[40], lookupStrings[24]))) {
                    RestUIUtils.logParameterSetting(httpRequest, lookupStrings[37], collection.getScannerSettings().getProperty(lookupStrings[25], lookupStrings[43]), String.valueOf(generateImageDescription), collection);
                }
                properties.put(lookupStrings[25], String.valueOf(generateImageDescription));
                // The OCR flag is stored without comparing it to the old value, so its changes are
                // never logged.
                properties.put(lookupStrings[6], String.valueOf(collectionHTMLSettings.isOcr()));
                List<String> formats = collectionHTMLSettings.getAllowedFormats();

                // Boolean.TRUE.equals is false for both null and false, so only an explicit true
                // writes this entry.
                if (Boolean.TRUE.equals(generateImageDescription)) {
                    // The formats are joined with no separator, so ["pdf","png"] becomes "pdfpng".
                    // A null or empty list stores a fixed table entry instead.
                    properties.put(lookupStrings[35], formats != null && !formats.isEmpty() ? String.join("", formats) : lookupStrings[33]);
                }
                Boolean storeImages = collectionHTMLSettings.isStoreImages();
                if (!String.valueOf(storeImages).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[36], lookupStrings[43]))) {
                    RestUIUtils.logParameterSetting(httpRequest, lookupStrings[41], collection.getScannerSettings().getProperty(lookupStrings[31], lookupStrings[43]), String.valueOf(storeImages), collection);
                }
                properties.put(lookupStrings[31], String.valueOf(storeImages));

                // The scanner settings are updated in the manager before the config file is
                // written, so the write follows the in-memory update.
                collectionManager.updateScannerSettings(id, properties);
                collectionManager.updateConfigFile(id);

                // The success body uses its own table entries for the status, message and success
                // keys, not the named constants, so changing those constants does not affect this
                // branch.
                obj.put(lookupStrings[11], collection.getSettings());
                obj.put(lookupStrings[23], collection.getScannerSettings());
                obj.put(lookupStrings[10], collection.getProperties(lookupStrings[32]));
                obj.put(lookupStrings[22], 200);
                obj.put(lookupStrings[26], lookupStrings[3]);
                obj.put(lookupStrings[2], true);
            } else {
                obj.put(statusCodeKey, 40024);
                obj.put(messageKey, lookupStrings[16]);
                obj.put(successKey, false);
            }
            return Response.status(Response.Status.OK).entity(obj.toString()).build();
        } else {
            obj.put(statusCodeKey, 40010);
            obj.put(messageKey, lookupStrings[39]);
            obj.put(successKey, false);
        }

        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }
    /**
     * A read-only view that is also open to CONTENT_MANAGER. Three of its keys come from different
     * table entries than the update-path response, which the client must match.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/path/{colId}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getPath(@PathParam("colId") int collectionId){
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject obj = new JSONObject();
        if(collectionManager.isCollectionExist(collectionId)){
            Collection collection = collectionManager.getCollection(collectionId);
            obj.put(lookupStrings[29], collection.getRootURLs());
            obj.put(lookupStrings[5], collection.getAllowRootFilters());
            obj.put(lookupStrings[0], collection.getDisallowRootFilters());
            obj.put(lookupStrings[7], collection.getFormatProperties());
            obj.put(successKey, true);
        }else{
            obj.put(statusCodeKey, 40010);
            obj.put(messageKey, errorMessage);
            obj.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }
    /**
     * Returns the same three groups that the update-setting success body returns, under keys taken
     * from separate table entries.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/settings/{colId}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int collectionId){
        CollectionManager collectionManager = CollectionManager.getInstance();

        JSONObject obj = new JSONObject();
        if(collectionManager.isCollectionExist(collectionId)) {
            Collection collection = collectionManager.getCollection(collectionId);
            obj.put(lookupStrings[19], collection.getSettings());
            obj.put(lookupStrings[20], collection.getScannerSettings());
            obj.put(lookupStrings[15], collection.getProperties(lookupStrings[28]));
            obj.put(successKey, true);
        } else {
            obj.put(statusCodeKey, 40010);
            obj.put(messageKey, errorMessage);
            obj.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }
    private static String[] decodeStrings() {
        // The two decodeChunks passes together must produce no more than 44 chunks, or the store
        // into items throws ArrayIndexOutOfBoundsException. Any slots left unfilled stay null.
        String[] items = new String[44];
        int count = decodeChunks(items, 0, "", 16, 36);
        // The second pass starts at the count returned by the first, so its entries follow on in
        // the same array with their own first length and seed.
        decodeChunks(items, count, "", 8, 18);
        return items;
    }

    // The data holds XOR-masked chunks; the first chunk has a known length,
    // every following chunk is preceded by a char giving its length.
    private static int decodeChunks(String[] items, int count, String data, int firstLength, int seed) {
        int length = firstLength;
        int position = 0;
        while (true) {
            // Each chunk is decoded separately. A character's mask is the seed XORed with one of
            // seven constants chosen by its position modulo 7 within the chunk. With seed 36,
            // position 1 uses 36^77 = 105, and position 8 wraps to the same case.
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch (i % 7) {
                    case 0: chars[i] = (char)(chars[i] ^ (seed ^ 59)); break;
                    case 1: chars[i] = (char)(chars[i] ^ (seed ^ 77)); break;
                    case 2: chars[i] = (char)(chars[i] ^ (seed ^ 2)); break;
                    case 3: chars[i] = (char)(chars[i] ^ (seed ^ 31)); break;
                    case 4: chars[i] = (char)(chars[i] ^ (seed ^ 55)); break;
                    case 5: chars[i] = (char)(chars[i] ^ (seed ^ 32)); break;
                    default: chars[i] = (char)(chars[i] ^ (seed ^ 109)); break;
                }
            }
            // The string is interned so that equal entries share one instance. count is
            // incremented after the store, so it ends up as the number of entries filled.
            items[count++] = new String(chars).intern();
            position += length;
            // Reaching the end of the data ends the pass, and the running count is returned so the
            // caller knows where the next pass begins.
            if (position >= data.length()) {
                return count;
            }
            // The next chunk length is the numeric value of this char. A char of value 5 makes the
            // following five chars one chunk, and the length char itself is skipped.
            length = data.charAt(position);
            position++;
        }
    }

}
