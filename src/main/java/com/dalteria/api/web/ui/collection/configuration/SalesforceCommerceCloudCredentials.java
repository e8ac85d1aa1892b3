/*
 * Holds connection settings and credentials for a Salesforce Commerce Cloud integration, and
 * builds request URLs and checks token freshness from them. A static initializer decodes a table
 * of strings once at class load; the public key constants, default values, property lookup keys
 * and URL fragments are all taken from that table. Instances are filled either field by field
 * through setters, by Jackson through the annotated fields, or from a Properties object, and can
 * be written back to Properties. The URL builders read shortCode, organizationId, apiVersion and
 * siteId, so these should be set, for instance as checked by isValid, before any URL is built.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Credentials and settings for Salesforce Commerce Cloud (SFCC) collections.
 */
public class SalesforceCommerceCloudCredentials {

    /**
     * These constants are final but have no initializer here; they are assigned in the static
     * block below, after STRINGS has been filled.
     */
    public static final String SFCC_ORGANIZATION_ID;
    public static final String SFCC_CLIENT_ID;
    public static final String SFCC_CLIENT_SECRET;
    public static final String SFCC_SHORT_CODE;
    public static final String SFCC_SITE_ID;
    public static final String SFCC_API_VERSION;
    public static final String SFCC_WEBHOOK_SECRET;
    public static final String SFCC_ENABLED;
    public static final String SFCC_LAST_SYNC;
    public static final String SFCC_SYNC_STATUS;
    public static final String SFCC_ACCESS_TOKEN;
    public static final String SFCC_TOKEN_EXPIRY;
    public static final String SFCC_INSTANCE_TYPE;

    public static final String DEFAULT_API_VERSION;
    public static final String DEFAULT_SITE_ID;

    public static final String SCAPI_BASE_URL;
    public static final String SLAS_AUTH_URL;

    public static final String OCAPI_BASE_URL;

    /**
     * JSON property names are the snake_case keys; the Java field names differ from them.
     */
    @JsonProperty("organization_id")
    private String organizationId;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("client_secret")
    private String clientSecret;

    @JsonProperty("short_code")
    private String shortCode;

    @JsonProperty("site_id")
    private String siteId;

    @JsonProperty("api_version")
    private String apiVersion;

    @JsonProperty("webhook_secret")
    private String webhookSecret;

    @JsonProperty("instance_type")
    private String instanceType;

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("last_sync")
    private String lastSync;

    @JsonProperty("sync_status")
    private String syncStatus;

    // Transient fields, not serialized
    private transient String accessToken;
    /**
     * Epoch milliseconds after which the access token counts as expired; 0 means no usable token.
     */
    private transient long tokenExpiry;

    /**
     * Decoded string table shared by every static constant and every instance method that needs a
     * key, default or URL fragment.
     */
    private static final String[] STRINGS;

    static {
        // The second decodeInto call starts writing at the index the first call returned, so the
        // two runs fill one array without overlap.
        String[] decoded = new String[53];
        int count = decodeInto(decoded, 0, "", 7, 48);
        decodeInto(decoded, count, "", 5, 82);
        STRINGS = decoded;
        SFCC_TOKEN_EXPIRY = STRINGS[32];
        OCAPI_BASE_URL = STRINGS[13];
        SFCC_SYNC_STATUS = STRINGS[52];
        SLAS_AUTH_URL = STRINGS[3];
        DEFAULT_SITE_ID = STRINGS[41];
        SFCC_CLIENT_SECRET = STRINGS[36];
        SFCC_ACCESS_TOKEN = STRINGS[18];
        SFCC_WEBHOOK_SECRET = STRINGS[38];
        SCAPI_BASE_URL = STRINGS[12];
        SFCC_LAST_SYNC = STRINGS[44];
        SFCC_ORGANIZATION_ID = STRINGS[1];
        SFCC_ENABLED = STRINGS[20];
        SFCC_CLIENT_ID = STRINGS[49];
        SFCC_API_VERSION = STRINGS[31];
        SFCC_SITE_ID = STRINGS[17];
        SFCC_INSTANCE_TYPE = STRINGS[10];
        SFCC_SHORT_CODE = STRINGS[43];
        DEFAULT_API_VERSION = STRINGS[19];
    }

    /**
     * Decodes length-prefixed, XOR-masked chunks of data into target, starting at count.
     *
     * @return the next free index in target
     */
    private static int decodeInto(String[] target, int count, String data, int firstLength, int key) {
        // The first chunk's length comes from the caller; each later chunk's length is read from
        // the single character just before it.
        int chunkLength = firstLength;
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk,
        // which has no length character in front of it.
        int position = -1;
        while (true) {
            // On later passes this increment steps over the length character read at the end of
            // the previous pass.
            position++;
            // For example with firstLength 3, the first chunk is characters 0 to 2, the character
            // at 3 gives the next length, and the next chunk starts at 4.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                // Each character is XORed with the caller's key combined with a mask that repeats
                // every seven positions, so the same character decodes differently by its place in
                // the chunk.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned so that equal decoded strings share one instance.
            target[count++] = new String(chars).intern();
            // Decoding stops once the position passes the end of the data; otherwise the character
            // at the new position is the next chunk length.
            if ((position += chunkLength) >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(position);
        }
    }

    public SalesforceCommerceCloudCredentials() {
        // Defaults match those the null-guarding setters fall back to, so a fresh instance already
        // has apiVersion, siteId and instanceType set.
        this.apiVersion = DEFAULT_API_VERSION;
        this.siteId = DEFAULT_SITE_ID;
        this.instanceType = STRINGS[0];
        this.enabled = false;
        this.tokenExpiry = 0;
    }

    /**
     * Create from Properties object.
     *
     * @param props Properties containing SFCC settings
     * @return SalesforceCommerceCloudCredentials or null if props is null or empty
     */
    public static SalesforceCommerceCloudCredentials fromProperties(Properties props) {
        // A missing or empty Properties yields null rather than an instance full of defaults, so
        // callers must check for null.
        if (props == null || props.isEmpty()) {
            return null;
        }

        SalesforceCommerceCloudCredentials creds = new SalesforceCommerceCloudCredentials();
        creds.setOrganizationId(props.getProperty(STRINGS[8]));
        creds.setClientId(props.getProperty(STRINGS[37]));
        creds.setClientSecret(props.getProperty(STRINGS[34]));
        creds.setShortCode(props.getProperty(STRINGS[29]));
        // Default values passed to getProperty cover absent keys; the setters then replace any
        // remaining null with the class defaults.
        creds.setSiteId(props.getProperty(STRINGS[14], STRINGS[47]));
        creds.setApiVersion(props.getProperty(STRINGS[26], STRINGS[6]));
        creds.setWebhookSecret(props.getProperty(STRINGS[30]));
        creds.setInstanceType(props.getProperty(STRINGS[33], STRINGS[0]));
        // Boolean.parseBoolean gives true only for "true" in any case, so any other stored text
        // disables the integration.
        creds.setEnabled(Boolean.parseBoolean(props.getProperty(STRINGS[39], STRINGS[51])));
        creds.setLastSync(props.getProperty(STRINGS[42]));
        creds.setSyncStatus(props.getProperty(STRINGS[27]));

        return creds;
    }

    /**
     * Convert to Properties object.
     *
     * @return Properties containing SFCC settings
     */
    public Properties toProperties() {
        // Null fields are skipped because Properties.setProperty throws NullPointerException on a
        // null value.
        Properties props = new Properties();
        if (organizationId != null) props.setProperty(SFCC_ORGANIZATION_ID, organizationId);
        if (clientId != null) props.setProperty(SFCC_CLIENT_ID, clientId);
        if (clientSecret != null) props.setProperty(SFCC_CLIENT_SECRET, clientSecret);
        if (shortCode != null) props.setProperty(SFCC_SHORT_CODE, shortCode);
        if (siteId != null) props.setProperty(SFCC_SITE_ID, siteId);
        if (apiVersion != null) props.setProperty(SFCC_API_VERSION, apiVersion);
        if (webhookSecret != null) props.setProperty(SFCC_WEBHOOK_SECRET, webhookSecret);
        if (instanceType != null) props.setProperty(SFCC_INSTANCE_TYPE, instanceType);
        // enabled is a primitive, so it is written every time, as "true" or "false".
        props.setProperty(SFCC_ENABLED, String.valueOf(enabled));
        if (lastSync != null) props.setProperty(SFCC_LAST_SYNC, lastSync);
        if (syncStatus != null) props.setProperty(SFCC_SYNC_STATUS, syncStatus);
        return props;
    }

    /**
     * Validate that required configuration is present.
     *
     * @return true if organization id, client id, client secret and short code are all set
     */
    public boolean isValid() {
        // trim makes whitespace-only values count as missing, so "  " fails validation just as
        // null does.
        return organizationId != null && !organizationId.trim().isEmpty()
            && clientId != null && !clientId.trim().isEmpty()
            && clientSecret != null && !clientSecret.trim().isEmpty()
            && shortCode != null && !shortCode.trim().isEmpty();
    }

    /**
     * Get the SCAPI base URL for this instance.
     *
     * @return Base URL for SCAPI calls
     */
    public String getScapiBaseUrl() {
        // String.replace throws NullPointerException when shortCode is null, so this and every URL
        // built on it need shortCode set first.
        return STRINGS[11].replace(STRINGS[23], shortCode);
    }

    /**
     * Get the SLAS token URL for authentication.
     *
     * @return Token URL
     */
    public String getSlasTokenUrl() {
        // Needs both shortCode and organizationId, since a null replacement in either replace call
        // throws.
        return STRINGS[25]
            .replace(STRINGS[50], shortCode)
            .replace(STRINGS[45], organizationId);
    }

    /**
     * Get the Products API URL.
     *
     * @return Full URL for products
     */
    public String getProductsApiUrl() {
        // apiVersion cannot be null here through the setters or constructor, so it never appears
        // as the text "null".
        return getScapiBaseUrl() + STRINGS[28] + apiVersion + STRINGS[5] + organizationId;
    }

    /**
     * Get the Product Search API URL.
     *
     * @return Full URL for product search
     */
    public String getProductSearchUrl() {
        return getScapiBaseUrl() + STRINGS[46] + apiVersion + STRINGS[5] + organizationId + STRINGS[21];
    }

    /**
     * Get the Product Categories API URL.
     *
     * @return Full URL for categories
     */
    public String getCategoriesUrl() {
        // Built on the products URL, so it carries the same version and organization path.
        return getProductsApiUrl() + STRINGS[2];
    }

    /**
     * Get a specific product URL by ID.
     *
     * @param productId The product ID
     * @return Full URL for the product
     */
    public String getProductUrl(String productId) {
        // productId is appended as given, without URL encoding, unlike the search query below.
        return getProductsApiUrl() + STRINGS[22] + productId + STRINGS[24] + siteId;
    }

    /**
     * Get the product search URL with parameters.
     *
     * @param query Search query (may be null or empty)
     * @param offset Start offset
     * @param limit Number of results
     * @return Full URL for search
     */
    public String getProductSearchUrl(String query, int offset, int limit) {
        StringBuilder url = new StringBuilder(getProductSearchUrl());
        url.append(STRINGS[4]).append(siteId);
        if (query != null && !query.isEmpty()) {
            // The query is URL-encoded as UTF-8, so "red shoes" is appended as "red+shoes"; a null
            // or empty query leaves the parameter out entirely.
            url.append(STRINGS[35]).append(URLEncoder.encode(query, StandardCharsets.UTF_8));
        }
        // offset and limit are appended unchecked, so negative or zero values go into the URL
        // unchanged.
        url.append(STRINGS[48]).append(offset);
        url.append(STRINGS[16]).append(limit);
        return url.toString();
    }

    /**
     * Get the Customers API URL.
     *
     * @return Full URL for customers
     */
    public String getCustomersApiUrl() {
        return getScapiBaseUrl() + STRINGS[40] + apiVersion + STRINGS[9] + organizationId;
    }

    /**
     * Get the Orders API URL.
     *
     * @return Full URL for orders
     */
    public String getOrdersApiUrl() {
        return getScapiBaseUrl() + STRINGS[7] + apiVersion + STRINGS[5] + organizationId;
    }

    /**
     * Check if access token is valid and not expired.
     *
     * @return true if token is valid
     */
    public boolean isTokenValid() {
        // The check is strict, so a token whose expiry equals the current millisecond is already
        // invalid; with tokenExpiry left at 0 it is always invalid.
        return accessToken != null
            && !accessToken.isEmpty()
            && System.currentTimeMillis() < tokenExpiry;
    }

    // Getters and Setters

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        // A null site ID falls back to the default, so siteId is never null after this setter.
        this.siteId = siteId != null ? siteId : DEFAULT_SITE_ID;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        // A null version falls back to the default, keeping the version segment of every API URL
        // non-null.
        this.apiVersion = apiVersion != null ? apiVersion : DEFAULT_API_VERSION;
    }

    public String getWebhookSecret() {
        return webhookSecret;
    }

    public void setWebhookSecret(String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        // A null instance type falls back to the same default the constructor uses.
        this.instanceType = instanceType != null ? instanceType : STRINGS[0];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getTokenExpiry() {
        return tokenExpiry;
    }

    public void setTokenExpiry(long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

    public boolean isSandbox() {
        // equalsIgnoreCase returns false for a null argument, and the comparison ignores letter
        // case.
        return STRINGS[15].equalsIgnoreCase(instanceType);
    }
}
