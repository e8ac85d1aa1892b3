package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

/**
 * Data model for Adobe Commerce connection credentials.
 * <p>
 * Stores the configuration needed to connect to an Adobe Commerce store:
 * <ul>
 *   <li><b>base_url</b> - The root URL of the store</li>
 *   <li><b>access_token</b> - Access token for API authentication</li>
 *   <li><b>admin_username</b> / <b>admin_password</b> - Admin credentials</li>
 *   <li><b>api_version</b> - API version</li>
 *   <li><b>webhook_secret</b> - Secret for webhook requests</li>
 *   <li><b>auth_type</b> - Authentication method</li>
 *   <li><b>enabled</b> - Whether this connection is active</li>
 *   <li><b>last_sync</b> - Timestamp of the last sync</li>
 *   <li><b>sync_status</b> - Current sync status</li>
 * </ul>
 */
public class AdobeCommerceCredentials {

    /** Properties file key for the store base URL. */
    public static final String AC_BASE_URL;
    /** Properties file key for the access token. */
    public static final String AC_ACCESS_TOKEN;
    /** Properties file key for the admin username. */
    public static final String AC_ADMIN_USERNAME;
    /** Properties file key for the admin password. */
    public static final String AC_ADMIN_PASSWORD;
    /** Properties file key for the API version. */
    public static final String AC_API_VERSION;
    /** Properties file key for the webhook secret. */
    public static final String AC_WEBHOOK_SECRET;
    /** Properties file key for whether the connection is enabled. */
    public static final String AC_ENABLED;
    /** Properties file key for the last sync timestamp. */
    public static final String AC_LAST_SYNC;
    /** Properties file key for the current sync status. */
    public static final String AC_SYNC_STATUS;
    /** Properties file key for the authentication type. */
    public static final String AC_AUTH_TYPE;

    /** Default Adobe Commerce API version. */
    public static final String DEFAULT_API_VERSION;

    /** The root URL of the store. */
    @JsonProperty("base_url")
    private String baseUrl;

    /** Access token for API authentication. */
    @JsonProperty("access_token")
    private String accessToken;

    /** Admin account username. */
    @JsonProperty("admin_username")
    private String adminUsername;

    /** Admin account password. */
    @JsonProperty("admin_password")
    private String adminPassword;

    /** API version path segment. */
    @JsonProperty("api_version")
    private String apiVersion;

    /** Secret for webhook requests. */
    @JsonProperty("webhook_secret")
    private String webhookSecret;

    /** Authentication method. */
    @JsonProperty("auth_type")
    private String authType;

    /** Whether this store connection is enabled. */
    @JsonProperty("enabled")
    private boolean enabled;

    /** Timestamp of the last sync operation. */
    @JsonProperty("last_sync")
    private String lastSync;

    /** Current sync status. */
    @JsonProperty("sync_status")
    private String syncStatus;

    /** Decoded string table. */
    private static final String[] strings;

    /** Initializes credentials with the default API version, default auth type, and disabled state. */
    public AdobeCommerceCredentials() {
        this.apiVersion = DEFAULT_API_VERSION;
        this.authType = strings[4];
        this.enabled = false;
    }

    /**
     * Creates credentials from the given properties.
     * Returns {@code null} if the properties are null or empty.
     *
     * @param props the properties to read
     * @return a populated AdobeCommerceCredentials, or null if props is null or empty
     */
    public static AdobeCommerceCredentials fromProperties(Properties props) {
        if (props == null || props.isEmpty()) return null;
        AdobeCommerceCredentials cred = new AdobeCommerceCredentials();
        cred.setBaseUrl(props.getProperty(AC_BASE_URL));
        cred.setAccessToken(props.getProperty(AC_ACCESS_TOKEN));
        cred.setAdminUsername(props.getProperty(AC_ADMIN_USERNAME));
        cred.setAdminPassword(props.getProperty(AC_ADMIN_PASSWORD));
        cred.setApiVersion(props.getProperty(AC_API_VERSION, DEFAULT_API_VERSION));
        cred.setWebhookSecret(props.getProperty(AC_WEBHOOK_SECRET));
        cred.setAuthType(props.getProperty(AC_AUTH_TYPE, strings[4]));
        cred.setEnabled(Boolean.parseBoolean(props.getProperty(AC_ENABLED, strings[2])));
        cred.setLastSync(props.getProperty(AC_LAST_SYNC));
        cred.setSyncStatus(props.getProperty(AC_SYNC_STATUS));
        return cred;
    }

    /**
     * Converts this credentials object into a Properties object.
     * Only non-null fields are included.
     *
     * @return Properties containing the credential fields
     */
    public Properties toProperties() {
        Properties props = new Properties();
        if (baseUrl != null) props.setProperty(strings[3], baseUrl);
        if (accessToken != null) props.setProperty(strings[17], accessToken);
        if (adminUsername != null) props.setProperty(strings[29], adminUsername);
        if (adminPassword != null) props.setProperty(strings[5], adminPassword);
        if (apiVersion != null) props.setProperty(strings[1], apiVersion);
        if (webhookSecret != null) props.setProperty(strings[0], webhookSecret);
        if (authType != null) props.setProperty(strings[8], authType);
        props.setProperty(strings[31], String.valueOf(enabled));
        if (lastSync != null) props.setProperty(strings[9], lastSync);
        if (syncStatus != null) props.setProperty(strings[32], syncStatus);
        return props;
    }

    /**
     * Validates that minimum required credentials are present.
     * A connection is valid if it has a base_url and, depending on the
     * authentication type, either an access_token or admin_username + admin_password.
     *
     * @return true if the credentials contain enough information to connect
     */
    public boolean isValid() {
        String baseUrlSafe = (baseUrl != null) ? baseUrl.trim() : "";
        if(baseUrlSafe.isEmpty()) {
            return false;
        } else {
            boolean hasAuth = false;

            if (strings[4].equals(authType)) {
                hasAuth = (accessToken != null) ? !accessToken.trim().isEmpty() : false;
            } else if (strings[34].equals(authType)) {
                hasAuth = (adminUsername != null) ? !adminUsername.trim().isEmpty() : false;
                hasAuth = hasAuth && adminPassword != null && !adminPassword.trim().isEmpty();
            }

            return hasAuth;
        }
    }

    /**
     * Constructs the base URL for API calls.
     * Prefixes the base URL when it starts with neither known prefix, trims its
     * end, then appends the API path and version.
     *
     * @return the full API base URL
     */
    public String getApiBaseUrl() {
        String url = baseUrl;
        if (!url.startsWith(strings[16]) && !url.startsWith(strings[26])) {
            url = strings[21] + url;
        }
        if (url.endsWith("")) {
            url = url.substring(0, url.length() - 1);
        }
        String ver = (apiVersion != null) ? apiVersion : strings[15];
        return url + strings[22] + ver;
    }

    /**
     * Returns the full URL for the products endpoint.
     *
     * @return the products endpoint URL
     */
    public String getProductsUrl() {
        return this.getApiBaseUrl() + strings[18];
    }

    /**
     * Returns the full URL for the admin token endpoint.
     *
     * @return the admin token endpoint URL
     */
    public String getAdminTokenUrl() {
        return this.getApiBaseUrl() + strings[6];
    }

    /**
     * Returns the full URL for the store config endpoint.
     *
     * @return the store config endpoint URL
     */
    public String getStoreConfigUrl() {
        return this.getApiBaseUrl() + strings[20];
    }

    /**
     * Returns the full URL for the webhooks endpoint.
     *
     * @return the webhooks endpoint URL
     */
    public String getWebhooksUrl() {
        return this.getApiBaseUrl() + strings[30];
    }

    /**
     * @return true if the connection uses admin credentials authentication
     */
    public boolean isAdminAuth() {
        return strings[19].equals(this.authType);
    }

    /** @return the store base URL */
    public String getBaseUrl() { return baseUrl; }
    /** @param baseUrl the store base URL */
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    /** @return the access token */
    public String getAccessToken() { return accessToken; }
    /** @param accessToken the access token */
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    /** @return the admin username */
    public String getAdminUsername() { return adminUsername; }
    /** @param adminUsername the admin username */
    public void setAdminUsername(String adminUsername) { this.adminUsername = adminUsername; }

    /** @return the admin password */
    public String getAdminPassword() { return adminPassword; }
    /** @param adminPassword the admin password */
    public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }

    /** @return the API version */
    public String getApiVersion() { return apiVersion; }
    /** @param apiVersion the API version; the default is used if null */
    public void setApiVersion(String apiVersion) { this.apiVersion = (apiVersion != null) ? apiVersion : strings[10]; }

    /** @return the webhook secret */
    public String getWebhookSecret() { return webhookSecret; }
    /** @param webhookSecret the webhook secret */
    public void setWebhookSecret(String webhookSecret) { this.webhookSecret = webhookSecret; }

    /** @return the authentication type */
    public String getAuthType() { return authType; }
    /** @param authType the authentication type; a default is used if null */
    public void setAuthType(String authType) { this.authType = (authType != null) ? authType : strings[13]; }

    /** @return true if this connection is enabled */
    public boolean isEnabled() { return enabled; }
    /** @param enabled whether to enable this connection */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** @return the last sync timestamp */
    public String getLastSync() { return lastSync; }
    /** @param lastSync the last sync timestamp */
    public void setLastSync(String lastSync) { this.lastSync = lastSync; }

    /** @return the current sync status */
    public String getSyncStatus() { return syncStatus; }
    /** @param syncStatus the sync status */
    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

    // Decodes the string table in two passes with different seeds.
    static {
        String[] decoded = new String[35];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char key = '\u001d';
        int i = -1;

        label42:
        while (true) {
            int seed = 113;
            ++i;
            String data = encoded.substring(i, i + key);
            int pos = -1;

            while (true) {
                char[] chars = data.toCharArray();

                for (int location = 0; chars.length > location; ++location) {
                    char mask;
                    switch(location % 7) {
                        case 0:
                            mask = '.';
                            break;
                        case 1:
                            mask = 'P';
                            break;
                        case 2:
                            mask = '_';
                            break;
                        case 3:
                            mask = '\u0003';
                            break;
                        case 4:
                            mask = '\n';
                            break;
                        case 5:
                            mask = 'd';
                            break;
                        default:
                            mask = 'l';
                    }

                    chars[location] = (char) (chars[location] ^ (seed ^ mask));
                }

                String value = new String(chars).intern();
                switch(pos) {
                    case 0:
                        decoded[count++] = value;
                        if ((i += key) < length) {
                            key = encoded.charAt(i);
                            break;
                        }
                        strings = decoded;
                        AC_SYNC_STATUS = strings[25];
                        DEFAULT_API_VERSION = strings[10];
                        AC_ADMIN_USERNAME = strings[28];
                        AC_AUTH_TYPE = strings[12];
                        AC_LAST_SYNC = strings[27];
                        AC_ACCESS_TOKEN = strings[33];
                        AC_WEBHOOK_SECRET = strings[11];
                        AC_ADMIN_PASSWORD = strings[23];
                        AC_ENABLED = strings[24];
                        AC_API_VERSION = strings[14];
                        AC_BASE_URL = strings[7];
                        break label42;
                    default:
                        decoded[count++] = value;
                        if ((i += key) < length) {
                            key = encoded.charAt(i);
                            continue label42;
                        }

                        encoded = "";
                        length = encoded.length();
                        key = '\u001b';
                        i = -1;
                }

                seed = 75;
                ++i;
                data = encoded.substring(i, i + key);
                pos = 0;
            }
        }
    }
}
