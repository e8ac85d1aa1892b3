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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * HTTP client for the BigCommerce REST API.
 *
 * Fetches catalog products page by page, indexes them into a DalteRia
 * collection and manages webhook subscriptions.
 */
public class BigCommerceApiClient {

    private static final int pageSize = 250;
    private static final int connectTimeout = 30000;
    private static final int readTimeout = 60000;

    private final BigCommerceCredentials credentials;
    private final SBLogger logger;

    public BigCommerceApiClient(BigCommerceCredentials credentials) {
        this.credentials = credentials;
        this.logger = LogManager.getLogger(stringTable[47]);
    }

    // =========================================================================
    // Store Info
    // =========================================================================

    /**
     * Get store info from the store info endpoint.
     */
    public JSONObject getStoreInfo() throws Exception {
        return fetchJson(credentials.getStoreInfoUrl());
    }

    // =========================================================================
    // Product Discovery
    // =========================================================================

    /**
     * Get the total count of products in the store.
     *
     * @return total product count, or 0 if the response carries no pagination info
     */
    public int getProductCount() throws Exception {
        String url = credentials.getProductsUrl() + stringTable[41];
        JSONObject response = fetchJson(url);

        JSONObject meta = response.optJSONObject(stringTable[36]);
        if (meta != null) {
            JSONObject pagination = meta.optJSONObject(stringTable[26]);
            if (pagination != null) {
                return pagination.optInt(stringTable[23], 0);
            }
        }
        return 0;
    }

    /**
     * Fetch a single product by ID from the BigCommerce Catalog API.
     *
     * @param productId the BigCommerce product ID
     * @return the product JSONObject, or null if the response has no product object
     */
    public JSONObject getProduct(int productId) throws Exception {
        String url = credentials.getProductsUrl() + "" + productId + stringTable[44];
        JSONObject response = fetchJson(url);
        return response.optJSONObject(stringTable[59]);
    }

    // =========================================================================
    // Bulk Product Fetch
    // =========================================================================

    /**
     * Fetch all products from BigCommerce using page-based pagination.
     * Processes each batch via the provided {@link ProductProcessor} callback.
     *
     * @param processor callback invoked with each page of products
     */
    public void fetchAllProducts(ProductProcessor processor) throws Exception {
        int page = 1;
        boolean hasMore = true;

        while (hasMore) {
            String url = credentials.getProductsUrl() + stringTable[63] + page + stringTable[61];
            logger.info(stringTable[14] + page + stringTable[33] + url);

            JSONObject response = fetchJson(url);
            JSONArray data = response.optJSONArray(stringTable[56]);
            if (data != null && data.length() > 0) {
                processor.process(data);
            }

            // Check pagination for next page
            JSONObject meta = response.optJSONObject(stringTable[19]);
            hasMore = false;
            if (meta != null) {
                JSONObject pagination = meta.optJSONObject(stringTable[24]);
                if (pagination != null) {
                    int totalPages = pagination.optInt(stringTable[13], 1);
                    int currentPage = pagination.optInt(stringTable[52], page);
                    hasMore = currentPage < totalPages;
                }
            }

            page++;

            // Pause between page requests
            Thread.sleep(200);
        }

        logger.info(stringTable[21] + (page - 1) + stringTable[9]);
    }

    // =========================================================================
    // Bulk Index - Convenience Method
    // =========================================================================

    /**
     * Sync all products: fetch from BigCommerce, map, and index into DalteRia.
     *
     * @param collectionId the DalteRia collection ID
     * @param collection   the DalteRia Collection object
     * @return total number of products indexed
     */
    public int syncAllProducts(int collectionId, Collection collection) throws Exception {
        final int[] totalIndexed = {0};

        fetchAllProducts(array -> {
            List<ProductItem> items = BigCommerceProductMapper.mapToProductItems(array);
            for (int i = 0; i < array.length(); i++) {
                JSONObject productJson = array.getJSONObject(i);
                ProductItem item = items.size() > i ? items.get(i) : null;
                if (item == null) continue;

                if (!BigCommerceProductMapper.shouldIndex(productJson)) {
                    logger.info(stringTable[67] + item.getProductId());
                    continue;
                }

                try {
                    indexProduct(collection, item);
                    totalIndexed[0]++;

                    // Progress log every 100 products
                    if (totalIndexed[0] % 100 == 0) {
                        logger.info(stringTable[17] + totalIndexed[0] + stringTable[53]);
                    }
                } catch (Exception e) {
                    logger.error(stringTable[6] + item.getProductId() + stringTable[33] + e.getMessage());
                }
            }
        });

        // Flush the index to make documents searchable
        try {
            SearchClientFactory.getClient().flushIndex(collection.getFileName());
        } catch (Exception e) {
            logger.error(stringTable[30] + e.getMessage());
        }

        return totalIndexed[0];
    }

    // =========================================================================
    // Webhook Management
    // =========================================================================

    /**
     * Create a new webhook subscription with BigCommerce.
     *
     * @param scope          BigCommerce event scope
     * @param destinationUrl URL BigCommerce will send webhook payloads to
     * @return the created webhook JSON object from the API response
     */
    public JSONObject registerWebhook(String scope, String destinationUrl) throws Exception {
        String url = credentials.getWebhooksUrl();

        JSONObject payload = new JSONObject();
        payload.put(stringTable[25], scope);
        payload.put(stringTable[54], destinationUrl);
        payload.put(stringTable[39], true);

        JSONObject headers = new JSONObject();
        headers.put(stringTable[38], stringTable[50]);
        payload.put(stringTable[58], headers);

        JSONObject response = postJson(url, payload.toString());
        return response.optJSONObject(stringTable[56]);
    }

    /** Name of the header that {@link #registerWebhook} has BigCommerce send with each webhook. */
    static String getWebhookHeader() {
        return stringTable[38];
    }

    /**
     * List all registered webhooks.
     *
     * @return JSONArray of webhook objects
     */
    public JSONArray listWebhooks() throws Exception {
        JSONObject response = fetchJson(credentials.getWebhooksUrl());
        return response.optJSONArray(stringTable[56]);
    }

    /**
     * Delete a webhook subscription by ID.
     *
     * @param webhookId the BigCommerce webhook ID
     */
    public void deleteWebhook(int webhookId) throws Exception {
        String url = credentials.getWebhooksUrl() + "" + webhookId;
        sendDelete(url);
    }

    // =========================================================================
    // Internal Helpers
    // =========================================================================

    void indexProduct(Collection collection, ProductItem item) throws Exception {
        String now = DateTimeUtils.nowUtcString();
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

        String productId = item.getProductId();

        Map<String, Object> productMap = new LinkedHashMap<>();
        productMap.put(stringTable[51], productId);

        if (item.getName() != null) productMap.put(stringTable[10], item.getName());
        if (item.getDescription() != null) productMap.put(stringTable[57], item.getDescription());
        if (item.getUrl() != null) productMap.put(stringTable[0], item.getUrl());
        if (item.getPrice() != null) productMap.put(stringTable[35], item.getPrice());
        if (item.getCategory() != null) productMap.put(stringTable[62], item.getCategory());
        if (item.getBrand() != null) productMap.put(stringTable[40], item.getBrand());
        if (item.getImageUrl() != null) productMap.put(stringTable[11], item.getImageUrl());
        if (item.getSku() != null) productMap.put(stringTable[43], item.getSku());
        if (item.getCustomFields() != null) productMap.putAll(item.getCustomFields());

        // Build content string for full-text search
        StringBuilder contentBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : productMap.entrySet()) {
            if (entry.getValue() != null) {
                contentBuilder.append(entry.getValue().toString()).append(" ");
            }
        }
        String content = contentBuilder.toString().trim();

        // Include safe structured fields
        Set<String> excludedFields = new HashSet<>(Arrays.asList(
                stringTable[60], stringTable[29], stringTable[42], stringTable[18],
                stringTable[45], stringTable[20], stringTable[27], stringTable[64],
                stringTable[22], stringTable[5], stringTable[69], stringTable[48],
                stringTable[12], stringTable[65], stringTable[1], stringTable[3]));

        for (Map.Entry<String, Object> entry : productMap.entrySet()) {
            String fieldName = entry.getKey().toLowerCase();
            if (!excludedFields.contains(fieldName)) {
                builder.field(entry.getKey(), entry.getValue());
            }
        }

        // Standard DalteRia fields
        builder.field(FieldsEnum.UID.toString(), productId);
        builder.field(FieldsEnum.OLD_UID.toString(), productId);
        builder.field(FieldsEnum.CONTENT.toString(), content);
        builder.field(FieldsEnum.CONTEXT.toString(), content);
        builder.field(FieldsEnum.CONTENTTYPE.toString(), stringTable[8]);
        builder.field(FieldsEnum.COLNAME.toString(), collection.getName());
        builder.field(FieldsEnum.COL.toString(), collection.getCollectionID());
        builder.field(FieldsEnum.LANGUAGE.toString(), stringTable[34]);
        builder.field(FieldsEnum.SB_BOOST.toString(), 1);
        builder.field(FieldsEnum.INDEXDATE.toString(), now);
        builder.field(FieldsEnum.LASTMODIFIED.toString(), now);
        builder.field(FieldsEnum.SORTDATE.toString(), now);
        if (productMap.containsKey(stringTable[60]))
            builder.field(FieldsEnum.URL.toString(), productMap.get(stringTable[60]));
        else
            builder.field(FieldsEnum.URL.toString(), stringTable[4] + productId);

        builder.field(stringTable[46], content);

        // Generate embedding vector
        try {
            Embedding embedding = EmbeddingModelSingleton.getInstance().embed(content).content();
            List<Float> vector = embedding.vectorAsList();
            builder.field(stringTable[72], vector);
        } catch (Exception e) {
            logger.error(stringTable[70] + productId + stringTable[33] + e.getMessage());
        }

        String md5 = DigestUtils.md5Hex(content);
        builder.field(stringTable[32], md5);

        builder.endObject();
        builder.close();

        collection.addDocumentsToBulk(builder, productId, md5);
    }

    private HttpURLConnection openConnection(String urlString, String method) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty(stringTable[49], credentials.getAccessToken());
        conn.setRequestProperty(stringTable[15], stringTable[37]);
        conn.setRequestProperty(stringTable[31], stringTable[68]);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private JSONObject fetchJson(String urlString) throws Exception {
        HttpURLConnection conn = openConnection(urlString, stringTable[66]);
        int httpStatus = conn.getResponseCode();

        if (httpStatus != 200) {
            String errorBody = readErrorStream(conn);
            conn.disconnect();
            throw new Exception(stringTable[7] + httpStatus + stringTable[28] + errorBody);
        }
        String responseBody = readResponse(conn);
        conn.disconnect();
        return new JSONObject(responseBody);
    }

    private JSONObject postJson(String urlString, String jsonBody) throws Exception {
        HttpURLConnection conn = openConnection(urlString, stringTable[16]);
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        int httpStatus = conn.getResponseCode();
        if (httpStatus == 200 || httpStatus == 201) {
            String responseBody = readResponse(conn);
            conn.disconnect();
            return new JSONObject(responseBody);
        } else {
            String errorBody = readErrorStream(conn);
            conn.disconnect();
            throw new Exception(stringTable[71] + httpStatus + stringTable[33] + errorBody);
        }
    }

    private void sendDelete(String urlString) throws Exception {
        HttpURLConnection conn = openConnection(urlString, stringTable[2]);
        int httpStatus = conn.getResponseCode();
        if (httpStatus != 200 && httpStatus != 204) {
            String errorBody = readErrorStream(conn);
            conn.disconnect();
            throw new Exception(stringTable[71] + httpStatus + stringTable[33] + errorBody);
        }
        conn.disconnect();
    }

    private String readResponse(HttpURLConnection conn) throws Exception {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private String readErrorStream(HttpURLConnection conn) {
        try {
            if (conn.getErrorStream() != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return stringTable[55];
    }

    private static final String[] stringTable;
    static {
        String[] array = new String[73];
        int n = 0;
        String string = "";
        int n2 = "".length();
        char c = '\u0003';
        int n3 = -1;
        outer:
        while (true) {
            int key = 62;
            String string2 = string.substring(++n3, n3 + c);
            int n4 = -1;
            while (true) {
                char[] charArray = string2.toCharArray();
                for (int i = 0; i < charArray.length; i++) {
                    int n7;
                    switch (i % 7) {
                        case 0:
                            n7 = 6;
                            break;
                        case 1:
                            n7 = 33;
                            break;
                        case 2:
                            n7 = 33;
                            break;
                        case 3:
                            n7 = 92;
                            break;
                        case 4:
                            n7 = 73;
                            break;
                        case 5:
                            n7 = 111;
                            break;
                        default:
                            n7 = 64;
                            break;
                    }
                    charArray[i] = (char) (charArray[i] ^ (key ^ n7));
                }
                String string3 = new String(charArray).intern();
                switch (n4) {
                    case 0:
                        array[n++] = string3;
                        if ((n3 += c) < n2) {
                            c = string.charAt(n3);
                            break;
                        }
                        break outer;
                    default:
                        array[n++] = string3;
                        if ((n3 += c) < n2) {
                            c = string.charAt(n3);
                            continue outer;
                        }
                        string = "";
                        n2 = "".length();
                        c = '\u0005';
                        n3 = -1;
                        break;
                }
                key = 79;
                string2 = string.substring(++n3, n3 + c);
                n4 = 0;
            }
        }
        stringTable = array;
    }

    /**
     * Callback interface for processing batches of products.
     */
    @FunctionalInterface
    public interface ProductProcessor {
        void process(JSONArray products) throws Exception;
    }
}
