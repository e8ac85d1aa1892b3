package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.PreviewItem;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.csv.CSVEncodingDetector;
import com.dalteria.scanner.storm.csv.CSVHeaderDetector;
import com.dalteria.scanner.storm.csv.CSVHeaderDetector.HeaderDetectionResult;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * Handles the CSV based scanning services.
 */

@Path("/v1/collection/csv")
public class CSVServices {


    private static final String[] strings;
    private static final String successKey;
    private static final String missingMessage;
    private static final String folderKey;
    private static final String fieldSeparatorKey;
    private static final String escapeCharKey;
    private static final String quoteCharKey;
    private static final String uniqueIdKey;
    private static final String headerKey;
    private static final String uploadKey;
    private static final String encodingKey;
    private static final String dataKey;
    private static final String lineKey;
    private static final String pathKey;
    private static final String extraKey;

    private SBLogger logger = LogManager.getLogger(CSVServices.strings[28]);


    public CSVServices() {
    }

    @PUT
    @Path("/update-setting")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response setting(CollectionSettingItem vo, @Context HttpRequest request) {
        CommonResponse response = new CommonResponse();
        CollectionManager manager = CollectionManager.getInstance();
                int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

        boolean statusExist = manager.isCollectionExist(vo.getId());
            if (decodeKeys == null) {
                if (statusExist) {
                    CollectionConfig config = new CollectionConfig();
                    config.settings(vo, request);
                    response.setStatusCode(200);
                    response.setMessage(strings[58]);
                    response.setSuccess(true);
                    if (decodeKeys == null)
                        return Response.status(Response.Status.OK).entity(response).build();
                }

                response.setStatusCode(40010);
                response.setMessage(strings[3]);
                response.setSuccess(false);

                if (decodeKeys == null)
                    return Response.status(Response.Status.OK).entity(response).build();
            }

            response.setSuccess(false);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    @GET
    @Path("/settings/{colId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getSettings(@PathParam("colId") int colId) {
        CollectionManager manager = CollectionManager.getInstance();

        JSONObject json = new JSONObject();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

        boolean collectionExist = manager.isCollectionExist(colId);
            if (decodeKeys == null) {
                if (collectionExist) {
                    Collection collection = manager.getCollection(colId);
                    json.put(strings[63], collection.getSettings());
                    json.put(successKey, true);

                    if (decodeKeys == null)
                        return Response.status(Response.Status.OK).entity(json.toString()).build();
                }

                json.put(strings[20], 40010);
                json.put(strings[34], strings[3]);
            }

            json.put(successKey, false);

        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    @PUT
    @Path("/update-csv-settings")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response csvSetting(CollectionSettingItem vo, @Context HttpRequest request) {
        CommonResponse response = new CommonResponse();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        boolean unchanged = false;

        CollectionManager manager = CollectionManager.getInstance();

        int id = vo.getId();
        boolean statusExist = manager.isCollectionExist(id);
            if (decodeKeys == null) {
                if (statusExist) {
                    Collection collection = manager.getCollection(id);
                    Properties settings = new Properties();
                    CsvConfig kvo = vo.getCsvItem();
                    unchanged = kvo.getFolder().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(folderKey, "").toString());
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[14],
                                    collection.getScannerSettings().getOrDefault(folderKey, "").toString(),
                                    kvo.getFolder(), collection);
                        }
                        unchanged = kvo.getFieldSeparator().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[13], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[74],
                                    collection.getScannerSettings().getOrDefault(fieldSeparatorKey, "").toString(),
                                    kvo.getFieldSeparator(), collection);
                        }
                        unchanged = kvo.getEscapeChar().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[59], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[41],
                                    collection.getScannerSettings().getOrDefault(escapeCharKey, "").toString(),
                                    kvo.getEscapeChar(), collection);
                        }
                        unchanged = kvo.getQuoteChar().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[44], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[71],
                                    collection.getScannerSettings().getOrDefault(quoteCharKey, "").toString(),
                                    kvo.getQuoteChar(), collection);
                        }
                        unchanged = kvo.getUniqueId().equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[52], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[36],
                                    collection.getScannerSettings().getOrDefault(uniqueIdKey, "").toString(),
                                    kvo.getUniqueId(), collection);
                        }
                        unchanged = String.valueOf(kvo.isHeader()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[16], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[10],
                                    collection.getScannerSettings().getOrDefault(headerKey, "").toString(),
                                    String.valueOf(kvo.isHeader()), collection);
                        }
                        unchanged = String.valueOf(kvo.isUpload()).equalsIgnoreCase(collection.getScannerSettings().getOrDefault(strings[38], "").toString());
                    }
                    if (decodeKeys == null) {
                        if (!unchanged) {
                            RestUIUtils.logParameterSetting(request, strings[86],
                                    collection.getScannerSettings().getOrDefault(uploadKey, "").toString(),
                                    String.valueOf(kvo.isUpload()), collection);
                        }
                        settings.put(folderKey, kvo.getFolder());
                        settings.put(fieldSeparatorKey, kvo.getFieldSeparator());
                        settings.put(escapeCharKey, kvo.getEscapeChar());
                        settings.put(quoteCharKey, kvo.getQuoteChar());
                        settings.put(uniqueIdKey, kvo.getUniqueId());
                        settings.put(headerKey, String.valueOf(kvo.isHeader()));
                        settings.put(uploadKey, String.valueOf(kvo.isUpload()));
                        settings.put(strings[82], kvo.getProcessingMode());
                        settings.put(strings[46], kvo.getEncoding());
                        settings.put(strings[37], String.valueOf(kvo.getBatchSize()));
                        settings.put(strings[48], String.valueOf(kvo.getMaxMemoryMB()));
                        settings.put(strings[11], String.valueOf(kvo.isHeaderAutoDetect()));
                    }
                    manager.updateScannerSettings(id, settings);
                    manager.updateConfigFile(id);
                    response.setStatusCode(200);
                    response.setMessage(strings[69]);
                    response.setSuccess(true);
                if (decodeKeys == null)
                    return Response.status(Response.Status.OK).entity(response).build();
                }

                response.setStatusCode(40010);
                response.setMessage(strings[72]);
                response.setSuccess(false);

                if (decodeKeys == null)
                    return Response.status(Response.Status.OK).entity(response).build();
        }




        response.setSuccess(false);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    @PUT
    @Path("/upload-csv/{cid}")
    @Consumes({ "multipart/form-data" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response uploadCSV(final MultipartFormDataInput fout, @PathParam("cid") final Integer cid) throws DalteRiaException {
        JSONObject json = new JSONObject();
        CollectionManager manager = CollectionManager.getInstance();
        Collection collection = manager.getCollection(cid);
            if (collection == null)
                throw new DalteRiaException(strings[40]);
        final Map<String, List<InputPart>> map = (Map<String, List<InputPart>>)fout.getFormDataMap();
        final List<InputPart> inputParts = map.get(strings[73]);
        InputPart inputPart = inputParts.get(0);
        String collectionName = collection.getName() + "" + cid;
        String targetFilePath = CollectionManager.getRealBasePath() + File.separator + strings[0] + File.separator
                + collectionName;
        java.nio.file.Path path = Paths.get(targetFilePath);
            try {
                Files.createDirectories(path);
            }
            catch (IOException e) {
                this.logger.error(strings[61] + targetFilePath + strings[78] + e.getMessage(), e);
            }
        String uploadedFilePath = path + File.separator + FilenameUtils.getName(getFileName(inputPart.getHeaders()));
            try {
                FileUtils.copyInputStreamToFile(inputPart.getBody(InputStream.class, null), new File(uploadedFilePath));
            }
            catch (IOException e) {
                this.logger.error(strings[27] + uploadedFilePath + strings[33] + e.getMessage(), e);
            }
        json.put(strings[4], targetFilePath);
        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    private static boolean isWithinFolder(File folder, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private String getFileName(final MultivaluedMap<String, String> headers) {
        final String[] contentDispositionHeader = headers.getFirst(strings[64]).split("");
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

        for (final String name : contentDispositionHeader) {
            if (decodeKeys == null) {
                if ((name.trim().startsWith(strings[51]))) {
                    return name.split("")[1].trim().replaceAll("", "");
                }
                if (decodeKeys != null)
                    break;
            }
        }
        return strings[7];
    }

    @GET
    @Path("/csv-settings/{colId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response csvSettings(@PathParam("colId") int colId) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        JSONObject json = new JSONObject();
        boolean collectionExist = manager.isCollectionExist(colId);
            if (decodeKeys == null) {
                if (collectionExist) {
                    Collection collection = manager.getCollection(colId);
                    json.put(strings[65], collection.getScannerSettings());
                    json.put(successKey, true);
                    if (decodeKeys == null)
                        return Response.status(Response.Status.OK).entity(json.toString()).build();
                }
                json.put(strings[1], 40010);
                json.put(strings[57], strings[3]);
            }
            json.put(successKey, false);
        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    @GET
    @Path("/preview/{colId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response csvPreview(@PathParam("colId") int colId, @QueryParam("file") String fileName)
            throws DalteRiaException {
        PreviewItem preview;

        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

            if (decodeKeys == null)
                if (fileName == null)
                    throw new DalteRiaException(strings[42]);

            if (decodeKeys == null)
                if (!(!fileName.isEmpty()))
                    throw new DalteRiaException(strings[42]);

            if (decodeKeys == null)
                if (!fileName.endsWith(strings[87]))
                    throw new DalteRiaException(strings[42]);

        CollectionManager manager = CollectionManager.getInstance();
        boolean collectionExist = manager.isCollectionExist(colId);
            if (decodeKeys == null)
                if (!collectionExist)
                    throw new DalteRiaException(strings[84]);

        Collection collection = manager.getCollection(colId);
        String folder = collection.getScannerSettings().getOrDefault(folderKey, "").toString();
            if (decodeKeys == null)
                if (folder == null)
                    throw new DalteRiaException(strings[67]);

            if (decodeKeys == null)
                if (!(!folder.isEmpty()))
                    throw new DalteRiaException(strings[67]);

        String fieldSeparator = collection.getScannerSettings().getProperty(fieldSeparatorKey);
        String escapeChar = collection.getScannerSettings().getProperty(escapeCharKey);
        String quoteChar = collection.getScannerSettings().getProperty(quoteCharKey);
        String header = collection.getScannerSettings().getProperty(headerKey);
            if (decodeKeys == null)  {
                if (!FilenameUtils.getExtension(fileName).equals(strings[0])) {
                    throw new DalteRiaException(strings[75]);
                }
            }

        String filePath = folder + File.separator + fileName;

        File file = new File(filePath);
            if (decodeKeys == null)  {
                if (!file.exists() || !isWithinFolder(new File(folder), file)) {
                    throw new DalteRiaException(strings[26] + fileName + strings[17]);
                }
            }

        long fileSize = FileUtils.sizeOf(file);
        long fileSizeInMB = fileSize / (1024 * 1024);

        //Limit the file size to 100MB

            if (decodeKeys == null)  {
                if (fileSizeInMB > 100) {
                    throw new DalteRiaException(strings[81]);
                }
            }

        preview = buildPreview(filePath, fieldSeparator, escapeChar, quoteChar, header);
            return Response.status(Response.Status.OK).entity(preview).build();
    }



    @GET
    @Path("/preview/list/{colId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getPreviewList(@PathParam("colId") int colId) throws DalteRiaException {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager manager = CollectionManager.getInstance();
        boolean collectionExist = manager.isCollectionExist(colId);
            if (decodeKeys == null)
                if (!collectionExist)
                    throw new DalteRiaException(strings[22]);

        Collection collection = manager.getCollection(colId);
        String folder = collection.getScannerSettings().getOrDefault(folderKey, "").toString();
            if (decodeKeys == null)
                if (folder == null)
                    throw new DalteRiaException(strings[15]);

            if (decodeKeys == null)
                if (!(!folder.isEmpty()))
                    throw new DalteRiaException(strings[15]);

        List results = listFileNames(folder);
            if (decodeKeys == null)
                if (results.size() <= 0)
                    throw new DalteRiaException(strings[62]);

        return Response.status(Response.Status.OK).entity(results).build();
    }

    private List<String> listFileNames(String folder) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        List<String> filenames = new ArrayList<String>();
            if (decodeKeys == null) {
                if (folder == null) {
                    return filenames;
                }
            }

        if (!folder.equals("")) {
            File folderToScan = new File(folder);

                if (decodeKeys == null) {
                    if (!folderToScan.isDirectory()) {
                        return filenames;
                    }
                }

            List<File> files = (List<File>)FileUtils.listFiles(folderToScan, new String[] { strings[0] }, true);
            if (files != null) {
                this.addFileNames(filenames, files);
            }
        }
        return filenames;
    }

    private void addFileNames(List<String> filenames, List<File> files) {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

        for (File file : files) {
            if (decodeKeys == null) {
                if ((file.exists())) {
                        if (decodeKeys == null) {
                            if (!file.getName().startsWith(""))
                                if (decodeKeys == null) {

                                    if (!file.getName().startsWith("")) {
                                        filenames.add(file.getName());
                                    }
                                }
                            if (decodeKeys == null) {
                                continue;
                            }
                        }
                    if (decodeKeys == null) {
                        continue;
                    }
                }
            }
            if (decodeKeys != null)
                break;
        }
    }

    private PreviewItem buildPreview(String filepath, String fieldSeparator, String escapeChar, String quoteChar,
            String header) {
        PreviewItem preview = new PreviewItem();
        List csvRecords = new ArrayList();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CSVParser parser = null;
        List<String> headerCols = new ArrayList<String>();
        // a failed close is reported with another prefix once the whole file has been read
        String closeErrorPrefix = strings[77];
        try {
            File file = new File(filepath);
            long fileSize = FileUtils.sizeOf(file);
            preview.setSize(FileUtils.byteCountToDisplaySize(fileSize));
            parser = CSVParser.parse(file, StandardCharsets.UTF_8,
                    CSVFormat.EXCEL.withHeader(header != null && header.equalsIgnoreCase(strings[80]) ? new String[0] : null).withDelimiter(fieldSeparator.charAt(0))
                            .withEscape(escapeChar.charAt(0)).withQuote(quoteChar.charAt(0)));
            List records = parser.getRecords();
            int size = records.size();
            preview.setTotalRows(records.size());
            if (decodeKeys == null) {
                if (size > 20) {
                    size = 20;
                }
            }
            Map tokens = parser.getHeaderMap();
            if (decodeKeys == null)  {
                if (header != null && header.equalsIgnoreCase(strings[80])) {
                    for (Iterator iterator = tokens.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry e = (Map.Entry) iterator.next();
                        headerCols.add((String) e.getKey());
                        if (decodeKeys != null)
                            break;
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        headerCols.add(strings[19] + i);
                        if (decodeKeys != null)
                            break;
                    }
                }
            }

            for (int i = 0; i < size; i++) {
                CSVRecord record = (CSVRecord) records.get(i);
                Map tuple = null;
                if (decodeKeys == null)  {
                    if (header != null) {
                        if (header.equalsIgnoreCase(strings[83])) {
                            tuple = new HashMap();
                            for (Iterator iterator = headerCols.iterator(); iterator.hasNext();) {
                                String key = (String) iterator.next();
                                String value = (String) record.get(key);
                                tuple.put(key.trim(), value.trim());
                                if (decodeKeys != null)
                                    break;
                            }
                            csvRecords.add(tuple);
                            continue;
                        }
                    }
                }
                tuple = new HashMap();
                for (int k = 0; k < record.size(); k++) {
                    tuple.put(strings[50] + k, record.get(k));
                    if (decodeKeys != null)
                        break;
                }
                csvRecords.add(tuple);
            }

            preview.setHeaders(headerCols);
            preview.setValue(csvRecords);
            closeErrorPrefix = strings[49];

        } catch (IOException e) {
            this.logger.error(strings[12] + e.getMessage(), e);
        } finally {
            try {
                if (parser != null) {
                    parser.close();
                }
            } catch (IOException e) {
                this.logger.error(closeErrorPrefix + e.getMessage(), e);
            }
        }
        return preview;
    }

    @GET
    @Path("/encodings")
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getSupportedEncodings() {
        JSONObject json = new JSONObject();
        json.put(strings[5], CSVEncodingDetector.getSupportedEncodings());
        json.put(successKey, true);
        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }

    @GET
    @Path("/detect-headers/{colId}")
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response detectHeaders(@PathParam("colId") int colId, @QueryParam("file") String fileName)
            throws DalteRiaException {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

            if (decodeKeys == null) {
                if (fileName == null) {
                    throw new DalteRiaException(strings[23]);
                }
            }
            if (decodeKeys == null) {
                if (!fileName.trim().isEmpty()) {
                    CollectionManager manager = CollectionManager.getInstance();

                        if (decodeKeys == null)
                            if (!manager.isCollectionExist(colId))
                                throw new DalteRiaException(strings[3]);

                    Collection collection = manager.getCollection(colId);
                    String folder = collection.getScannerSettings().getProperty(folderKey);
                        if (decodeKeys == null)
                            if (folder == null) {
                                throw new DalteRiaException(strings[2]);
                            }

                        if (decodeKeys == null)
                            if (!(!folder.trim().isEmpty())) {
                                throw new DalteRiaException(strings[2]);
                            }

                    File csvFile = new File(folder, fileName);

                        if (decodeKeys == null)
                            if (!csvFile.exists() || !isWithinFolder(new File(folder), csvFile)) {
                                throw new DalteRiaException(strings[79] + fileName);
                            }

                    String delimiter = collection.getScannerSettings().getProperty(fieldSeparatorKey, "");
                    String quoteChar = collection.getScannerSettings().getProperty(quoteCharKey, "");
                    String escapeChar = collection.getScannerSettings().getProperty(escapeCharKey, "");
                    String encodingSetting = collection.getScannerSettings().getProperty(encodingKey, strings[68]);

                    Charset charset = CSVEncodingDetector.getCharset(encodingSetting, csvFile);

                    HeaderDetectionResult result = CSVHeaderDetector.detectHeaders(csvFile, delimiter.charAt(0),
                            quoteChar.charAt(0), escapeChar.charAt(0), charset);

                    JSONObject json = new JSONObject();
                    json.put(strings[55], result.hasHeaders());
                    json.put(strings[85], result.confidence());
                    json.put(strings[6], result.reason());
                    json.put(strings[25], fileName);
                    json.put(successKey, true);

                    return Response.status(Response.Status.OK).entity(json.toString()).build();
                }
            }

        throw new DalteRiaException(strings[23]);
    }

    @GET
    @Path("/detect-encoding/{colId}")
    @Produces({ "application/json" })
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response detectEncoding(@PathParam("colId") int colId, @QueryParam("file") String fileName)
            throws DalteRiaException {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
            if (decodeKeys == null) {
                if (fileName == null) {
                    throw new DalteRiaException(strings[35]);
                }
            }
            if (decodeKeys == null) {
                if (!fileName.trim().isEmpty()) {
                    CollectionManager manager = CollectionManager.getInstance();

                        if (decodeKeys == null)
                            if (!manager.isCollectionExist(colId))
                                throw new DalteRiaException(strings[60]);

                    Collection collection = manager.getCollection(colId);
                    String folder = collection.getScannerSettings().getProperty(strings[21]);
                        if (decodeKeys == null)
                            if (folder == null) {
                                throw new DalteRiaException(strings[18]);
                            }

                        if (decodeKeys == null)
                            if (!(!folder.trim().isEmpty())) {
                                throw new DalteRiaException(strings[18]);
                            }

                    File csvFile = new File(folder, fileName);

                        if (decodeKeys == null)
                            if (!csvFile.exists() || !isWithinFolder(new File(folder), csvFile)) {
                                throw new DalteRiaException(strings[53] + fileName);
                            }

                    Charset charset = CSVEncodingDetector.detectEncoding(csvFile);

                    JSONObject json = new JSONObject();
                    json.put(strings[32], charset.name());
                    json.put(strings[76], fileName);
                    json.put(strings[56], true);

                    return Response.status(Response.Status.OK).entity(json.toString()).build();
                }
            }
        throw new DalteRiaException(strings[35]);
    }

    static {
        String[] decoded = new String[88];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 87;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the second part is unpacked with its own chunk length and key
            packed = "";
            packedLength = "".length();
            chunkLength = '\n';
            position = -1;
            key = 94;
            lastPart = true;
        }
        strings = decoded;
        successKey = CSVServices.strings[70];
        uploadKey = CSVServices.strings[31];
        pathKey = CSVServices.strings[45];
        dataKey = CSVServices.strings[54];
        extraKey = CSVServices.strings[8];
        fieldSeparatorKey = CSVServices.strings[39];
        missingMessage = CSVServices.strings[3];
        folderKey = CSVServices.strings[43];
        encodingKey = CSVServices.strings[24];
        escapeCharKey = CSVServices.strings[29];
        uniqueIdKey = CSVServices.strings[47];
        quoteCharKey = CSVServices.strings[9];
        lineKey = CSVServices.strings[66];
        headerKey = CSVServices.strings[30];

    }
}
