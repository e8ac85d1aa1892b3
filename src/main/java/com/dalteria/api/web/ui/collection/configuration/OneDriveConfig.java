/*
 * Jackson-bound bean for a OneDrive source, holding a client id and client secret, tenant and
 * drive ids, access and refresh tokens, and a root path. Each field is read and written only
 * through its plain getter and setter, with no checks.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class OneDriveConfig {
    private String clientId;
    private String clientSecret;
    private String tenantId;
    private String driveId;
    private String accessToken;
    /**
     * The access and refresh tokens are independent strings, so setting one leaves the other
     * unchanged.
     */
    private String refreshToken;
    /**
     * Defaults to "/" when the JSON omits rootPath; every other field stays null until set.
     */
    private String rootPath = "/";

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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
