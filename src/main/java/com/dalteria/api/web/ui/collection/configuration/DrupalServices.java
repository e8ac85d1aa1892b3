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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/v1/collection/drupal")
public class DrupalServices {
    private SBLogger logger = LogManager.getLogger(DrupalServices.STRINGS[18]);
    private static final String acceptHeader;
    private static final String[] STRINGS;

    private static String trimValue(String value) {
        if (value == null) {
            return "";
        } else {
            value = value.trim();
        }
        // Strip the trailing suffix characters
        while (value.endsWith("")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    @PUT
    @Path("/update-auth-settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response Authentication(CollectionSettingItem item, @Context HttpRequest request) throws DalteRiaException {

        CommonResponse response = new CommonResponse();
        CollectionManager manager = CollectionManager.getInstance();
        Properties scannerSettings = new Properties();

        int colId = item.getId();

        if (manager.isCollectionExist(colId)) {
            Collection c = manager.getCollection(colId);
            DrupalConfig drupal = item.getDrupal();
            if (drupal != null) {
                if (drupal.getUsername() != null && !drupal.getUsername().isEmpty()) {
                    String password = "";
                    password = drupal.getPassword();
                    if (password == null || password.isEmpty()) {
                        throw new DalteRiaException(STRINGS[7]);
                    }

                    if (drupal.getDrupalUrl() == null || drupal.getDrupalUrl().isEmpty()) {
                        throw new DalteRiaException(STRINGS[26]);
                    } else {
                        scannerSettings.put(STRINGS[8], drupal.getUsername());
                        scannerSettings.put(STRINGS[5], trimValue(drupal.getDrupalUrl()));
                        try {
                            String encrypted = manager.getAESAlgorithm().encrypt2(password, STRINGS[16]);
                            if (encrypted != null) {
                                scannerSettings.put(STRINGS[94], encrypted);
                            } else {
                                scannerSettings.put(STRINGS[94], "");
                            }
                        } catch (Exception e) {
                            scannerSettings.put(STRINGS[94], "");
                        }
                    }
                    CollectionHtmlSettings collectionHTMLSettings = item.getCollectionHTMLSettings();
                    if(collectionHTMLSettings != null){
                        Boolean autoRelevance = collectionHTMLSettings.isAutoRelevance();
                        if (!String.valueOf(autoRelevance).equalsIgnoreCase(c.getScannerSettings().getProperty(STRINGS[6], STRINGS[48]))) {
                            RestUIUtils.logParameterSetting(request, STRINGS[41], c.getScannerSettings().getProperty(STRINGS[6], STRINGS[48]), String.valueOf(autoRelevance), c);
                        }
                        scannerSettings.put(STRINGS[6], String.valueOf(autoRelevance));
                        Boolean isGenerateLLMTitle = collectionHTMLSettings.isGenerateLLMTitle();
                        scannerSettings.put(STRINGS[50], String.valueOf(isGenerateLLMTitle));
                        Boolean isGenerateLLMDescription = collectionHTMLSettings.isGenerateLLMDescription();
                        scannerSettings.put(STRINGS[56], String.valueOf(isGenerateLLMDescription));
                        Boolean isGenerateLLMTopics = collectionHTMLSettings.isGenerateLLMTopics();
                        scannerSettings.put(STRINGS[76], String.valueOf(isGenerateLLMTopics));
                    }

                    boolean logging = item.isLogging();
                    if (!String.valueOf(logging).equalsIgnoreCase(c.getSettings().getOrDefault(STRINGS[71], STRINGS[48]).toString())) {
                        RestUIUtils.logParameterSetting(request, STRINGS[80], c.getSettings().getOrDefault(STRINGS[71], STRINGS[48]).toString(), String.valueOf(logging), c);
                    }
                    Properties loggingProperties = new Properties();
                    loggingProperties.setProperty(STRINGS[71], String.valueOf(logging));
                    manager.updateCollectionSettings(colId, loggingProperties);
                    manager.updateScannerSettings(colId, scannerSettings);
                    manager.updateConfigFile(colId);
                    response.setStatusCode(200);
                    response.setMessage(STRINGS[61]);
                    response.setSuccess(true);
                } else {
                    throw new DalteRiaException(STRINGS[59]);
                }
            } else {
                throw new DalteRiaException(STRINGS[59]);
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(STRINGS[38]);
            response.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }

    @GET
    @Path("/test/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int colId) {
        CommonResponse response = new CommonResponse();
        CollectionManager manager = CollectionManager.getInstance();

        if (manager.isCollectionExist(colId)) {
            JSONObject json = getDrupalProperties(colId);
            String userName = json.getString(STRINGS[8]);
            String password = json.getString(STRINGS[94]);
            try {
                password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, STRINGS[64]);
            } catch (Exception e ) {
                password = "";
            }
            String drupal_url = trimValue(json.getString(STRINGS[5]));
            String credentials = userName+""+password;
            String base64Credentials = Base64.getEncoder().encodeToString(credentials.getBytes());
            String basicAuthValue = STRINGS[92] + base64Credentials;
            String urlToCheck = drupal_url + STRINGS[75];
            HttpGet httpGet = new HttpGet(urlToCheck);
            httpGet.addHeader(STRINGS[51], basicAuthValue);
            httpGet.addHeader(STRINGS[32], acceptHeader);
            int statusCode;
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse connectionResponse = httpClient.execute(httpGet)) {
                statusCode = connectionResponse.getCode();
                logger.info(STRINGS[30]+statusCode);
                if (statusCode == 401 || statusCode == 403) {
                    response.setStatusCode(statusCode);
                    response.setSuccess(false);
                    response.setMessage(STRINGS[57]);
                }else{
                    response.setStatusCode(statusCode);
                    response.setSuccess(true);
                    response.setMessage(STRINGS[60]);
                }
            }catch (IOException e) {
                response.setSuccess(false);
                response.setMessage(e.getMessage());
            }
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }

     @POST
     @Path("/content-types")
     @Consumes(MediaType.APPLICATION_JSON)
     @Produces(MediaType.APPLICATION_JSON)
     @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
     public Response getContentTypes(DrupalItem keyword) throws DalteRiaException {
         JSONObject json = new JSONObject();
         CollectionManager manager = CollectionManager.getInstance();
         int colId = keyword.getCollectionId();

         if (manager.isCollectionExist(colId)) {
             JSONObject keys = getDrupalProperties(colId);
             String userName = keys.getString(STRINGS[8]);
             String p = keys.getString(STRINGS[94]);
             String password = "";
             try {
                 password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(p, STRINGS[64]);
             } catch (Exception e) {
                 password = "";
             }
             String drupal_url = trimValue(keys.getString(STRINGS[5]));
             String credentials = userName + "" + password;
             String base64Credentials = Base64.getEncoder().encodeToString(credentials.getBytes());
             String basicAuthValue = STRINGS[92] + base64Credentials;

             String urlToCheck = drupal_url + STRINGS[52];

             HttpGet httpGet = new HttpGet(urlToCheck);
             httpGet.addHeader(STRINGS[51], basicAuthValue);
             httpGet.addHeader(STRINGS[32], acceptHeader);
             try (CloseableHttpClient httpClient = HttpClients.createDefault();
                  CloseableHttpResponse authResponse = httpClient.execute(httpGet)) {

                 String responseBody = IOUtils.toString(authResponse.getEntity().getContent(), Charset.defaultCharset());
                 JSONObject jsonResponse = new JSONObject(responseBody);
                 JSONArray dataArray = jsonResponse.optJSONArray(STRINGS[44]);

                 JSONArray contentTypes = new JSONArray();
                 if (dataArray != null) {
                     for (int i = 0; i < dataArray.length(); i++) {
                         JSONObject dataObject = dataArray.getJSONObject(i);
                         JSONObject attributes = dataObject.optJSONObject(STRINGS[55]);

                         if (attributes == null) {
                             continue;
                         }
                         JSONObject contentType = new JSONObject();
                         contentType.put(STRINGS[40], attributes.optString(STRINGS[49], ""));
                         contentType.put(STRINGS[58], attributes.optString(STRINGS[43], attributes.optString(STRINGS[15], "")));
                         contentTypes.put(contentType);
                     }
                 }
                 json.put(STRINGS[17], contentTypes);
                 json.put(STRINGS[89], true);
                 json.put(STRINGS[46], contentTypes.length());
             } catch (JSONException | IOException e) {
                 throw new DalteRiaException(STRINGS[65]);
             }
         } else {
             throw new DalteRiaException(STRINGS[4]);
         }
         return Response.status(Response.Status.OK).entity(json.toString()).build();
     }

    @GET
    @Path("/setting/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam("colId") int colId) {

        CollectionManager manager = CollectionManager.getInstance();
        JSONObject responseObject = new JSONObject();

        JSONObject drupal = new JSONObject();
        if (manager.isCollectionExist(colId)) {
            Collection c = manager.getCollection(colId);
            Properties scannerSettings = ConfigFile.getDrupalSettings(colId);
            drupal.put(STRINGS[11], scannerSettings.getProperty(STRINGS[8]));
            drupal.put(STRINGS[84], scannerSettings.getProperty(STRINGS[94]));
            drupal.put(STRINGS[29], scannerSettings.getProperty(STRINGS[5]));
            drupal.put(STRINGS[78], c.getScannerSettings().get(STRINGS[6]));
            drupal.put(STRINGS[79], c.getScannerSettings().get(STRINGS[56]));
            drupal.put(STRINGS[93], c.getScannerSettings().get(STRINGS[50]));
            drupal.put(STRINGS[70], c.getScannerSettings().get(STRINGS[76]));
            drupal.put(STRINGS[45], c.getSettings().getOrDefault(STRINGS[71], STRINGS[54]));
            responseObject.put(STRINGS[36], drupal);
            responseObject.put(STRINGS[72], true);
        } else {
            responseObject.put(STRINGS[89], false);
            responseObject.put(STRINGS[66], 40010);
            responseObject.put(STRINGS[47], STRINGS[37]);
        }
        return Response.status(Response.Status.OK).entity(responseObject.toString()).build();
    }

    @POST
    @Path("/get-nodes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getNodes(DrupalItem keyword) throws DalteRiaException {
        JSONObject responseObject = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();

        int colId = keyword.getCollectionId();
        String contentType = keyword.getContentType();
        int pageNumber = keyword.getOffset();
        int nodePerPage = 10; // Number of nodes per page

        if (manager.isCollectionExist(colId)) {
            JSONObject keys = getDrupalProperties(colId);
            String userName = keys.getString(STRINGS[8]);
            String p = keys.getString(STRINGS[94]);
            String password = "";
            try {
                password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(p, STRINGS[64]);
            } catch (Exception e) {
                password = "";
            }
            String drupal_url = trimValue(keys.getString(STRINGS[5]));
            String credentials = userName + "" + password;
            String base64Credentials = Base64.getEncoder().encodeToString(credentials.getBytes());
            String basicAuthValue = STRINGS[33] + base64Credentials;

            // Construct the API endpoint with pagination parameters
            String urlToCheck = drupal_url + STRINGS[3] + contentType +  STRINGS[86] + nodePerPage + STRINGS[19] + pageNumber;
            HttpGet httpGet = new HttpGet(urlToCheck);
            httpGet.addHeader(STRINGS[63], basicAuthValue);
            httpGet.addHeader(STRINGS[2], STRINGS[13]);

            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {
                String responseBody = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
                JSONObject jsonResponse = new JSONObject(responseBody);
                JSONArray dataArray = jsonResponse.optJSONArray(STRINGS[14]);
                JSONArray nodes = new JSONArray();
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject nodeObject = dataArray.getJSONObject(i);
                        JSONObject nodeItem = nodeObject.optJSONObject(STRINGS[12]);
                        if (nodeItem == null) {
                            continue;
                        }
                        JSONObject nodeResult = new JSONObject();
                        nodeResult.put(STRINGS[39], nodeItem.optLong(STRINGS[22], 0));
                        nodeResult.put(STRINGS[27], nodeItem.optString(STRINGS[83], ""));
                        nodeResult.put(STRINGS[73], nodeItem.optString(STRINGS[34], ""));
                        nodes.put(nodeResult);
                    }
                }
                JSONObject links = jsonResponse.optJSONObject(STRINGS[23]);
                boolean hasNextPage = false;
                if (links != null) {
                    JSONObject next = links.optJSONObject(STRINGS[95]);
                    hasNextPage = (next != null) || !links.optString(STRINGS[90], "").isEmpty();
                }

                int totalProcessedNodes = pageNumber + nodePerPage;
                responseObject.put(STRINGS[91], nodes);
                responseObject.put(STRINGS[89], true);
                responseObject.put(STRINGS[42], hasNextPage);
                if (hasNextPage) {
                    responseObject.put(STRINGS[77], totalProcessedNodes);
                }
            } catch (IOException e) {
                throw new DalteRiaException(STRINGS[67]);
            }
        } else {
            throw new DalteRiaException(STRINGS[28]);
        }
        return Response.status(Response.Status.OK).entity(responseObject.toString()).build();
    }


    @PUT
    @Path("/update-path/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateDrupalPath(UpdatePathItem item) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager manager = CollectionManager.getInstance();
        int colId = item.getId();
        boolean collectionExist = manager.isCollectionExist(colId);
        String CollectionName = ConfigFile.getCollectionName(colId);

        if (item.getDrupal() != null  && item.getDrupal().getContentTypes() != null) {
            DrupalConfig drupal = item.getDrupal();
            List<Map<String, String>> content_types = drupal.getContentTypes();
            int selectedContentCount = content_types.size();

            List<Map<String, String>> modifiedContentTypes = new ArrayList<>();
            for (Map<String, String> contentType : content_types) {
                Map<String, String> modifiedContentType = new LinkedHashMap<>();
                modifiedContentType.put(STRINGS[9], contentType.get(STRINGS[40]));
                modifiedContentType.put(STRINGS[82], contentType.get(STRINGS[58]));
                modifiedContentTypes.add(modifiedContentType);
            }
            JSONObject responseJson = new JSONObject();
            responseJson.put(STRINGS[69], selectedContentCount);
            responseJson.put(STRINGS[62], modifiedContentTypes);
            String json = responseJson.toString();

            if (collectionExist) {
                String filename = STRINGS[1] + new DecimalFormat(STRINGS[88]).format(item.getId()) + "" + CollectionName + STRINGS[0];
                File file = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[68]);

                try {
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File dest = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[53] + File.separatorChar + filename);
                    String[] rootUrls = (CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + STRINGS[53] + File.separatorChar + filename).split("");
                    if (!dest.exists()) {
                        dest.createNewFile();
                    }

                    try (FileWriter fileWriter = new FileWriter(dest.getAbsoluteFile()); BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                        bufferedWriter.write(json);
                    }

                    CollectionConfig collectionSettings = new CollectionConfig();
                    item.setRootUrls(rootUrls);
                    collectionSettings.rootUrls(item);
                    collectionSettings.filters(item);
                    commonResponse.setStatusCode(200);
                    commonResponse.setMessage(STRINGS[21]);
                    commonResponse.setSuccess(true);
                    return Response.status(Response.Status.OK).entity(commonResponse).build();
                } catch (Exception e) {
                    throw new DalteRiaException(STRINGS[31]);
                }
            } else {
                commonResponse.setStatusCode(40010);
                commonResponse.setMessage(STRINGS[85]);
                commonResponse.setSuccess(false);
                return Response.status(Response.Status.OK).entity(commonResponse).build();
            }
        } else {
            throw new DalteRiaException(STRINGS[87]);
        }
    }


    @GET
    @Path("/content-types/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getDrupalPath(@org.jboss.resteasy.annotations.jaxrs.PathParam("colId") int colId) throws DalteRiaException {

        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject settings = new JSONObject();

        try {
            if (collectionManager.isCollectionExist(colId)) {
                Collection c = collectionManager.getCollection(colId);
                String pathName = String.valueOf(c.getRootURLs());
                pathName = pathName.replaceAll(STRINGS[74], "").replaceAll(STRINGS[20], "");
                byte[] mapData = Files.readAllBytes(Paths.get(pathName));
                String json = new String(mapData, StandardCharsets.UTF_8);
                settings = new JSONObject(json);
            } else {
                settings.put(STRINGS[35], 40010);
                settings.put(STRINGS[81], STRINGS[24]);
                settings.put(STRINGS[89], false);
            }
        } catch (Exception e) {
            throw new DalteRiaException(STRINGS[25]);
        }
        return Response.status(Response.Status.OK).entity(settings.toString()).build();
    }


    public JSONObject getDrupalProperties(int colId) {
        JSONObject drupal = new JSONObject();
        Properties properties = ConfigFile.getDrupalSettings(colId);
        drupal.put(STRINGS[8], properties.getProperty(STRINGS[8], ""));
        drupal.put(STRINGS[94], properties.getProperty(STRINGS[94], ""));
        drupal.put(STRINGS[5], properties.getProperty(STRINGS[5], ""));
        return drupal;
    }

    static {
        // Build the string table from two length-prefixed encoded blocks
        String[] decoded = new String[96];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0005';
        int key = 84;
        boolean firstBlock = true;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < dataLength) {
                partLength = data.charAt(position);
            } else if (firstBlock) {
                firstBlock = false;
                data = "";
                dataLength = "".length();
                partLength = '\b';
                key = 1;
                position = -1;
            } else {
                break;
            }
        }
        STRINGS = decoded;
        acceptHeader = STRINGS[10];
    }

}
