package com.dalteria.api.web.ui.collection.configuration;

import java.util.Properties;

/**
 * Helper POJO for storing Salesforce Connected App credentials and
 * converting them to and from {@link Properties}.
 */
public class SalesforcePlatformCredentials {

    public static final String SF_LOGIN_URL;
    public static final String SF_CLIENT_ID;
    public static final String SF_CLIENT_SECRET;
    public static final String SF_USERNAME;
    public static final String SF_PASSWORD;
    public static final String SF_SECURITY_TOKEN;
    public static final String SF_API_VERSION;
    public static final String SF_AUTH_FLOW;
    public static final String SF_ENABLED;
    public static final String SF_LAST_SYNC;
    public static final String SF_SYNC_STATUS;

    // Auth-flow identifier values stored in SF_AUTH_FLOW.
    public static final String AUTH_FLOW_PASSWORD;
    public static final String AUTH_FLOW_CLIENT_CREDENTIALS;

    public static final String DEFAULT_LOGIN_URL;
    public static final String DEFAULT_API_VERSION;

    private String loginUrl;
    private String clientId;
    private String clientSecret;
    private String username;
    private String password;
    private String securityToken;
    private String apiVersion;
    private String authFlow;
    private boolean enabled;
    private String lastSync;
    private String syncStatus;

    private static final String[] STRINGS;

    // Decodes the class's string table from two encoded segments.
    static {
        String[] strings = new String[32];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        int key = 84;
        boolean lastSegment = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 76;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastSegment) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0012';
            pos = -1;
            key = 41;
            lastSegment = true;
        }
        STRINGS = strings;
        AUTH_FLOW_PASSWORD = STRINGS[31];
        SF_SYNC_STATUS = STRINGS[0];
        AUTH_FLOW_CLIENT_CREDENTIALS = STRINGS[2];
        DEFAULT_LOGIN_URL = STRINGS[23];
        SF_CLIENT_ID = STRINGS[8];
        SF_USERNAME = STRINGS[7];
        SF_SECURITY_TOKEN = STRINGS[22];
        SF_ENABLED = STRINGS[20];
        DEFAULT_API_VERSION = STRINGS[29];
        SF_LOGIN_URL = STRINGS[24];
        SF_LAST_SYNC = STRINGS[1];
        SF_AUTH_FLOW = STRINGS[16];
        SF_PASSWORD = STRINGS[5];
        SF_API_VERSION = STRINGS[13];
        SF_CLIENT_SECRET = STRINGS[15];
    }

    public SalesforcePlatformCredentials() {
        this.loginUrl = DEFAULT_LOGIN_URL;
        this.apiVersion = DEFAULT_API_VERSION;
    }

    /**
     * Reads SF credentials from the given properties. Returns null when
     * the properties are null or empty.
     */
    public static SalesforcePlatformCredentials fromProperties(Properties props){
        if(props == null || props.isEmpty()) return null;
        SalesforcePlatformCredentials c = new SalesforcePlatformCredentials();
        c.setLoginUrl(props.getProperty(STRINGS[14], STRINGS[28]));
        c.setClientId(props.getProperty(STRINGS[10]));
        c.setClientSecret(props.getProperty(STRINGS[26]));
        c.setUsername(props.getProperty(STRINGS[19]));
        c.setPassword(props.getProperty(STRINGS[17]));
        c.setSecurityToken(props.getProperty(STRINGS[18], ""));
        c.setApiVersion(props.getProperty(STRINGS[9], STRINGS[12]));
        c.setAuthFlow(props.getProperty(STRINGS[3], STRINGS[11]));
        c.setEnabled(Boolean.parseBoolean(props.getProperty(STRINGS[27], STRINGS[21])));
        c.setLastSync(props.getProperty(STRINGS[25]));
        c.setSyncStatus(props.getProperty(STRINGS[4]));
        return c;
    }

    public Properties toProperties(){
        Properties p = new Properties();
        if(loginUrl != null) p.setProperty(SF_LOGIN_URL, loginUrl);
        if(clientId != null) p.setProperty(SF_CLIENT_ID, clientId);
        if(clientSecret != null) p.setProperty(SF_CLIENT_SECRET, clientSecret);
        if(username != null) p.setProperty(SF_USERNAME, username);
        if(password != null) p.setProperty(SF_PASSWORD, password);
        if(securityToken != null) p.setProperty(SF_SECURITY_TOKEN, securityToken);
        if(apiVersion != null) p.setProperty(SF_API_VERSION, apiVersion);
        if(authFlow != null) p.setProperty(SF_AUTH_FLOW, authFlow);
        p.setProperty(SF_ENABLED, String.valueOf(enabled));
        if(lastSync != null) p.setProperty(SF_LAST_SYNC, lastSync);
        if(syncStatus != null) p.setProperty(SF_SYNC_STATUS, syncStatus);
        return p;
    }

    public boolean isValid(){
        if(clientId == null || clientId.trim().isEmpty()) return false;
        if(clientSecret == null || clientSecret.trim().isEmpty()) return false;
        // Every flow other than client_credentials needs username+password.
        if(!AUTH_FLOW_CLIENT_CREDENTIALS.equals(authFlow)){
            if(username == null || username.trim().isEmpty()) return false;
            if(password == null || password.trim().isEmpty()) return false;
        }
        return true;
    }

    public boolean isClientCredentialsFlow(){
        return STRINGS[30].equals(authFlow);
    }

    public String getTokenUrl(){
        String base = loginUrl != null ? loginUrl : DEFAULT_LOGIN_URL;
        if(base.endsWith("")) base = base.substring(0, base.length() - 1);
        return base + STRINGS[6];
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getAuthFlow() {
        return authFlow;
    }

    public void setAuthFlow(String authFlow) {
        this.authFlow = authFlow;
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
