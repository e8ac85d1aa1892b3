/*
 * Holds the credentials and sync state for one BigCommerce store and moves them between Jackson
 * JSON (through the field annotations), java.util.Properties and URL strings. Every property-key
 * constant and URL fragment comes from the STRINGS table, which the static initializer fills
 * before any other member can run. fromProperties reads its keys by table index, while
 * toProperties writes with the named constants. isValid checks only the store hash and the access
 * token. The URL builders splice the store hash between fixed table pieces without calling
 * isValid.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

/**
 * BigCommerce credentials container.
 * 
 * Stores the credentials used for BigCommerce API access.
 * 
 * Required Credentials:
 * - Store Hash: Identifier for the BigCommerce store
 * - Access Token: Access token for API calls
 * 
 * Optional:
 * - Client ID
 * - Client Secret
 * - Webhook Secret
 * 
 */
public class BigCommerceCredentials {

    // Property keys for serialization
    public static final String BC_STORE_HASH;
    public static final String BC_ACCESS_TOKEN;
    public static final String BC_CLIENT_ID;
    public static final String BC_CLIENT_SECRET;
    public static final String BC_WEBHOOK_SECRET;
    public static final String BC_ENABLED;
    public static final String BC_LAST_SYNC;
    public static final String BC_SYNC_STATUS;
    
    // API endpoint settings
    public static final String API_VERSION;
    public static final String API_BASE_URL;
    
    @JsonProperty("store_hash")
    private String storeHash;
    
    @JsonProperty("access_token")
    private String accessToken;
    
    @JsonProperty("client_id")
    private String clientId;
    
    @JsonProperty("client_secret")
    private String clientSecret;
    
    @JsonProperty("webhook_secret")
    private String webhookSecret;
    
    /**
     * Starts false, so a blank instance counts as disabled until a setter, Jackson or
     * fromProperties says otherwise.
     */
    @JsonProperty("enabled")
    private boolean enabled = false;
    
    @JsonProperty("last_sync")
    private String lastSync;
    
    @JsonProperty("sync_status")
    private String syncStatus;
    
    /**
     * Filled once by the static initializer with 24 entries; every key constant and URL piece is
     * picked from it by fixed index, so changing its order changes which keys and URL parts each
     * member uses.
     */
    private static final String[] STRINGS;
    
    static {
        // Decode the string table: each blob holds length-prefixed chunks XOR-encoded with the blob's key
        String[] decoded = new String[24];
        // Next free slot in the table, shared across both blobs, so chunks from blob 0 come first,
        // then those from blob 1.
        int count = 0;
        String[] blobs = {"", ""};
        int[] keys = {104, 108};
        // Only each blob's first chunk length is held here; every later length is the char right
        // after the previous chunk.
        char[] firstChunkLengths = {'\u001a', '#'};
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int blobLength = blob.length();
            char chunkLength = firstChunkLengths[part];
            // Starts at -1 because the loop increments before reading: with a first length of 3,
            // the chunk is chars 0 to 2, position moves to 3 (the next length char), and the next
            // increment makes 4 the start of the next chunk.
            int position = -1;
            while (true) {
                position++;
                decoded[count++] = decode(blob.substring(position, position + chunkLength), keys[part]);
                // Stops once the chunk end reaches or passes the blob end, so the last chunk has
                // no trailing length char.
                if ((position += chunkLength) >= blobLength) {
                    break;
                }
                chunkLength = blob.charAt(position);
            }
        }
        STRINGS = decoded;
        BC_ENABLED = STRINGS[23];
        BC_SYNC_STATUS = STRINGS[12];
        BC_WEBHOOK_SECRET = STRINGS[14];
        BC_LAST_SYNC = STRINGS[11];
        API_VERSION = STRINGS[3];
        BC_ACCESS_TOKEN = STRINGS[8];
        API_BASE_URL = STRINGS[22];
        BC_CLIENT_SECRET = STRINGS[17];
        BC_STORE_HASH = STRINGS[16];
        BC_CLIENT_ID = STRINGS[9];
    }
    
    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by index mod 7,
     * so the same call both encodes and decodes. For example, index 8 gives 8 % 7 = 1, mask 36,
     * and with key 104 each such char is XORed with 76. Results are interned.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 125;
                    break;
                case 4:
                    mask = 90;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    /**
     * Leaves every string null and enabled false; fromProperties and Jackson start from this blank
     * instance.
     */
    public BigCommerceCredentials() {
        //Default Constructor
    }
    
    /**
     * Create credentials from properties map
     */
    public static BigCommerceCredentials fromProperties(Properties props) {
        // Null or empty input gives null rather than a blank object, so callers must null-check
        // before using the result.
        if (props == null || props.isEmpty()) {
            return null;
        }
        
        BigCommerceCredentials creds = new BigCommerceCredentials();
        creds.setStoreHash(props.getProperty(STRINGS[20]));
        creds.setAccessToken(props.getProperty(STRINGS[15]));
        creds.setClientId(props.getProperty(STRINGS[21]));
        creds.setClientSecret(props.getProperty(STRINGS[7]));
        creds.setWebhookSecret(props.getProperty(STRINGS[0]));
        // Boolean.parseBoolean is true only for "true" in any case; every other value, null
        // included, gives false.
        creds.setEnabled(Boolean.parseBoolean(props.getProperty(STRINGS[10], STRINGS[4])));
        creds.setLastSync(props.getProperty(STRINGS[2]));
        creds.setSyncStatus(props.getProperty(STRINGS[6]));
        
        return creds;
    }
    
    /**
     * Convert to properties map for storage
     */
    public Properties toProperties() {
        // Null fields are skipped because Properties.setProperty throws NullPointerException on a
        // null value; an absent key then stands for null.
        Properties props = new Properties();
        
        if (storeHash != null) props.setProperty(BC_STORE_HASH, storeHash);
        if (accessToken != null) props.setProperty(BC_ACCESS_TOKEN, accessToken);
        if (clientId != null) props.setProperty(BC_CLIENT_ID, clientId);
        if (clientSecret != null) props.setProperty(BC_CLIENT_SECRET, clientSecret);
        if (webhookSecret != null) props.setProperty(BC_WEBHOOK_SECRET, webhookSecret);
        // Always written, since a primitive boolean cannot be null.
        props.setProperty(BC_ENABLED, String.valueOf(enabled));
        if (lastSync != null) props.setProperty(BC_LAST_SYNC, lastSync);
        if (syncStatus != null) props.setProperty(BC_SYNC_STATUS, syncStatus);
        
        return props;
    }
    
    /**
     * Validate that required credentials are present
     */
    public boolean isValid() {
        // Trimming makes whitespace-only values count as missing; the client ID and the secrets
        // are not required.
        return storeHash != null && !storeHash.trim().isEmpty() &&
               accessToken != null && !accessToken.trim().isEmpty();
    }
    
    /**
     * Get full API base URL for this store
     */
    public String getApiBaseUrl() {
        // A null storeHash is not rejected; string concatenation turns it into the text "null"
        // inside the URL.
        return API_BASE_URL + storeHash + STRINGS[1];
    }
    
    /**
     * Get the products API URL
     */
    public String getProductsUrl() {
        // Builds on getApiBaseUrl, so it inherits the same store hash and the same lack of a null
        // check.
        return getApiBaseUrl() + STRINGS[19];
    }
    
    /**
     * Get the webhooks API URL
     */
    public String getWebhooksUrl() {
        return getApiBaseUrl() + STRINGS[18];
    }
    
    /**
     * Get the store info URL
     */
    public String getStoreInfoUrl() {
        // Uses its own prefix and suffix from the table instead of getApiBaseUrl, so it does not
        // follow API_BASE_URL.
        return STRINGS[5] + storeHash + STRINGS[13];
    }
    
    //Getters and Setters
    public String getStoreHash() {
        return storeHash;
    }
    
    /**
     * The setters store values exactly as given, null and blank included; isValid is the only
     * check on them.
     */
    public void setStoreHash(String storeHash) {
        this.storeHash = storeHash;
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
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
    
    public String getWebhookSecret() {
        return webhookSecret;
    }
    
    public void setWebhookSecret(String webhookSecret) {
        this.webhookSecret = webhookSecret;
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
}
