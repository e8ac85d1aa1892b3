package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Path("/v1/collection/azure-devops")
public class AzureDevOpsServices {

    private final SBLogger logger = LogManager.getLogger(strings[88]);
    private static final String successKey;
    private static final String statusCodeKey;
    private static final String messageKey;
    private static final String errorMessage;
    private static final String maxDocAgeKey;
    private static final String maxDocSizeKey;
    /**
     * Azure configuration
     */
    private Map<String, Object> config = null;

    public Map<String, Object> getConfig() {
        String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[69];
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            this.config = yaml.load(fileInputStream);
        } catch (FileNotFoundException e) {
            this.logger.errorWithClassInfo("", e, false, AzureDevOpsServices.class);
        }
        return config;
    }

    public AzureDevOpsServices() {
        this.config = getConfig();
    }

    public String getEndpoint() {
        return config.getOrDefault(strings[90], strings[76]).toString();
    }

    public String getApiVersion() {
        return config.getOrDefault(strings[59], strings[34]).toString();
    }

    /**
     * Method to store the configuration for azure devops collection.
     *
     * @param collectionSettingItem UpdatePathItem
     * @param request               HttpRequest
     * @return Response
     */
    @PUT
    @Path("/update-devops-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response devopSettings(UpdatePathItem collectionSettingItem, @Context HttpRequest request) {
        CommonResponse commonResponse = new CommonResponse();
        String endpoint = getEndpoint();
        CollectionManager collectionManager = CollectionManager.getInstance();
        Properties properties = new Properties();
        boolean idExistCheck = collectionManager.isCollectionExist(collectionSettingItem.getId());

        if (idExistCheck) {
            AzureDevOpsCredentials azureDevOpsCredentials = collectionSettingItem.getAzureDevOpsItem();
            Collection collection = collectionManager.getCollection(collectionSettingItem.getId());

            boolean powerbiOrganisationFlag = azureDevOpsCredentials.getOrganisation().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[75], "").toString());
            if (!powerbiOrganisationFlag) {
                RestUIUtils.logParameterSetting(request, strings[61], collection.getScannerSettings().getOrDefault(strings[75], "").toString(), azureDevOpsCredentials.getOrganisation(), collection);
            }
            boolean powerbiProjectFlag = azureDevOpsCredentials.getProject().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[13], "").toString());
            if (!powerbiProjectFlag) {
                RestUIUtils.logParameterSetting(request, strings[87], collection.getScannerSettings().getOrDefault(strings[13], "").toString(), azureDevOpsCredentials.getProject(), collection);
            }
            boolean powerbiScopeFlag = azureDevOpsCredentials.getScope().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[29], "").toString());
            if (!powerbiScopeFlag) {
                RestUIUtils.logParameterSetting(request, strings[49], collection.getScannerSettings().getOrDefault(strings[29], "").toString(), azureDevOpsCredentials.getScope(), collection);
            }
            try {
                if (!azureDevOpsCredentials.getPat().isEmpty()) {
                    AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                    String val = aesAlgorithm2.encrypt2(azureDevOpsCredentials.getPat(), strings[31]);
                    properties.put(strings[7], val);
                } else {
                    properties.put(strings[7], "");
                }
            } catch (Exception e) {
                properties.put(strings[7], "");
            }
            properties.put(strings[75], azureDevOpsCredentials.getOrganisation());
            properties.put(strings[13], azureDevOpsCredentials.getProject());
            properties.put(strings[29], azureDevOpsCredentials.getScope());
            properties.put(maxDocAgeKey, collection.getScannerSettings().getOrDefault(maxDocAgeKey, ""));
            properties.put(maxDocSizeKey, collection.getScannerSettings().getOrDefault(maxDocSizeKey, ""));
            properties.put(strings[47], collection.getScannerSettings().getProperty(strings[47], strings[65]));
            properties.put(strings[50], collection.getScannerSettings().getProperty(strings[50], strings[65]));
            properties.put(strings[71], collection.getScannerSettings().getProperty(strings[71], strings[65]));
            properties.put(strings[56], collection.getScannerSettings().getProperty(strings[56], strings[65]));
            String imageOcrFlag = collection.getScannerSettings().getProperty(strings[8], strings[65]);
            properties.put(strings[8], collection.getScannerSettings().getProperty(strings[8], strings[65]));
            properties.put(strings[57], collection.getScannerSettings().getProperty(strings[8], strings[65]));
            if (imageOcrFlag.equalsIgnoreCase(strings[58]))
                properties.put(strings[57], collection.getScannerSettings().getOrDefault(strings[57], strings[74]));
            else
                properties.put(strings[57], strings[74]);
            String url = String.format(endpoint + strings[78],
                    azureDevOpsCredentials.getOrganisation(),
                    azureDevOpsCredentials.getProject(),
                    azureDevOpsCredentials.getScope()
            );
            collectionSettingItem.setRootUrls(new String[]{url});
            CollectionConfig collectionConfig = new CollectionConfig();
            collectionConfig.filters(collectionSettingItem);
            collectionConfig.rootUrls(collectionSettingItem);
            collectionManager.updateScannerSettings(collectionSettingItem.getId(), properties);
            collectionManager.updateConfigFile(collectionSettingItem.getId());
            commonResponse.setStatusCode(200);
            commonResponse.setMessage(strings[67]);
            commonResponse.setSuccess(true);
        } else {
            commonResponse.setStatusCode(40010);
            commonResponse.setMessage(errorMessage);
            commonResponse.setSuccess(false);

        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Method to get the configuration details for azure devops collection based on collection id
     *
     * @param colId Integer
     * @returns Response
     */
    @GET
    @Path("/devops-settings/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "CONTENT_MANAGER"})
    public Response getAzureDevOpsSettings(@PathParam(value = "colId") int colId) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        JSONObject jsonObject = new JSONObject();
        JSONObject scannerSettings = new JSONObject();
        boolean idExistCheck = collectionManager.isCollectionExist(colId);
        if (idExistCheck) {
            AzureDevOpsCredentials azureDevOpsCredentials = getDevOpsSettings(colId);
            String orgUrl = azureDevOpsCredentials.getOrganisation();
            String project = azureDevOpsCredentials.getProject();
            String scope = azureDevOpsCredentials.getScope();
            String pat = azureDevOpsCredentials.getPat();
            scannerSettings.put(strings[75], orgUrl);
            scannerSettings.put(strings[13], project);
            scannerSettings.put(strings[29], scope);
            scannerSettings.put(strings[7], pat);
            jsonObject.put(strings[45], scannerSettings);
            Collection collection = collectionManager.getCollection(colId);
            jsonObject.put(strings[80], collection.getAllowRootFilters());
            jsonObject.put(strings[53], collection.getDisallowRootFilters());
            jsonObject.put(strings[9], collection.getFormatProperties());
            jsonObject.put(successKey, true);
        } else {
            jsonObject.put(statusCodeKey, 40010);
            jsonObject.put(messageKey, errorMessage);
            jsonObject.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    /**
     * Method to get the connection details and test the connection
     *
     * @param colId Integer
     * @returns Response
     */
    @GET
    @Path("/test/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@org.jboss.resteasy.annotations.jaxrs.PathParam(value = "colId") int colId) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager collectionManager = CollectionManager.getInstance();
        String endpoint = getEndpoint();
        String apiVersion = getApiVersion();
        boolean idExistCheck = collectionManager.isCollectionExist(colId);
        try {

            if (idExistCheck) {
                AzureDevOpsCredentials azureDevOpsCredentials = getDevOpsSettings(colId);
                String pat = azureDevOpsCredentials.getPat();
                try {
                    AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                    pat = aesAlgorithm2.decrypt2(pat, strings[60]);
                } catch (Exception ignore) {
                    pat = "";
                }
                String org = azureDevOpsCredentials.getOrganisation();
                org = org.replace(" ", strings[0]);
                SSLContext sslContext = SSLContext.getDefault();
                String apiUrl = endpoint + org + strings[46] + apiVersion;
                URL url = new URL(apiUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setRequestMethod(strings[33]);

                String personalAccessToken = pat;
                String authString = "" + personalAccessToken;
                String encodedAuthString = Base64.getEncoder().encodeToString(authString.getBytes());

                connection.setRequestProperty(strings[62], strings[38] + encodedAuthString);

                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                    reader.close();
                    commonResponse.setStatusCode(200);
                    commonResponse.setMessage(strings[27]);
                    commonResponse.setSuccess(true);
                } else {
                    logger.error(strings[1] + connection.getResponseMessage());
                    commonResponse.setStatusCode(400);
                    commonResponse.setMessage(strings[66] + connection.getResponseMessage());
                    commonResponse.setSuccess(false);
                }
            } else {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(strings[17]);
                commonResponse.setSuccess(false);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Method to store the configuration setting for azure devops collection
     *
     * @param collectionSettingItem CollectionSettingItem
     * @param request               HttpRequest
     * @returns Response
     */
    @PUT
    @Path("/update-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest request) {
        CommonResponse commonResponse = new CommonResponse();
        Properties properties = new Properties();
        CollectionManager collectionManager = CollectionManager.getInstance();
        int colId = collectionSettingItem.getId();
        boolean idExistCheck = collectionManager.isCollectionExist(colId);
        if (idExistCheck) {
            AzureDevOpsCredentials azureDevOpsCredentials = getDevOpsSettings(colId);
            String orgUrl = azureDevOpsCredentials.getOrganisation();
            properties.put(strings[70], orgUrl);
            String project = azureDevOpsCredentials.getProject();
            properties.put(strings[28], project);
            String scope = azureDevOpsCredentials.getScope();
            properties.put(strings[23], scope);
            String pat = azureDevOpsCredentials.getPat();
            properties.put(strings[55], pat);
            Collection collection = collectionManager.getCollection(colId);
            new CollectionConfig().settings(collectionSettingItem, request);
            CollectionHtmlSettings collectionHTMLSettings = collectionSettingItem.getCollectionHTMLSettings();
            boolean maxDocAgeFlag = String.valueOf(collectionHTMLSettings.getMaxDocAge()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[64], "").toString());
            if (!maxDocAgeFlag)
                RestUIUtils.logParameterSetting(request, strings[63], collection.getScannerSettings().getOrDefault(strings[79], "").toString(), String.valueOf(collectionHTMLSettings.getMaxDocAge()), collection);
            properties.put(maxDocAgeKey, String.valueOf(collectionHTMLSettings.getMaxDocAge()));
            boolean maxDocSizeFlag = String.valueOf(collectionHTMLSettings.getMaxDocSize()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[32], "").toString());
            if (!maxDocSizeFlag)
                RestUIUtils.logParameterSetting(request, strings[54], collection.getScannerSettings().getOrDefault(strings[16], "").toString(), String.valueOf(collectionHTMLSettings.getMaxDocSize()), collection);
            properties.put(maxDocSizeKey, String.valueOf(collectionHTMLSettings.getMaxDocSize()));
            boolean autoRelevanceFlag = String.valueOf(collectionHTMLSettings.isAutoRelevance()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[47], strings[65]));
            if (!autoRelevanceFlag)
                RestUIUtils.logParameterSetting(request, strings[21], collection.getScannerSettings().getProperty(strings[47], strings[65]), String.valueOf(collectionHTMLSettings.isAutoRelevance()), collection);
            properties.put(strings[47], String.valueOf(collectionHTMLSettings.isAutoRelevance()));
            boolean generateLLMTitleFlag = String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[50], strings[65]));
            if (!generateLLMTitleFlag)
                RestUIUtils.logParameterSetting(request, strings[83], collection.getScannerSettings().getProperty(strings[50], strings[65]), String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()), collection);
            properties.put(strings[50], String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()));
            boolean generateLLMDescriptionFlag = String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[71], strings[65]));
            if (!generateLLMDescriptionFlag)
                RestUIUtils.logParameterSetting(request, strings[81], collection.getScannerSettings().getProperty(strings[71], strings[65]), String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()), collection);
            properties.put(strings[71], String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()));
            boolean generateLLMTopicFlag = String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[56], strings[65]));
            if (!generateLLMTopicFlag)
                RestUIUtils.logParameterSetting(request, strings[48], collection.getScannerSettings().getProperty(strings[56], strings[65]), String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()), collection);
            properties.put(strings[56], String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()));
            boolean imageOcrFlag = String.valueOf(collectionHTMLSettings.isGenerateImageDescription()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[6], strings[65]));
            if (!imageOcrFlag)
                RestUIUtils.logParameterSetting(request, strings[42], collection.getScannerSettings().getProperty(strings[8], strings[65]), String.valueOf(collectionHTMLSettings.isGenerateImageDescription()), collection);
            properties.put(strings[8], String.valueOf(collectionHTMLSettings.isGenerateImageDescription()));
            properties.put(strings[15], String.valueOf(collectionHTMLSettings.isOcr()));
            List<String> allowedFormats = collectionHTMLSettings.getAllowedFormats();
            if (Boolean.TRUE.equals(collectionHTMLSettings.isGenerateImageDescription())) {
                String val = allowedFormats != null && !allowedFormats.isEmpty() ? String.join("", allowedFormats) : strings[39];
                properties.put(strings[25], val);
            }
            boolean storeImageFlag = String.valueOf(collectionHTMLSettings.isStoreImages()).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[37], strings[65]));
            if (!storeImageFlag) {
                RestUIUtils.logParameterSetting(request, strings[20], collection.getScannerSettings().getProperty(strings[85], strings[65]), String.valueOf(collectionHTMLSettings.isStoreImages()), collection);
            }
            properties.put(strings[85], String.valueOf(collectionHTMLSettings.isStoreImages()));
            boolean logCheckForStatus = collectionSettingItem.isLogging();
            if (!String.valueOf(logCheckForStatus).equalsIgnoreCase(collection.getSettings().getOrDefault(strings[5], strings[65]).toString())) {
                RestUIUtils.logParameterSetting(request, strings[4], collection.getSettings().getOrDefault(strings[5], strings[65]).toString(), String.valueOf(logCheckForStatus), collection);
            }
            Properties collProperties = new Properties();
            collProperties.setProperty(strings[5], String.valueOf(logCheckForStatus));
            collectionManager.updateCollectionSettings(colId, collProperties);
            collectionManager.updateScannerSettings(colId, properties);
            collectionManager.updateConfigFile(colId);
            commonResponse.setStatusCode(200);
            commonResponse.setMessage(strings[51]);
            commonResponse.setSuccess(true);
        } else {
            commonResponse.setStatusCode(40010);
            commonResponse.setMessage(errorMessage);
            commonResponse.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Method to get the configuration setting details for azure devops collection
     *
     * @param colId Integer
     * @returns Response
     */
    @GET
    @Path("/settings/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getSettings(@PathParam(value = "colId") int colId) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean idExistCheck = collectionManager.isCollectionExist(colId);
        JSONObject jsonObject = new JSONObject();
        if (idExistCheck) {
            Collection collection = collectionManager.getCollection(colId);
            jsonObject.put(strings[92], collection.getSettings());
            jsonObject.put(strings[30], collection.getScannerSettings());
            jsonObject.put(strings[93], collection.getProperties(strings[52]));
            jsonObject.put(strings[3], collection.getScannerSettings().get(strings[47]));
            jsonObject.put(strings[84], collection.getScannerSettings().get(strings[71]));
            jsonObject.put(strings[44], collection.getScannerSettings().get(strings[50]));
            jsonObject.put(strings[89], collection.getScannerSettings().get(strings[56]));
            jsonObject.put(strings[19], collection.getSettings().getOrDefault(strings[5], strings[10]));
            jsonObject.put(strings[35], true);
        } else {
            jsonObject.put(strings[68], 40010);
            jsonObject.put(strings[24], errorMessage);
            jsonObject.put(successKey, false);
        }
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    /**
     * Method to get the connection details for azure devops collection
     *
     * @param colId Integer
     * @returns AzureDevOpsCredentials
     */
    public AzureDevOpsCredentials getDevOpsSettings(int colId) {
        AzureDevOpsCredentials azureDevOpsCredentials = new AzureDevOpsCredentials();
        Properties properties = ConfigFile.getDevOpsSettings(colId);
        String orgUrl = properties.getProperty(strings[75]);
        String project = properties.getProperty(strings[13]);
        String scope = properties.getProperty(strings[29]);
        String pat = properties.getProperty(strings[7]);
        azureDevOpsCredentials.setOrganisation(orgUrl);
        azureDevOpsCredentials.setProject(project);
        azureDevOpsCredentials.setScope(scope);
        azureDevOpsCredentials.setPat(pat);
        return azureDevOpsCredentials;
    }

    /**
     * Method to get the items from azure devops collection
     *
     * @param colId Integer
     * @returns Response
     */
    @POST
    @Path("/items/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getItems(@org.jboss.resteasy.annotations.jaxrs.PathParam(value = "colId") int colId) throws DalteRiaException {
        CommonResponse commonResponse = new CommonResponse();
        CollectionManager collectionManager = CollectionManager.getInstance();
        boolean idExistCheck = collectionManager.isCollectionExist(colId);
        try {
            if (idExistCheck) {
                AzureDevOpsCredentials azureDevOpsCredentials = getDevOpsSettings(colId);
                String pat = azureDevOpsCredentials.getPat();
                try {
                    AESAlgorithm2 aesAlgorithm2 = CollectionManager.getInstance().getAESAlgorithm();
                    pat = aesAlgorithm2.decrypt2(pat, strings[31]);
                } catch (Exception ignore) {
                    pat = "";
                }
                String org = azureDevOpsCredentials.getOrganisation();
                String project = azureDevOpsCredentials.getProject();
                String scope = azureDevOpsCredentials.getScope();
                String urlPath = strings[36].formatted(org, project, URLEncoder.encode(scope, strings[11]));
                String auth = strings[26] + Base64.getEncoder().encodeToString(("" + pat).getBytes());
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(new URI(urlPath))
                        .header(strings[72], auth)
                        .GET()
                        .build();
                HttpClient client = HttpClient.newHttpClient();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    String body = response.body();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode root = mapper.readTree(body);
                    JsonNode results = root.get(strings[22]);
                    List<Map<String, Object>> result = new ArrayList<>();
                    if (results != null && results.isArray()) {
                        for (JsonNode item : results) {
                            boolean isFolder = item.path(strings[43]).asBoolean(false);
                            if (!isFolder) {
                                String filePath = item.path(strings[2]).asText();
                                String url = item.path(strings[86]).asText();
                                Map<String, Object> resultMap = new HashMap<>();
                                resultMap.put(strings[18], filePath);
                                resultMap.put(strings[73], url);
                                result.add(resultMap);
                            }
                        }
                        logger.debug(result.toString());
                        commonResponse.setStatusCode(200);
                        commonResponse.setMessage(result.toString());
                        commonResponse.setSuccess(true);
                    } else {
                        logger.info(strings[77]);
                    }
                } else {
                    logger.error(strings[91] + response.statusCode());
                    logger.error(strings[41] + response.body());
                }
            } else {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(errorMessage);
                commonResponse.setSuccess(false);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    private static final String[] strings;

    // Decodes the class's string table: two length-prefixed blocks, each character XORed with a block key and a position mask
    static {
        String[] strs = new String[94];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int pos = -1;
        int key = 25;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 10;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            strs[index++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\b';
            pos = -1;
            key = 21;
            lastBlock = true;
        }
        strings = strs;
        successKey = strs[82];
        statusCodeKey = strs[14];
        messageKey = strs[40];
        errorMessage = strs[12];
        maxDocAgeKey = strs[79];
        maxDocSizeKey = strs[16];
    }
}
