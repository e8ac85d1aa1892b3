package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestImpl;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.productdiscovery.ProductDiscoveryConfig;
import com.dalteria.util.Constants;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * REST services used to configure product discovery settings of collections
 */
@Path("/v1/collection/product-discovery")
public class ProductDiscoveryServices {
    private SBLogger logger = LogManager.getLogger(ProductDiscoveryServices.strings[10]);

    // Constants used across methods
    private static final String notFoundMessage;
    private static final String successKey;
    private static final String enabledKey;
    private static final String folderKey;
    private static final String fieldSeparatorKey;
    private static final String escapeCharKey;
    private static final String quoteCharKey;
    private static final String uniqueIdKey;
    private static final String headerKey;
    private static final String uploadKey;
    private static final String databaseTypeKey;
    private static final String databaseUrlKey;
    private static final String databaseQueryKey;

    private static final String[] strings;

    /**
     * Takes a collection as input and saves its settings together with the
     * image description flag. Returns success message or an error accordingly as JSON
     *
     * @param col     - Collection POJO mapped from JSON
     * @param request - REST Request
     * @return CommonResponse JSON
     */
    @PUT
    @Path("/update-setting")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response setting(CollectionSettingItem col, @Context HttpRequest request) {
        CommonResponse response = new CommonResponse();
        CollectionManager manager = CollectionManager.getInstance();
        if (!manager.isCollectionExist(col.getId())) {
            response.setStatusCode(40010); // collection not found
            response.setMessage(notFoundMessage);
            response.setSuccess(false);
            return Response.ok(response).build();
        }
        int id = col.getId();
        Collection collection = manager.getCollection(id);
        Properties prop = new Properties();
        prop.putAll(collection.getScannerSettings());
        FileCollectionConfig settings = col.getProductDiscovery();
        String generateImageDescriptionValue = String.valueOf(settings.isGenerateImageDescription());

        String oldImageDescriptionValue = collection.getScannerSettings().getOrDefault(strings[54], "").toString();
        if (!generateImageDescriptionValue.equalsIgnoreCase(oldImageDescriptionValue)) {
            RestUIUtils.logParameterSetting(request, strings[36], collection.getScannerSettings().getOrDefault(strings[53], "").toString(), String.valueOf(settings.isGenerateImageDescription()), collection);
        }

        prop.put(strings[53], String.valueOf(settings.isGenerateImageDescription()));
        manager.updateScannerSettings(Integer.parseInt(String.valueOf(id)), prop);
        CollectionConfig config = new CollectionConfig();
        config.settings(col, request);

        response.setStatusCode(200);
        response.setMessage(strings[17]);
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Updates product discovery scanner settings
     *
     * @param col     - Collection POJO mapped from JSON
     * @param request - REST Request
     * @return CommonResponse JSON
     */
    @PUT
    @Path("/update-pd-settings")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateProductDiscoverySettings(CollectionSettingItem col, @Context HttpRequest request) {
        CommonResponse response = new CommonResponse();

        CollectionManager manager = CollectionManager.getInstance();
        if (!manager.isCollectionExist(col.getId())) {
            response.setStatusCode(40010);
            response.setMessage(notFoundMessage);
            response.setSuccess(false);
            return Response.ok(response).build();
        }

        int id = col.getId();
        Collection collection = manager.getCollection(id);
        Properties prop = new Properties();
        FileCollectionConfig settings = col.getProductDiscovery();

        // Save all the settings to properties
        if (settings != null) {
            prop.putAll(collection.getScannerSettings());

            if (!settings.isUpload()) {
                // Log database settings
                String dbType = settings.getDatabaseType();
                String oldDbType = collection.getScannerSettings().getOrDefault(strings[23], "").toString();
                if (!dbType.equalsIgnoreCase(oldDbType)) {
                    RestUIUtils.logParameterSetting(request, strings[55], collection.getScannerSettings().getOrDefault(databaseTypeKey, "").toString(), settings.getDatabaseType(), collection);
                }

                String dbUrl = settings.getDatabaseUrlString();
                if (dbUrl != null && !dbUrl.isEmpty()) {
                    try {
                        String oldDbUrl = collection.getScannerSettings().getOrDefault(strings[78], "").toString();
                        if (!dbUrl.equalsIgnoreCase(oldDbUrl)) {
                            RestUIUtils.logParameterSetting(request, strings[84], collection.getScannerSettings().getOrDefault(databaseUrlKey, "").toString(), settings.getDatabaseUrlString(), collection);
                        }
                        prop.put(databaseUrlKey, settings.getDatabaseUrlString());
                    } catch (Exception e) {
                        prop.put(databaseUrlKey, "");
                    }
                } else {
                    prop.put(databaseUrlKey, "");
                }

                String dbQuery = settings.getDatabaseQuery();
                if (dbQuery != null && !dbQuery.isEmpty()) {
                    try {
                        String oldDbQuery = collection.getScannerSettings().getOrDefault(strings[25], "").toString();
                        if (!dbQuery.equalsIgnoreCase(oldDbQuery)) {
                            RestUIUtils.logParameterSetting(request, strings[35], collection.getScannerSettings().getOrDefault(databaseQueryKey, "").toString(), settings.getDatabaseQuery(), collection);
                        }
                        prop.put(databaseQueryKey, settings.getDatabaseQuery());
                    } catch (Exception e) {
                        prop.put(databaseQueryKey, "");
                    }
                } else {
                    prop.put(databaseQueryKey, "");
                }

            } else {
                // Log file upload settings
                boolean folderMatch = settings.getFolder().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(folderKey, "").toString());
                if (!folderMatch) {
                    RestUIUtils.logParameterSetting(request, strings[21], collection.getScannerSettings().getOrDefault(folderKey, "").toString(), settings.getFolder(), collection);
                }

                boolean separatorMatch = settings.getFieldSeparator().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[40], "").toString());
                if (!separatorMatch) {
                    RestUIUtils.logParameterSetting(request, strings[20], collection.getScannerSettings().getOrDefault(fieldSeparatorKey, "").toString(), settings.getFieldSeparator(), collection);
                }

                boolean escapeMatch = settings.getEscapeChar().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[5], "").toString());
                if (!escapeMatch) {
                    RestUIUtils.logParameterSetting(request, strings[27], collection.getScannerSettings().getOrDefault(escapeCharKey, "").toString(), settings.getEscapeChar(), collection);
                }

                boolean quoteMatch = settings.getQuoteChar().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[64], "").toString());
                if (!quoteMatch) {
                    RestUIUtils.logParameterSetting(request, strings[86], collection.getScannerSettings().getOrDefault(quoteCharKey, "").toString(), settings.getQuoteChar(), collection);
                }

                boolean uniqueIdMatch = settings.getUniqueId().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[34], "").toString());
                if (!uniqueIdMatch) {
                    RestUIUtils.logParameterSetting(request, strings[38], collection.getScannerSettings().getOrDefault(uniqueIdKey, "").toString(), settings.getUniqueId(), collection);
                }

                boolean headerMatch = String.valueOf(settings.isHeader()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[9], "").toString());
                if (!headerMatch) {
                    RestUIUtils.logParameterSetting(request, strings[67], collection.getScannerSettings().getOrDefault(headerKey, "").toString(), String.valueOf(settings.isHeader()), collection);
                }

                boolean uploadMatch = String.valueOf(settings.isUpload()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(uploadKey, "").toString());
                if (!uploadMatch) {
                    RestUIUtils.logParameterSetting(request, strings[24], collection.getScannerSettings().getOrDefault(uploadKey, "").toString(), String.valueOf(settings.isUpload()), collection);
                }
            }

            // Save properties
            if (!settings.isUpload()) {
                prop.put(strings[4], strings[68]);
                prop.put(headerKey, String.valueOf(settings.isHeader()));
                prop.put(databaseTypeKey, settings.getDatabaseType());
                prop.put(databaseQueryKey, settings.getDatabaseQuery());
                prop.put(databaseUrlKey, settings.getDatabaseUrlString());
            } else {
                prop.put(enabledKey, strings[68]);
                prop.put(folderKey, settings.getFolder());
                prop.put(fieldSeparatorKey, settings.getFieldSeparator());
                prop.put(escapeCharKey, settings.getEscapeChar());
                prop.put(quoteCharKey, settings.getQuoteChar());
                prop.put(uniqueIdKey, settings.getUniqueId());
                prop.put(headerKey, String.valueOf(settings.isHeader()));
                prop.put(uploadKey, String.valueOf(settings.isUpload()));
            }

            manager.updateScannerSettings(id, prop);
            manager.updateConfigFile(id);

            // Create the smart suggest index if product discovery is enabled
            if (ProductDiscoveryConfig.getInstance().isEnabled()) {
                try {
                    String indexName = strings[0] + collection.getName();
                    ElasticRestClient restClient = ElasticRestClient.getInstance();
                    if (!restClient.hasIndex(indexName)) {
                        SBLogger log = LogManager.getLogger(strings[76]);
                        log.info(strings[74] + collection.getName() + strings[69] + indexName);
                        SmartSuggestImpl.getInstance().createSmartSuggestIndex(indexName);
                    }
                } catch (Exception e) {
                    LogManager.getLogger(strings[76]).error(strings[41] + e.getMessage(), e);
                }
            }

            response.setStatusCode(200);
            response.setMessage(strings[60]);
            response.setSuccess(true);
        } else {
            response.setStatusCode(40030);
            response.setMessage(strings[11]);
            response.setSuccess(false);
        }

        return Response.ok(response).build();
    }

    /**
     * Returns the fixed list of product discovery source types
     *
     * @return - JSON List of supported types
     */
    @GET
    @Path("/list")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response list() {
        List<String> list = new ArrayList<>();
        list.add(strings[50]);
        list.add(strings[47]);
        list.add(strings[15]);
        list.add(strings[81]);
        list.add(strings[29]);
        list.add(strings[66]);
        list.add(strings[57]);
        list.add(strings[48]);

        return Response.ok(list).build();
    }

    /**
     * This method used to test connection for sql databases manually
     *
     * @param collectionId - collection ID int
     * @return - connection test result
     * @throws DalteRiaException - Any exceptions
     */
    @GET
    @Path("/test/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testConnection(@PathParam("colId") int collectionId) throws DalteRiaException {
        CommonResponse response = new CommonResponse();

        if (CollectionManager.getInstance().isCollectionExist(collectionId)) {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            // Only collections of type 226 support the connection test
            if (collection.getCollectionType() != 226) {
                throw new DalteRiaException(strings[72]);
            }

            // Test the database connection of the collection
            ErrorUtils connection = collection.getDatabaseCollectionManager().testConnectionInPD(collection);
            response.setStatusCode(200);
            response.setMessage(connection.getMsg());
            response.setSuccess(connection.isSuccess());
            return Response.ok(response).build();
        } else {
            throw new DalteRiaException(strings[19]);
        }
    }

    /**
     * Retrieves the current collection settings
     *
     * @param collectionId - collection ID from path param
     * @return settings as JSON
     */
    @GET
    @Path("/settings/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getSettings(@jakarta.ws.rs.PathParam("colId") int collectionId) {
        CollectionManager manager = CollectionManager.getInstance();

        JSONObject object = new JSONObject();

        if (manager.isCollectionExist(collectionId)) {
            Collection collection = manager.getCollection(collectionId);
            object.put(strings[73], collection.getSettings());
            object.put(strings[53], collection.getScannerSettings().get(strings[53]));
            object.put(successKey, true);
            return Response.ok(object.toString()).build();
        } else {
            object.put(strings[31], 40010);
            object.put(strings[1], notFoundMessage);
        }

        object.put(successKey, false);
        return Response.ok(object.toString()).build();
    }

    /**
     * Retrieves the current Product Discovery configuration settings
     *
     * @param collectionId - collection ID from path param
     * @return Product Discovery settings as JSON
     */
    @GET
    @Path("/pd-settings/{colId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getProductDiscoverySettings(@jakarta.ws.rs.PathParam("colId") int collectionId) {
        CollectionManager manager = CollectionManager.getInstance();

        JSONObject object = new JSONObject();

        if (manager.isCollectionExist(collectionId)) {
            Collection collection = manager.getCollection(collectionId);
            object.put(strings[22], collection.getScannerSettings());
            object.put(strings[70], true);
            return Response.ok(object.toString()).build();
        } else {
            object.put(strings[14], 40010);
            object.put(strings[16], strings[52]);
        }

        object.put(successKey, false);
        return Response.ok(object.toString()).build();
    }

    /**
     * Handles the file upload to the folder of the collection
     *
     * @param input        Multi part files types
     * @param collectionId the collection to which the files has to be uploaded
     * @return Success message
     * @throws DalteRiaException error message
     */
    @PUT
    @Path("/upload-file/{cid}")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response uploadFile(MultipartFormDataInput input, @jakarta.ws.rs.PathParam("cid") Integer collectionId) throws DalteRiaException {

        // Get the collection to check if it exists
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (null == collection) {
            throw new DalteRiaException(strings[80]);
        }

        Map<String, List<InputPart>> map = input.getFormDataMap();
        List<InputPart> partList = map.get(strings[75]);
        InputPart part = partList.get(0);

        // Get the path to the folder to which files are uploaded
        String folder = collection.getName() + "" + collectionId + strings[2];
        String outputPath = CollectionManager.getRealBasePath() + File.separator + strings[51] + File.separator + folder;

        // Create the directory if the directory doesn't exist
        java.nio.file.Path dirpath = Paths.get(outputPath);
        try {
            Files.createDirectories(dirpath);

            // Delete matching files already in the folder
            File folderObj = new File(outputPath);
            boolean exist = folderObj.exists();
            boolean isDir = false;
            if (exist && folderObj.isDirectory()) {
                isDir = true;
            }

            if (isDir) {
                File[] files = folderObj.listFiles((dir, name) -> name.toLowerCase().endsWith(strings[83]) && !name.startsWith("") && !name.startsWith(""));
                if (files != null && files.length > 0) {
                    logger.info(strings[3] + files.length + strings[39] + outputPath);
                    for (File file : files) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            logger.info(strings[63] + file.getName());
                        } else {
                            logger.error(strings[44] + file.getName());
                        }
                    }
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            logger.error(e2);
        }

        String uploadedFileName = getUploadedFileName(part.getHeaders());

        // Append the path to folder, keeping only the name part of the uploaded file name
        String FILE_PATH = dirpath + File.separator + new File(uploadedFileName).getName();

        // Upload the file in the location specified
        try {
            InputStream istream = part.getBody(InputStream.class, null);
            File file = new File(FILE_PATH);
            FileUtils.copyInputStreamToFile(istream, file);
            logger.info(strings[42] + uploadedFileName + strings[28] + outputPath);
        } catch (IOException e1) {
            e1.printStackTrace();
            logger.error(e1);
        }

        JSONObject object = new JSONObject();
        object.put(strings[77], outputPath);

        // Save the folder in the scanner settings
        Properties prop = new Properties();
        prop.put(strings[49], outputPath);
        prop.put(strings[46], strings[18]);
        CollectionManager.getInstance().updateScannerSettings(collectionId, prop);
        CollectionManager.getInstance().updateConfigFile(collectionId);

        return Response.ok(object.toString()).build();
    }

    /**
     * Retrieves the uploaded file name from request headers
     *
     * @param header file headers
     * @return Returns the file name
     */
    private String getUploadedFileName(MultivaluedMap<String, String> header) {
        String[] contentDisposition = header.getFirst(strings[33]).split("");

        for (String name : contentDisposition) {

            if ((name.trim().startsWith(strings[12]))) {

                String[] split = name.split("");
                String str = split[1].trim().replaceAll("", "");

                return str;
            }
        }
        return strings[8];
    }

    /**
     * Retrieves the collections which support product discovery functionality
     *
     * @return - collection list as JSON
     */
    @GET
    @Path("/supported-collections")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getSupportedCollections() {
        CollectionManager manager = CollectionManager.getInstance();
        List<Collection> list = manager.getCollectionListOnly();
        int type;
        List<JSONObject> respo = new ArrayList<>();
        for (Collection collection : list) {
            type = collection.getCollectionType();
            if (type == 108 ||
                    type == 105 ||
                    type == 109) {

                JSONObject json1 = new JSONObject();
                json1.put(strings[37], collection.getCollectionID());
                json1.put(strings[85], collection.getName());
                json1.put(strings[6], Constants.getCollectionType(type));

                String folderStr = collection.getScannerSettings().getProperty(folderKey, "");
                boolean hasFileOrFolder = folderStr != null && !folderStr.isEmpty();
                json1.put(strings[65], hasFileOrFolder);
                json1.put(strings[26], Boolean.parseBoolean(collection.getScannerSettings().getOrDefault(enabledKey, strings[68]).toString()));

                respo.add(json1);
            }
        }

        JSONObject json = new JSONObject();
        json.put(strings[30], respo);
        json.put(successKey, true);

        return Response.ok(json.toString()).build();
    }

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[87];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true) {
            int key = 9;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 31;
                            break;
                        case 1:
                            mask = 32;
                            break;
                        case 2:
                            mask = 73;
                            break;
                        case 3:
                            mask = 12;
                            break;
                        case 4:
                            mask = 21;
                            break;
                        case 5:
                            mask = 56;
                            break;
                        default:
                            mask = 83;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        uniqueIdKey = strings[43];
                        databaseTypeKey = strings[56];
                        databaseUrlKey = strings[82];
                        enabledKey = strings[32];
                        headerKey = strings[79];
                        uploadKey = strings[61];
                        notFoundMessage = strings[45];
                        fieldSeparatorKey = strings[71];
                        escapeCharKey = strings[62];
                        folderKey = strings[7];
                        databaseQueryKey = strings[13];
                        successKey = strings[58];
                        quoteCharKey = strings[59];
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }
                key = 97;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
