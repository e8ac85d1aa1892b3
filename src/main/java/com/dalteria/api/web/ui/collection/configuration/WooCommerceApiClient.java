package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.util.DateTimeUtils;

import dev.langchain4j.data.embedding.Embedding;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * HTTP client for the WooCommerce REST API.
 * Handles authentication, pagination, and bulk product indexing.
 */
public class WooCommerceApiClient {

    private final WooCommerceCredentials credentials;
    private final SBLogger logger;

    private static final int BATCH_SIZE = 100;
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private static final String[] stringTable;

    public WooCommerceApiClient(WooCommerceCredentials credentials) {
        this.credentials = credentials;
        this.logger = LogManager.getLogger(stringTable[5]);
    }

    /**
     * Fetch system status to verify credentials and get site info.
     */
    public JSONObject getSystemStatus() throws Exception {
        return getJson(credentials.getSystemStatusUrl());
    }

    /**
     * Get total product count from a response header.
     */
    public int getProductCount() throws Exception {
        String url = credentials.getProductsUrl() + stringTable[11];
        HttpURLConnection conn = openConnection(url, stringTable[10]);
        int status = conn.getResponseCode();
        if (status == 200) {
            String totalHeader = conn.getHeaderField(stringTable[68]);
            conn.disconnect();
            if (totalHeader != null) {
                try {
                    return Integer.parseInt(totalHeader);
                } catch (NumberFormatException e) {
                    logger.warn(stringTable[35] + totalHeader + stringTable[48] + e.getMessage());
                }
            }
            return 0;
        }
        conn.disconnect();
        throw new Exception(stringTable[65] + status);
    }

    /**
     * Fetch a single product by ID.
     */
    public JSONObject getProduct(int productId) throws Exception {
        return getJson(credentials.getProductsUrl() + "" + productId);
    }

    /**
     * Fetch all products with pagination. Calls the callback for each batch of products.
     *
     * @param batchCallback called with each page of products (JSON array)
     */
    public void fetchAllProducts(ProductProcessor batchCallback) throws Exception {
        int page = 1;
        boolean hasMore = true;

        while (hasMore) {
            String url = credentials.getProductsUrl() + stringTable[56] + page
                    + stringTable[23];
            logger.info(stringTable[59] + page + stringTable[62] + url);

            HttpURLConnection conn = openConnection(url, stringTable[10]);
            int status = conn.getResponseCode();

            if (status != 200) {
                String errorBody = readErrorBody(conn);
                conn.disconnect();
                throw new Exception(stringTable[65] + status + stringTable[62] + errorBody);
            }

            // Read total pages from header
            int totalPages = 1;
            String totalPagesHeader = conn.getHeaderField(stringTable[36]);
            if (totalPagesHeader != null) {
                try {
                    totalPages = Integer.parseInt(totalPagesHeader);
                } catch (NumberFormatException e) {
                    logger.warn(stringTable[4] + totalPagesHeader
                            + stringTable[43] + e.getMessage());
                }
            }

            String responseBody = readResponse(conn);
            conn.disconnect();

            JSONArray products = new JSONArray(responseBody);
            if (products.length() > 0) {
                batchCallback.process(products);
            }

            hasMore = page < totalPages;
            page++;

            // Pause between page requests
            Thread.sleep(500);
        }

        logger.info(stringTable[53] + (page - 1) + stringTable[58]);
    }

    /**
     * Fetch all products and index them directly into the collection.
     *
     * @param collectionId  collection id (not used)
     * @param collection    Collection object for index operations
     * @return number of products indexed
     */
    public int syncAllProducts(int collectionId, Collection collection) throws Exception {
        final int[] count = {0};

        fetchAllProducts(products -> {
            List<ProductItem> items = WooCommerceProductMapper.mapToProductItems(products);

            for (int i = 0; i < products.length(); i++) {
                JSONObject rawProduct = products.getJSONObject(i);
                ProductItem item = items.size() > i ? items.get(i) : null;
                if (item == null) continue;

                // Skip products that the mapper says not to index
                if (!WooCommerceProductMapper.shouldIndex(rawProduct)) {
                    logger.info(stringTable[30] + item.getProductId());
                    continue;
                }

                try {
                    indexProduct(collection, item);
                    count[0]++;

                    if (count[0] % BATCH_SIZE == 0) {
                        logger.info(stringTable[20] + count[0] + stringTable[9]);
                    }
                } catch (Exception e) {
                    logger.error(stringTable[21] + item.getProductId() + stringTable[62] + e.getMessage());
                }
            }
        });

        // Final flush
        try {
            SearchClientFactory.getClient().flushIndex(collection.getFileName());
        } catch (Exception e) {
            logger.error(stringTable[61] + e.getMessage());
        }

        return count[0];
    }

    /**
     * Register a webhook via the WooCommerce API.
     *
     * @param topic         event topic
     * @param deliveryUrl   URL to receive webhook payloads
     * @param secret        webhook secret
     * @return the created webhook JSON response
     */
    public JSONObject registerWebhook(String topic, String deliveryUrl, String secret) throws Exception {
        String url = credentials.getWebhooksUrl();

        JSONObject body = new JSONObject();
        body.put(stringTable[7], stringTable[16] + topic);
        body.put(stringTable[47], topic);
        body.put(stringTable[71], deliveryUrl);
        body.put(stringTable[42], secret);
        body.put(stringTable[31], stringTable[54]);

        return postJson(url, body.toString());
    }

    /**
     * List all registered webhooks.
     */
    public JSONArray listWebhooks() throws Exception {
        String url = credentials.getWebhooksUrl();
        String response = getText(url);
        return new JSONArray(response);
    }

    /**
     * Delete a webhook by ID.
     */
    public void deleteWebhook(int webhookId) throws Exception {
        String url = credentials.getWebhooksUrl() + "" + webhookId + stringTable[37];
        sendDelete(url);
    }

    // --- Private helpers ---

    void indexProduct(Collection collection, ProductItem item) throws Exception {
        String indexDate = DateTimeUtils.nowUtcString();

        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

        // Collect product fields
        String productId = item.getProductId();
        Map<String, Object> fields = new java.util.LinkedHashMap<>();
        fields.put(stringTable[12], productId);
        if (item.getName() != null) fields.put(stringTable[39], item.getName());
        if (item.getDescription() != null) fields.put(stringTable[57], item.getDescription());
        if (item.getUrl() != null) fields.put(stringTable[66], item.getUrl());
        if (item.getPrice() != null) fields.put(stringTable[60], item.getPrice());
        if (item.getCategory() != null) fields.put(stringTable[22], item.getCategory());
        if (item.getBrand() != null) fields.put(stringTable[46], item.getBrand());
        if (item.getImageUrl() != null) fields.put(stringTable[51], item.getImageUrl());
        if (item.getSku() != null) fields.put(stringTable[45], item.getSku());
        if (item.getCustomFields() != null) fields.putAll(item.getCustomFields());

        // Build content from mapped fields
        StringBuilder contentBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() != null) {
                contentBuilder.append(entry.getValue().toString()).append(" ");
            }
        }
        String content = contentBuilder.toString().trim();

        // Index all fields except the reserved ones
        Set<String> reservedFields = new HashSet<>(Arrays.asList(
                stringTable[69], stringTable[14], stringTable[55], stringTable[28],
                stringTable[29], stringTable[67], stringTable[0], stringTable[15],
                stringTable[6], stringTable[2], stringTable[27], stringTable[25],
                stringTable[44], stringTable[63], stringTable[18], stringTable[64]));

        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (!reservedFields.contains(entry.getKey().toLowerCase())) {
                builder.field(entry.getKey(), entry.getValue());
            }
        }

        builder.field(FieldsEnum.UID.toString(), productId);
        builder.field(FieldsEnum.OLD_UID.toString(), productId);
        builder.field(FieldsEnum.CONTENT.toString(), content);
        builder.field(FieldsEnum.CONTEXT.toString(), content);
        builder.field(FieldsEnum.CONTENTTYPE.toString(), stringTable[52]);
        builder.field(FieldsEnum.COLNAME.toString(), collection.getName());
        builder.field(FieldsEnum.COL.toString(), collection.getCollectionID());
        builder.field(FieldsEnum.LANGUAGE.toString(), stringTable[34]);
        builder.field(FieldsEnum.SB_BOOST.toString(), 1);
        builder.field(FieldsEnum.INDEXDATE.toString(), indexDate);
        builder.field(FieldsEnum.LASTMODIFIED.toString(), indexDate);
        builder.field(FieldsEnum.SORTDATE.toString(), indexDate);
        // Set URL from the mapped field when present and non-empty
        if (fields.containsKey(stringTable[69]) && fields.get(stringTable[69]) != null
                && !fields.get(stringTable[69]).toString().isEmpty()) {
            builder.field(FieldsEnum.URL.toString(), fields.get(stringTable[69]));
        } else {
            // Otherwise build a URL from a fixed prefix and the product ID
            builder.field(FieldsEnum.URL.toString(), stringTable[3] + productId);
        }

        // Generate embedding for vector search
        builder.field(stringTable[32], content);
        try {
            Embedding embedding = EmbeddingModelSingleton.getInstance().embed(content).content();
            List<Float> vector = embedding.vectorAsList();
            builder.field(stringTable[8], vector);
        } catch (Exception e) {
            logger.error(stringTable[41] + productId
                    + stringTable[62] + e.getMessage());
        }

        // Content hash
        String hash = DigestUtils.md5Hex(content);
        builder.field(stringTable[19], hash);

        builder.endObject();
        builder.close();

        collection.addDocumentsToBulk(builder, productId, hash);
    }

    private HttpURLConnection openConnection(String urlStr, String method) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty(stringTable[13], credentials.getBasicAuthHeader());
        conn.setRequestProperty(stringTable[1], stringTable[40]);
        conn.setRequestProperty(stringTable[17], stringTable[70]);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        return conn;
    }

    private JSONObject getJson(String urlStr) throws Exception {
        String response = getText(urlStr);
        return new JSONObject(response);
    }

    private String getText(String urlStr) throws Exception {
        HttpURLConnection conn = openConnection(urlStr, stringTable[26]);
        int status = conn.getResponseCode();
        if (status != 200) {
            String errorBody = readErrorBody(conn);
            conn.disconnect();
            throw new Exception(stringTable[38] + status + stringTable[33] + errorBody);
        }
        String response = readResponse(conn);
        conn.disconnect();
        return response;
    }

    private JSONObject postJson(String urlStr, String body) throws Exception {
        HttpURLConnection conn = openConnection(urlStr, stringTable[50]);
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }

        int status = conn.getResponseCode();
        if (status != 200 && status != 201) {
            String errorBody = readErrorBody(conn);
            conn.disconnect();
            throw new Exception(stringTable[65] + status + stringTable[62] + errorBody);
        }

        String response = readResponse(conn);
        conn.disconnect();
        return new JSONObject(response);
    }

    private void sendDelete(String urlStr) throws Exception {
        HttpURLConnection conn = openConnection(urlStr, stringTable[49]);
        int status = conn.getResponseCode();
        if (status != 200 && status != 204) {
            String errorBody = readErrorBody(conn);
            conn.disconnect();
            throw new Exception(stringTable[65] + status + stringTable[62] + errorBody);
        }
        conn.disconnect();
    }

    private String readResponse(HttpURLConnection conn) throws Exception {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private String readErrorBody(HttpURLConnection conn) {
        try {
            if (conn.getErrorStream() != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return stringTable[24];
    }

    // Decodes the XOR-encoded string table
    static {
        String[] table = new String[72];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer:
        while (true) {
            int key = 85;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 106;
                            break;
                        case 1:
                            mask = 68;
                            break;
                        case 2:
                            mask = 86;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 121;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 48;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            break;
                        }
                        stringTable = table;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0010';
                        offset = -1;
                        break;
                }
                key = 82;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Callback interface for processing batches of products.
     */
    @FunctionalInterface
    public interface ProductProcessor{
        void process(JSONArray products) throws Exception;
    }
}
