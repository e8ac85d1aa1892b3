package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.mcp.McpTool;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.IndexUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Tool handler for document operations.
 */
public class DocumentHandler extends BaseToolHandler {

    private static final String[] strings;

    public DocumentHandler() {
        super(strings[121]);
        registerTools();
    }

    private void registerTools() {
        ObjectNode deleteDocSchema = McpTool.createSchema(strings[118]);
        McpTool.addStringProperty(deleteDocSchema, strings[118], strings[31]);
        McpTool.addStringProperty(deleteDocSchema, strings[41], strings[50]);
        McpTool.addStringProperty(deleteDocSchema, strings[149], strings[91]);
        McpTool.addStringProperty(deleteDocSchema, strings[115], strings[77]);
        McpTool.addStringProperty(deleteDocSchema, strings[71], strings[26]);
        McpTool.addStringProperty(deleteDocSchema, strings[17], strings[35]);
        McpTool.addStringProperty(deleteDocSchema, strings[24], strings[109]);
        McpTool.addStringProperty(deleteDocSchema, strings[73], strings[20]);
        McpTool.addStringProperty(deleteDocSchema, strings[156], strings[18]);
        McpTool.addStringProperty(deleteDocSchema, strings[128], strings[11]);
        McpTool.addStringProperty(deleteDocSchema, strings[38], strings[159]);
        McpTool.addStringProperty(deleteDocSchema, strings[144], strings[95]);
        McpTool.addStringProperty(deleteDocSchema, strings[42], strings[2]);
        McpTool.addStringProperty(deleteDocSchema, strings[34], strings[92]);
        McpTool.addObjectProperty(deleteDocSchema, strings[98], strings[105]);
        ObjectNode metaProps = (ObjectNode) deleteDocSchema.get(strings[55]).get(strings[98]);
        metaProps.set(strings[16], mapper.createObjectNode());

        McpTool.addIntegerProperty(deleteDocSchema, strings[4], strings[62]);
        McpTool.addStringProperty(deleteDocSchema, strings[157], strings[28]);
        McpTool.addStringProperty(deleteDocSchema, strings[115], strings[124]);

        registerTool(strings[125],
                strings[136],
                deleteDocSchema);

        ObjectNode deleteSchema = McpTool.createSchema(strings[118]);
        McpTool.addStringProperty(deleteSchema, strings[118],
                strings[51]);
        McpTool.addStringProperty(deleteSchema, strings[41],
                strings[3]);
        McpTool.addArrayProperty(deleteSchema, strings[110],
                strings[131],
                strings[150]);
        McpTool.addStringProperty(deleteSchema, strings[157],
                strings[107]);
        McpTool.addStringProperty(deleteSchema, strings[149],
                strings[68]);
        McpTool.addBooleanProperty(deleteSchema, strings[138],
                strings[79]);

        registerTool(strings[8],
                strings[99],
                deleteSchema);


    }


    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(strings[137])) {
            return handleMutation(arguments);
        } else if (toolName.equals(strings[25])) {
            return handleQuery(arguments);
        } else {
            return errorResult(strings[15] + toolName);
        }
    }

    private JsonNode handleMutation(JsonNode arguments) throws Exception {
        String operation = getRequiredString(arguments, strings[37]);

        if (operation.equals(strings[113])) {
            return indexDocument(arguments);
        } else if (operation.equals(strings[160])) {
            return deleteDocument(arguments);
        } else if (operation.equals(strings[39])) {
            return addDocumentByUid(arguments);
        } else if (operation.equals(strings[143])) {
            return removeDocumentByUid(arguments);
        } else if (operation.equals(strings[76])) {
            return updateDocument(arguments);
        } else {
            return errorResult(strings[148] + operation + strings[134]);
        }
    }

    private JsonNode handleQuery(JsonNode arguments) throws Exception {
        String operation = getRequiredString(arguments, strings[118]);

        if (operation.equals(strings[48])) {
            return findDocuments(arguments);
        } else if (operation.equals(strings[33])) {
            return getDocument(arguments);
        } else if (operation.equals(strings[5])) {
            return getDocumentStatus(arguments);
        } else {
            return errorResult(strings[158] + operation + strings[61]);
        }
    }


    private JsonNode findDocuments(JsonNode arguments) {
        ObjectNode result = createResult();

        try {
            List<String> ids = getStringList(arguments, strings[14]);
            String collectionName = getString(arguments, strings[41], null);

            if (ids == null || ids.isEmpty()) {
                return errorResult(strings[52]);
            }

            ArrayNode resultsArray = createArray();
            int found = 0;
            int notFound = 0;

            CollectionManager collectionManager = CollectionManager.getInstance();
            if (collectionManager == null) {
                return errorResult(strings[129]);
            }

            SearchClient client = SearchClientFactory.getClient();

            // Get target collections
            List<Collection> targetCollections = new ArrayList<>();
            if (collectionName != null && !collectionName.isEmpty()) {
                Collection coll = collectionManager.getCollection(collectionName);
                if (coll != null) {
                    targetCollections.add(coll);
                } else {
                    return errorResult(strings[123] + collectionName);
                }
            } else {
                // Search all collections
                List<Collection> allCollections = collectionManager.getCollectionListOnly();
                if (allCollections != null) {
                    targetCollections.addAll(allCollections);
                }
            }

            // Search for each ID
            for (String id : ids) {
                if (id == null || id.trim().isEmpty()) {
                    continue;
                }

                boolean foundDoc = false;

                for (Collection coll : targetCollections) {
                    try {
                        String docId = id.trim();
                        Map<String, Object> indexedDoc = client.getDocument(
                            coll.getFileName(),
                            DigestUtils.md5Hex(docId.trim().toLowerCase()));

                        if (indexedDoc != null && !indexedDoc.isEmpty()) {
                            ObjectNode docResult = mapper.createObjectNode();
                            docResult.put(strings[115], id);
                            docResult.put(strings[41], coll.getName());
                            docResult.put(strings[67], coll.getCollectionID());
                            docResult.put(strings[63], true);

                            // Add basic fields
                            if (indexedDoc.containsKey(strings[71])) {
                                docResult.put(strings[71],
                                    String.valueOf(indexedDoc.get(strings[71])));
                            }
                            if (indexedDoc.containsKey(strings[128])) {
                                docResult.put(strings[141],
                                    String.valueOf(indexedDoc.get(strings[128])));
                            }

                            resultsArray.add(docResult);
                            found++;
                            foundDoc = true;
                            break;
                        }
                    } catch (Exception e) {
                        // Not found in this collection, try next
                    }
                }

                if (!foundDoc) {
                    ObjectNode docResult = mapper.createObjectNode();
                    docResult.put(strings[115], id);
                    docResult.put(strings[87], false);
                    resultsArray.add(docResult);
                    notFound++;
                }
            }

            result.set(strings[30], resultsArray);
            result.put(strings[59], found);
            result.put(strings[36], notFound);
            result.put(strings[40], ids.size());

            return result;

        } catch (Exception e) {
            logger.error(strings[93] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    private JsonNode getDocumentStatus(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionName = getRequiredString(arguments, strings[41]);
            String docId = getRequiredString(arguments, strings[22]);

            CollectionManager collectionManager = CollectionManager.getInstance();
            if (collectionManager == null) {
                return result;
            }

            Collection collection = collectionManager.getCollection(collectionName);
            if (collection == null) {
                return errorResult(strings[123] + collectionName);
            }

            // Get document status
            Map<String, Object> status = collection.getDocumentStatus(docId);

            if (status != null) {
                result.put(strings[116], true);
                result.set(strings[146], mapper.valueToTree(status));
            } else {
                result.put(strings[152], false);
                result.put(strings[89], strings[64]);
            }

            return result;

        } catch (Exception e) {
            logger.error(strings[1] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }


    private JsonNode indexDocument(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            // Get parameters
            String collectionName = getRequiredString(arguments, strings[41]);
            String title = getString(arguments, strings[78], "");
            String docId = getString(arguments, strings[149], UUID.randomUUID().toString());
            String url = getString(arguments, strings[115], docId);
            String content = getString(arguments, strings[83], "");
            String imageUrl = getString(arguments, strings[135], "");
            String description = getString(arguments, strings[19], "");
            String location = getString(arguments, strings[70], "");
            String publishDate = getString(arguments, strings[80], "");
            String category = getString(arguments, strings[120], "");
            String userBy = getString(arguments, strings[7], "");
            String authorBy = getString(arguments, strings[122], "");
            getString(arguments, strings[86], "");

            // Get optional metadata object
            JsonNode metadata = getObject(arguments, strings[102]);

            // Get collection
            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[123] + collectionName);
                return result;
            }

            // Only collections of type 103 or 101 can be indexed here
            int colType = collection.getCollectionType();
            if (colType != 103 && colType != 101) {
                result.put(strings[0], false);
                result.put(strings[114], strings[58]);
                return result;
            }

            // Build index data object
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

            builder.field(strings[104], collection.getCollectionID() + "");
            builder.field(strings[155], collection.getName());
            builder.field(strings[6], collection.getLanguageCode());
            // MD5 hash of the lowercased document ID is used as the unique ID
            String md5Uid = DigestUtils.md5Hex(docId.toLowerCase());
            builder.field(strings[149], md5Uid);
            builder.field(strings[65], docId);
            builder.field(strings[115], url);

            builder.field(strings[71], !content.isEmpty() ? content : docId);

            // Add optional fields only if non-empty
            if (!imageUrl.isEmpty()) builder.field(strings[17], imageUrl);
            builder.field(strings[73], title);
            if (!description.isEmpty()) {
                builder.field(strings[24], description);
            } else if (!title.isEmpty()) {
                // Fall back to the title, cut to 256 characters
                builder.field(strings[24], title.length() > 256 ? title.substring(0, 256) + strings[47] : title);
            }
            if (!location.isEmpty()) builder.field(strings[156], location);
            if (!category.isEmpty()) builder.field(strings[38], category);
            if (!userBy.isEmpty()) builder.field(strings[144], userBy);
            if (!authorBy.isEmpty()) builder.field(strings[42], authorBy);
            String timestamp = DateTimeUtils.nowUtcString();

            builder.field(strings[128], !publishDate.isEmpty() ? publishDate : timestamp);
            // Set timestamps for recency scoring
            builder.field(strings[112], timestamp);
            builder.field(strings[10], timestamp);

            // Add metadata fields from the metadata object
            if (metadata != null && metadata.isObject()) {
                Iterator<String> fieldNames = metadata.fieldNames();
                while (fieldNames.hasNext()) {
                    String fieldName = fieldNames.next();
                    JsonNode value = metadata.get(fieldName);

                    // Object with both keys is written as a nested object
                    if (fieldName.equalsIgnoreCase(strings[34]) && value.isObject()
                            && value.has(strings[60]) && value.has(strings[90])) {
                        builder.startObject(strings[34]);
                        builder.field(strings[103], value.get(strings[103]).asDouble());
                        builder.field(strings[108], value.get(strings[108]).asDouble());
                        builder.endObject();
                        continue; // skip the generic field processing below
                    }

                    if (IndexUtils.isReservedKeywords(fieldName)) continue;

                    // Add non-reserved fields by value type
                    if (value.isTextual()) {
                        builder.field(fieldName, value.asText());
                    } else if (value.isNumber()) {
                        builder.field(fieldName, (Object) value.numberValue());
                    } else if (value.isBoolean()) {
                        builder.field(fieldName, value.booleanValue());
                    }
                }
            }

            builder.field(strings[23], 1);

            builder.endObject();

            // Add to collection
            collection.addDocument(builder, md5Uid, md5Uid);

            builder.close();

            result.put(strings[41], collectionName);
            result.put(strings[149], docId);
            result.put(strings[139], md5Uid);
            result.put(strings[0], true);
            result.put(strings[89], strings[100]);

            return result;

        } catch (Exception e) {
            logger.error(strings[101] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }


    private JsonNode deleteDocument(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionName = getRequiredString(arguments, strings[54]);
            String docId = getRequiredString(arguments, strings[13]);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[27], false);
                result.put(strings[82], strings[46] + collectionName);
                return result;
            }

            // Generate MD5 hash for document ID matching the indexing method
            String md5DocId = DigestUtils.md5Hex(docId.trim().toLowerCase());

            // Delete document using MD5 hash
            boolean deleted = collection.deleteDocumentByUID(md5DocId);

            result.put(strings[41], collectionName);
            result.put(strings[149], docId);
            result.put(strings[130], md5DocId);

            if (deleted) {
                // Also delete chunks for this document
                try {
                    com.dalteria.index.rag.OpensearchJavaClient.deleteChunksForDocument(
                        collection.getCollectionID(), md5DocId);
                } catch (Exception kgEx) {
                    logger.debug(strings[127] + md5DocId + strings[132] + kgEx.getMessage());
                }
                // Notify chunk enrichment of the deletion
                try {
                    com.dalteria.kg.integration.ChunkEnrichmentListener
                        .getInstance().onDocumentDeleted(md5DocId, collection);
                } catch (Exception kgEx) {
                    logger.debug(strings[85] + md5DocId + strings[119] + kgEx.getMessage());
                }
                result.put(strings[0], true);
                result.put(strings[140], strings[106]);
            } else {
                result.put(strings[0], false);
                result.put(strings[114], strings[56]);
            }

            return result;

        } catch (Exception e) {
            logger.error(strings[151] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    private JsonNode addDocumentByUid(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionName = getRequiredString(arguments, strings[41]);
            String uid = getRequiredString(arguments, strings[147]);
            int subset = getInt(arguments, strings[75], 0);

            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[123] + collectionName);
                return result;
            }

            // Only collections of type 101 support adding by UID
            int colType = collection.getCollectionType();
            if (colType != 101) {
                result.put(strings[0], false);
                result.put(strings[114], strings[142]);
                return result;
            }

            boolean added = collection.addDocumentByUID(uid);

            result.put(strings[41], collectionName);
            result.put(strings[115], uid);
            result.put(strings[4], subset);
            if (added) {
                result.put(strings[0], true);
                result.put(strings[89], strings[74]);
            } else {
                result.put(strings[0], false);
                result.put(strings[114], strings[66]);
            }

            return result;

        } catch (Exception e) {
            logger.error(strings[117] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    private JsonNode removeDocumentByUid(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionName = getRequiredString(arguments, strings[41]);
            String url = getRequiredString(arguments, strings[115]);

            // Get collection
            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[123] + collectionName);
                return result;
            }

            // First try to get the UID from the URL
            String uid = collection.getDocumentUid(url);

            boolean deleted = false;
            if (uid != null && !uid.isEmpty()) {
                // Remove by UID
                deleted = collection.deleteSingleDocumentByUid(uid);
            }

            // If that failed, try the MD5 hash of the URL
            if (!deleted) {
                String md5Uid = DigestUtils.md5Hex(url.toLowerCase());
                deleted = collection.deleteSingleDocumentByUid(md5Uid);
            }

            result.put(strings[41], collectionName);
            result.put(strings[115], url);

            if (deleted) {
                result.put(strings[0], true);
                result.put(strings[89], strings[32]);
            } else {
                result.put(strings[0], false);
                result.put(strings[114], strings[88]);
            }

            return result;

        } catch (Exception e) {
            logger.error(strings[45] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    private JsonNode updateDocument(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            // Get required parameters
            String collectionName = getRequiredString(arguments, strings[41]);
            String url = getString(arguments, strings[115], null);

            // Support alternate field names
            if (url == null || url.isEmpty()) {
                url = getString(arguments, strings[157], null);
            }

            if (url == null || url.isEmpty()) {
                result.put(strings[0], false);
                result.put(strings[114], strings[9]);
                return result;
            }

            JsonNode updates = getObject(arguments, strings[98]);

            // Get collection
            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[123] + collectionName);
                return result;
            }

            if (updates == null || !updates.isObject()) {
                result.put(strings[0], false);
                result.put(strings[114], strings[96]);
                return result;
            }

            // Generate MD5 hash for document ID matching the indexing method
            String md5DocId = DigestUtils.md5Hex(url.trim().toLowerCase());

            // Check if document exists
            Map<String, Object> existingDoc = collection.getDocumentStatus(md5DocId);
            if (existingDoc == null) {
                // Try the original ID as fallback
                existingDoc = collection.getDocumentStatus(url.trim());
                if (existingDoc != null) {
                    // Document was indexed without MD5 hash, use original ID
                    md5DocId = url.trim();
                } else {
                    // Try filesystem document UID lookup
                    String filesystemUid = collection.getFileSystemDocumentUid(url.trim());
                    if (filesystemUid != null && !filesystemUid.isEmpty()) {
                        // Try with the filesystem UID
                        existingDoc = collection.getDocumentStatus(filesystemUid);
                        if (existingDoc != null) {
                            md5DocId = filesystemUid;
                        }
                    }
                }
            }

            if (existingDoc == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[153] + url);
                return result;
            }

            // Build update document (partial update)
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

            // Add provided fields to update
            int fieldsUpdated = 0;
            Iterator<String> fieldNames = updates.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode value = updates.get(fieldName);

                String targetFieldName = fieldName;

                // Object with both keys is written as a nested object
                if (fieldName.equalsIgnoreCase(strings[34]) && value.isObject()
                        && value.has(strings[103]) && value.has(strings[108])) {
                    builder.startObject(strings[34]);
                    builder.field(strings[103], value.get(strings[103]).asDouble());
                    builder.field(strings[108], value.get(strings[108]).asDouble());
                    builder.endObject();
                    fieldsUpdated++;
                    continue;
                }

                // Skip reserved keywords
                if (IndexUtils.isReservedKeywords(fieldName)) {
                    continue;
                }

                // Add field to document with a lowercase name
                if (value.isTextual()) {
                    builder.field(targetFieldName.toLowerCase(), value.asText());
                    fieldsUpdated++;
                } else if (value.isNumber()) {
                    builder.field(targetFieldName.toLowerCase(), (Object) value.numberValue());
                    fieldsUpdated++;
                } else if (value.isBoolean()) {
                    builder.field(targetFieldName.toLowerCase(), value.booleanValue());
                    fieldsUpdated++;
                }
            }

            builder.endObject();

            // Only proceed if there are actual fields to update
            if (fieldsUpdated == 0) {
                result.put(strings[0], false);
                result.put(strings[114], strings[57]);
                builder.close();
                return result;
            }

            String collectionFileName = collection.getFileName();

            // Perform the update using the search client
            boolean updateSuccess = false;
            try {
                SearchClient client = SearchClientFactory.getClient();
                updateSuccess = client.updateDocumentUpsert(collectionFileName, md5DocId, builder);
            } catch (Exception e) {
                logger.error(strings[94] + e.getMessage(), e);
                updateSuccess = false;
            }

            builder.close();

            result.put(strings[41], collectionName);
            result.put(strings[97], url);
            result.put(strings[81], fieldsUpdated);

            if (updateSuccess) {
                result.put(strings[0], true);
                result.put(strings[89], strings[29]);
            } else {
                result.put(strings[0], false);
                result.put(strings[114], strings[72]);
            }

            return result;

        } catch (Exception e) {
            logger.error(strings[126] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    private JsonNode getDocument(JsonNode arguments) throws Exception {
        ObjectNode result = createResult();

        try {
            String collectionName = getRequiredString(arguments, strings[41]);
            String url = getRequiredString(arguments, strings[149]);
            boolean includeContent = getBoolean(arguments, strings[133], false);

            // Get collection
            CollectionManager collectionManager = CollectionManager.getInstance();
            Collection collection = collectionManager.getCollection(collectionName);

            if (collection == null) {
                result.put(strings[0], false);
                result.put(strings[114], strings[123] + collectionName);
                return result;
            }

            // MD5 hash of the ID, as used when indexing
            String md5Uid = DigestUtils.md5Hex(url.trim().toLowerCase());

            Map<String, Object> document = null;
            SearchClient client = SearchClientFactory.getClient();
            String collFile = collection.getFileName();

            // Try the raw ID first
            try {
                document = client.getDocument(collFile, url);
            } catch (Exception e) {
                // Ignore and try MD5
            }
            if (document == null || document.isEmpty()) {
                try {
                    document = client.getDocument(collFile, md5Uid);
                } catch (Exception e) {
                    // Ignore and try MD5 without lowercasing
                }
            }
            if (document == null || document.isEmpty()) {
                try {
                    // Try with MD5 without lowercasing
                    document = client.getDocument(collFile, DigestUtils.md5Hex(url.trim()));
                } catch (Exception e) {
                    // Ignore
                }
            }

            if (document != null && !document.isEmpty()) {
                result.put(strings[0], true);
                result.put(strings[41], collectionName);
                result.put(strings[84], collection.getCollectionID());

                // Build document data map
                ObjectNode documentData = mapper.createObjectNode();

                // Add all fields from the raw Map
                for (Map.Entry<String, Object> entry : document.entrySet()) {
                    String fieldName = entry.getKey();
                    Object value = entry.getValue();

                    // Hide content unless full content was requested
                    if (strings[73].equals(fieldName)) {
                        boolean fullContent = includeContent;
                        if (!fullContent) {
                            documentData.put(strings[73], strings[44]);
                            continue;
                        }
                    }

                    // Mask system fields instead of exposing their values
                    if (fieldName.endsWith(strings[145]) || fieldName.equals(strings[154])) {
                        String fieldNameStr = "";
                        if (value != null) {
                            fieldNameStr = strings[111];
                        } else {
                            fieldNameStr = strings[49];
                        }
                        documentData.put(fieldName, strings[12] + fieldNameStr + "");
                        continue;
                    }

                    // Add field to document data
                    if (value == null) {
                        documentData.putNull(fieldName);
                    } else if (value instanceof String) {
                        documentData.put(fieldName, (String) value);
                    } else if (value instanceof Integer) {
                        documentData.put(fieldName, (Integer) value);
                    } else if (value instanceof Long) {
                        documentData.put(fieldName, (Long) value);
                    } else if (value instanceof Double) {
                        documentData.put(fieldName, (Double) value);
                    } else if (value instanceof Float) {
                        documentData.put(fieldName, (Float) value);
                    } else if (value instanceof Boolean) {
                        documentData.put(fieldName, (Boolean) value);
                    } else if (value instanceof List) {
                        // Lists are converted to JSON arrays
                        documentData.set(fieldName, mapper.valueToTree(value));
                    } else if (value instanceof Map) {
                        // Nested objects are converted to JSON objects
                        documentData.set(fieldName, mapper.valueToTree(value));
                    } else {
                        // Fallback: convert to string representation
                        documentData.put(fieldName, value.toString());
                    }
                }

                result.set(strings[21], documentData);
                // Include fullContent flag in response
                result.put(strings[43], includeContent);

                return result;
            } else {
                result.put(strings[0], false);
                result.put(strings[114], strings[53] + url);
                result.put(strings[41], collectionName);
                result.put(strings[149], url);
                result.put(strings[139], md5Uid);
                return result;
            }

        } catch (Exception e) {
            logger.error(strings[69] + e.getMessage(), e);
            return errorResult(e.getMessage());
        }
    }

    static {
        String[] decoded = new String[161];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0007';
        int position = -1;
        outer:
        while (true) {
            int key = 10;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 56;
                            break;
                        case 1:
                            mask = 112;
                            break;
                        case 2:
                            mask = 79;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        case 4:
                            mask = 59;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 78;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }

                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        // Switch to the second encoded block
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = ' ';
                        position = -1;
                        break;
                }
                key = 19;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
