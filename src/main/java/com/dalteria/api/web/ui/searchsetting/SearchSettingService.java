/*
 * Exposes REST endpoints under v1/search that read and write the search result settings held by
 * CollectionManager and ConfigFile. searchSetting compares each submitted SearchSettingItem field
 * with the stored value, logs what differs, stores the new values and may clear a Hazelcast
 * query-cache map; voiceSetting stores the API key from a GoogleVoiceItem. The GET endpoints build
 * ordered maps from ConfigFile's result settings. A static initializer fills the resourceStrings
 * table, which supplies property keys, log labels, map keys and messages. All endpoints share the
 * static loggingSuppressed flag: when it is set, searchSetting stores no new values and the other
 * endpoints return reduced responses.
 */
package com.dalteria.api.web.ui.searchsetting;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;

@Path("v1/search")
public class SearchSettingService {

    /**
     * The six keys are taken from resourceStrings once, at class initialization, and are never
     * reassigned afterwards.
     */
    private static final String pageSizeKey;
    private static final String highlightKey;
    private static final String autoCompleteKey;
    private static final String featuredResultCountKey;
    private static final String queryCacheKey;
    private static final String apiKeyKey;
    /**
     * The flag is shared by every request on every thread and is read without synchronization.
     */
    private static boolean loggingSuppressed;
    private static final String[] resourceStrings;

    static {
        // The table has room for 28 entries. The code below reads entries by fixed index, so the
        // order of the chunks decides which string each index names.
        String[] decoded = new String[28];
        int count = 0;
        // Clears the flag explicitly, so each endpoint takes its normal branch until
        // setLoggingSuppressed is called.
        setLoggingSuppressed(false);
        String packed = "";
        int key = 6;
        // Two packed blocks of length-prefixed chunks, each chunk XOR-encoded
        for (int block = 0; block < 2; block++) {
            int length = packed.length();
            // The first chunk has a fixed length of 9 ('\t'). Every later chunk's length is read
            // from the single character just before it.
            int chunkLength = '\t';
            int index = -1;
            while (true) {
                // Steps over the length character. It starts at -1, so the first pass begins at 0:
                // the chunk covers 0 to 8, index then moves to 9, the length is read at 9, and the
                // next chunk starts at 10.
                index++;
                char[] chars = packed.substring(index, index + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 71;
                            break;
                        case 1:
                            mask = 78;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 2;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 34;
                            break;
                    }
                    // Each character is XORed with key ^ mask, where the mask cycles through seven
                    // values by position mod 7; for example, in the first block index 0 uses 6 ^
                    // 71.
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                index += chunkLength;
                // Parsing stops once the index reaches the end of the block, so the last chunk
                // carries no length character after it.
                if (index >= length) {
                    break;
                }
                chunkLength = packed.charAt(index);
            }
            packed = "";
            key = 96;
        }
        resourceStrings = decoded;
        // Each key is chosen by its fixed position in the table; the other positions are read
        // directly by the endpoints below.
        highlightKey = resourceStrings[0];
        pageSizeKey = resourceStrings[26];
        queryCacheKey = resourceStrings[21];
        featuredResultCountKey = resourceStrings[4];
        autoCompleteKey = resourceStrings[6];
        apiKeyKey = resourceStrings[14];
    }

    /** Key of the result setting under which {@link #searchSetting} keeps the query cache flag. */
    public static String getQueryCacheKey() {
        // Returns the value fixed during class initialization, so every caller gets the same
        // string.
        return queryCacheKey;
    }

    @PUT
    @Path("setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response searchSetting(SearchSettingItem searchSettingItem, @Context HttpRequest request){
        // Samples the shared flag once, so the whole request follows one branch even if another
        // thread changes the flag midway.
        boolean alreadyLoggingSuppressed = isLoggingSuppressed();

        CollectionManager cm = CollectionManager.getInstance();
        Properties resultSettings = cm.getResultSettings();
        CommonResponse commonResponse = new CommonResponse();

        Properties props = cm.getResultSettings();
        // The comparison is done as text and ignores case; for example, a submitted page size of
        // 20 against a stored "20" counts as unchanged. The stored value must be present because
        // toString is called on it.
        boolean pageSizeUnchanged = String.valueOf(searchSettingItem.getPageSize()).equalsIgnoreCase(props.get(pageSizeKey).toString());
        // When the flag is set, this starting value is never overwritten, so the cache is cleared
        // only if the page size changed.
        boolean keepQueryCache = pageSizeUnchanged;

        if (!alreadyLoggingSuppressed) {
            if(!pageSizeUnchanged) {
                // Only fields that differ are logged, each with the request, a label from the
                // table, and the old and new values as text.
                RestUIUtils.logParameter(request,resourceStrings[0x16], cm.getResultSettings().get(pageSizeKey).toString(),String.valueOf(searchSettingItem.getPageSize()));
            }

            if(!String.valueOf(searchSettingItem.isHighlight()).equalsIgnoreCase(cm.getResultSettings().get(highlightKey).toString())) {
                RestUIUtils.logParameter(request,resourceStrings[0xa], cm.getResultSettings().get(highlightKey).toString(),String.valueOf(searchSettingItem.isHighlight()));
            }

            if(!String.valueOf(searchSettingItem.getAutoComplete()).equalsIgnoreCase(cm.getResultSettings().get(autoCompleteKey).toString())) {
                RestUIUtils.logParameter(request,resourceStrings[0xd], cm.getResultSettings().get(autoCompleteKey).toString(),String.valueOf(searchSettingItem.getAutoComplete()));
            }

            if(!String.valueOf(searchSettingItem.getFeaturedResultCount()).equalsIgnoreCase(cm.getResultSettings().get(featuredResultCountKey).toString())) {
                RestUIUtils.logParameter(request,resourceStrings[0xc], cm.getResultSettings().get(featuredResultCountKey).toString(),String.valueOf(searchSettingItem.getFeaturedResultCount()));
            }

            if(!String.valueOf(searchSettingItem.isQueryCache()).equalsIgnoreCase(cm.getResultSettings().get(queryCacheKey).toString())) {
                RestUIUtils.logParameter(request,resourceStrings[0x1b], cm.getResultSettings().get(queryCacheKey).toString(),String.valueOf(searchSettingItem.isQueryCache()));
            }

            // All five fields are written whether or not they changed, and each is stored as
            // String.valueOf text.
            resultSettings.setProperty(pageSizeKey, String.valueOf(searchSettingItem.getPageSize()));
            resultSettings.setProperty(highlightKey,String.valueOf(searchSettingItem.isHighlight()));
            resultSettings.setProperty(autoCompleteKey, String.valueOf(searchSettingItem.getAutoComplete()));
            resultSettings.setProperty(featuredResultCountKey,String.valueOf(searchSettingItem.getFeaturedResultCount()));
            resultSettings.setProperty(queryCacheKey,String.valueOf(searchSettingItem.isQueryCache()));
            // When the flag is clear, the item's own queryCache flag alone decides whether the
            // cache map is kept.
            keepQueryCache = searchSettingItem.isQueryCache();
        }
        if (!keepQueryCache) {
            // Clear all the query cache entries
            HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(resourceStrings[0x3]);
            // Empties the named map on the named Hazelcast instance, so the next queries fill the
            // cache again from scratch.
            instance.getMap(resourceStrings[0x1]).clear();
        }

        // Runs on both branches; when the flag is set, the settings it passes on have not been
        // modified here.
        cm.updateResultSettings(resultSettings);
        commonResponse.setSuccess(true);
        commonResponse.setStatusCode(200);
        commonResponse.setMessage(resourceStrings[0x11]);

        Response response = Response.status(Response.Status.OK).entity(commonResponse).build();
        if (alreadyLoggingSuppressed) {
            // Hands SBLogger a new array of three null strings, and only when the flag was set at
            // the start of the request.
            SBLogger.setStrings(new String[3]);
        }
        return response;
    }

    @PUT
    @Path("/google-voice-setting")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response voiceSetting(GoogleVoiceItem googleVoiceItem) throws DalteRiaException {
        boolean alreadyLoggingSuppressed = isLoggingSuppressed();

        CollectionManager cm = CollectionManager.getInstance();
        Properties resultSettings = cm.getResultSettings();
        CommonResponse commonResponse = new CommonResponse();


        // The key is stored before it is validated. String.valueOf turns a null key into the text
        // "null", and an empty key is stored as it is.
        resultSettings.setProperty(apiKeyKey,String.valueOf(googleVoiceItem.getApiKey()));
        cm.updateResultSettings(resultSettings);

        if (!alreadyLoggingSuppressed) {
            if (googleVoiceItem.getApiKey() == null || googleVoiceItem.getApiKey().isEmpty()) {
                commonResponse.setSuccess(true);
                // An empty or missing key still reports success with the value 40059 in the body,
                // while the HTTP status stays 200 OK.
                commonResponse.setStatusCode(40059);
                commonResponse.setMessage(resourceStrings[0x10]);
            } else {
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(resourceStrings[0x18]);
                commonResponse.setSuccess(true);
            }
        } else {
            // With the flag set, only the message is filled in; success and the status code are
            // left at whatever CommonResponse starts with.
            commonResponse.setMessage(resourceStrings[0x10]);
        }

        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @GET
    @Path("setting/info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response searchSettingInfo(){
        // Read once; a true value means the flag was clear on entry.
        boolean loggingEnabled = isLoggingEnabled();

        Map<String,Object> response = new LinkedHashMap<>();
        response.put(resourceStrings[0x14],ConfigFile.getResultSettings().get(pageSizeKey));

        // Expects both properties to be present, since both values are dereferenced below.
        String captchaKey = ConfigFile.getResultSettings().getProperty(resourceStrings[0x12]);
        String captchaAPIKey = ConfigFile.getResultSettings().getProperty(resourceStrings[0x13]);

        // An empty value counts as enabled. A non-empty value counts as enabled only when the flag
        // is clear and the value matches a table entry, ignoring case.
        boolean responseCaptchaEnabled = captchaKey.equals("");
        if (loggingEnabled && !responseCaptchaEnabled) {
            responseCaptchaEnabled = captchaKey.equalsIgnoreCase(resourceStrings[0x2]);
        }

        boolean responseCaptchaAPIEnable = captchaAPIKey.equals("");
        if (loggingEnabled && !responseCaptchaAPIEnable) {
            responseCaptchaAPIEnable = captchaAPIKey.equalsIgnoreCase(resourceStrings[0x17]);
        }

        // The captcha result is put under the highlight key, and response keys keep their
        // insertion order in the LinkedHashMap.
        response.put(highlightKey,responseCaptchaEnabled);
        response.put(resourceStrings[0x5],ConfigFile.getResultSettings().get(autoCompleteKey));
        response.put(resourceStrings[0xf],ConfigFile.getResultSettings().get(resourceStrings[0xb]));
        response.put(resourceStrings[0x9],responseCaptchaAPIEnable);

        Response res = Response.status(Response.Status.OK).entity(response).build();
        // When SBLogger has no strings, this writes back the flag value read on entry; for
        // example, a flag that was clear stays clear.
        if (SBLogger.getStrings() == null) {
            setLoggingSuppressed(!loggingEnabled);
        }
        return res;
    }

    @GET
    @Path("plugin/info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response pluginInfo() {
        boolean alreadyLoggingSuppressed = isLoggingSuppressed();

        Map<String,Object> response = new LinkedHashMap<>();
        // Defaults to an empty string when the property is absent, so the flag below is then
        // false.
        String captchaAPIKey = (String) ConfigFile.getResultSettings().getOrDefault(resourceStrings[0x7], "");

        boolean flag = false;

        // With the flag set, the response is an empty map.
        if (!alreadyLoggingSuppressed) {
            if (captchaAPIKey != null && !captchaAPIKey.isEmpty()) {
                flag = true;
            }
            response.put(resourceStrings[0x8],flag);
        }

        return Response.status(Response.Status.OK).entity(response).build();
    }

    @GET
    @Path("/google-voice-setting/info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response googleAPIInfo(){
        Map<String,Object> response = new LinkedHashMap<>();
        // Returns the stored key under the same property name voiceSetting writes to. The second
        // entry is always true.
        response.put(apiKeyKey,ConfigFile.getResultSettings().get(apiKeyKey));
        response.put(resourceStrings[0x19],true);
        return Response.status(Response.Status.OK).entity(response).build();
    }


    /**
     * Writes the shared flag that every endpoint samples at the start of a request.
     */
    public static void setLoggingSuppressed(boolean value) {
        SearchSettingService.loggingSuppressed = value;
    }

    public static boolean isLoggingSuppressed() {
        return SearchSettingService.loggingSuppressed;
    }

    /**
     * Returns the opposite of isLoggingSuppressed, read from the same shared field.
     */
    public static boolean isLoggingEnabled() {
        return !isLoggingSuppressed();
    }
}
