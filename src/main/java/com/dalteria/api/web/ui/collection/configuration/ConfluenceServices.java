/*
 * Exposes REST endpoints that configure a collection's Confluence connector. They save credentials
 * with the API token stored encrypted, test the connection, list or search spaces, and page
 * through a space's pages and blog posts. They also store the chosen spaces in a per-collection
 * file and read that file back. The settings-saving endpoint writes the username, token and
 * domain. Every other call reads them back through getConfluenceProperties and decrypts the token
 * with CollectionManager's AES algorithm. The decrypted token is then joined with the username and
 * Base64-encoded into an authorization header for each outbound HTTP request. Every message,
 * property key, URL fragment and header name is an index into the STRINGS table filled by the
 * static block.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.security.AESAlgorithm2;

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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/v1/collection/confluence")
public class ConfluenceServices {
    /**
     * This instance initializer can read STRINGS safely because static initialization, which fills
     * the table, finishes before any instance of the class is created.
     */
    private SBLogger logger = LogManager.getLogger(STRINGS[43]);
    /**
     * Interned strings looked up by fixed index throughout the class; inserting or reordering
     * entries shifts every index that follows.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        // The table has 119 slots; if the data produced more chunks than that, the store at the
        // end of each pass would throw ArrayIndexOutOfBoundsException during class initialization.
        String[] decoded = new String[119];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk of a segment has a fixed length; each later chunk's length is read
        // from the single character that follows the previous chunk.
        int chunkLength = 8;
        // Starting at -1 makes the increment at the top of each pass land on 0 first. On later
        // passes the increment steps over the length character just read.
        int position = -1;
        int key = 104;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven values by position within the chunk, so index 7
                // reuses the mask of index 0.
                switch (index % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                // Each character is XORed with key ^ mask; for the first segment at index 0 the
                // combined value is 104 ^ 107 = 3.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes equal table entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // After this step position points at the length character of the next chunk, or past
            // the end of the segment.
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop exits only when the current segment is exhausted and the second segment has
            // already been processed.
            if (secondPart) {
                break;
            }
            // Switching segments resets the position, sets a new first-chunk length of 5 and a new
            // key of 71, and marks the second segment as active.
            data = "";
            dataLength = data.length();
            chunkLength = 5;
            position = -1;
            key = 71;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    /**
     * Saves username, API token, domain and four generation or relevance flags to scanner
     * settings, and the logging flag to collection settings. The username, token and domain are
     * all checked for null or empty before anything is written, so a rejected request throws
     * DalteRiaException and leaves stored settings as they were. An unknown collection id yields
     * status 400 inside the body, while the HTTP status is always 200.
     */
    @Path("/update-auth-settings")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response Authentication(CollectionSettingItem settings,
    		@Context HttpRequest request) throws DalteRiaException {
        CommonResponse responses = new CommonResponse();
        // The returned keys are not used by this method.
        int[] keys = CollectionSettingItem.getDecodeKeys();
        CollectionManager cman = CollectionManager.getInstance();
        Properties confluenceData = new Properties();
        int collectionId = settings.getId();
        boolean exist = cman.isCollectionExist(collectionId);
        if (!exist) {
            responses.setStatusCode(400);
            responses.setMessage(STRINGS[5]);
            responses.setSuccess(false);
        } else {
            Collection collection = cman.getCollection(collectionId);
            // settings.getConfluence() and getCollectionHTMLSettings() are dereferenced without
            // null checks, so both objects must be present in the request body.
            ConfluenceConfig confluenceConfig = settings.getConfluence();
            String username = confluenceConfig.getUsername();
            if (username == null || username.isEmpty()) {
                throw new DalteRiaException(STRINGS[59]);
            }
            String apiKey = confluenceConfig.getApiToken();
            if (apiKey == null || apiKey.isEmpty()) {
                throw new DalteRiaException(STRINGS[100]);
            }
            String atlassianDomain = confluenceConfig.getAtlassianDomain();
            if (atlassianDomain == null || atlassianDomain.isEmpty()) {
                throw new DalteRiaException(STRINGS[70]);
            }
            // The token entry written here is overwritten by one of the branches below. The stored
            // value therefore ends up either encrypted or empty.
            confluenceData.put(STRINGS[13], confluenceConfig.getUsername());
            confluenceData.put(STRINGS[115], confluenceConfig.getApiToken());
            confluenceData.put(STRINGS[33], confluenceConfig.getAtlassianDomain());
            if (!confluenceConfig.getApiToken().isEmpty()) {
                try {
                    // encrypt2 takes the table entry STRINGS[22] as its second argument, and the
                    // read endpoints pass the same entry to decrypt2. If the two are changed
                    // separately, stored tokens can no longer be decrypted.
                    AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                    String encode = algorithm.encrypt2(apiKey, STRINGS[22]);
                    confluenceData.put(STRINGS[115], encode);
                } catch (Exception e) {
                    confluenceData.put(STRINGS[115], "");
                }
            } else {
                confluenceData.put(STRINGS[115], "");
            }
            CollectionHtmlSettings htmlSettings = settings.getCollectionHTMLSettings();
            Boolean autorelevance = htmlSettings.isAutoRelevance();
            // Booleans are compared as text, case-insensitively. A stored "TRUE" and a new true
            // count as unchanged, so no log entry is made. A null Boolean becomes the text "null"
            // and is stored that way.
            if (!String.valueOf(autorelevance)
                    .equalsIgnoreCase(collection.getScannerSettings()
                            .getProperty(STRINGS[18], STRINGS[39]))) {
                // RestUIUtils records the old value, the new value and the request before the
                // property is overwritten. The old value must therefore be read from the
                // collection first.
                RestUIUtils.logParameterSetting(request, STRINGS[97],
                        collection.getScannerSettings().getProperty(STRINGS[35],
                                STRINGS[55]),
                        String.valueOf(autorelevance), collection);
            }
            // The new value is stored whether or not it changed.
            confluenceData.put(STRINGS[35], String.valueOf(autorelevance));
            Boolean generateLLMTitle = htmlSettings.isGenerateLLMTitle();
            if (!String.valueOf(generateLLMTitle)
                    .equalsIgnoreCase(collection.getScannerSettings()
                            .getProperty(STRINGS[76], STRINGS[108]))) {
                RestUIUtils.logParameterSetting(request, STRINGS[114],
                        collection.getScannerSettings().getProperty(STRINGS[50],
                                STRINGS[45]),
                        String.valueOf(generateLLMTitle), collection);
            }
            confluenceData.put(STRINGS[50], String.valueOf(generateLLMTitle));

            Boolean generateLLMDescription = htmlSettings.isGenerateLLMDescription();
            if (!String.valueOf(generateLLMDescription)
                    .equalsIgnoreCase(collection.getScannerSettings()
                            .getProperty(STRINGS[109], STRINGS[45]))) {
                RestUIUtils.logParameterSetting(request, STRINGS[20],
                        collection.getScannerSettings().getProperty(STRINGS[15],
                                STRINGS[45]),
                        String.valueOf(generateLLMDescription), collection);
            }
            confluenceData.put(STRINGS[15], String.valueOf(generateLLMDescription));

            // The topics value is only compared and logged here. It is added to confluenceData
            // further down, still before the scanner settings are written.
            Boolean generateLLMTopics = htmlSettings.isGenerateLLMTopics();
            if (!String.valueOf(generateLLMTopics)
                    .equalsIgnoreCase(collection.getScannerSettings()
                            .getProperty(STRINGS[19], STRINGS[45]))) {
                RestUIUtils.logParameterSetting(request, STRINGS[112],
                        collection.getScannerSettings().getProperty(STRINGS[88],
                                STRINGS[45]),
                        String.valueOf(generateLLMTopics), collection);
            }
            // Logging is a collection-level setting, so its old value comes from getSettings()
            // rather than from the scanner settings.
            Boolean logging = settings.isLogging();
            if (!String.valueOf(logging)
                    .equalsIgnoreCase(collection.getSettings().getOrDefault(STRINGS[80], STRINGS[45]).toString())) {
                RestUIUtils.logParameterSetting(request, STRINGS[16],
                        collection.getSettings()
                                .getOrDefault(STRINGS[27], STRINGS[45]).toString(),
                        String.valueOf(logging), collection);
            }
            // A fresh Properties object holding only the logging key is passed to
            // updateCollectionSettings.
            Properties collectionSetting = new Properties();
            collectionSetting.setProperty(STRINGS[27],
                    String.valueOf(logging));
            confluenceData.put(STRINGS[88], String.valueOf(generateLLMTopics));
            // Collection settings are updated first, then scanner settings, and the config file
            // update is called after both.
            cman.updateCollectionSettings(collectionId, collectionSetting);
            cman.updateScannerSettings(collectionId, confluenceData);
            cman.updateConfigFile(collectionId);
            responses.setStatusCode(200);
            responses.setMessage(STRINGS[41]);
            responses.setSuccess(true);
        }
        // The outcome is carried only in the CommonResponse status code, message and success
        // fields.
        return Response.status(Response.Status.OK).entity(responses).build();
    }

    /**
     * Sends one authenticated GET to the configured domain and reports how it went. A 401 fails
     * with its own message. A 200 succeeds only if the body has a non-empty results array, and any
     * other status fails. An unknown collection returns an empty CommonResponse, and the HTTP
     * status is always 200.
     */
    @Path("/test/{colId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response testConnection(@PathParam("colId") int colId) {
        CommonResponse responses = new CommonResponse();
        int[] keys = CollectionSettingItem.getDecodeKeys();
        boolean exist = CollectionManager.getInstance().isCollectionExist(colId);
        if (exist) {
            JSONObject confluenceData = getConfluenceProperties(colId);
            String email = confluenceData.getString(STRINGS[9]);
            // The token comes back still encrypted, exactly as the settings endpoint stored it.
            String decode = confluenceData.getString(STRINGS[115]);
            String apiKey;
            try {
                AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                // A decryption failure leaves the key empty, so the request is still sent, but
                // with only the email in the credentials.
                apiKey = algorithm.decrypt2(decode, STRINGS[22]);
            } catch (Exception ex) {
                apiKey = "";
            }
            String domain = confluenceData.getString(STRINGS[106]);
            String auth = email + "" + apiKey;
            // getBytes() without arguments uses the platform default charset, so non-ASCII
            // characters in the email or key encode differently across hosts.
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            String authHeader = STRINGS[118] + encodedAuth;
            HttpGet confluence = new HttpGet(domain + STRINGS[107]);
            confluence.addHeader(STRINGS[74], authHeader);
            // Try-with-resources closes the response and then the client, even if reading the body
            // fails.
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(confluence)) {
                int statusCode = response.getCode();
                logger.info(STRINGS[62] + statusCode);
                if (statusCode == 401) {
                    responses.setStatusCode(statusCode);
                    responses.setSuccess(false);
                    responses.setMessage(STRINGS[11]);
                } else if (statusCode == 200) {
                    String content = IOUtils.toString(response.getEntity().getContent(),
                            Charset.defaultCharset());
                    JSONObject jsonObject = new JSONObject(content);
                    // optJSONArray returns null when the key is absent or is not an array, and the
                    // null check covers both cases.
                    JSONArray results = jsonObject.optJSONArray(STRINGS[83]);
                    if (results != null && !results.isEmpty()) {
                        responses.setStatusCode(statusCode);
                        responses.setSuccess(true);
                        responses.setMessage(STRINGS[52]);
                    } else {
                        responses.setStatusCode(statusCode);
                        responses.setSuccess(false);
                        responses.setMessage(STRINGS[4]);
                    }
                } else {
                    responses.setStatusCode(statusCode);
                    responses.setSuccess(false);
                    responses.setMessage(STRINGS[12]);
                }

            } catch (IOException e) {
                responses.setSuccess(false);
                responses.setMessage(e.getMessage());
            }
        }
        return Response.status(Response.Status.OK).entity(responses).build();
    }

    /**
     * In list mode (empty query) it fetches up to 10 spaces, continuing from the request's next
     * cursor when one is given, and reports whether another page exists. In search mode it runs a
     * search with limit 250 and fetches each same-origin hit's detail URL. Both modes return id,
     * title and description per space as a JSON string. The query and next values must be
     * non-null.
     */
    @Path("/spaces")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response getSpaces(ConfluenceItem data) throws DalteRiaException {
        int[] keys = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();
        CollectionManager cman = CollectionManager.getInstance();
        int collectionId = data.getCollectionId();
        String next = data.getNext();
        String query = data.getQuery();
        if (cman.isCollectionExist(collectionId)) {
            JSONObject confluenceData = getConfluenceProperties(collectionId);
            String email = confluenceData.getString(STRINGS[13]);
            String decode = confluenceData.getString(STRINGS[115]);
            String apiKey;
            try {
                AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                apiKey = algorithm.decrypt2(decode, STRINGS[22]);
            } catch (Exception ex) {
                apiKey = "";
            }
            String domain = confluenceData.getString(STRINGS[33]);
            String auth = email + "" + apiKey;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            String authHeader = STRINGS[73] + encodedAuth;
            int limit = 10;
            int searchLimit = 250;
            if (query.equals("")) {
                // This URL is used only when no cursor is supplied; otherwise it is replaced by
                // the cursor form before the header is added.
                HttpGet get = new HttpGet(domain + STRINGS[7] + limit);
                if (next.isEmpty()) {
                    get.addHeader(STRINGS[36], authHeader);
                } else {
                    get = new HttpGet(domain + STRINGS[60] + limit + STRINGS[29] + next);
                    get.addHeader(STRINGS[36], authHeader);
                }
                try (CloseableHttpClient client = HttpClients.createDefault();
                     CloseableHttpResponse spaceResponse = client.execute(get)) {
                    String content = IOUtils.toString(spaceResponse.getEntity().getContent(), Charset.defaultCharset());
                    JSONObject spaces = new JSONObject(content);
                    JSONArray result = spaces.getJSONArray(STRINGS[93]);
                    JSONArray formattedSpaces = new JSONArray();
                    // Each space is cut down to title, id and description. The id is read as a
                    // long and returned as text, so 98304 becomes "98304", and a missing
                    // description becomes an empty string.
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject space = result.getJSONObject(i);
                        String title = space.getString(STRINGS[75]);
                        long key = space.getLong(STRINGS[90]);
                        String description = space.optString(STRINGS[79], "");
                        JSONObject newSpaceObject = new JSONObject();
                        newSpaceObject.put(STRINGS[75], title);
                        newSpaceObject.put(STRINGS[90], String.valueOf(key));
                        newSpaceObject.put(STRINGS[79], description);
                        formattedSpaces.put(newSpaceObject);
                    }
                    response.put(STRINGS[8], formattedSpaces);
                    response.put(STRINGS[37], true);
                    // The presence of this response header is the only signal that more spaces
                    // exist. Its value also carries the cursor for the following call.
                    Header responseHeader = spaceResponse.getFirstHeader(STRINGS[113]);
                    String flagKey = STRINGS[30];
                    boolean hasNextFlag = responseHeader != null;
                    response.put(flagKey, hasNextFlag);
                    // The extracted cursor is returned under one of two keys, depending on whether
                    // this call itself used a cursor.
                    if (responseHeader != null) {
                        String link = responseHeader.getValue();
                        if (!next.isEmpty()) {
                            response.put(STRINGS[84], link.substring(link.indexOf(STRINGS[38]) + STRINGS[101].length(), link.indexOf("")));
                        } else {
                            response.put(STRINGS[95], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                        }
                    }
                } catch (JSONException | IOException e) {
                    throw new DalteRiaException(STRINGS[1]);
                }
            } else {
                // The query is prefixed with a table entry and then URL-encoded as UTF-8, so a
                // query such as "team docs" goes out as "team+docs" after the prefix.
                String encodedQuery = URLEncoder.encode(STRINGS[104] + query + "", StandardCharsets.UTF_8);
                HttpGet get = new HttpGet(domain + STRINGS[47] + encodedQuery + STRINGS[71] + searchLimit);
                get.addHeader(STRINGS[36], authHeader);
                try (CloseableHttpClient client = HttpClients.createDefault()) {
                    String content = IOUtils.toString(client.execute(get).getEntity().getContent(), Charset.defaultCharset());
                    JSONArray result = new JSONObject(content).getJSONArray(STRINGS[93]);
                    JSONArray formattedSpaces = new JSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        // Hits with no nested entry or no links object are skipped rather than
                        // failing the whole search.
                        JSONObject entry = result.getJSONObject(i).optJSONObject(STRINGS[31]);
                        JSONObject linkObject = new JSONObject();
                        if (entry == null) {
                            continue;
                        }
                        JSONObject links = entry.optJSONObject(STRINGS[32]);
                        if (links == null) {
                            continue;
                        }
                        String spaceUrl = links.optString(STRINGS[42]);
                        // Only links with the same scheme, host and effective port as the
                        // configured domain are requested. The authorization header is therefore
                        // sent only to that origin.
                        if (!hasSameOrigin(domain, spaceUrl)) {
                            continue;
                        }
                        linkObject.put(STRINGS[6], spaceUrl);
                        // each search hit is resolved with its own request to the linked URL
                        CloseableHttpClient detailClient = HttpClients.createDefault();
                        HttpGet detailGet = new HttpGet(spaceUrl);
                        detailGet.addHeader(STRINGS[36], authHeader);
                        String detailContent = IOUtils.toString(detailClient.execute(detailGet).getEntity().getContent(),
                                Charset.defaultCharset());
                        detailClient.close();
                        JSONObject space = new JSONObject(detailContent);
                        JSONObject newSpaceObject = new JSONObject();
                        // Search results put the description under STRINGS[56], whereas list mode
                        // uses STRINGS[79]. Clients must read the key that matches the mode.
                        long key = space.getLong(STRINGS[90]);
                        String title = space.getString(STRINGS[75]);
                        newSpaceObject.put(STRINGS[90], String.valueOf(key));
                        newSpaceObject.put(STRINGS[75], title);
                        newSpaceObject.put(STRINGS[56], space.getString(STRINGS[79]));
                        formattedSpaces.put(newSpaceObject);
                    }
                    response.put(STRINGS[8], formattedSpaces);
                    response.put(STRINGS[37], true);
                    // Search mode always reports that no further page exists, because it does not
                    // paginate.
                    response.put(STRINGS[81], false);
                } catch (IOException e) {
                    // In this mode I/O failures escape as an unchecked RuntimeException rather
                    // than as DalteRiaException.
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new DalteRiaException(STRINGS[65]);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Returns the stored username, the still-encrypted token and the domain, plus the four scanner
     * flags in a configuration object. The logging flag sits at the top level. An unknown
     * collection yields code 40010 and success false, and the HTTP status is always 200.
     */
    @Path("/setting/{colId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId) {
        int[] keys = CollectionSettingItem.getDecodeKeys();
        CollectionManager cman = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        JSONObject configuration = new JSONObject();
        boolean exist = cman.isCollectionExist(colId);
        if (exist) {
            Collection collection = cman.getCollection(colId);
            // Credentials are read from ConfigFile directly, while the flags below come from the
            // in-memory Collection.
            Properties confluenceSettings = ConfigFile.getConfluenceSettings(colId);
            String email = confluenceSettings.getProperty(STRINGS[13]);
            String encodedKey = confluenceSettings.getProperty(STRINGS[115]);
            String domain = confluenceSettings.getProperty(STRINGS[33]);
            configuration.put(STRINGS[13], email);
            configuration.put(STRINGS[115], encodedKey);
            configuration.put(STRINGS[33], domain);
            // Only autorelevance has a default. For the other three flags, get may return null,
            // and org.json's put removes the key for a null value, so unset flags are simply left
            // out of the response.
            configuration.put(STRINGS[35], collection.getScannerSettings().getOrDefault(STRINGS[35], STRINGS[55]));
            configuration.put(STRINGS[50], collection.getScannerSettings().get(STRINGS[50]));
            configuration.put(STRINGS[15], collection.getScannerSettings().get(STRINGS[15]));
            configuration.put(STRINGS[88], collection.getScannerSettings().get(STRINGS[88]));
            response.put(STRINGS[27], collection.getSettings().getOrDefault(STRINGS[27], STRINGS[45]));
            response.put(STRINGS[103], configuration);
            response.put(STRINGS[37], true);
        } else {
            response.put(STRINGS[49], 40010);
            response.put(STRINGS[89], STRINGS[85]);
            response.put(STRINGS[37], false);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }
    /**
     * Fetches one batch of pages and one batch of blog posts for a space, 10 of each, with
     * separate cursors from the request. It returns both result arrays, a has-more flag for each,
     * and the next cursor taken from each response's header. The two requests are sent one after
     * the other over the same client.
     */
    @Path("/get-pages")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response getPagesAndBlogs(ConfluenceItem data) throws DalteRiaException {
        JSONObject response = new JSONObject();
        CollectionManager cman = CollectionManager.getInstance();
        int[] keys = CollectionSettingItem.getDecodeKeys();
        int collectionId = data.getCollectionId();
        String pageNext = data.getPageCursor();
        String blogNext = data.getBlogCursor();
        String spaceId = data.getSpaceId();
        if (cman.isCollectionExist(collectionId)) {
            JSONObject confluenceData = getConfluenceProperties(collectionId);
            String email = confluenceData.getString(STRINGS[13]);
            String decode = confluenceData.getString(STRINGS[115]);
            String apiKey;
            try {
                AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                apiKey = algorithm.decrypt2(decode, STRINGS[22]);
            } catch (Exception ex) {
                apiKey = "";
            }
            String domain = confluenceData.getString(STRINGS[33]);
            String auth = email + "" + apiKey;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            String authHeader = STRINGS[73] + encodedAuth;
            int limit = 10;
            int blogLimit = 10;
            // Each URL is built first in its no-cursor form and is replaced by the cursor form
            // when a cursor was sent. The header is added to whichever request is finally used.
            HttpGet page = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[17] + limit + STRINGS[111]);
            HttpGet blog;
            if (pageNext.isEmpty()) {
                page.addHeader(STRINGS[36], authHeader);
            } else {
                page = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[17] + limit + STRINGS[57] + pageNext);
                page.addHeader(STRINGS[36], authHeader);
            }
            blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[25] + blogLimit + STRINGS[111]);
            if (blogNext.isEmpty()) {
                blog.addHeader(STRINGS[36], authHeader);
            } else {
                blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[25] + blogLimit + STRINGS[57] + blogNext);
                blog.addHeader(STRINGS[36], authHeader);
            }
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                // Pages are fetched before blogs, so an I/O failure on the pages request means no
                // blog request is sent. Either failure becomes DalteRiaException.
                CloseableHttpResponse pagesResponse = client.execute(page);
                String pagesContent = IOUtils.toString(pagesResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject jsonData = new JSONObject(pagesContent);
                JSONArray pagesResults = jsonData.getJSONArray(STRINGS[93]);
                response.put(STRINGS[117], pagesResults);
                response.put(STRINGS[37], true);
                CloseableHttpResponse blogsResponse = client.execute(blog);
                String blogsContent = IOUtils.toString(blogsResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject blogData = new JSONObject(blogsContent);
                JSONArray blogsResults = blogData.getJSONArray(STRINGS[93]);
                response.put(STRINGS[92], blogsResults);
                response.put(STRINGS[37], true);
                Header pageHeader = pagesResponse.getFirstHeader(STRINGS[99]);
                // The has-more flag is true only when the response carries the paging header;
                // without it, no cursor key is added.
                response.put(STRINGS[53], pageHeader != null);
                String link;
                if (pageHeader != null) {
                    link = pageHeader.getValue();
                    if (!pageNext.isEmpty()) {
                        response.put(STRINGS[86], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                    response.put(STRINGS[86], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                }
                Header blogsHeader = blogsResponse.getFirstHeader(STRINGS[99]);
                response.put(STRINGS[91], blogsHeader != null);
                if (blogsHeader != null) {
                    link = blogsHeader.getValue();
                    if (!blogNext.isEmpty()) {
                        response.put(STRINGS[98], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                    response.put(STRINGS[98], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                }
            } catch (IOException e) {
                throw new DalteRiaException(STRINGS[58]);
            }
        } else {
            throw new DalteRiaException(STRINGS[40]);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Builds the same JSON as getPagesAndBlogs from the same inputs and requests, and returns the
     * JSONObject itself rather than an HTTP Response. Changes to one usually need matching changes
     * to the other.
     */
    public JSONObject getPagesAndBlog(ConfluenceItem data) throws DalteRiaException {
        JSONObject response = new JSONObject();
        CollectionManager cman = CollectionManager.getInstance();
        int[] keys = CollectionSettingItem.getDecodeKeys();
        int collectionId = data.getCollectionId();
        String pageNext = data.getPageCursor();
        String blogNext = data.getBlogCursor();
        String spaceId = data.getSpaceId();
        if (cman.isCollectionExist(collectionId)) {
            JSONObject confluenceData = getConfluenceProperties(collectionId);
            String email = confluenceData.getString(STRINGS[13]);
            String decode = confluenceData.getString(STRINGS[115]);
            String apiKey;
            try {
                AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                apiKey = algorithm.decrypt2(decode, STRINGS[22]);
            } catch (Exception ex) {
                apiKey = "";
            }
            String domain = confluenceData.getString(STRINGS[33]);
            String auth = email + "" + apiKey;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            String authHeader = STRINGS[73] + encodedAuth;
            int limit = 10;
            int blogLimit = 10;
            HttpGet page = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[17] + limit + STRINGS[111]);
            HttpGet blog;
            if (pageNext.isEmpty()) {
                page.addHeader(STRINGS[36], authHeader);
            } else {
                page = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[17] + limit + STRINGS[57] + pageNext);
                page.addHeader(STRINGS[36], authHeader);
            }
            blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[25] + blogLimit + STRINGS[111]);
            if (blogNext.isEmpty()) {
                blog.addHeader(STRINGS[36], authHeader);
            } else {
                blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[25] + blogLimit + STRINGS[57] + blogNext);
                blog.addHeader(STRINGS[36], authHeader);
            }
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                CloseableHttpResponse pagesResponse = client.execute(page);
                String pagesContent = IOUtils.toString(pagesResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject jsonData = new JSONObject(pagesContent);
                JSONArray pagesResults = jsonData.getJSONArray(STRINGS[93]);
                response.put(STRINGS[117], pagesResults);
                response.put(STRINGS[37], true);
                CloseableHttpResponse blogsResponse = client.execute(blog);
                String blogsContent = IOUtils.toString(blogsResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject blogData = new JSONObject(blogsContent);
                JSONArray blogsResults = blogData.getJSONArray(STRINGS[93]);
                response.put(STRINGS[92], blogsResults);
                response.put(STRINGS[37], true);
                Header pageHeader = pagesResponse.getFirstHeader(STRINGS[99]);
                response.put(STRINGS[53], pageHeader != null);
                String link;
                if (pageHeader != null) {
                    link = pageHeader.getValue();
                    if (!pageNext.isEmpty()) {
                        response.put(STRINGS[86], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                    response.put(STRINGS[86], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                }
                Header blogsHeader = blogsResponse.getFirstHeader(STRINGS[99]);
                response.put(STRINGS[91], blogsHeader != null);
                if (blogsHeader != null) {
                    link = blogsHeader.getValue();
                    if (!blogNext.isEmpty()) {
                        response.put(STRINGS[98], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                    response.put(STRINGS[98], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                }
            } catch (IOException e) {
                throw new DalteRiaException(STRINGS[58]);
            }
        } else {
            throw new DalteRiaException(STRINGS[40]);
        }
        return response;
    }

    /**
     * Works like getPagesAndBlogs but fetches only 2 pages per batch. The first-page and
     * first-blog requests use different URL fragments from their cursor forms. Results, flags and
     * cursors go under their own keys, and the key a cursor is returned under depends on whether a
     * cursor was sent.
     */
    @Path("/get-page-ids")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response getPagesIDS(ConfluenceItem data) throws DalteRiaException {
        JSONObject response = new JSONObject();
        CollectionManager cman = CollectionManager.getInstance();
        int collectionId = data.getCollectionId();
        int[] keys = CollectionSettingItem.getDecodeKeys();
        String pageNext = data.getPageCursor();
        String blogNext = data.getBlogCursor();
        String spaceId = data.getSpaceId();
        if (cman.isCollectionExist(collectionId)) {
            JSONObject confluenceData = getConfluenceProperties(collectionId);
            String email = confluenceData.getString(STRINGS[13]);
            String decode = confluenceData.getString(STRINGS[115]);
            String apiKey;
            try {
                AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
                apiKey = algorithm.decrypt2(decode, STRINGS[22]);
            } catch (Exception ex) {
                apiKey = "";
            }
            String domain = confluenceData.getString(STRINGS[33]);
            String auth = email + "" + apiKey;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            String authHeader = STRINGS[73] + encodedAuth;
            int limit = 2;
            int blogLimit = 10;
            // With no page cursor, this URL uses fragments STRINGS[21], STRINGS[78] and
            // STRINGS[23]. The cursor form below reuses the fragments of the other page endpoints
            // instead.
            HttpGet page = new HttpGet(domain + STRINGS[21] + spaceId + STRINGS[78] + limit + STRINGS[23]);
            HttpGet blog;
            if (pageNext.isEmpty()) {
                page.addHeader(STRINGS[36], authHeader);
            } else {
                page = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[17] + limit + STRINGS[110] + pageNext);
                page.addHeader(STRINGS[36], authHeader);
            }
            blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[28] + blogLimit + STRINGS[111]);
            if (blogNext.isEmpty()) {
                blog.addHeader(STRINGS[36], authHeader);
            } else {
                blog = new HttpGet(domain + STRINGS[69] + spaceId + STRINGS[25] + blogLimit + STRINGS[57] + blogNext);
                blog.addHeader(STRINGS[36], authHeader);
            }
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                CloseableHttpResponse pagesResponse = client.execute(page);
                String pagesContent = IOUtils.toString(pagesResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject jsonData = new JSONObject(pagesContent);
                JSONArray pagesResults = jsonData.getJSONArray(STRINGS[93]);
                pagesResults.opt(0);
                response.put(STRINGS[66], pagesResults);
                response.put(STRINGS[37], true);
                CloseableHttpResponse blogsResponse = client.execute(blog);
                String blogsContent = IOUtils.toString(blogsResponse.getEntity().getContent(), Charset.defaultCharset());
                JSONObject blogData = new JSONObject(blogsContent);
                JSONArray blogsResults = blogData.getJSONArray(STRINGS[93]);
                response.put(STRINGS[46], blogsResults);
                response.put(STRINGS[37], true);
                Header pageHeader = pagesResponse.getFirstHeader(STRINGS[99]);
                response.put(STRINGS[10], pageHeader != null);
                String link;
                if (pageHeader != null) {
                    link = pageHeader.getValue();
                    // Unlike getPagesAndBlogs, exactly one cursor key is written: STRINGS[61]
                    // after a cursored call, STRINGS[86] otherwise.
                    if (!pageNext.isEmpty()) {
                        response.put(STRINGS[61], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    } else {
                        response.put(STRINGS[86], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                }
                Header blogsHeader = blogsResponse.getFirstHeader(STRINGS[99]);
                response.put(STRINGS[24], blogsHeader != null);
                if (blogsHeader != null) {
                    link = blogsHeader.getValue();
                    if (!blogNext.isEmpty()) {
                        response.put(STRINGS[54], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    } else {
                        response.put(STRINGS[98], link.substring(link.indexOf(STRINGS[101]) + STRINGS[101].length(), link.indexOf("")));
                    }
                }
            } catch (IOException e) {
                throw new DalteRiaException(STRINGS[58]);
            }
        } else {
            throw new DalteRiaException(STRINGS[40]);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Turns the requested spaces into id/name/description entries plus a count, serialises them to
     * JSON and writes the result to a per-collection file under the web-inf confluence directory.
     * It then applies root URLs and filters through CollectionConfig. An unknown collection yields
     * code 40010 in the body. Any failure while writing or configuring throws DalteRiaException.
     */
    @Path("/update-path/")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
    public Response updateConfluencePath(UpdatePathItem update) throws DalteRiaException {
        int[] keys = CollectionSettingItem.getDecodeKeys();
        CommonResponse responses = new CommonResponse();
        // The collection name and stored properties are read before the existence check, so they
        // are looked up even for an unknown id.
        boolean exist = CollectionManager.getInstance().isCollectionExist(update.getId());
        String collectionName = ConfigFile.getCollectionName(update.getId());
        JSONObject confluenceData = getConfluenceProperties(update.getId());
        String decode = confluenceData.getString(STRINGS[0]);
        String apiKey;
        try {
            AESAlgorithm2 algorithm = CollectionManager.getInstance().getAESAlgorithm();
            apiKey = algorithm.decrypt2(decode, STRINGS[82]);
        } catch (Exception ex) {
            apiKey = "";
        }
        int totalSpaces;
        List<Map<String, String>> spaces = new ArrayList<>();
        Map<String, String> formattedSpace;
        // getConfluence() and getSpaces() must be non-null, or this line throws
        // NullPointerException before any response is built.
        totalSpaces = update.getConfluence().getSpaces().size();
        for (Map<String, String> space : update.getConfluence().getSpaces()) {
            // A new LinkedHashMap for each space keeps the keys in id, name, description insertion
            // order. The request's own keys are renamed to the keys the list endpoints use.
            formattedSpace = new LinkedHashMap<>();
            String id = space.get(STRINGS[94]);
            String name = space.get(STRINGS[105]);
            String description = space.get(STRINGS[72]);
            formattedSpace.put(STRINGS[90], id);
            formattedSpace.put(STRINGS[75], name);
            formattedSpace.put(STRINGS[79], description);
            spaces.add(formattedSpace);
        }
        JSONObject spaceObject = new JSONObject();
        spaceObject.put(STRINGS[64], totalSpaces);
        spaceObject.put(STRINGS[44], spaces);
        String updatedPath = spaceObject.toString();
        if (exist) {
            DecimalFormat format = new DecimalFormat(STRINGS[14]);
            // The collection id is formatted with the DecimalFormat pattern entry before being
            // joined with the collection name to form the file name.
            String formatCollectionId = format.format(update.getId());
            String collectionPath = STRINGS[34] + formatCollectionId + "" + collectionName + STRINGS[3];
            File confluenceDirectory = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[26]);
            try {
                // mkdir creates only the last directory level, and its result is ignored. A
                // failure shows up later when the file is opened.
                if (!confluenceDirectory.exists()) {
                    confluenceDirectory.mkdir();
                }
                confluenceDirectory = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[2] + File.separatorChar + collectionPath);
                String filePath = CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[2] + File.separatorChar + collectionPath;
                String[] url = filePath.split("");
                if (!confluenceDirectory.exists()) {
                    confluenceDirectory.createNewFile();
                }
                // FileWriter without the append flag replaces the whole file on every call, so the
                // file always holds only the latest space selection.
                try (FileWriter fileWriter = new FileWriter(confluenceDirectory.getAbsoluteFile());
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    bufferedWriter.write(updatedPath);
                }
                CollectionConfig collectionConfig = new CollectionConfig();
                update.setRootUrls(url);
                // Root URLs are applied before filters, both from the same update object after its
                // root URLs have been replaced.
                collectionConfig.rootUrls(update);
                collectionConfig.filters(update);
                responses.setStatusCode(200);
                responses.setMessage(STRINGS[96]);
                responses.setSuccess(true);
            } catch (Exception ex) {
                throw new DalteRiaException(STRINGS[67]);
            }
        } else {
            responses.setStatusCode(40010);
            responses.setMessage(STRINGS[51]);
            responses.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(responses).build();
    }

    /**
     * Derives a file path from the collection's root URLs, reads that file as UTF-8 and returns
     * its JSON, the counterpart of update-path. Any read or parse failure is logged and returns an
     * empty JSON object. An unknown collection yields code 40010 and success false, and the HTTP
     * status is always 200.
     */
    @Path("/spaces/{colId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
    public Response getConfluencePath(@org.jboss.resteasy.annotations.jaxrs.PathParam("colId") int colId) throws DalteRiaException {
        int[] keys = CollectionSettingItem.getDecodeKeys();
        CollectionManager cman = CollectionManager.getInstance();
        boolean exist = cman.isCollectionExist(colId);
        JSONObject response = new JSONObject();
        if (exist) {
            try {
                Collection collections = cman.getCollection(colId);
                String url = String.valueOf(collections.getRootURLs());
                // replaceAll treats both table entries as regular expressions, not literal text.
                // Whatever remains is used directly as a filesystem path.
                String replace = url.replaceAll(STRINGS[63], "").replaceAll(STRINGS[102], "");
                String content = new String(Files.readAllBytes(Paths.get(replace)), StandardCharsets.UTF_8);
                response = new JSONObject(content);
            } catch (Exception ex) {
                logger.error(STRINGS[68] + colId, ex);
            }
        } else {
            response.put(STRINGS[77], 40010);
            response.put(STRINGS[87], STRINGS[48]);
            response.put(STRINGS[116], false);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    private static boolean hasSameOrigin(String base, String target) {
        if (base == null || target == null) {
            return false;
        }
        try {
            URI baseUri = new URI(base);
            URI targetUri = new URI(target);
            if (baseUri.getScheme() == null || baseUri.getHost() == null
                    || targetUri.getScheme() == null || targetUri.getHost() == null) {
                return false;
            }
            return targetUri.getScheme().equalsIgnoreCase(baseUri.getScheme())
                    && targetUri.getHost().equalsIgnoreCase(baseUri.getHost())
                    && effectivePort(targetUri) == effectivePort(baseUri);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Reads the stored username, encrypted token and domain into a JSONObject. A missing property
     * becomes an empty string, so callers' getString on these three keys never fails for a missing
     * value. The token is returned still encrypted; decryption is left to each caller.
     */
    public JSONObject getConfluenceProperties(int colId) {
        JSONObject jsonObject = new JSONObject();
        Properties confluenceSettings = ConfigFile.getConfluenceSettings(colId);
        String email = confluenceSettings.getProperty(STRINGS[13], "");
        String encodeKey = confluenceSettings.getProperty(STRINGS[115], "");
        String decodeKey = confluenceSettings.getProperty(STRINGS[33], "");
        jsonObject.put(STRINGS[13], email);
        jsonObject.put(STRINGS[115], encodeKey);
        jsonObject.put(STRINGS[33], decodeKey);
        return jsonObject;
    }
}
