/*
 * Serves REST endpoints that read and write a collection's scanner settings through the
 * CollectionManager singleton. Property keys, defaults and messages all come from a string table
 * decoded once when the class loads. The write endpoints first check that the collection exists
 * and build Properties from the request, then call updateScannerSettings and after it
 * updateConfigFile. The read endpoints build JSON from the collection's scanner and general
 * settings. One stored value is encrypted with the manager's AES algorithm on write and is
 * decrypted only for the connection test or for unmask requests from roles that
 * UISecurityFilter.canEditSettings allows.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.cmis.CmisClient;
import com.dalteria.util.Constants;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * CMIS collection configuration endpoints.
 */
@Path("/v1/collection/cmis")
public class CmisServices {
    
    /**
     * This is an instance field, so it is set after the static STRINGS table is built, and entry
     * 38 is already there when the logger name is read.
     */
    private final SBLogger logger = LogManager.getLogger(CmisServices.STRINGS[38]);

    /**
     * Read by fixed index throughout the endpoints; indexes used go up to 82, inside the 83 slots
     * allocated.
     */
    private static final String[] STRINGS = decodeStrings();

    // Builds the string table from its two encoded blocks
    private static String[] decodeStrings() {
        // The first block fills from index 0, and the second block starts at the count the first
        // returns, so together they pack the table with no gap.
        String[] decoded = new String[83];
        int count = decodeBlock("", 4, 68, decoded, 0);
        decodeBlock("", 13, 70, decoded, count);
        return decoded;
    }

    // Each chunk is followed by one char holding the length of the next chunk
    private static int decodeBlock(String block, int firstLength, int key, String[] out, int count) {
        // Each char is XORed with key ^ mask[k % 7]; k restarts at 0 for every chunk, so the mask
        // cycles every 7 chars within a chunk.
        int[] mask = {83, 73, 106, 126, 89, 14, 53};
        int length = block.length();
        int chunkLength = firstLength;
        // Starts at -1 because the loop increments before reading; for a first length of 4 the
        // chunk spans chars 0 to 3, pos moves to 4, the char there gives the next length, and the
        // next chunk starts at 5.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            // Interning makes equal entries share one String instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            // Returns how many entries were written in total, so the caller can continue the
            // second block at that index.
            if (pos >= length) {
                return count;
            }
            // The numeric value of the length char is used directly as the next chunk length.
            chunkLength = block.charAt(pos);
        }
    }


    @PUT
    @Path("/update-settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response updateSettings(String settings) throws DalteRiaException {

	    CommonResponse response = new CommonResponse();
	    CollectionManager manager = CollectionManager.getInstance();

	    JSONObject json = new JSONObject(settings);
	    // A missing id becomes -1, which the existence check then handles.
	    int colId = json.optInt(STRINGS[21], -1);

	    // For an unknown collection nothing is saved, and code 40010 goes back in the body of an
	    // HTTP 200 response.
	    if (!manager.isCollectionExist(colId)) {
	        response.setStatusCode(40010);
	        response.setMessage(STRINGS[74]);
	        response.setSuccess(false);
	        return Response.status(Response.Status.OK).entity(response).build();
	    }

	    // This check runs before trim, so whitespace-only input passes and is stored as the
	    // trimmed result.
	    String password = json.optString(STRINGS[22], "");
	    if (password.isEmpty()) {
	        throw new DalteRiaException(STRINGS[46]);
	    }

	    // This starts empty, so it holds only the keys put below.
	    Properties props = new Properties();

	    props.put(STRINGS[52], password.trim());

	    // Absent request keys fall back to defaults from the table.
	    props.put(STRINGS[40],
	            json.optString(STRINGS[24], STRINGS[25]));

	    props.put(STRINGS[27],
	            json.optString(STRINGS[36], ""));

	    props.put(STRINGS[50],
	            json.optString(STRINGS[49], STRINGS[11]));

	    // This entry is added only when the request has that key; otherwise props carries no entry
	    // for it.
	    if (json.has(STRINGS[18])) {
	        props.put(STRINGS[67],
	                json.optString(STRINGS[67]));
	    }

	    // ===============================
	    // Store the value encrypted; on failure store an empty value
	    // ===============================
	    try {

	        // An absent value means an empty string is encrypted.
	        String toEncrypt =
	                json.optString(STRINGS[30], "");

	        props.put(STRINGS[13],
	                manager.getAESAlgorithm()
	                        .encrypt2(toEncrypt, STRINGS[26]));

	    } catch (Exception e) {

	        props.put(STRINGS[30], "");
	    }

	    // Scanner settings are applied first, and then the config file is written for the same id.
	    manager.updateScannerSettings(colId, props);
	    manager.updateConfigFile(colId);

	    response.setStatusCode(200);
	    response.setMessage(STRINGS[53]);
	    response.setSuccess(true);

	    return Response.status(Response.Status.OK)
	            .entity(response)
	            .build();
	}




	@GET
	@Path("/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response test(@PathParam("colId") int colId) {

	    CommonResponse response = new CommonResponse();
	    CollectionManager manager = CollectionManager.getInstance();

	    try {

	        // The check sits inside the try, so any failure in lookup, decryption or querying is
	        // reported as status 500 in the body.
	        if (!manager.isCollectionExist(colId)) {
	            response.setStatusCode(40010);
	            response.setMessage(STRINGS[47]);
	            response.setSuccess(false);
	            return Response.status(Response.Status.OK)
	                    .entity(response)
	                    .build();
	        }

	        Properties scannerSettings =
	                manager.getCollection(colId).getScannerSettings();

	        // If this setting is absent, username is null and is passed to the client as is.
	        String username =
	                scannerSettings.getProperty(STRINGS[67]);

	        String password =
	            scannerSettings.getProperty(STRINGS[30]);

	        // Decrypt the stored value before handing it to the client
	        if (password != null && !password.isEmpty()) {

	            // A decryption failure is caught below and reported with the exception message.
	            password = manager.getAESAlgorithm().decrypt2(password, STRINGS[59]);
    	    }

	        // The client receives the full scanner settings plus the separately resolved
	        // credentials.
	        CmisClient client = new CmisClient(
	                scannerSettings,
	                username,
	                password
	        );

	        // Only the size of the query result is used; a result of 12 documents yields a message
	        // of the prefix, then 12, then the suffix.
	        int documentCount =
	                client.queryDocuments(
	                        scannerSettings.getProperty(STRINGS[49])
	                ).size();

	        response.setStatusCode(200);
	        response.setSuccess(true);
	        response.setMessage(
	                STRINGS[39] +
	                documentCount +
	                STRINGS[41]
	        );

	    } catch (Exception e) {

	        // Logs the collection id along with the exception, while the caller sees only the
	        // exception message.
	        logger.error(STRINGS[48] + colId, e);

	        response.setStatusCode(500);
	        response.setSuccess(false);
	        response.setMessage(STRINGS[42] + e.getMessage());
	    }

	    // The HTTP status is 200 on both success and failure, and the outcome is carried in the
	    // body's success flag and status code.
	    return Response.status(Response.Status.OK)
	            .entity(response)
	            .build();
	}



	/**
	 * Returns the stored value decrypted only when unmask is set by a role
	 * that may edit these settings; otherwise it is masked.
	 */
	@GET
	@Path("/auth-setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER", "CONTENT_MANAGER"})
	public Response getAuthSettings(
	        @PathParam("colId") int colId,
	        @QueryParam("unmask") @DefaultValue("false") boolean unmask,
	        @Context HttpRequest request) {

	    JSONObject res = new JSONObject();
	    CollectionManager manager = CollectionManager.getInstance();

	    if (manager.isCollectionExist(colId)) {

	        Collection collection =
	                manager.getCollection(colId);

	        Properties props =
	                collection.getScannerSettings();

	        JSONObject settings =
	                new JSONObject();

	        // Missing keys are reported as empty strings, except entry 24, which falls back to
	        // table entry 55.
	        settings.put(STRINGS[52],
	                props.getProperty(STRINGS[52],""));

	        settings.put(STRINGS[24],
	                props.getProperty(STRINGS[24],STRINGS[55]));

	        settings.put(STRINGS[36],
	                props.getProperty(STRINGS[36],""));

	        settings.put(STRINGS[49],
	                props.getProperty(STRINGS[49],""));

	        settings.put(STRINGS[67],
	        		props.getProperty(STRINGS[67],""));
	        
	        String encrypted =
	                props.getProperty(STRINGS[30],"");

	        // only the roles that may edit these settings get the stored value decrypted
	        unmask = unmask && UISecurityFilter.canEditSettings(request);
	        // An empty stored value skips decryption even when unmask is granted.
	        if (unmask && !encrypted.isEmpty()) {
	            try {

	                String decrypted =
	                		manager.getAESAlgorithm().decrypt2(encrypted, STRINGS[59]);

	                settings.put(
	                        STRINGS[30],
	                        decrypted
	                );

	            } catch (Exception e) {

	                // On a decryption failure a fixed table text is put in place of the value, so
	                // the response still reports success.
	                settings.put(
	                        STRINGS[30],
	                        STRINGS[44]
	                );
	            }
	        } else {

	            // The masked form keeps an empty value empty, so the caller can tell whether
	            // anything is stored; otherwise it shows the fixed entry 79.
	            settings.put(
	                    STRINGS[30],
	                    encrypted.isEmpty()
	                            ? ""
	                            : STRINGS[79]
	            );
	        }

	        // The settings sit under their own key next to the success flag.
	        res.put(STRINGS[73], settings);
	        res.put(STRINGS[31], true);

	    } else {

	        // An unknown collection gets code 40010 and a false flag, with HTTP 200.
	        res.put(STRINGS[14],
	                40010);
	        res.put(STRINGS[78],
	                STRINGS[17]);
	        res.put(STRINGS[31], false);
	    }

	    // The body is sent as JSON text produced by toString.
	    return Response.status(Response.Status.OK)
	            .entity(res.toString())
	            .build();
	}




	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {

	    JSONObject jsonObject = new JSONObject();
	    CollectionManager collectionManager = CollectionManager.getInstance();

	    if (collectionManager.isCollectionExist(colId)) {
	        Collection collection = collectionManager.getCollection(colId);
	        Properties scannerSettings = collection.getScannerSettings();
	        JSONObject jsonSetting = new JSONObject();

	        // General config
	        jsonSetting.put(STRINGS[68], collection.getCollectionID());
	        jsonSetting.put(STRINGS[64], collection.getName());
	        jsonSetting.put(STRINGS[2], Constants.getCollectionType(collection.getCollectionType()));
	        // General settings are read with get and may be null; org.json's put with a null value
	        // drops the key, so unset general settings do not appear in the output.
	        jsonSetting.put(STRINGS[60], collection.getSettings().get(STRINGS[9]));
	        jsonSetting.put(STRINGS[6], collection.getSettings().get(STRINGS[16]));
	        jsonSetting.put(STRINGS[20], collection.getSettings().get(STRINGS[4]));
	        jsonSetting.put(STRINGS[62], collection.getSettings().get(STRINGS[58]));
	        jsonSetting.put(STRINGS[75], collection.getSettings().get(STRINGS[72]));
	        jsonSetting.put(STRINGS[80], collection.getSettings().get(STRINGS[1]));

	        // Scanner settings
	        jsonSetting.put(STRINGS[3], scannerSettings.getProperty(STRINGS[7],STRINGS[0]));
	        // Scanner values fall back to table defaults when absent, and several share entry 19.
	        jsonSetting.put(STRINGS[35], scannerSettings.getProperty(STRINGS[12],STRINGS[63]));
	        jsonSetting.put(STRINGS[10], scannerSettings.getProperty(STRINGS[76],STRINGS[19]));
	        jsonSetting.put(STRINGS[66], scannerSettings.getProperty(STRINGS[57],STRINGS[19]));
	        jsonSetting.put(STRINGS[29], scannerSettings.getProperty(STRINGS[61],STRINGS[19]));
	        jsonSetting.put(STRINGS[72], collection.getSettings().getOrDefault(STRINGS[72], STRINGS[19]));

	        //Combined
	        jsonObject.put(STRINGS[81], jsonSetting);
	        jsonObject.put(STRINGS[28], true);
	        // The success branch returns here; only the missing-collection branch reaches the
	        // shared code below.
	        return Response.status(Response.Status.OK)
	                .entity(jsonObject.toString())
	                .build();
	    } else {
	        jsonObject.put(STRINGS[15], 40010);
	        jsonObject.put(STRINGS[70], STRINGS[71]);
	    }

	    // This point is reached only for a missing collection.
	    jsonObject.put(STRINGS[31], false);
	    return Response.status(Response.Status.OK)
	            .entity(jsonObject.toString())
	            .build();
	}


	@PUT
	@Path("/update-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response updateSetting(CollectionSettingItem item, @Context HttpRequest request) {

	    JSONObject jsonObject = new JSONObject();
	    CollectionManager collectionManager = CollectionManager.getInstance();
	    // The target collection is taken from the item's id rather than from the path.
	    int id = item.getId();

	    if (collectionManager.isCollectionExist(id)) {
	        Collection collection = collectionManager.getCollection(id);
	        // Runs the general settings update for the item before the scanner properties are
	        // assembled.
	        new CollectionConfig().settings(item, request);
	        Properties props = new Properties();

	        // Copying the current settings first means keys this request does not touch are
	        // resubmitted unchanged; a null settings object gives an empty start.
	        Properties scannerSettings = collection.getScannerSettings();
	        if(scannerSettings != null)
	            props.putAll(scannerSettings);

	        CollectionHtmlSettings collectionHTMLSettings = item.getCollectionHTMLSettings();
	        // The HTML flags are written as "true" or "false" only when the item carries that
	        // object; otherwise the copied values stay.
	        if (collectionHTMLSettings != null) {
	            props.put(STRINGS[32], String.valueOf(collectionHTMLSettings.isAutoRelevance()));
	            props.put(STRINGS[45], String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()));
	            props.put(STRINGS[51], String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()));
	            props.put(STRINGS[82], String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()));
	            props.put(STRINGS[33], String.valueOf(collectionHTMLSettings.isStoreImages()));
	        }

	        boolean isLogging = item.isLogging();
	        // Compares the new logging flag's text with the current value case-insensitively,
	        // defaulting to entry 19; a stored "TRUE" with a new true counts as unchanged and is
	        // not logged.
	        if (!String.valueOf(isLogging).equalsIgnoreCase(collection.getSettings().getOrDefault(STRINGS[72], STRINGS[19]).toString())) {
	            // Records the old value and then the new value for the request.
	            RestUIUtils.logParameterSetting(request, STRINGS[77], collection.getSettings().getOrDefault(STRINGS[72], STRINGS[19]).toString(), String.valueOf(isLogging), collection);
	        }


	        // Only the logging key goes through updateCollectionSettings, in a Properties object
	        // separate from the scanner ones.
	        Properties sProps = new Properties();
	        sProps.setProperty(STRINGS[72], String.valueOf(isLogging));

	        collectionManager.updateCollectionSettings(id, sProps);


	        // Save changes
	        collectionManager.updateScannerSettings(id, props);
	        // The config file is written after both the collection settings and the scanner
	        // settings are updated.
	        collectionManager.updateConfigFile(id);


	        // The settings are read again after the update, so the response shows what was stored.
	        Properties scannerProp = collection.getScannerSettings();

	     // General config
	        JSONObject jsonSetting = new JSONObject();
	        jsonSetting.put(STRINGS[21], collection.getCollectionID());
	        jsonSetting.put(STRINGS[8], collection.getName());
        	jsonSetting.put(STRINGS[37], Constants.getCollectionType(collection.getCollectionType()));

        	jsonSetting.put(STRINGS[9], collection.getSettings().get(STRINGS[9]));
        	jsonSetting.put(STRINGS[16], collection.getSettings().get(STRINGS[16]));
	        jsonSetting.put(STRINGS[4], collection.getSettings().get(STRINGS[4]));
	        jsonSetting.put(STRINGS[58], collection.getSettings().get(STRINGS[58]));
	        jsonSetting.put(STRINGS[72], collection.getSettings().get(STRINGS[72]));
	        jsonSetting.put(STRINGS[1], collection.getSettings().get(STRINGS[1]));

	        // Scanner settings
	        jsonSetting.put(STRINGS[43], scannerProp.getProperty(STRINGS[32],STRINGS[23]));
	        // These flags fall back to entry 19 when unset, while the one above uses entry 23.
	        jsonSetting.put(STRINGS[5], scannerProp.getProperty(STRINGS[45],STRINGS[19]));
	        jsonSetting.put(STRINGS[34], scannerProp.getProperty(STRINGS[51],STRINGS[19]));
	        jsonSetting.put(STRINGS[69], scannerProp.getProperty(STRINGS[82],STRINGS[19]));
	        jsonSetting.put(STRINGS[54], scannerProp.getProperty(STRINGS[33],STRINGS[19]));

    		//Combined
	        jsonObject.put(STRINGS[56], jsonSetting);
	        // Success returns HTTP 200 with status 200 and a true flag in the body.
	        jsonObject.put(STRINGS[78], STRINGS[65]);
	        jsonObject.put(STRINGS[14], 200);
	        jsonObject.put(STRINGS[31], true);

	        return Response.status(Response.Status.OK)
	                .entity(jsonObject.toString())
	                .build();
	    }

	    // Reached only when the collection does not exist.
	    jsonObject.put(STRINGS[14], 40010);
	    jsonObject.put(STRINGS[78], STRINGS[17]);
	    jsonObject.put(STRINGS[31], false);

	    return Response.status(Response.Status.OK)
	            .entity(jsonObject.toString())
	            .build();
	}

}
