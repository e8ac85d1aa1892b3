/*
 * Holds the connection settings for one WooCommerce store, loads them from and saves them to
 * java.util.Properties, checks that the required fields are present, and builds REST API URLs and
 * a Basic authentication header. Jackson maps the fields through the snake_case names given in
 * @JsonProperty. Every property key, default value and URL fragment comes from stringTable, which
 * the static initializer fills exactly once by XOR-decoding encoded chunks; the public constants
 * are then copied from fixed slots of that table. A typical caller builds an instance with
 * fromProperties, checks it with isValid, and then uses the URL and header methods; toProperties
 * turns it back into Properties for storage.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Base64;
import java.util.Properties;

/**
 * Model class representing WooCommerce store credentials and configuration.
 * This class is used to store and manage connection settings for WooCommerce stores.
 */
public class WooCommerceCredentials {
    // Property keys for storing WooCommerce configuration
    public static final String WC_STORE_URL;
    /**
     * These keys have no initializer here; each gets its value at the end of the static block,
     * after the whole table has been decoded.
     */
    public static final String WC_CONSUMER_KEY;
    public static final String WC_CONSUMER_SECRET;
    public static final String WC_API_VERSION;
    public static final String WC_WEBHOOK_SECRET;
    public static final String WC_ENABLED;
    public static final String WC_LAST_SYNC;
    public static final String WC_SYNC_STATUS;

    /**
     * Used as the fallback version by fromProperties, setApiVersion and getApiBaseUrl whenever no
     * version is given.
     */
    public static final String DEFAULT_API_VERSION;

    @JsonProperty("store_url") private String storeUrl;
    @JsonProperty("consumer_key") private String consumerKey;
    @JsonProperty("consumer_secret") private String consumerSecret;
    /**
     * The class's static initialization finishes before any instance is created, so stringTable is
     * already filled when this field initializer runs, even though the table is declared further
     * down.
     */
    @JsonProperty("api_version") private String apiVersion = stringTable[11];
    @JsonProperty("webhook_secret") private String webhookSecret;
    @JsonProperty("enabled") private boolean enabled = false;
    @JsonProperty("last_sync") private String lastSync;
    @JsonProperty("sync_status") private String syncStatus;

    /**
     * Creates a WooCommerceCredentials object from Properties.
     */
    public static WooCommerceCredentials fromProperties(final Properties props) {
        // A null or empty Properties object gives null rather than an empty instance, so callers
        // must check the result for null.
        if (props == null || props.isEmpty()) {
            return null;
        }
        final WooCommerceCredentials creds = new WooCommerceCredentials();
        creds.setStoreUrl(props.getProperty(WC_STORE_URL));
        creds.setConsumerKey(props.getProperty(WC_CONSUMER_KEY));
        creds.setConsumerSecret(props.getProperty(WC_CONSUMER_SECRET));
        // The default is used when the key is missing. setApiVersion also replaces null with the
        // default, so apiVersion is never null after this call.
        creds.setApiVersion(props.getProperty(WC_API_VERSION, DEFAULT_API_VERSION));
        creds.setWebhookSecret(props.getProperty(WC_WEBHOOK_SECRET));
        // Boolean.parseBoolean returns true only for "true", in any letter case; any other stored
        // text, including a misspelling, gives false.
        creds.setEnabled(Boolean.parseBoolean(props.getProperty(WC_ENABLED, stringTable[14])));
        creds.setLastSync(props.getProperty(WC_LAST_SYNC));
        creds.setSyncStatus(props.getProperty(WC_SYNC_STATUS));
        return creds;
    }

    /**
     * Converts this object to Properties for storage.
     */
    public Properties toProperties() {
        final Properties props = new Properties();
        // Keys are written from stringTable slots 3, 15, 1, 24, 9, 25, 20 and 0 rather than
        // through the WC_ constants. Null fields are left out, so they are absent from the
        // resulting Properties.
        if (storeUrl != null) props.setProperty(stringTable[3], storeUrl);
        if (consumerKey != null) props.setProperty(stringTable[15], consumerKey);
        if (consumerSecret != null) props.setProperty(stringTable[1], consumerSecret);
        if (apiVersion != null) props.setProperty(stringTable[24], apiVersion);
        if (webhookSecret != null) props.setProperty(stringTable[9], webhookSecret);
        // The enabled flag is always written, because a primitive boolean always has a value.
        props.setProperty(stringTable[25], String.valueOf(enabled));
        if (lastSync != null) props.setProperty(stringTable[20], lastSync);
        if (syncStatus != null) props.setProperty(stringTable[0], syncStatus);
        return props;
    }

    /**
     * Validates if all required credentials are present.
     */
    public boolean isValid() {
        // A value made only of whitespace counts as missing: for example, "  " trims to an empty
        // string and makes isValid return false. The API version and the webhook secret are not
        // required.
        final boolean hasUrl = storeUrl != null && !storeUrl.trim().isEmpty();
        final boolean hasKey = consumerKey != null && !consumerKey.trim().isEmpty();
        final boolean hasSecret = consumerSecret != null && !consumerSecret.trim().isEmpty();
        return hasUrl && hasKey && hasSecret;
    }

    /**
     * Gets the base API URL for WooCommerce REST API.
     */
    public String getApiBaseUrl() {
        // storeUrl must not be null here, because calling startsWith on null throws a
        // NullPointerException; callers should check isValid first.
        String url = storeUrl;
        // If the URL starts with neither of the two accepted prefixes, the prefix in
        // stringTable[18] is put in front of it.
        if (!url.startsWith(stringTable[19]) && !url.startsWith(stringTable[23])) {
            url = stringTable[18] + url;
        }
        if (url.endsWith("")) {
            url = url.substring(0, url.length() - 1);
        }
        // The version falls back to the default here as well, although the setters already prevent
        // a null version in normal use.
        final String version = apiVersion != null ? apiVersion : DEFAULT_API_VERSION;
        return url + stringTable[13] + version;
    }

    /**
     * Gets the products API URL.
     */
    public String getProductsUrl() {
        // Builds the URL from getApiBaseUrl plus a fixed suffix, so it has the same requirement
        // that storeUrl is not null. The two methods below follow the same pattern.
        return getApiBaseUrl() + stringTable[5];
    }

    /**
     * Gets the webhooks API URL.
     */
    public String getWebhooksUrl() {
        return getApiBaseUrl() + stringTable[8];
    }

    /**
     * Gets the system status URL.
     */
    public String getSystemStatusUrl() {
        return getApiBaseUrl() + stringTable[2];
    }

    /**
     * Generates Basic Auth header value.
     */
    public String getBasicAuthHeader() {
        final String credentials = consumerKey + "" + consumerSecret;
        // String.getBytes() with no argument encodes with the platform's default charset, so key
        // and secret characters outside ASCII can turn into different bytes on different systems.
        final String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
        return stringTable[16] + encoded;
    }

    // Getters and Setters

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(final String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(final String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(final String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(final String apiVersion) {
        // Turns null into the default version, so a missing version can never be stored through
        // this setter.
        this.apiVersion = apiVersion != null ? apiVersion : DEFAULT_API_VERSION;
    }

    public String getWebhookSecret() {
        return webhookSecret;
    }

    public void setWebhookSecret(final String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(final String lastSync) {
        this.lastSync = lastSync;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(final String syncStatus) {
        this.syncStatus = syncStatus;
    }

    // String table decoded at class load time
    private static final String[] stringTable;
    static {
        // The table has 27 slots, which must cover every chunk in both blobs; one more chunk would
        // throw ArrayIndexOutOfBoundsException.
        final String[] table = new String[27];
        int count = 0;
        // Each encoded blob holds length-prefixed chunks; the first chunk length is given directly
        String blob = "";
        int blobLength = blob.length();
        // Only the first chunk's length is given here. After that, each chunk's length is the char
        // value stored just before the chunk.
        int chunkLength = 23;
        // The value starts at -1 because the loop increments position before it reads, so each
        // pass steps over the one-char length field that comes first.
        int position = -1;
        int seed = 47;
        boolean secondBlob = false;
        while (true) {
            position++;
            final char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                final int mask;
                // The mask cycles through seven values according to k % 7, and each char is XORed
                // with seed ^ mask. For example, in the first blob (seed 47), position k = 8 uses
                // mask 77, and 47 ^ 77 = 98.
                switch (k % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 77;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            // Interning gives each decoded string a single shared instance.
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // If data remain, the char at the current position is the length of the next chunk,
            // and the loop goes on in the same blob.
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            // On the second pass there is no further blob, so the loop ends once the second blob
            // runs out.
            if (secondBlob) {
                break;
            }
            // Switches to the second blob with a new first-chunk length of 19 and a new seed of 5,
            // keeping count so that its strings follow the first blob's strings in the table.
            blob = "";
            blobLength = blob.length();
            chunkLength = 19;
            position = -1;
            seed = 5;
            secondBlob = true;
        }
        // The table is published, and the constants are taken from it only after both blobs have
        // been decoded; moving these assignments above the loop would read empty slots.
        stringTable = table;
        DEFAULT_API_VERSION = table[6];
        WC_STORE_URL = table[4];
        WC_ENABLED = table[21];
        WC_SYNC_STATUS = table[12];
        WC_WEBHOOK_SECRET = table[7];
        WC_LAST_SYNC = table[22];
        WC_CONSUMER_SECRET = table[17];
        WC_API_VERSION = table[26];
        WC_CONSUMER_KEY = table[10];
    }
}
