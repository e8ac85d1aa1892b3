package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/dynamicauto")
public class DynamicAutoServices {
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[77];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        segments:
        while (true) {
            int key = 93;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int segment = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 33;
                            break;
                        case 1:
                            mask = 101;
                            break;
                        case 2:
                            mask = 85;
                            break;
                        case 3:
                            mask = 117;
                            break;
                        case 4:
                            mask = 34;
                            break;
                        case 5:
                            mask = 127;
                            break;
                        default:
                            mask = 47;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (segment) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        STRINGS = decoded;
                        break segments;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue segments;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0005';
                        position = -1;
                        break;
                }
                key = 77;
                position++;
                chunk = data.substring(position, position + chunkLength);
                segment = 0;
            }
        }
    }

    /**
     * Configure the parameters (root_url,allowed_root_urls,disallowed_root_urls)
     * by Id
     *
     * @param updatePathItem
     * @return Response
     */
    @PUT
    @Path("/update-path")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateHttpColPath(UpdatePathItem updatePathItem) throws DalteRiaException {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        CommonResponse status = new CommonResponse();
        boolean flag = manager.isCollectionExist(updatePathItem.getId());
        if (decodeKeys == null && flag) {
            CollectionConfig collConfig = new CollectionConfig();
            if (updatePathItem.getRootUrls() != null) {
                collConfig.rootUrls(updatePathItem);
                collConfig.filters(updatePathItem);
                status.setStatusCode(200);
                status.setMessage(STRINGS[12]);
                status.setSuccess(true);
            } else {
                throw new DalteRiaException(STRINGS[35]);
            }
        } else {
            if (decodeKeys == null) {
                status.setStatusCode(40010);
                status.setMessage(STRINGS[8]);
            }
            status.setSuccess(false);
        }
        final Response build = Response.status(Response.Status.OK).entity(status).build();
        return build;
    }

    /**
     * Configure the parameter settings (store images,max age,max doc
     * size)
     * by Id
     *
     * @param collectionSettingItem, HttpRequest
     * @return Response
     * @throws Exception
     */
    @PUT
    @Path("/update-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response setting(CollectionSettingItem collectionSettingItem,
            @Context HttpRequest request) throws Exception {
        CollectionManager manager = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        int id = collectionSettingItem.getId();
        boolean flag = manager.isCollectionExist(id);
        // CommonResponse response to set the status code, message and respond
        CommonResponse status = new CommonResponse();
        if (decodeKeys == null && flag) {
            Collection collection = manager.getCollection(id);
            CollectionConfig collConfig = new CollectionConfig();
            if (!collection.getRootURLs().isEmpty()) {
                collConfig.settings(collectionSettingItem, request);
                // Creating new properties and set all the parameters to update in collection
                Properties prop = new Properties();
                CollectionHtmlSettings collectionHtmlSettings = collectionSettingItem.getCollectionHTMLSettings();
                String lastModified = collectionSettingItem.getLastModified();
                if (lastModified == null || lastModified.trim().equals("")) {
                    lastModified = STRINGS[50];
                }
                prop.put(STRINGS[58], lastModified);
                prop.put(STRINGS[38],
                        String.valueOf(collectionHtmlSettings.getMaxDocAge()));
                prop.put(STRINGS[71], String.valueOf(collectionHtmlSettings.getMaxDocSize()));
                prop.put(STRINGS[9],
                        String.valueOf(collectionHtmlSettings.getSpiderMaxDepth()));
                Object spiderDelay = String.valueOf(collectionHtmlSettings.getSpiderDelay());
                if (spiderDelay == null && spiderDelay.equals("")) {
                    spiderDelay = collection.getScannerSettings().getOrDefault(STRINGS[10], "");
                }
                prop.put(STRINGS[75], String.valueOf(spiderDelay));
                Object objReferer = collectionHtmlSettings.getReferer();
                if (objReferer == null) {
                    objReferer = "";
                }
                prop.put(STRINGS[61], objReferer);
                Boolean autoRelevance = collectionHtmlSettings.isAutoRelevance();
                boolean relevance = String.valueOf(autoRelevance)
                        .equalsIgnoreCase(collection.getScannerSettings().getProperty(
                                STRINGS[17], STRINGS[67]));
                if (!relevance) {
                    RestUIUtils.logParameterSetting(request, STRINGS[3],
                            collection.getScannerSettings().getProperty(
                                    STRINGS[51], STRINGS[27]),
                            String.valueOf(autoRelevance), collection);
                }
                prop.put(STRINGS[51], String.valueOf(autoRelevance));
                Boolean generateLLMTitle = collectionHtmlSettings.isGenerateLLMTitle();
                boolean title = String.valueOf(generateLLMTitle).equalsIgnoreCase(
                        collection.getScannerSettings().getProperty(STRINGS[47], STRINGS[27]));
                if (!title) {
                    RestUIUtils.logParameterSetting(request, STRINGS[30],
                            collection.getScannerSettings().getProperty(
                                    STRINGS[66], STRINGS[27]),
                            String.valueOf(generateLLMTitle), collection);
                }
                prop.put(STRINGS[66], String.valueOf(generateLLMTitle));
                Boolean generateLLMDescription = collectionHtmlSettings.isGenerateLLMDescription();
                boolean description = String.valueOf(generateLLMDescription)
                        .equalsIgnoreCase(collection.getScannerSettings()
                                .getProperty(STRINGS[16], STRINGS[27]));
                if (!description) {
                    RestUIUtils.logParameterSetting(request, STRINGS[43],
                            collection.getScannerSettings()
                                    .getProperty(STRINGS[45], STRINGS[27]),
                            String.valueOf(generateLLMDescription), collection);
                }
                prop.put(STRINGS[45], String.valueOf(generateLLMDescription));
                Boolean generateLLMTopics = collectionHtmlSettings.isGenerateLLMTopics();
                boolean topic = String.valueOf(generateLLMTopics).equalsIgnoreCase(
                        collection.getScannerSettings().getProperty(STRINGS[24], STRINGS[27]));
                if (!topic) {
                    RestUIUtils.logParameterSetting(request, STRINGS[19],
                            collection.getScannerSettings().getProperty(
                                    STRINGS[40], STRINGS[27]),
                            String.valueOf(generateLLMTopics), collection);
                }
                prop.put(STRINGS[40], String.valueOf(generateLLMTopics));
                Boolean generateImageDesc = collectionHtmlSettings.isGenerateImageDescription();
                if (!String.valueOf(generateImageDesc).equalsIgnoreCase(
                        collection.getScannerSettings().getProperty(STRINGS[28], STRINGS[27]))) {
                    RestUIUtils.logParameterSetting(request, STRINGS[55],
                            collection.getScannerSettings().getProperty(STRINGS[22], STRINGS[27]),
                            String.valueOf(generateImageDesc), collection);
                }
                prop.put(STRINGS[22], String.valueOf(generateImageDesc));
                prop.put(STRINGS[25], String.valueOf(collectionHtmlSettings.isOcr()));

                // Allowed formats are only stored when image description is enabled
                List allowedFormatList = collectionHtmlSettings.getAllowedFormats();
                String allowedFormats;
                if (Boolean.TRUE.equals(generateImageDesc)) {
                    if (allowedFormatList != null && !allowedFormatList.isEmpty()) {
                        allowedFormats = String.join("", allowedFormatList);
                    } else {
                        allowedFormats = STRINGS[62];
                    }
                    prop.put(STRINGS[4], allowedFormats);
                }

                Boolean storeImagesValue = collectionHtmlSettings.isStoreImages();
                boolean storeImages = String.valueOf(storeImagesValue).equalsIgnoreCase(
                        collection.getScannerSettings().getProperty(STRINGS[36], STRINGS[27]));
                if (!storeImages) {
                    RestUIUtils.logParameterSetting(request, STRINGS[54],
                            collection.getScannerSettings().getProperty(STRINGS[31], STRINGS[27]),
                            String.valueOf(storeImagesValue), collection);
                }
                prop.put(STRINGS[31], String.valueOf(storeImagesValue));
                String userAgent = collectionHtmlSettings.getUserAgent();
                if (userAgent == null) {
                    userAgent = STRINGS[39];
                }
                prop.put(STRINGS[11], userAgent);
                Boolean ignoreRobots = collectionHtmlSettings.getIgnoreRobots();
                prop.put(STRINGS[1], String.valueOf(ignoreRobots));
                Boolean ignoreCanonical = collectionHtmlSettings.getIgnoreCanonical();
                prop.put(STRINGS[41], String.valueOf(ignoreCanonical));
                Boolean followSitemaps = collectionHtmlSettings.getFollowSitemaps();
                prop.put(STRINGS[0], String.valueOf(followSitemaps));
                Boolean followRedirects = collectionHtmlSettings.getFollowRedirects();
                prop.put(STRINGS[6], String.valueOf(followRedirects));
                UserPasswordCredentials basicAuth = collectionSettingItem.getBasicAuth();
                String authUsername = basicAuth.getUsername();
                if (authUsername == null) {
                    authUsername = "";
                }
                prop.put(STRINGS[37], authUsername);
                String authPassword = basicAuth.getPassword();
                if (authPassword == null) {
                    authPassword = "";
                }
                String authConfirmPass = basicAuth.getConfirmPass();
                if (authConfirmPass == null) {
                    authConfirmPass = "";
                }
                if (authPassword.trim().
                        equals(authConfirmPass.trim())) {
                    if (!authPassword.isEmpty()) {
                        prop.put(STRINGS[73],
                                manager.getAESAlgorithm().encrypt2(authPassword, STRINGS[64]));
                    } else {
                        prop.put(STRINGS[63], "");
                    }
                } else {
                    status.setStatusCode(40026);
                    status.setMessage(STRINGS[56]);
                    status.setSuccess(false);
                    return Response.status(Response.Status.OK).entity(status).build();
                }
                ServerCredentialsItem proxy = collectionSettingItem.getProxy();
                String proxyUrl = proxy.getServerURL();
                if (proxyUrl == null) {
                    proxyUrl = "";
                }
                prop.put(STRINGS[49], proxyUrl);
                String proxyUsername = proxy.getUsername();
                if (proxyUsername == null) {
                    proxyUsername = "";
                }
                prop.put(STRINGS[48], proxyUsername);
                String proxyPassword = proxy.getPassword();
                if (proxyPassword == null) {
                    proxyPassword = "";
                }
                String confirmPass = proxy.getConfirmPass();
                if (confirmPass == null) {
                    confirmPass = "";
                }
                if (proxyPassword.trim().equals(confirmPass.trim())) {
                    if (!proxyPassword.trim().isEmpty()) {
                        prop.put(STRINGS[34], manager.getAESAlgorithm().encrypt2(proxyPassword, STRINGS[14]));
                    } else {
                        prop.put(STRINGS[20], "");
                    }
                } else {
                    status.setStatusCode(40043);
                    status.setMessage(STRINGS[70]);
                    status.setSuccess(false);
                    return Response.status(Response.Status.OK).entity(status).build();
                }
                WebFormConfig formAuth = collectionSettingItem.getFormAuth();
                if (collectionSettingItem.getFormAuth() != null) {
                    String formAction = formAuth.getFormURL();
                    if (formAction == null) {
                        formAction = "";
                    }
                    prop.put(STRINGS[15], formAction);
                    // Set form auth names and values and store them in the collection properties
                    List<FormItem> formItems = formAuth.getFormItems() != null ? formAuth.getFormItems() : new ArrayList<>();
                    int count = 1;
                    for (FormItem formItem : formItems) {
                        if (formItem.getName() != null && !formItem.getName().isEmpty()) {
                            prop.put(STRINGS[76] + count, formItem.getName());
                        } else {
                            prop.put(STRINGS[32] + count, "");
                        }

                        if (formItem.getValue() != null && !formItem.getValue().isEmpty()) {

                            if (count == 2) {
                                prop.put(STRINGS[68] + count,
                                        manager.getAESAlgorithm().encrypt2(formItem.getValue(), STRINGS[14]));
                            } else {
                                prop.put(STRINGS[42] + count, formItem.getValue());
                            }
                        } else {
                            prop.put(STRINGS[42] + count, "");
                        }
                        count += 1;
                    }
                    if (count <= 4) {
                        for (int i = count; i <= 4; i++) {
                            prop.put(STRINGS[32] + i, "");
                            prop.put(STRINGS[42] + i, "");
                        }
                    }
                } else {
                    prop.put(STRINGS[74], "");
                    prop.put(STRINGS[72], "");
                    for (int i = 1; i <= 3; i++) {
                        prop.put(STRINGS[32] + i, "");
                        prop.put(STRINGS[42] + i, "");
                    }
                }
                String authAction = formAuth != null ? formAuth.getFormAction() : null;
                if (authAction == null) {
                    authAction = STRINGS[53];
                }
                prop.put(STRINGS[59], authAction);
                manager.updateScannerSettings(Integer.parseInt(String.valueOf(id)), prop);
                // Save the config file
                manager.updateConfigFile(id);
                status.setStatusCode(200);
                status.setMessage(STRINGS[29]);
                status.setSuccess(true);
            } else {
                status.setStatusCode(40027);
                status.setMessage(STRINGS[23]);
                status.setSuccess(false);
            }
        } else {
            if (decodeKeys == null) {
                status.setStatusCode(40010);
                status.setMessage(STRINGS[8]);
            }
            status.setSuccess(false);
        }
        final Response build = Response.status(Response.Status.OK).entity(status).build();
        return build;
    }

    /**
     * Get the updated path details for configuration checking
     * for root url, allow root urls, disallow root urls and format properties
     *
     * @param collId
     * @return Response
     */
    @GET
    @Path("/path/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getPath(@PathParam("colId") int collId) {
        Response.ResponseBuilder entity;
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        boolean flag = manager.isCollectionExist(collId);
        JSONObject pathObject = new JSONObject();
        if (decodeKeys == null) {
            if (flag) {
                Collection collection = manager.getCollection(collId);
                //Get the data from collection and set to json object
                pathObject.put(STRINGS[18], collection.getRootURLs());
                pathObject.put(STRINGS[60], collection.getAllowRootFilters());
                pathObject.put(STRINGS[13], collection.getDisallowRootFilters());
                pathObject.put(STRINGS[2], collection.getFormatProperties());
                pathObject.put(STRINGS[44], true);
                entity = Response.status(Response.Status.OK).entity(pathObject.toString());
                return entity.build();
            }
            pathObject.put(STRINGS[65], 40010);
            pathObject.put(STRINGS[21], STRINGS[69]);
        }
        pathObject.put(STRINGS[33], false);
        entity = Response.status(Response.Status.OK).entity(pathObject.toString());
        return entity.build();
    }

    /**
     * Get all the settings details using collection id
     * such as settings, scanner settings and properties
     *
     * @param colId
     * @return Response
     */
    @GET
    @Path("/settings/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getSettings(@PathParam("colId") int colId) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        boolean flag = manager.isCollectionExist(colId);
        Response.ResponseBuilder entity;
        JSONObject collectionSettingObject = new JSONObject();
        if (decodeKeys == null) {
            if (flag) {
                Collection collection = manager.getCollection(colId);
                //Form the settings object and add it to json object
                collectionSettingObject.put(STRINGS[5], collection.getSettings());
                //Form the scanner setting object and add it to json object
                collectionSettingObject.put(STRINGS[46], collection.getScannerSettings());
                //Form the collection properties object and add it to json object
                collectionSettingObject.put(STRINGS[57], collection.getProperties(STRINGS[26]));
                collectionSettingObject.put(STRINGS[33], true);
                entity = Response.status(Response.Status.OK).entity(collectionSettingObject.toString());
                return entity.build();
            }
            collectionSettingObject.put(STRINGS[7], 40010);
            collectionSettingObject.put(STRINGS[52], STRINGS[8]);
        }
        collectionSettingObject.put(STRINGS[33], false);
        entity = Response.status(Response.Status.OK).entity(collectionSettingObject.toString());
        return entity.build();
    }
}
