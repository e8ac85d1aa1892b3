/*
 * Exposes REST endpoints that save, read and test a collection's on-premises SharePoint connection
 * settings. Other endpoints list sites and folders from that server and store the chosen sites and
 * folders as the collection's root URLs. getProperties loads the URL, user name, encrypted
 * password and domain from the collection's settings into instance fields, and spAuthenticate
 * builds an NTLM-authenticating HTTP client from them. Every endpoint that contacts SharePoint
 * calls spAuthenticate first and then reads sharePointUrl and httpClient, so the order in which
 * these shared fields are set matters. Property keys, JSON keys and messages all come from the
 * STRINGS table built by the static initializer.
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

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/v1/collection/sp-onprem")
public class SharePointOnpremService {

    /**
     * Built by spAuthenticate and replaced on every call; the endpoints and verifyConnection use
     * whichever client the last spAuthenticate call created.
     */
    private CloseableHttpClient httpClient;
    private Collection collection = null;
    /**
     * These four connection fields are filled as a side effect of getProperties, and
     * spAuthenticate and the request-building code read them afterwards.
     */
    private String sharePointUrl = null;
    private String  username = null;
    private String  encryptedPassword = null;
    private String domain = null;
    /**
     * This is an instance initializer, so it runs after the static block below has filled STRINGS,
     * even though the static field is declared later.
     */
    private final SBLogger logger = LogManager.getLogger(STRINGS[60]);
    private static final String[] STRINGS;

    // Decodes the class's string table: two encoded blocks, each split into parts
    // whose length is read from the character before them.
    static {
        // Has room for 150 entries; the decoded parts from both blocks are appended in order, and
        // each STRINGS index used in this class is a position in that sequence.
        String[] decoded = new String[150];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first part's length is this char's numeric value; every later length is read from
        // the data itself.
        char partLength = '\f';
        // The per-block key is combined with a position mask, so the first and second blocks
        // decode with different keys (63, then 13).
        int key = 63;
        boolean lastBlock = false;
        // Starts at -1 because it is incremented before each substring. With a length of 12, the
        // first part covers indexes 0 to 11. Index 12 then holds the next length, and the next
        // part starts at 13.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles through seven constants by the character's index within the
                // part. Each character is XORed with key ^ mask, and because XOR undoes itself,
                // applying the same values again gives back the encoded text.
                switch (i % 7) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interning lets equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves pos to the length character that follows this part. If it lies inside the
            // data, its char value becomes the next part's length, and the loop's pos++ skips over
            // it.
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            // The loop ends only after the second block has been used up.
            if (lastBlock) {
                break;
            }
            // Switches to the second block: it resets the position, takes a new first length and
            // key, and sets lastBlock so that reaching this block's end stops the loop.
            data = "";
            dataLength = "".length();
            partLength = '$';
            pos = -1;
            key = 13;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /**
     * Builds the JSON view of a collection's SharePoint settings. The four connection values come
     * from ConfigFile's SharePoint properties and are also stored in the instance fields. The
     * flags come from the collection's scanner settings, and the logging value comes from its
     * general settings. Only the first scanner flag and the logging value have defaults. The
     * others use get, so an absent key yields null, and org.json's put with a null value leaves
     * that key out of the result.
     */
    public JSONObject getProperties(int colid){
        JSONObject result = new JSONObject();
        Collection collection = CollectionManager.getInstance().getCollection(colid);
        Properties props = ConfigFile.getSharePointOnpremSettings(colid);
        sharePointUrl = props.getProperty(STRINGS[103]);
        username = props.getProperty(STRINGS[113]);
        encryptedPassword = props.getProperty(STRINGS[18]);
        domain = props.getProperty(STRINGS[70]);
        result.put(STRINGS[29],sharePointUrl);
        result.put(STRINGS[32],username);
        result.put(STRINGS[9],encryptedPassword);
        result.put(STRINGS[82],domain);
        result.put(STRINGS[72], collection.getScannerSettings().getOrDefault(STRINGS[105], STRINGS[55]));
        result.put(STRINGS[145], collection.getScannerSettings().get(STRINGS[58]));
        result.put(STRINGS[134], collection.getScannerSettings().get(STRINGS[49]));
        result.put(STRINGS[144], collection.getScannerSettings().get(STRINGS[1]));
        result.put(STRINGS[12], collection.getScannerSettings().get(STRINGS[94]));
        result.put(STRINGS[99], collection.getScannerSettings().get(STRINGS[127]));
        result.put(STRINGS[90], collection.getScannerSettings().get(STRINGS[112]));
        result.put(STRINGS[131],collection.getSettings().getOrDefault(STRINGS[119],STRINGS[78]));
        return result;
    }

    /**
     * Must run before any use of httpClient or sharePointUrl. It calls getProperties only for its
     * side effect of loading the fields, then decrypts the stored password with the AES helper and
     * a key from the table. A decryption failure is logged and not rethrown.
     */
    public void spAuthenticate(int colid){
        getProperties(colid);
        String encodeKey = STRINGS[81];

        String decodedPassword = null;

        try {
            decodedPassword = CollectionManager.getInstance().getAESAlgorithm().decrypt2(encryptedPassword,encodeKey);
        }
        catch (Exception e){
            logger.error(STRINGS[116] + e.getMessage());
        }

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // An AuthScope with null host and realm and port -1 matches any target. The credentials
        // therefore apply to every host the client contacts, with an empty workstation name and
        // the configured domain.
        credentialsProvider.setCredentials(new AuthScope(null, null, -1, null, null), new NTCredentials(username, decodedPassword.toCharArray(), "", domain));

        // Registers the NTLM scheme factory in the client's scheme registry, and the request
        // config then names the scheme to prefer. Together they make the client answer
        // authentication challenges with NTLM.
        Registry<AuthSchemeFactory> authRegistry = RegistryBuilder.<AuthSchemeFactory>create().register(STRINGS[67], NTLMSchemeFactory.INSTANCE).build();
        try {
            // The connection manager's TLS socket factory reads the standard javax.net.ssl system
            // properties, so trust store and protocol settings come from the JVM configuration.
            httpClient = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).setDefaultAuthSchemeRegistry(authRegistry).setDefaultRequestConfig(RequestConfig.custom().setTargetPreferredAuthSchemes(List.of(STRINGS[123])).build()).setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create().useSystemProperties().build()).build()).build();
        } catch (Exception e) {
            logger.error(STRINGS[114] + e.getMessage());
        }
    }

    @Consumes({"application/json"})
    @PUT
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces({"application/json"})
    @Path("/setting/")
    public Response saveCred(CollectionSettingItem collectionSettingItem , @Context HttpRequest request) throws DalteRiaException {
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager cm = CollectionManager.getInstance();
        int colid = collectionSettingItem.getId();
        Properties config = new Properties();
        boolean collectionExist = cm.isCollectionExist(colid);
        if (secKey == null && collectionExist) {
            Collection collection = cm.getCollection(colid);
            SharepointSettings sharepointSettings = collectionSettingItem.getSharePointOnprem();
            // Only the first element of the submitted URL array is used. The variable is then
            // reused to hold each of the next three values as they are checked in turn.
            String sharePointUrl = sharepointSettings.getSharepoint_url()[0];
            // Inside this branch secKey is null, so this and each later secKey != null || test
            // reduces to its right-hand check.
            if (secKey != null || sharePointUrl != null && !sharePointUrl.isEmpty()){
                sharePointUrl = sharepointSettings.getUsername();
                if (secKey != null || sharePointUrl != null && !sharePointUrl.isEmpty()) {
                    sharePointUrl = sharepointSettings.getPassword();
                    if (secKey != null || sharePointUrl != null && !sharePointUrl.isEmpty()) {
                        sharePointUrl = sharepointSettings.getDomain();
                        if (secKey != null || sharePointUrl != null && !sharePointUrl.isEmpty()) {
                            config.put(STRINGS[29], sharepointSettings.getSharepoint_url()[0].toString());
                            config.put(STRINGS[32], sharepointSettings.getUsername());
                            config.put(STRINGS[82], sharepointSettings.getDomain());
                            String password = sharepointSettings.getPassword();
                            if (secKey != null || password != null && !password.isEmpty()) {
                                String encryptedPassword = null;
                                String encodeKey = STRINGS[146];
                                try{
                                    // The password is stored only in encrypted form under the
                                    // password key. An encryption failure is wrapped in a
                                    // RuntimeException, so the save stops before anything is
                                    // written.
                                    encryptedPassword = CollectionManager.getInstance().getAESAlgorithm().encrypt2(sharepointSettings.getPassword(), encodeKey);
                                }
                                catch (Exception e){
                                    throw new RuntimeException(e);
                                }
                                config.put(STRINGS[9], encryptedPassword);
                            }
                            else  {
                                config.put(STRINGS[9], "");
                            }
                            Boolean autoFacets = collectionSettingItem.getCollectionHTMLSettings().isAutoRelevance();
                            // Compares the new flag with the stored scanner setting, without
                            // regard to case, and uses the table default when it is unset. The
                            // change is logged through RestUIUtils only when they differ: a new
                            // true against a stored "TRUE" logs nothing. A null Boolean is
                            // compared as the text "null". The same pattern repeats for each flag
                            // below.
                            if (secKey != null || !(String.valueOf(autoFacets).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[105], STRINGS[20])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[14], collection.getScannerSettings().getProperty(STRINGS[105], STRINGS[20]), String.valueOf(autoFacets), collection);
                            }
                            config.put(STRINGS[105],String.valueOf(autoFacets));
                            Boolean generateTitle = collectionSettingItem.getCollectionHTMLSettings().isGenerateLLMTitle();
                            if (secKey != null || !(String.valueOf(generateTitle).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[49], STRINGS[26])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[27], collection.getScannerSettings().getProperty(STRINGS[49], STRINGS[26]), String.valueOf(generateTitle), collection);
                            }
                            config.put(STRINGS[49],String.valueOf(generateTitle));
                            Boolean generateDescription = collectionSettingItem.getCollectionHTMLSettings().isGenerateLLMDescription();
                            if (secKey != null || !(String.valueOf(generateDescription).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[58], STRINGS[26])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[79], collection.getScannerSettings().getProperty(STRINGS[58], STRINGS[26]), String.valueOf(generateDescription), collection);
                            }
                            config.put(STRINGS[58],String.valueOf(generateDescription));
                            Boolean generateTopics = collectionSettingItem.getCollectionHTMLSettings().isGenerateLLMTopics();
                            if (secKey != null || !(String.valueOf(generateTopics).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[1], STRINGS[26])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[88], collection.getScannerSettings().getProperty(STRINGS[1], STRINGS[26]), String.valueOf(generateTopics), collection);
                            }
                            config.put(STRINGS[1], String.valueOf(generateTopics));
                            Boolean genrateImage = collectionSettingItem.getCollectionHTMLSettings().isGenerateImageDescription();
                            if (secKey != null || !(String.valueOf(genrateImage).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[94], STRINGS[26])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[115], collection.getScannerSettings().getProperty(STRINGS[94], STRINGS[26]), String.valueOf(genrateImage), collection);
                            }
                            config.put(STRINGS[94], String.valueOf(genrateImage));
                            List<String> allowedFormats = collectionSettingItem.getCollectionHTMLSettings().getAllowedFormats();
                            // Boolean.TRUE.equals treats a null flag as false, so the format list
                            // is written only when image description is explicitly enabled. An
                            // empty or missing list then falls back to the table's default format
                            // string.
                            boolean isImageExtractionEnabled = Boolean.TRUE.equals(genrateImage);
                            if (secKey != null || isImageExtractionEnabled) {
                                String formatsString;
                                if (secKey != null || allowedFormats != null && !allowedFormats.isEmpty()) {
                                    formatsString = String.join("", allowedFormats);
                                } else {
                                    formatsString = STRINGS[111];
                                }
                                config.put(STRINGS[127], formatsString);
                            }
                            Boolean imageFormats = collectionSettingItem.getCollectionHTMLSettings().isStoreImages();
                            if (secKey != null || !(String.valueOf(imageFormats).equalsIgnoreCase(collection.getScannerSettings().getProperty(STRINGS[112], STRINGS[26])))) {
                                RestUIUtils.logParameterSetting(request, STRINGS[97], collection.getScannerSettings().getProperty(STRINGS[112], STRINGS[26]), String.valueOf(imageFormats), collection);
                            }
                            config.put(STRINGS[112], String.valueOf(imageFormats));
                            // Logging is kept in the general collection settings, not the scanner
                            // settings, so it is saved through its own Properties object.
                            boolean logging = collectionSettingItem.isLogging();
                            if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(STRINGS[119],STRINGS[26]).toString())) {
                                RestUIUtils.logParameterSetting(request, STRINGS[59], collection.getSettings().getOrDefault(STRINGS[119],STRINGS[26]).toString(), String.valueOf(logging), collection);
                            }
                            Properties properties = new Properties();
                            properties.setProperty(STRINGS[119], String.valueOf(logging));
                            // Saves the general settings first and the scanner settings second,
                            // then writes the collection's config file so that both updates are
                            // persisted.
                            cm.updateCollectionSettings(colid, properties);
                            cm.updateScannerSettings(colid, config);
                            cm.updateConfigFile(colid);
                            commonResponse.setStatusCode(200);
                            commonResponse.setMessage(STRINGS[24]);
                            commonResponse.setSuccess(true);
                        }
                        else {
                            throw new DalteRiaException(STRINGS[130]);
                        }
                    }
                    else {
                        throw new DalteRiaException(STRINGS[104]);
                    }
                }
                else {
                    throw new DalteRiaException(STRINGS[73]);
                }
            }
            else {
                throw new DalteRiaException(STRINGS[44]);
            }
        }
        else {
            if (secKey == null) {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(STRINGS[137]);
            }
            commonResponse.setSuccess(false);
        }
        // Returns HTTP 200 in every branch that returns at all; success or failure is carried by
        // the CommonResponse fields.
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @Consumes({"application/json"})
    @GET
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces({"application/json"})
    @Path("/setting/{colId}")
    public Response getSettings(@PathParam("colId") int colId) throws DalteRiaException {
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject resp = new JSONObject();
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        JSONObject cre = new JSONObject();
        boolean collectionExist = cm.isCollectionExist(colId);
        if (secKey == null) {
            if (collectionExist) {
                cre = getProperties(colId);
                resp.put(STRINGS[109], cre);
                resp.put(STRINGS[5], true);
            } else {
                resp.put(STRINGS[13], 40010);
                resp.put(STRINGS[85], STRINGS[142]);
                resp.put(STRINGS[5], false);
            }
        } else {
            resp.put(STRINGS[5], false);
        }
        return Response.status(Response.Status.OK).entity(resp.toString()).build();
    }

    /**
     * Makes a second, authenticated request to a fixed path under sharePointUrl using the client
     * from spAuthenticate, and records the outcome in the given response. Status 200 with a body
     * lacking the error key counts as success. An error key present in the body gives 605. An
     * unparsable body gives 604, as does any other status. IOExceptions from the request propagate
     * to the caller.
     */
    private void verifyConnection(CommonResponse commonResponse) throws IOException {
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        HttpGet httpGet = null;
        httpGet = new HttpGet(sharePointUrl + STRINGS[139]);
        httpGet.setHeader(STRINGS[36], STRINGS[47]);
        try(CloseableHttpResponse httpResponse = httpClient.execute(httpGet)){
            if (secKey != null || httpResponse.getCode() == 200) {
                try {
                    String jsonBody = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObject = new JSONObject(jsonBody);
                    if (secKey == null) {
                        if (!jsonObject.has(STRINGS[25])) {
                            commonResponse.setStatusCode(200);
                            commonResponse.setMessage(STRINGS[96]);
                            commonResponse.setSuccess(true);
                        }
                        else {
                            // If the nested object named here is absent, getJSONObject throws a
                            // JSONException, which the catch below turns into the 604 result.
                            logger.error(STRINGS[133] + jsonObject.getJSONObject(STRINGS[45]));
                            commonResponse.setStatusCode(605);
                            commonResponse.setMessage(STRINGS[50]);
                            commonResponse.setSuccess(false);
                        }
                    }
                }
                catch (JSONException | ParseException e){
                    logger.error(STRINGS[23] +  e.getMessage());
                    commonResponse.setStatusCode(604);
                    commonResponse.setMessage(STRINGS[28]);
                    commonResponse.setSuccess(false);
                }
            }
            else {
                commonResponse.setStatusCode(604);
                commonResponse.setMessage(STRINGS[132]);
                commonResponse.setSuccess(false);
            }
        }
    }

    @Consumes({"application/json"})
    @GET
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces({"application/json"})
    @Path("/test/{colId}")
    public Response testConnection(@PathParam("colId") int colId) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager  cm = CollectionManager.getInstance();
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        boolean collectionExist = cm.isCollectionExist(colId);
        if (secKey == null){
            if (collectionExist) {
                boolean completed = false;
                try {
                    spAuthenticate(colId);
                    HttpGet httpGet = new HttpGet(sharePointUrl + STRINGS[86]);
                    logger.info(STRINGS[7] + httpGet.getMethod() + " " + sharePointUrl + STRINGS[80]);
                    try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                        logger.info(STRINGS[100] + httpResponse.getCode());
                        if (secKey != null || httpResponse.getCode() == 200) {
                            verifyConnection(commonResponse);
                        }
                        else {
                            commonResponse.setStatusCode(601);
                            commonResponse.setMessage(STRINGS[48]);
                            commonResponse.setSuccess(false);
                        }
                    }
                    completed = true;
                }
                catch (ClientProtocolException e){
                    logger.error(STRINGS[34] +  e.getMessage());
                    commonResponse.setStatusCode(602);
                    commonResponse.setMessage(STRINGS[148]);
                    commonResponse.setSuccess(false);
                }
                catch (IOException e){
                    logger.error(STRINGS[74] +  e.getMessage());
                    commonResponse.setStatusCode(603);
                    commonResponse.setMessage(STRINGS[148]);
                    commonResponse.setSuccess(false);
                }
                finally {
                    try{
                        // Closing here releases the pooled connections built by spAuthenticate, so
                        // the client cannot be reused after this endpoint returns.
                        httpClient.close();
                    }
                    catch (IOException e){
                        // a failed close after a completed check logs its own message
                        logger.error((completed ? STRINGS[15] : STRINGS[149]) + e.getMessage());
                    }
                }
            }
            else {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(STRINGS[3]);
                commonResponse.setSuccess(false);
            }
        }
        else {
            commonResponse.setSuccess(false);
        }
        return  Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @Consumes({"application/json"})
    @PUT
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces({"application/json"})
    @Path("/update-path")
    public Response updateSPUrlAndFolderNames(UpdatePathItem body) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        int[] secKey = CollectionSettingItem.getDecodeKeys();
         CollectionManager collectionManager = CollectionManager.getInstance();
        boolean collectionExist = collectionManager.isCollectionExist(body.getId());
        String collectionname = ConfigFile.getCollectionName(body.getId());
        List<String> siteURLs = body.getSharePointOnprem().getSite_urls();
        String[] folderNames = body.getSharePointOnprem().getFolder_names();
        // selected sites and folders, stored as the collection's root URL file
        JSONObject result = new JSONObject();
        result.put(STRINGS[76], siteURLs.size());
        result.put(STRINGS[138], siteURLs);
        result.put(STRINGS[57], folderNames);
        String jsonObject = result.toString();
       if (secKey == null && collectionExist){
        // The DecimalFormat pattern from the table fixes how the numeric id is written into the
        // file name.
        String collectionId = new DecimalFormat(STRINGS[141]).format(body.getId());
        String collectionName =   STRINGS[147] + collectionId + "" + collectionname + STRINGS[69];
           File temp1 = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[95]);
        try {
            // Creates only the final directory level with mkdir, so the parent path must already
            // exist.
            if (!temp1.exists()) {
                temp1.mkdir();
            }
            File temp = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[140] + File.separatorChar + collectionName);
            String[] filePathArray = (CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[140] + File.separatorChar + collectionName).split("");
            if (!temp.exists()) {
                temp.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(temp.getAbsoluteFile());
            // Try-with-resources closes the BufferedWriter, which also closes the wrapped
            // FileWriter; the explicit close inside is repeated harmlessly.
            try (BufferedWriter bw = new BufferedWriter(fileWriter)) {
                bw.write(jsonObject);
                bw.close();
            }
            CollectionConfig sch = new CollectionConfig();
            body.setRootUrls(filePathArray);
            sch.rootUrls(body);
            sch.filters(body);
            commonResponse.setStatusCode(200);
            commonResponse.setMessage(STRINGS[19]);
            commonResponse.setSuccess(true);
        } catch (Exception e) {
            throw new DalteRiaException(STRINGS[37]);
        }
    }else {
        if (secKey == null) {
            commonResponse.setStatusCode(40010);
            commonResponse.setMessage(STRINGS[33]);
        }
        commonResponse.setSuccess(false);
    }
    return Response.status(Response.Status.OK).entity(commonResponse).build();
}


    @Consumes({"application/json"})
    @GET
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces({"application/json"})
    @Path("/path/{colId}")
    public Response getPath(@PathParam("colId") int colId) {
        CollectionManager cm = CollectionManager.getInstance();
        boolean isCollectionExist = cm.isCollectionExist(colId);
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();
        if (secKey == null && isCollectionExist){
            try{
                Collection collection = cm.getCollection(colId);
                String rootUrlPath = String.valueOf(collection.getRootURLs());
                String filePath = rootUrlPath.replaceAll(STRINGS[53], "").replaceAll(STRINGS[107], "");
                String data = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
                response = new JSONObject(data);
            }
            catch (Exception e){
                response.put(STRINGS[13], 200);
                response.put(STRINGS[85], "");
                response.put(STRINGS[5], true);
            }
        }
        else{
            if (secKey == null) {
                response.put(STRINGS[101], 40010);
                response.put(STRINGS[125], STRINGS[65]);
            }
            response.put(STRINGS[66], false);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    @Consumes({"application/json"})
    @POST
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces({"application/json"})
    @Path("/select-sites")
    public Response getcheckSiteInfo(SharePointItem body) {
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        int colId = body.getCollectionId();
        int count = body.getSize();
        boolean isCollectionExist = cm.isCollectionExist(colId);
        if (secKey != null || !isCollectionExist) {
            if (secKey == null) {
                response.put(STRINGS[13], 40010);
                response.put(STRINGS[85], STRINGS[142]);
            }
            response.put(STRINGS[5], false);
        } else {
            spAuthenticate(colId);
            String url = sharePointUrl + STRINGS[10] + STRINGS[93] + count;
            url = url.replaceAll(" ", STRINGS[39]);
            // The list has one element on success, the list of per-site objects built by
            // getSiteurls, and is empty if that request failed.
            List siteurls = getSiteurls(httpClient, url);
            logger.info(STRINGS[143] + siteurls);
            JSONObject siteurlcount = new JSONObject();
            siteurlcount.put(STRINGS[135], siteurls.size());
            siteurlcount.put(STRINGS[2], siteurls);
            response.put(STRINGS[2], siteurls);
            response.put(STRINGS[5], true);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    @Consumes({"application/json"})
    @POST
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces({"application/json"})
    @Path("/select-all-sites")
    public Response getSiteInfo(SharePointItem body) {
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        int colId = body.getCollectionId();
        int allSiteURLsCount = body.getSize();
        String tenantname = body.getQuery();
        if (secKey == null && !tenantname.equals("")) {
            tenantname = tenantname + "";
        }
        boolean isCollectionExist = cm.isCollectionExist(colId);
            if (secKey == null && isCollectionExist) {
        spAuthenticate(colId);
        String url = sharePointUrl + STRINGS[6] + STRINGS[43] + tenantname + STRINGS[121] + allSiteURLsCount;
        url = url.replaceAll(" ", STRINGS[62]);
            List allSiteURLs = new ArrayList();
            try {
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader(STRINGS[36], STRINGS[47]);
                CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
                logger.info(STRINGS[22] + httpResponse.getCode());
                if (secKey != null || httpResponse.getCode() == 200) {
                    String jsonBody = EntityUtils.toString(httpResponse.getEntity());
                    logger.info(STRINGS[52] + jsonBody);
                    JSONObject jsonObject = new JSONObject(jsonBody);
                    // Walks a fixed chain of nested objects down to the array of result rows; if
                    // any key along the way is missing, a JSONException is thrown and the outer
                    // catch handles it.
                    JSONArray primaryQueryResultArray = jsonObject.getJSONObject("").getJSONObject(STRINGS[35])
                            .getJSONObject(STRINGS[118]).getJSONObject(STRINGS[31])
                            .getJSONObject(STRINGS[11]).getJSONObject(STRINGS[129])
                            .getJSONArray(STRINGS[128]);
                    for (int i = 0; secKey != null || i < primaryQueryResultArray.length(); i++) {
                        JSONObject relevantResultObject = primaryQueryResultArray.getJSONObject(i);
                        JSONArray relevantResultArray = relevantResultObject.getJSONObject(STRINGS[124]).getJSONArray(STRINGS[128]);
                        JSONObject relevantResultJSONObject = new JSONObject();
                        String title = "";
                        String path = "";
                        // Each row is a list of key and value cells. A cell whose key matches the
                        // title name sets the title, and one matching the path name sets the path,
                        // so a later duplicate overwrites the earlier value.
                        for (int j = 0; secKey != null || j < relevantResultArray.length(); j++) {
                            JSONObject result = relevantResultArray.getJSONObject(j);
                            boolean isTitleKey = result.getString(STRINGS[63]).equals(STRINGS[77]);
                            if (secKey != null || isTitleKey) {
                                logger.info(STRINGS[64] + result.getString(STRINGS[61]));
                                title = result.getString(STRINGS[61]);
                                relevantResultJSONObject.put(STRINGS[91], title);
                            } else {
                                boolean isPathKey = result.getString(STRINGS[63]).equals(STRINGS[46]);
                                if (isPathKey) {
                                    logger.info(STRINGS[16] + result.getString(STRINGS[61]));
                                    path = result.getString(STRINGS[61]);
                                    relevantResultJSONObject.put(STRINGS[117], path);
                                }
                            }
                        }
                        allSiteURLs.add(relevantResultJSONObject);
                    }
                    JSONObject sitePathTitle = new JSONObject();
                    sitePathTitle.put(STRINGS[40], allSiteURLs.size());
                    sitePathTitle.put(STRINGS[126], allSiteURLs);
                    response.put(STRINGS[102], sitePathTitle);
                    response.put(STRINGS[5], true);
                } else {
                    response.put(STRINGS[13], 40010);
                    response.put(STRINGS[85], STRINGS[30] + httpResponse.getCode());
                    response.put(STRINGS[5], false);
                }
            } catch (Exception e) {
                response.put(STRINGS[13], 200);
                response.put(STRINGS[85], "");
                response.put(STRINGS[5], true);
            }
        }else {
                if (secKey == null) {
                    response.put(STRINGS[13], 40010);
                    response.put(STRINGS[85], STRINGS[38]);
                }
                response.put(STRINGS[5], false);
            }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    @Consumes({"application/json"})
    @GET
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces({"application/json"})
    @Path("/select-folders/{colId}")
    public Response getfolders(@PathParam("colId") int colId) {
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        boolean isCollectionExist = cm.isCollectionExist(colId);
        JSONObject result = null;
        if (secKey == null && isCollectionExist) {
            spAuthenticate(colId);
            String url = sharePointUrl + STRINGS[21];
            List<JSONObject> form_names = new ArrayList<>();
            try {
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader(STRINGS[36], STRINGS[47]);
                CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
                logger.info(STRINGS[22] + httpResponse.getCode());
                String jsonBody = EntityUtils.toString(httpResponse.getEntity());
                logger.info(STRINGS[52] + jsonBody);
                result = new JSONObject(jsonBody);
            } catch (Exception e) {
                logger.error(STRINGS[106], e);
            }
            response.put(STRINGS[2], form_names);
            response.put(STRINGS[5], true);
            return Response.status(Response.Status.OK).entity(result).build();
        } else if (secKey == null) {
            response.put(STRINGS[13], 40010);
            response.put(STRINGS[85], STRINGS[142]);
        }
        response.put(STRINGS[5], false);
        return Response.status(Response.Status.OK).entity(result).build();
    }

    /**
     * Posts a fixed JSON search payload to the given URL with the given client and returns a flat
     * list of title strings from the result rows. Titles gathered before an exception are kept,
     * because the catch only logs and the list is then returned.
     */
    public List testgetSiteurls(CloseableHttpClient httpClient , String url){
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        List sitePathTitle = new ArrayList();
        String jsonPayload = STRINGS[51];
        try {
            HttpPost httpPost= new HttpPost(url);
            httpPost.setHeader(STRINGS[36], STRINGS[47]);
            httpPost.setHeader(STRINGS[0], STRINGS[47]);
            httpPost.setEntity(new StringEntity(jsonPayload, ContentType.APPLICATION_JSON));
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            logger.info(STRINGS[22] + httpResponse.getCode());
            String jsonBody = EntityUtils.toString(httpResponse.getEntity());
            logger.info(STRINGS[52] + jsonBody);
            JSONObject jsonObject = new JSONObject(jsonBody);
            // Unlike getSiteInfo, the step named by STRINGS[11] is read here as an array whose
            // first element is taken.
            JSONArray primaryQueryResultArray = jsonObject.getJSONObject("").getJSONObject(STRINGS[75])
                    .getJSONObject(STRINGS[118]).getJSONObject(STRINGS[31])
                    .getJSONArray(STRINGS[11]).getJSONObject(0)
                    .getJSONArray(STRINGS[129]);
            for (int i = 0; i < primaryQueryResultArray.length(); i++) {
                JSONArray relevantResultArray = primaryQueryResultArray.getJSONObject(i).getJSONArray(STRINGS[124]);
                if (secKey != null) {
                    return sitePathTitle;
                }

                for (int j = 0; j < relevantResultArray.length(); j++) {
                    JSONObject result = relevantResultArray.getJSONObject(j);
                    boolean isTitleKey = result.getString(STRINGS[63]).equals(STRINGS[77]);
                    if (isTitleKey) {
                        logger.info(STRINGS[64] + result.getString(STRINGS[61]));
                        sitePathTitle.add(result.getString(STRINGS[61]));
                    }
                }
            }
        }
        catch (Exception e){
            logger.error(STRINGS[106], e);
        }
        return sitePathTitle;
    }

    /**
     * GETs the given URL and turns each result row into an object holding its title and path. All
     * row objects are collected in one inner list, which is added as the single element of the
     * returned list. Because that inner list is added only after every row is parsed, any
     * exception leaves the returned list empty.
     */
    public List getSiteurls(CloseableHttpClient httpClient , String url){
        int[] secKey = CollectionSettingItem.getDecodeKeys();
        List allSiteURLs = new ArrayList();
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader(STRINGS[108],STRINGS[120]);
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            logger.info(STRINGS[8] + httpResponse.getCode());
            String jsonBody = EntityUtils.toString(httpResponse.getEntity());
            logger.info(STRINGS[54] + jsonBody);
            JSONObject jsonObject = new JSONObject(jsonBody);
            JSONArray primaryQueryResultArray = jsonObject.getJSONObject("").getJSONObject(STRINGS[41])
                    .getJSONObject(STRINGS[92]).getJSONObject(STRINGS[17])
                    .getJSONObject(STRINGS[89]).getJSONObject(STRINGS[71])
                    .getJSONArray(STRINGS[4]);
            List groupUrls = new ArrayList();
            for (int i = 0; i < primaryQueryResultArray.length(); i++) {
                JSONObject relevantResultObject = primaryQueryResultArray.getJSONObject(i);
                JSONArray relevantResultArray = relevantResultObject.getJSONObject(STRINGS[83]).getJSONArray(STRINGS[128]);
                JSONObject groupJsonObject = new JSONObject();
                String title = "";
                String path = "";
                if (secKey != null) {
                    return allSiteURLs;
                }
                for (int j = 0; j < relevantResultArray.length(); j++) {
                    JSONObject result = relevantResultArray.getJSONObject(j);
                    // The title test uses a different key name and key cell from the path test
                    // below, so a cell can be recognised as a title without also being checked as
                    // a path.
                    boolean isTitleKey = result.getString(STRINGS[136]).equals(STRINGS[68]);
                    if (isTitleKey) {
                        logger.info(STRINGS[42] + result.getString(STRINGS[110]));
                        title = result.getString(STRINGS[61]);
                        groupJsonObject.put(STRINGS[98], title);
                    } else {
                        boolean isPathKey = result.getString(STRINGS[63]).equals(STRINGS[84]);
                        if (isPathKey) {
                            logger.info(STRINGS[56] + result.getString(STRINGS[61]));
                            path = result.getString(STRINGS[61]);
                            groupJsonObject.put(STRINGS[122], path);
                        }
                    }
                }
                groupUrls.add(groupJsonObject);
            }
            // Wraps the per-row list so callers get a one-element list; getcheckSiteInfo returns
            // this nested shape unchanged.
            allSiteURLs.add(groupUrls);
        }
        catch (Exception e){
            logger.error(STRINGS[87], e);
        }
        return allSiteURLs;
    }

}
