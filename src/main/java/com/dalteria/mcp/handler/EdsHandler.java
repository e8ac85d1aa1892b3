/*
 * Exposes EDS collections as MCP tools for indexing and deleting single pages, probing the content
 * API, and reading or updating the collection's scanner settings. The constructor registers each
 * tool's JSON schema, and execute routes a call by tool name to one handler method. Every handler
 * first resolves the collection through resolveCollection and builds one result node. The base URL
 * and API token come from the collection's scanner Properties through shared helpers. All literal
 * keys, names and messages come from a string table that the static initializer fills before any
 * instance exists.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.scanner.akka.business.eds.EDSContentApiClient;
import com.dalteria.scanner.akka.business.eds.EDSPageIndexer;
import com.dalteria.scanner.akka.to.eds.EDSHttpUrlToIndex;
import com.dalteria.scanner.akka.to.eds.EDSPageInfo;

import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * MCP tool handler for EDS collections: indexes and deletes single pages, probes the
 * content API and reads or updates the collection's scanner settings.
 */
public class EdsHandler extends BaseToolHandler {

    /** String table, decoded once from two encoded blobs. */
    private static final String[] STRINGS;

    static {
        // The table has a fixed size of 137 entries. The second decodeBlob call starts writing at
        // the count returned by the first, so the two blobs fill one contiguous range without
        // overwriting each other.
        String[] table = new String[137];
        int count = decodeBlob("", 12, 55, table, 0);
        decodeBlob("", 16, 30, table, count);
        STRINGS = table;
    }

    /**
     * Decodes a blob of segments into {@code table} from {@code count} on. The first segment's
     * length is given; every following segment is preceded by a char holding its length.
     * Returns the new count.
     */
    private static int decodeBlob(String blob, int firstLength, int key, String[] table, int count) {
        // Segments are walked by position: after a segment of length n starting at p, the char at
        // p+n holds the next segment's length and that segment starts at p+n+1. The loop returns
        // once position reaches the blob's length.
        int length = blob.length();
        int segmentLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Each char is XORed with the key combined with a mask chosen by its index inside
                // the current segment. The index restarts at 0 for every segment, so the mask
                // pattern does too.
                chars[index] = (char) (chars[index] ^ (key ^ positionMask(index)));
            }
            // Interning makes each table entry the canonical instance of its text, so equal
            // strings share one instance.
            table[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return count;
            }
            segmentLength = blob.charAt(position);
            position++;
        }
    }

    /**
     * Selects one of seven masks from index modulo 7, so the masks repeat every seven chars. For
     * example, index 9 gives 9 % 7 = 2 and takes the third case.
     */
    private static int positionMask(int index) {
        switch (index % 7) {
            case 0:
                return 105;
            case 1:
                return 110;
            case 2:
                return 40;
            case 3:
                return 14;
            case 4:
                return 46;
            case 5:
                return 26;
            default:
                return 10;
        }
    }

    /**
     * Tools are registered inside the constructor, so a handler is fully set up as soon as it is
     * created.
     */
    public EdsHandler() {
        super(STRINGS[136]);
        registerTools();
    }

    /**
     * Five tools are registered, each with its own schema. The index and delete schemas have two
     * string properties, the test and get schemas have one, and the update schema has nine string
     * properties and three boolean properties.
     */
    private void registerTools() {
        ObjectNode indexSchema = McpTool.createSchema(STRINGS[115], STRINGS[41]);
        McpTool.addStringProperty(indexSchema, STRINGS[115], STRINGS[80]);
        McpTool.addStringProperty(indexSchema, STRINGS[41], STRINGS[42]);
        registerTool(STRINGS[23], STRINGS[113], indexSchema);

        ObjectNode deleteSchema = McpTool.createSchema(STRINGS[115], STRINGS[41]);
        McpTool.addStringProperty(deleteSchema, STRINGS[115], STRINGS[128]);
        McpTool.addStringProperty(deleteSchema, STRINGS[41], STRINGS[52]);
        registerTool(STRINGS[11], STRINGS[95], deleteSchema);

        ObjectNode testSchema = McpTool.createSchema(STRINGS[115]);
        McpTool.addStringProperty(testSchema, STRINGS[115], STRINGS[128]);
        registerTool(STRINGS[69], STRINGS[70], testSchema);

        ObjectNode getSchema = McpTool.createSchema(STRINGS[115]);
        McpTool.addStringProperty(getSchema, STRINGS[115], STRINGS[128]);
        registerTool(STRINGS[53], STRINGS[97], getSchema);

        ObjectNode updateSchema = McpTool.createSchema(STRINGS[115]);
        McpTool.addStringProperty(updateSchema, STRINGS[115], STRINGS[128]);
        McpTool.addStringProperty(updateSchema, STRINGS[30], STRINGS[101]);
        McpTool.addStringProperty(updateSchema, STRINGS[54], STRINGS[121]);
        McpTool.addStringProperty(updateSchema, STRINGS[8], STRINGS[126]);
        McpTool.addStringProperty(updateSchema, STRINGS[68], STRINGS[48]);
        McpTool.addStringProperty(updateSchema, STRINGS[112], STRINGS[59]);
        McpTool.addStringProperty(updateSchema, STRINGS[83], STRINGS[105]);
        McpTool.addStringProperty(updateSchema, STRINGS[47], STRINGS[81]);
        McpTool.addStringProperty(updateSchema, STRINGS[104], STRINGS[62]);
        McpTool.addBooleanProperty(updateSchema, STRINGS[65], STRINGS[4]);
        McpTool.addBooleanProperty(updateSchema, STRINGS[64], STRINGS[107]);
        McpTool.addBooleanProperty(updateSchema, STRINGS[3], STRINGS[122]);
        registerTool(STRINGS[18], STRINGS[56], updateSchema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        // Dispatch compares the exact tool name against table entries. An unmatched name does not
        // throw; it returns an error result that carries the given name.
        if (toolName.equals(STRINGS[100])) {
            return indexPage(arguments);
        } else if (toolName.equals(STRINGS[106])) {
            return deletePage(arguments);
        } else if (toolName.equals(STRINGS[34])) {
            return testConnection(arguments);
        } else if (toolName.equals(STRINGS[57])) {
            return getSettings(arguments);
        } else if (toolName.equals(STRINGS[131])) {
            return updateSettings(arguments);
        } else {
            return errorResult(STRINGS[82] + toolName);
        }
    }

    /** Resolve the collection or emit the standard error and return null. */
    private Collection resolveCollection(JsonNode args, ObjectNode result) throws Exception {
        // Both failure branches write the same failure-flag and message keys that every handler's
        // catch block uses, and return null. Callers must stop as soon as they see null.
        String collectionId = getRequiredString(args, STRINGS[90]);
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (collection == null) {
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], STRINGS[1] + collectionId);
            return null;
        }
        // 244 is the EDS collection type
        if (collection.getCollectionType() != 244) {
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], STRINGS[13]);
            return null;
        }
        // On success the collection id is written into the result before any other work, so it
        // appears even if a later step fails.
        result.put(STRINGS[115], collectionId);
        return collection;
    }

    /** Base URL from the scanner settings, else the first root URL. */
    private String resolveBaseUrl(Collection collection) {
        // The scanner setting has priority, and the first root URL is used only when that setting
        // is blank after trimming. If neither exists the result is an empty string, never null,
        // which is why callers test isEmpty.
        Properties edsProps = collection.getScannerSettings();
        String value = edsProps.getProperty(STRINGS[102], "").trim();
        if (value.isEmpty()) {
            List<String> rootUrls = collection.getRootURLs();
            if (rootUrls != null && !rootUrls.isEmpty()) {
                value = rootUrls.get(0).trim();
            }
        }
        return value;
    }

    /** Decrypted API token, the stored value if decryption fails, or null if none is set. */
    private String getApiKey(Collection collection) {
        Properties edsProps = collection.getScannerSettings();
        // A missing or blank token gives null, so the API client is then built without a key.
        String encrypted = edsProps.getProperty(STRINGS[72], "").trim();
        if (encrypted.isEmpty()) {
            return null;
        }
        try {
            return CollectionManager.getInstance().getAESAlgorithm()
                    .decrypt2(encrypted, STRINGS[117]);
        } catch (Exception e) {
            // Falling back to the stored text lets a token saved in plain text, as updateSettings
            // does when encryption fails, still be used.
            return encrypted;
        }
    }

    private JsonNode indexPage(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            Collection collection = resolveCollection(args, result);
            if (collection == null) {
                return result;
            }

            // Order matters here: the collection is checked first, then the required URL argument,
            // then the base URL. A failure at any step returns before a client is created.
            String url = getRequiredString(args, STRINGS[125]);
            if (!url.startsWith("")) {
                url = "" + url;
            }
            String baseUrl = resolveBaseUrl(collection);
            if (baseUrl.isEmpty()) {
                result.put(STRINGS[76], false);
                result.put(STRINGS[44], STRINGS[45]);
                return result;
            }
            // When no publish domain is configured, the base URL is used for it as well.
            String publishDomain = collection.getScannerSettings()
                    .getProperty(STRINGS[22], "").trim();
            if (publishDomain.isEmpty()) {
                publishDomain = baseUrl;
            }

            // Try-with-resources closes the client whether indexing succeeds or throws. The outer
            // catch then turns any exception into a failure result with the exception message.
            try (EDSContentApiClient client = new EDSContentApiClient(baseUrl, getApiKey(collection))) {
                EDSHttpUrlToIndex pUrl = new EDSHttpUrlToIndex();
                pUrl.setApiClient(client);
                pUrl.setContentUrl(baseUrl);
                pUrl.setPublishDomain(publishDomain);
                EDSPageInfo pageInfo = new EDSPageInfo(url);
                // The boolean returned by the indexer becomes the success flag and also picks
                // which message prefix goes in front of the URL.
                boolean indexed = new EDSPageIndexer(collection).index(pUrl, pageInfo);
                result.put(STRINGS[75], indexed);
                result.put(STRINGS[39], url);
                result.put(STRINGS[0], collection.getCollectionID());
                result.put(STRINGS[58], indexed ? STRINGS[32] + url : STRINGS[88] + url);
            }
        } catch (Exception e) {
            logger.error(STRINGS[36] + e.getMessage(), e);
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], e.getMessage());
        }
        return result;
    }

    /** Delete a single indexed page; its UID is the MD5 of the lower-cased page URL. */
    private JsonNode deletePage(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            Collection collection = resolveCollection(args, result);
            if (collection == null) {
                return result;
            }

            String pageUrl = getRequiredString(args, STRINGS[41]);
            if (!pageUrl.startsWith("")) {
                pageUrl = "" + pageUrl;
            }
            // Deletion looks up a separate base-URL setting first and uses resolveBaseUrl only
            // when that setting is blank. This means the path can differ from the one used for
            // indexing.
            String baseUrl = collection.getScannerSettings()
                    .getProperty(STRINGS[79], "").trim();
            if (baseUrl.isEmpty()) {
                baseUrl = resolveBaseUrl(collection);
            }
            if (baseUrl.endsWith("")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            // The document path is the base URL followed by the canonical form of the page URL
            // that EDSContentApiClient produces.
            String daPath = baseUrl + EDSContentApiClient.canonicalPath(pageUrl);
            // The UID is the MD5 hex (32 chars) of the lower-cased, trimmed path. For example,
            // "Base/Page" and "base/page" hash to the same UID, so differences in letter case do
            // not matter.
            boolean deleted = collection.deleteSingleDocumentByUid(
                    DigestUtils.md5Hex(daPath.toLowerCase().trim()));
            result.put(STRINGS[75], deleted);
            result.put(STRINGS[114], pageUrl);
            result.put(STRINGS[73], daPath);
            // The deleted flag chooses both the key and the message. On failure the message
            // carries the computed path, so a caller can see what the UID was derived from.
            result.put(deleted ? STRINGS[55] : STRINGS[29], deleted ? STRINGS[7] + pageUrl
                    : STRINGS[33] + daPath);
        } catch (Exception e) {
            logger.error(STRINGS[124] + e.getMessage(), e);
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], e.getMessage());
        }
        return result;
    }

    private JsonNode testConnection(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            Collection collection = resolveCollection(args, result);
            if (collection == null) {
                return result;
            }

            String rootUrl = resolveBaseUrl(collection);
            if (rootUrl.isEmpty()) {
                result.put(STRINGS[75], false);
                result.put(STRINGS[29], STRINGS[61]);
                return result;
            }
            // When the content URL setting is absent, a fixed default entry is passed to the
            // probe.
            String contentUrl = collection.getScannerSettings()
                    .getProperty(STRINGS[67], STRINGS[77]);
            try (EDSContentApiClient client = new EDSContentApiClient(rootUrl, getApiKey(collection))) {
                // Probe fields are read with opt getters, so a missing field gives false, an empty
                // string, -1 or a default entry instead of throwing. Success is reported whenever
                // the probe call itself returns.
                JSONObject probe = client.testConnection(contentUrl);
                result.put(STRINGS[75], true);
                result.put(STRINGS[12], rootUrl);
                result.put(STRINGS[84], probe.optBoolean(STRINGS[91], false));
                result.put(STRINGS[31], probe.optString(STRINGS[27], ""));
                result.put(STRINGS[109], probe.optInt(STRINGS[118], -1));
                result.put(STRINGS[46], probe.optString(STRINGS[71], STRINGS[63]));
                result.put(STRINGS[55], STRINGS[111]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[16] + e.getMessage(), e);
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], e.getMessage());
        }
        return result;
    }

    private JsonNode getSettings(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            Collection collection = resolveCollection(args, result);
            if (collection == null) {
                return result;
            }
            // Each setting is returned with a default when absent. The last three share the same
            // default entry.
            Properties props = collection.getScannerSettings();
            result.put(STRINGS[75], true);
            result.put(STRINGS[5], collection.getCollectionID());
            result.put(STRINGS[94], props.getProperty(STRINGS[123], ""));
            result.put(STRINGS[134], props.getProperty(STRINGS[79], ""));
            result.put(STRINGS[127], props.getProperty(STRINGS[67], STRINGS[132]));
            result.put(STRINGS[86], props.getProperty(STRINGS[15], STRINGS[120]));
            result.put(STRINGS[26], props.getProperty(STRINGS[98], STRINGS[37]));
            result.put(STRINGS[130], props.getProperty(STRINGS[17], ""));
            result.put(STRINGS[133], props.getProperty(STRINGS[78], ""));
            // Only whether a token is stored, never the token itself
            result.put(STRINGS[85],
                    !props.getProperty(STRINGS[72], "").isEmpty());
            result.put(STRINGS[21], props.getProperty(STRINGS[93], STRINGS[110]));
            result.put(STRINGS[135], props.getProperty(STRINGS[89], STRINGS[103]));
            result.put(STRINGS[9], props.getProperty(STRINGS[28], STRINGS[103]));
            result.put(STRINGS[14], props.getProperty(STRINGS[116], STRINGS[103]));
        } catch (Exception e) {
            logger.error(STRINGS[51] + e.getMessage(), e);
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], e.getMessage());
        }
        return result;
    }

    private JsonNode updateSettings(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            Collection collection = resolveCollection(args, result);
            if (collection == null) {
                return result;
            }
            // Only the arguments actually present are gathered into updates. Settings with no
            // matching argument keep their stored values.
            CollectionManager cm = CollectionManager.getInstance();
            Properties updates = new Properties();

            // Unlike the fields handled by putTrimmedString, this value is not trimmed. Its last
            // char is cut off before it is stored.
            String baseUrl = getString(args, STRINGS[35], null);
            if (baseUrl != null) {
                if (baseUrl.endsWith("")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                updates.put(STRINGS[123], baseUrl);
            }

            // Each call maps one tool argument to one scanner-setting key and copies the value
            // only when the argument is present.
            putTrimmedString(args, STRINGS[108], updates, STRINGS[79]);
            putTrimmedString(args, STRINGS[2], updates, STRINGS[38]);
            putTrimmedString(args, STRINGS[129], updates, STRINGS[24]);
            putTrimmedString(args, STRINGS[40], updates, STRINGS[25]);
            putTrimmedString(args, STRINGS[20], updates, STRINGS[74]);
            putTrimmedString(args, STRINGS[50], updates, STRINGS[43]);

            // Token is stored AES-encrypted; falls back to plain text if encryption fails
            String token = getString(args, STRINGS[66], null);
            if (token != null) {
                if (token.isEmpty()) {
                    updates.put(STRINGS[19], "");
                } else {
                    try {
                        // The token is stored encrypted under the same key that getApiKey reads
                        // and decrypts. If encryption throws, the plain token is stored instead.
                        updates.put(STRINGS[72], cm.getAESAlgorithm()
                                .encrypt2(token, STRINGS[6]));
                    } catch (Exception encryptError) {
                        updates.put(STRINGS[72], token);
                    }
                }
            }

            if (args.has(STRINGS[96])) {
                // Properties hold strings, so each boolean argument is stored as the text produced
                // by String.valueOf, "true" or "false".
                updates.put(STRINGS[10],
                        String.valueOf(args.get(STRINGS[65]).asBoolean()));
            }
            if (args.has(STRINGS[87])) {
                updates.put(STRINGS[92],
                        String.valueOf(args.get(STRINGS[64]).asBoolean()));
            }
            if (args.has(STRINGS[60])) {
                updates.put(STRINGS[49],
                        String.valueOf(args.get(STRINGS[3]).asBoolean()));
            }

            // Nothing is written when no argument was given. Otherwise the settings update is
            // followed by the config-file update for the same collection id.
            if (!updates.isEmpty()) {
                cm.updateScannerSettings(collection.getCollectionID(), updates);
                cm.updateConfigFile(collection.getCollectionID());
            }

            // Success is reported even when no setting changed.
            result.put(STRINGS[75], true);
            result.put(STRINGS[55], STRINGS[99]);
        } catch (Exception e) {
            logger.error(STRINGS[119] + e.getMessage(), e);
            result.put(STRINGS[75], false);
            result.put(STRINGS[29], e.getMessage());
        }
        return result;
    }

    /**
     * An absent argument (null) leaves the target unchanged. A present value is trimmed, so a
     * value of only spaces is stored as an empty string.
     */
    private void putTrimmedString(JsonNode args, String paramName, Properties target, String scannerSetting) {
        String value = getString(args, paramName, null);
        if (value != null) {
            target.put(scannerSetting, value.trim());
        }
    }
}
