/*
 * A JAX-RS resource under /v1/collection/dynamic-content that lets the SUPER_ADMIN, ADMIN and
 * MANAGER roles read and update a collection's root paths and its crawl and scanner settings, and
 * list HAR files. Every handler first calls CollectionSettingItem.getDecodeKeys() and does its
 * work only when that returns null. The path, settings and update handlers also look up the
 * collection through the CollectionManager singleton. Each handler answers with HTTP 200, so
 * callers must read the success flag and status code in the body. The setting update logs each
 * changed value, then writes collection settings, scanner settings and the config file, in that
 * order. Keys and messages come from a static string table that is built once when the class
 * loads.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.scanner.akka.business.dynamichttp.HarFetcher;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/dynamic-content")
public class DynamicContentServices {
    /**
     * These constants are filled in at the end of the static block, each from an entry of the
     * string table.
     */
    private static final String notFoundMessage;
    private static final String urlKey;
    private static final String prefixKey;
    private static final String formUrlKey;
    private static final String valueKey;
    private static final String successKey;
    /**
     * Holds 50 slots filled by the static initializer; the handlers read keys and messages from it
     * by fixed index.
     */
    private static final String[] strings;

    static {
        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        String[] decoded = new String[50];
        // Index of the next free slot in decoded, advanced once per chunk.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The length of the first chunk is fixed here; each later chunk's length is read from the
        // one character just before that chunk.
        int chunkLength = 9;
        // Starts at -1 because the loop increments position before it reads. The first chunk
        // therefore starts at 0, and each later increment steps past a length character.
        int position = -1;
        // Combined with the column mask below to form the XOR value for each character.
        int key = 47;
        // Set when the loop switches to the second block, so the loop ends once that block is used
        // up.
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask repeats every 7 characters; for example, j = 8 gives 8 % 7 = 1 and so
                // mask 116.
                switch (j % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 49;
                        break;
                    case 5:
                        mask = 106;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                // With the first block's key of 47 and mask 55, each such character is XORed with
                // 47 ^ 55 = 24.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // If data remains, the character at the new position is the next chunk's length, and
            // the next loop pass steps past it.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Restarts the reader on the second block with its own first-chunk length of 15 and
            // key of 7.
            data = "";
            dataLength = data.length();
            chunkLength = 15;
            position = -1;
            key = 7;
            lastBlock = true;
        }
        strings = decoded;
        prefixKey = strings[24];
        urlKey = strings[24];
        successKey = strings[46];
        formUrlKey = strings[24];
        notFoundMessage = strings[3];
        valueKey = strings[24];
    }

    /**
     * Replaces a collection's root URLs and then its filters through CollectionConfig. If the
     * collection is missing, it returns status code 40010 with a not-found message. If
     * getDecodeKeys() is non-null, it returns only success false, with no code or message.
     */
    @PUT
    @Path(value="update-path")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateDynamicContentColPath(UpdatePathItem updatePathItem) throws DalteRiaException {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager collectionManager = CollectionManager.getInstance();
        // The existence lookup runs before the key check, so it happens on every call.
        boolean collectionExists = collectionManager.isCollectionExist(updatePathItem.getId());
        if (decodeKeys == null) {
            if (collectionExists) {
                CollectionConfig collectionConfig = new CollectionConfig();
                // A null root URL list escapes as a DalteRiaException rather than as a failure
                // CommonResponse.
                if (updatePathItem.getRootUrls() == null) throw new DalteRiaException(strings[22]);
                collectionConfig.rootUrls(updatePathItem);
                collectionConfig.filters(updatePathItem);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[16]);
                commonResponse.setSuccess(true);
                return Response.status(Response.Status.OK).entity(commonResponse).build();
            }
            commonResponse.setStatusCode(40010);
            commonResponse.setMessage(strings[3]);
        }
        // Reached both for a missing collection and when getDecodeKeys() returned non-null.
        commonResponse.setSuccess(false);
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Applies a collection's crawl settings and rebuilds its whole scanner property set: fixed
     * defaults, form authentication entries, form action and the logging flag. Each changed value
     * is logged through RestUIUtils against the stored settings. It fails with 40010 when the
     * collection is missing and with 40022 when the collection has no root URLs.
     */
    @PUT
    @Path(value="/update-setting")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest httpRequest) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        CollectionConfig collectionConfig = new CollectionConfig();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        int id = collectionSettingItem.getId();
        boolean collectionExists = collectionManager.isCollectionExist(id);
        CommonResponse commonResponse = new CommonResponse();
        if (decodeKeys != null) {
            commonResponse.setSuccess(false);
        } else if (!collectionExists) {
            commonResponse.setStatusCode(40010);
            commonResponse.setMessage(strings[37]);
            commonResponse.setSuccess(false);
        } else {
            Collection collection = collectionManager.getCollection(id);
            // Settings are accepted only once the collection has at least one root URL.
            if (collection.getRootURLs().isEmpty()) {
                commonResponse.setStatusCode(40022);
                commonResponse.setMessage(strings[8]);
                commonResponse.setSuccess(false);
            } else {
                // Snapshot of the stored scanner settings, taken before anything is updated, used
                // as the baseline for change logging. It may be null, so each comparison below
                // checks for null first.
                Properties properties = collection.getScannerSettings();
                collectionConfig.settings(collectionSettingItem, httpRequest);
                // A fresh property set that replaces the scanner settings wholesale at the end, so
                // any key not put here is not part of the new set.
                Properties scannerProperties = new Properties();
                scannerProperties.put(strings[36], "");
                scannerProperties.put(strings[0], "");
                scannerProperties.put(strings[31], strings[5]);
                scannerProperties.put(strings[44], strings[33]);
                scannerProperties.put(strings[40], strings[41]);
                scannerProperties.put(strings[11], strings[21]);
                scannerProperties.put(strings[43], "");
                scannerProperties.put(strings[19], "");
                scannerProperties.put(strings[23], strings[12]);
                scannerProperties.put(strings[30], strings[25]);
                scannerProperties.put(strings[49], "");
                scannerProperties.put(strings[13], "");
                scannerProperties.put(strings[4], "");
                scannerProperties.put(strings[2], "");
                scannerProperties.put(strings[14], strings[9]);
                WebFormConfig formAuth = collectionSettingItem.getFormAuth();
                if (collectionSettingItem.getFormAuth() != null) {
                    String formUrl = formAuth.getFormURL();
                    if (formUrl == null) {
                        // A missing form URL is treated as empty, so the case-insensitive
                        // comparison and the stored value never see null.
                        formUrl = "";
                    }
                    // Logs only when the value differs from the stored one, ignoring case.
                    if (properties != null && !formUrl.equalsIgnoreCase(properties.getOrDefault(strings[17], "").toString())) {
                        RestUIUtils.logParameterSetting(httpRequest, strings[6],
                                properties.getOrDefault(strings[24], "").toString(), formUrl, collection);
                    }
                    scannerProperties.put(strings[24], formUrl);
                    // Form item slots are numbered from 1, and the key is the base key plus the
                    // number; for example, the second item writes strings[24] + "2".
                    int index = 1;
                    // A null item list is treated as empty, which leaves every slot to the
                    // blanking loop below.
                    for (FormItem formItem : formAuth.getFormItems() != null ? formAuth.getFormItems() : new ArrayList<FormItem>()) {
                        // A null or empty name is stored as an empty string instead of being
                        // skipped, so the slot numbering stays in step with the item list.
                        if (formItem.getName() != null && !formItem.getName().isEmpty()) {
                            if (properties != null && !formItem.getName().equalsIgnoreCase(properties.getOrDefault(strings[24], "").toString())) {
                                RestUIUtils.logParameterSetting(httpRequest, strings[26],
                                        properties.getOrDefault(strings[24], "").toString(), formItem.getName(), collection);
                            }
                            scannerProperties.put(strings[24] + index, formItem.getName());
                        } else {
                            scannerProperties.put(strings[24] + index, "");
                        }
                        // Value handling mirrors the name handling: it logs when the value differs
                        // from the stored entry and otherwise stores an empty string.
                        if (formItem.getValue() != null && !formItem.getValue().isEmpty()) {
                            if (properties != null && !formItem.getValue().equalsIgnoreCase(properties.getOrDefault(strings[24], "").toString())) {
                                RestUIUtils.logParameterSetting(httpRequest, strings[34],
                                        properties.getOrDefault(strings[24], "").toString(), formItem.getValue(), collection);
                            }
                            scannerProperties.put(strings[24] + index, formItem.getValue());
                        } else {
                            scannerProperties.put(strings[24] + index, "");
                        }
                        index++;
                    }
                    // Clears the unused form item slots up to the fourth.
                    for (int slot = index; slot <= 4; slot++) {
                        scannerProperties.put(strings[24] + slot, "");
                        scannerProperties.put(strings[24] + slot, "");
                    }
                } else {
                    // With no form authentication, the base entries and slots 1 to 3 are written
                    // as empty strings.
                    scannerProperties.put(strings[24], "");
                    scannerProperties.put(strings[24], "");
                    for (int slot = 1; slot <= 3; slot++) {
                        scannerProperties.put(strings[24] + slot, "");
                        scannerProperties.put(strings[24] + slot, "");
                    }
                }
                String formAction = formAuth != null ? formAuth.getFormAction() : null;
                if (formAction == null) {
                    // A missing action, or missing form authentication, falls back to a default
                    // value from the table.
                    formAction = strings[10];
                }
                if (properties != null && !formAction.equalsIgnoreCase(properties.getOrDefault(strings[24], "").toString())) {
                    RestUIUtils.logParameterSetting(httpRequest, strings[1],
                            properties.getOrDefault(strings[24], "").toString(), formAction, collection);
                }
                scannerProperties.put(strings[24], formAction);
                boolean logging = collectionSettingItem.isLogging();
                // Compares the new flag as "true" or "false" against the stored collection
                // setting, which defaults to strings[21] when absent.
                if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(strings[28], strings[21]).toString())) {
                    RestUIUtils.logParameterSetting(httpRequest, strings[32],
                            collection.getSettings().getOrDefault(strings[15], strings[21]).toString(),
                            String.valueOf(logging), collection);
                }
                // Only the logging flag goes into the collection-level update; all other values go
                // to the scanner settings.
                Properties collectionProperties = new Properties();
                collectionProperties.setProperty(strings[15], String.valueOf(logging));
                // Collection settings and scanner settings are updated before updateConfigFile, so
                // the config file is written after both changes are in place.
                collectionManager.updateCollectionSettings(id, collectionProperties);
                // Parsing the id's string form gives back the same int.
                collectionManager.updateScannerSettings(Integer.parseInt(String.valueOf(id)), scannerProperties);
                collectionManager.updateConfigFile(id);
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(strings[42]);
                commonResponse.setSuccess(true);
            }
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Returns the collection's root URLs, allow and disallow root filters, and format properties
     * as a JSON string with a true flag. A missing collection returns code 40010 with a message,
     * and a non-null getDecodeKeys() returns only a false flag.
     */
    @GET
    @Path(value="/path/{colId}")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getPath(@PathParam(value="colId") int colId) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        boolean collectionExists = collectionManager.isCollectionExist(colId);
        JSONObject jsonObject = new JSONObject();
        if (decodeKeys == null) {
            if (collectionExists) {
                Collection collection = collectionManager.getCollection(colId);
                jsonObject.put(strings[20], collection.getRootURLs());
                jsonObject.put(strings[39], collection.getAllowRootFilters());
                jsonObject.put(strings[38], collection.getDisallowRootFilters());
                jsonObject.put(strings[18], collection.getFormatProperties());
                jsonObject.put(strings[29], true);
                return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
            }
            jsonObject.put(strings[27], 40010);
            jsonObject.put(strings[47], strings[3]);
        }
        jsonObject.put(strings[46], false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    /**
     * Returns the collection settings, the scanner settings and the logging value as a JSON
     * string. The logging value falls back to strings[21] when it is not set. Failure cases follow
     * the same pattern as getPath.
     */
    @GET
    @Path(value="/settings/{colId}")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getSettings(@PathParam(value="colId") int colId) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean collectionExists = collectionManager.isCollectionExist(colId);
        JSONObject jsonObject = new JSONObject();
        if (decodeKeys == null) {
            if (collectionExists) {
                Collection collection = collectionManager.getCollection(colId);
                jsonObject.put(strings[45], collection.getSettings());
                jsonObject.put(strings[48], collection.getScannerSettings());
                jsonObject.put(strings[15], collection.getSettings().getOrDefault(strings[15], strings[21]));
                jsonObject.put(strings[46], true);
                return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
            }
            jsonObject.put(strings[35], 40010);
            jsonObject.put(strings[7], strings[3]);
        }
        jsonObject.put(strings[46], false);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    /**
     * Lists the HAR file names known to HarFetcher and appends an empty string as the last entry.
     * The list is empty when getDecodeKeys() is non-null.
     */
    @GET
    @Path(value="/settings/harfile")
    @Consumes(value={"application/json"})
    @Produces(value={"application/json"})
    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getHarFiles() {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        List<String> list = new ArrayList<String>();
        // The fetch runs before the key check, so it happens on every call.
        List<String> harFiles = HarFetcher.getInstance().getHarFiles();
        if (decodeKeys == null) {
            if (harFiles != null && !harFiles.isEmpty()) {
                list.addAll(harFiles);
            }
            // The empty entry is added even when there are no HAR files, so in that case the list
            // holds only "".
            list.add("");
        }
        return Response.status(Response.Status.OK).entity(list).build();
    }
}
