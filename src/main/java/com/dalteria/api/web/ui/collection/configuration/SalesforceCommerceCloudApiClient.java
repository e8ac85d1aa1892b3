/*
 * Talks to a commerce REST API over HttpURLConnection, using a bearer token cached in the shared
 * credentials object. authenticate posts a form to the token URL and stores the token with an
 * expiry shortened by a safety margin. Each public fetch except testConnection first calls
 * ensureAuthenticated and then fetchJson, which retries once with a fresh token after a 401.
 * syncAllProducts drives fetchAllProducts page by page and maps every hit to a ProductItem.
 * indexProduct turns each item into a JSON document with common index fields, an embedding vector
 * and an MD5 content hash, adds it to the collection's bulk, and the index is flushed at the end.
 * Header names, JSON keys, field names and log texts all come from the STRINGS table filled once
 * in the static initializer.
 */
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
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
 * Client for Salesforce Commerce Cloud APIs.
 * Authenticates, fetches products, orders and categories, and indexes products into a collection.
 */
public class SalesforceCommerceCloudApiClient {

    /**
     * Page size for product searches; fetchAllProducts treats a page with fewer hits than this as
     * the last one.
     */
    private static final int PAGE_SIZE = 200;
    /**
     * Connect and read timeouts apply to the token request and to every connection made by
     * openConnection.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Subtracted from the server-reported lifetime so the stored expiry is earlier than the real
     * one.
     */
    private static final long TOKEN_EXPIRY_MARGIN_MS = 5 * 60 * 1000L; // Refresh 5 min before expiry

    /**
     * Shared mutable holder: authenticate and fetchJson write the token and expiry here, and
     * openConnection reads the token from it.
     */
    private final SalesforceCommerceCloudCredentials credentials;
    private final SBLogger logger;
    /**
     * Filled once by the static initializer; every header, key and message in this class indexes
     * into it, so changing the order of entries changes every caller.
     */
    private static final String[] STRINGS;

    // Decodes the string table used throughout this class
    static {
        // Holds up to 86 entries; count advances by one for each chunk stored, across both passes.
        String[] decoded = new String[86];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\b';
        // Starts at -1 because each chunk read first increments position past the length
        // character.
        int position = -1;
        outer:
        while (true) {
            // Seed for the first pass; the second pass switches to 70 before reading its first
            // chunk.
            int seed = 75;
            position++;
            // A chunk is the chunkLength characters that follow the length character at position.
            String chunk = data.substring(position, position + chunkLength);
            // Stage -1 marks the first pass, which takes the default branch below; the second pass
            // sets stage to 0.
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                // Skips position past the stored chunk; the character found there
                                // gives the length of the next chunk.
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                // The second pass is exhausted, so the filled array is published
                                // and the outer loop ends.
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                // The first pass is exhausted: the state is reset for the second
                                // pass with chunk length 16 and position -1, and control falls
                                // through to read its first chunk.
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0010';
                                position = -1;
                                break;
                        }
                        seed = 70;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    // The key cycles through seven values according to the character index mod 7.
                    switch (index % 7) {
                        case 0:
                            key = 107;
                            break;
                        case 1:
                            key = 112;
                            break;
                        case 2:
                            key = 74;
                            break;
                        case 3:
                            key = 101;
                            break;
                        case 4:
                            key = 97;
                            break;
                        case 5:
                            key = 55;
                            break;
                        default:
                            key = 82;
                            break;
                    }
                    // Each character is XORed with seed XOR key, one character at a time, until
                    // index reaches the chunk length.
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    /**
     * Keeps a reference to the caller's credentials, so tokens set by authenticate are visible to
     * the caller, and names the logger from the table.
     */
    public SalesforceCommerceCloudApiClient(SalesforceCommerceCloudCredentials credentials) {
        this.credentials = credentials;
        this.logger = LogManager.getLogger(STRINGS[45]);
    }

    // ── Authentication ──────────────────────────────────────────────────────

    /**
     * Requests an access token from the SLAS token URL, stores it in the credentials and returns it.
     * A still-valid cached token is returned without a request.
     */
    public String authenticate() throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        // Return cached token if still valid
        if (credentials.isTokenValid()) {
            return credentials.getAccessToken();
        }

        // Requests a new token only when the cached one is no longer valid.
        String tokenUrl = credentials.getSlasTokenUrl();
        logger.info(STRINGS[63] + tokenUrl);

        HttpURLConnection conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
        // The request method, content-type header and timeouts are set before the body is written.
        conn.setRequestMethod(STRINGS[17]);
        conn.setRequestProperty(STRINGS[50], STRINGS[38]);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Output must be enabled before getOutputStream is called, or the body cannot be sent.
        conn.setDoOutput(true);

        // Form body carries the encoded client id
        String encodedClientId = URLEncoder.encode(credentials.getClientId(), StandardCharsets.UTF_8);
        // The client id is URL-encoded so reserved characters cannot break the form body.
        String body = STRINGS[6] + encodedClientId;

        // Authorization header built from the client id and secret
        String authString = credentials.getClientId() + "" + credentials.getClientSecret();
        String basicAuth = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
        // The header value is a fixed table prefix followed by the Base64 text.
        conn.setRequestProperty(STRINGS[44], STRINGS[8] + basicAuth);

        // The stream is closed before getResponseCode, so the full body is sent before the
        // response is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }

        int statusCode = conn.getResponseCode();
        // On a non-200 status the error body is read, the connection closed and an exception
        // thrown with the status and body; the credentials are not touched.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            String errorBody = readErrorBody(conn);
            conn.disconnect();
            throw new Exception(STRINGS[18] + statusCode + STRINGS[4] + errorBody);
        }

        String responseBody = readResponseBody(conn);
        conn.disconnect();

        JSONObject tokenResponse = new JSONObject(responseBody);
        String accessToken = tokenResponse.optString(STRINGS[79]);
        // A response without a lifetime falls back to 1800 seconds.
        int expiresIn = tokenResponse.optInt(STRINGS[66], 1800);

        // An empty token is rejected before anything is stored, so the credentials keep their
        // previous token and expiry.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new Exception(STRINGS[2]);
        }

        credentials.setAccessToken(accessToken);
        // Example: with the default 1800 s the expiry becomes now + 1,800,000 − 300,000 = now +
        // 1,500,000 ms, which is 25 minutes ahead.
        credentials.setTokenExpiry(System.currentTimeMillis() + (expiresIn * 1000L) - TOKEN_EXPIRY_MARGIN_MS);

        logger.info(STRINGS[9] + expiresIn + STRINGS[19]);
        return accessToken;
    }

    /**
     * authenticate repeats the validity check, so calling it here only when the token is invalid
     * makes no extra request.
     */
    private void ensureAuthenticated() throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        if (!credentials.isTokenValid()) {
            authenticate();
        }
    }

    // ── Product APIs ────────────────────────────────────────────────────────

    /**
     * Fetches a single product by ID.
     */
    public JSONObject getProduct(String productId) throws Exception {
        ensureAuthenticated();
        return fetchJson(credentials.getProductUrl(productId));
    }

    /**
     * Fetches multiple products by IDs.
     * At most 24 IDs are sent per request.
     */
    public JSONObject getProducts(List<String> productIds) throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        ensureAuthenticated();
        // The token check runs before this test, so even an empty or null list may cause a token
        // request; the result then carries an empty array and no product request is made.
        if (productIds == null || productIds.isEmpty()) {
            return new JSONObject().put(STRINGS[14], new JSONArray());
        }

        // Only the first 24 ids are used: a list of 30 sends 24 and drops the other 6, so callers
        // must split longer lists themselves.
        int limit = Math.min(productIds.size(), 24);
        String idsParam = String.join("", productIds.subList(0, limit));

        // The ids are joined, URL-encoded as a single parameter and followed by the site id
        // parameter.
        String url = credentials.getProductsApiUrl()
                + STRINGS[64] + URLEncoder.encode(idsParam, StandardCharsets.UTF_8)
                + STRINGS[0] + credentials.getSiteId();

        return fetchJson(url);
    }

    /**
     * Searches products with paging by offset and limit.
     */
    public JSONObject searchProducts(String query, int offset, int limit) throws Exception {
        ensureAuthenticated();
        return fetchJson(credentials.getProductSearchUrl(query, offset, limit));
    }

    /**
     * Pages through all products and hands each non-empty page to the processor.
     */
    public void fetchAllProducts(ProductProcessor processor) throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        ensureAuthenticated();

        // offset advances by PAGE_SIZE on each loop; page only counts requests for logging.
        int offset = 0;
        int page = 0;
        boolean hasMore;

        do {
            page++;
            logger.info(STRINGS[78] + page + STRINGS[28] + offset + "");
            // An empty query asks for all products, starting at the current offset.
            JSONObject result = fetchJson(credentials.getProductSearchUrl("", offset, PAGE_SIZE));

            JSONArray hits = result.optJSONArray(STRINGS[21]);
            // A missing total reads as 0, which ends paging after the first page.
            int totalCount = result.optInt(STRINGS[53], 0);

            // Empty or missing pages are not passed on; an exception from the processor propagates
            // and stops paging.
            if (hits != null && hits.length() > 0) {
                processor.process(hits);
            }

            offset += PAGE_SIZE;
            // Example: with a total of 450, pages start at 0, 200 and 400; the third returns 50
            // hits and offset 600 is past the total, so three requests are made.
            hasMore = offset < totalCount && hits != null && hits.length() == PAGE_SIZE;

            // Pause between page requests
            Thread.sleep(100);

        } while (hasMore);

        logger.info(STRINGS[43] + page + STRINGS[35]);
    }

    /**
     * Fetches all products and indexes them into the collection.
     * Returns the total number of products indexed.
     */
    public int syncAllProducts(int collectionId, Collection collection) throws Exception {
        // A one-element array lets the lambda increment the counter.
        final int[] indexed = {0};
        fetchAllProducts(batch -> {
            // Each page is mapped to ProductItems using the site id from the credentials.
            List<ProductItem> items = SalesforceCommerceCloudProductMapper.mapSearchHitsToProductItems(batch, credentials.getSiteId());
            int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
            for (ProductItem item : items) {
                // A failing item is logged and skipped, so the counter only counts products added
                // to the bulk.
                try {
                    indexProduct(collection, item);
                    indexed[0]++;
                    if (indexed[0] % 100 == 0) {
                        // Progress is logged each time the count reaches a multiple of 100.
                        logger.info(STRINGS[22] + indexed[0] + STRINGS[69]);
                    }
                } catch (Exception e) {
                    logger.error(STRINGS[10] + item.getProductId() + STRINGS[85] + e.getMessage());
                }
            }
        });

        try {
            // The flush runs after all pages have been processed; if fetchAllProducts throws, it
            // is skipped. A flush failure is only logged, so the count is still returned.
            SearchClientFactory.getClient().flushIndex(collection.getFileName());
        } catch (Exception e) {
            logger.error(STRINGS[40] + e.getMessage());
        }

        return indexed[0];
    }

    // ── Category APIs ───────────────────────────────────────────────────────

    /**
     * Fetches a single category by ID.
     */
    public JSONObject getCategory(String categoryId) throws Exception {
        ensureAuthenticated();
        // The category id sits between the categories URL and the site parameter.
        String url = credentials.getCategoriesUrl() + "" + categoryId + STRINGS[81] + credentials.getSiteId();
        return fetchJson(url);
    }

    /**
     * Fetches the category tree.
     */
    public JSONObject getCategoryTree() throws Exception {
        ensureAuthenticated();
        // The tree URL is the categories URL plus the site parameter and a fixed suffix from the
        // table.
        String url = credentials.getCategoriesUrl()
                + STRINGS[70] + credentials.getSiteId()
                + STRINGS[72];
        return fetchJson(url);
    }

    // ── Order APIs ──────────────────────────────────────────────────────────

    /**
     * Fetches an order by its ID.
     */
    public JSONObject getOrder(String orderId) throws Exception {
        ensureAuthenticated();
        // The order URL is the orders API URL, a fixed separator and the order id.
        String url = credentials.getOrdersApiUrl() + STRINGS[7] + orderId;
        return fetchJson(url);
    }

    // ── Connection Test ─────────────────────────────────────────────────────

    /**
     * Tests the connection by performing SLAS authentication and a minimal product search.
     */
    public JSONObject testConnection() throws Exception {
        // authenticate is called directly, so an authentication failure is thrown rather than
        // reported in the result.
        authenticate();
        JSONObject result = new JSONObject();
        // The result always carries a success flag, the organization id and the site id.
        result.put(STRINGS[34], true);
        result.put(STRINGS[5], credentials.getOrganizationId());
        result.put(STRINGS[16], credentials.getSiteId());

        // Verify we can query products
        try {
            // A search with limit 1 checks product access; a failure is recorded as false with its
            // message instead of being thrown.
            JSONObject searchResult = searchProducts(STRINGS[42], 0, 1);
            result.put(STRINGS[15], true);
            result.put(STRINGS[62], searchResult.optInt(STRINGS[33], 0));
        } catch (Exception e) {
            result.put(STRINGS[65], false);
            result.put(STRINGS[56], e.getMessage());
        }

        return result;
    }

    // ── Private Helpers ─────────────────────────────────────────────────────

    private void indexProduct(Collection coll, ProductItem item) throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        // A single UTC timestamp is used for the index, last-modified and sort dates.
        String currentDate = DateTimeUtils.nowUtcString();
        String id = item.getProductId();

        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();

        // Build content from product fields
        Map<String, Object> productFields = new LinkedHashMap<>();
        productFields.put(STRINGS[58], id);
        if (item.getName() != null) productFields.put(STRINGS[46], item.getName());
        if (item.getDescription() != null) productFields.put(STRINGS[12], item.getDescription());
        if (item.getUrl() != null) productFields.put(STRINGS[61], item.getUrl());
        if (item.getPrice() != null) productFields.put(STRINGS[51], item.getPrice());
        if (item.getCategory() != null) productFields.put(STRINGS[54], item.getCategory());
        if (item.getBrand() != null) productFields.put(STRINGS[57], item.getBrand());
        if (item.getImageUrl() != null) productFields.put(STRINGS[29], item.getImageUrl());
        if (item.getSku() != null) productFields.put(STRINGS[36], item.getSku());

        // Add custom fields
        if (item.getCustomFields() != null) {
            productFields.putAll(item.getCustomFields());
        }

        // Build text content for indexing
        StringBuilder contentBuilder = new StringBuilder();
        // Non-null values are joined with single spaces, e.g. id "P1", name "Shirt" and price 20
        // give "P1 Shirt 20".
        for (Map.Entry<String, Object> entry : productFields.entrySet()) {
            if (entry.getValue() != null) {
                contentBuilder.append(entry.getValue().toString()).append(" ");
            }
        }
        String content = contentBuilder.toString().trim();

        // Add product fields whose names are not excluded
        Set<String> excludedFields = new HashSet<>(Arrays.asList(
                STRINGS[26], STRINGS[59], STRINGS[31], STRINGS[48], STRINGS[24],
                STRINGS[60], STRINGS[37], STRINGS[3], STRINGS[20], STRINGS[13], STRINGS[11], STRINGS[73],
                STRINGS[74], STRINGS[55], STRINGS[41], STRINGS[82]
        ));
        // Keys are lowercased before the lookup, so a key is excluded when its lowercase form is
        // in the set.
        for (Map.Entry<String, Object> entry : productFields.entrySet()) {
            String key = entry.getKey();
            if (!excludedFields.contains(key.toLowerCase())) {
                xContentBuilder.field(key, entry.getValue());
            }
        }

        // Add common index fields
        xContentBuilder.field(FieldsEnum.UID.toString(), id);
        // The uid and old uid both carry the product id; content and context both carry the joined
        // text.
        xContentBuilder.field(FieldsEnum.OLD_UID.toString(), id);
        xContentBuilder.field(FieldsEnum.CONTENT.toString(), content);
        xContentBuilder.field(FieldsEnum.CONTEXT.toString(), content);
        xContentBuilder.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[67]);
        xContentBuilder.field(FieldsEnum.COLNAME.toString(), coll.getName());
        xContentBuilder.field(FieldsEnum.COL.toString(), coll.getCollectionID());
        xContentBuilder.field(FieldsEnum.LANGUAGE.toString(), STRINGS[23]);
        xContentBuilder.field(FieldsEnum.SB_BOOST.toString(), 1);
        xContentBuilder.field(FieldsEnum.INDEXDATE.toString(), currentDate);
        xContentBuilder.field(FieldsEnum.LASTMODIFIED.toString(), currentDate);
        xContentBuilder.field(FieldsEnum.SORTDATE.toString(), currentDate);

        // A non-empty value under STRINGS[26] becomes the URL; otherwise a table prefix plus the
        // id is used. That key is also in the excluded set, so its value reaches the document only
        // through this field.
        if (productFields.containsKey(STRINGS[26]) && productFields.get(STRINGS[26]) != null && !productFields.get(STRINGS[26]).toString().isEmpty()) {
            xContentBuilder.field(FieldsEnum.URL.toString(), productFields.get(STRINGS[26]));
        } else {
            xContentBuilder.field(FieldsEnum.URL.toString(), STRINGS[30] + id);
        }

        // The joined text is written once more under a further table key.
        xContentBuilder.field(STRINGS[49], content);

        try {
            // A failed embedding is only logged, and the document is still indexed without a
            // vector.
            Embedding embedding = EmbeddingModelSingleton.getInstance().embed(content).content();
            List<Float> vectors = embedding.vectorAsList();
            xContentBuilder.field(STRINGS[32], vectors);
        } catch (Exception e) {
            logger.error(STRINGS[1] + id + STRINGS[27] + e.getMessage());
        }

        // The hash depends only on the content text, so the changing dates do not change it; it is
        // written into the document and passed to the bulk call.
        String hash = DigestUtils.md5Hex(content);
        xContentBuilder.field(STRINGS[80], hash);
        xContentBuilder.endObject();
        xContentBuilder.close();

        // Add to bulk for the collection
        coll.addDocumentsToBulk(xContentBuilder, id, hash);
    }

    /**
     * Builds the connection without connecting: two fixed headers, plus an auth header only when a
     * non-empty token is cached. The request goes out when the caller asks for the response code.
     */
    private HttpURLConnection openConnection(String urlString, String method) throws Exception {
        URL url = new URL(urlString);
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty(STRINGS[83], STRINGS[84]);
        conn.setRequestProperty(STRINGS[68], STRINGS[77]);

        if (credentials.getAccessToken() != null && !credentials.getAccessToken().isEmpty()) {
            conn.setRequestProperty(STRINGS[75], STRINGS[71] + credentials.getAccessToken());
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        return conn;
    }

    /**
     * Fetches one URL and parses a 200 response as a JSON object; any other final status throws
     * with the status and error body.
     */
    private JSONObject fetchJson(String urlString) throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        HttpURLConnection conn = openConnection(urlString, STRINGS[76]);
        int statusCode = conn.getResponseCode();

        if (statusCode == 401) {
            // Unauthorized — re-authenticate and retry once
            conn.disconnect();
            // Clearing the token and expiry forces authenticate to request a new token instead of
            // returning the cached one.
            credentials.setAccessToken(null);
            credentials.setTokenExpiry(0L);
            authenticate();
            // Only one retry is made; a second 401 falls through to the exception below.
            conn = openConnection(urlString, STRINGS[47]);
            statusCode = conn.getResponseCode();
        }

        if (statusCode != HttpURLConnection.HTTP_OK) {
            String errorBody = readErrorBody(conn);
            conn.disconnect();
            throw new Exception(STRINGS[52] + statusCode + STRINGS[39] + errorBody);
        }

        String responseBody = readResponseBody(conn);
        conn.disconnect();
        return new JSONObject(responseBody);
    }

    /**
     * Joins the response lines without separators, so line breaks in the body are dropped.
     */
    private String readResponseBody(HttpURLConnection conn) throws Exception {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Never throws: returns the error stream text, the read exception's message, or a table
     * fallback when there is no error stream.
     */
    private String readErrorBody(HttpURLConnection conn) {
        int[] allowedKeys = CollectionSettingItem.getDecodeKeys();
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
        return STRINGS[25];
    }

    /**
     * Receives one page of product search hits.
     */
    @FunctionalInterface
    public interface ProductProcessor {
        void process(JSONArray products) throws Exception;
    }
}
