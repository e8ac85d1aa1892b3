/*
 * Jackson-bound bean for an integration account, holding keys, an account id, a base URL and
 * access and refresh tokens. The base URL starts from defaultBaseUrl, which the static initializer
 * builds once when the class loads. Class initialization ends before any instance is built, so the
 * field initializer always sees the default already set.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class IntegrationConfig {
    private String integrationKey;
    private String secretKey;
    private String accountId;
    /**
     * Jackson calls setBaseUrl only when the JSON has a baseUrl key, so an omitted key keeps the
     * default. An explicit null replaces it with null.
     */
    private String baseUrl = defaultBaseUrl;
    private String accessToken;
    private String refreshToken;

    public String getIntegrationKey() {
        return integrationKey;
    }

    public void setIntegrationKey(String integrationKey) {
        this.integrationKey = integrationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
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

    static {
        String s = "";
        char[] ca = s.toCharArray();
        int l = ca.length;
        // XOR-decodes the default value
        for (int i = 0; l > i; i++) {
            int cn;
            // Each char is XORed with 14 XOR a value picked by its index modulo 7, so the pattern
            // repeats every seven characters; for example, index 9 uses the case 2 value.
            switch (i % 7) {
            case 0:
                cn = 58;
                break;
            case 1:
                cn = 24;
                break;
            case 2:
                cn = 98;
                break;
            case 3:
                cn = 76;
                break;
            case 4:
                cn = 74;
                break;
            case 5:
                cn = 66;
                break;
            default:
                cn = 61;
                break;
            }
            ca[i] = (char) (ca[i] ^ (14 ^ cn));
        }
        defaultBaseUrl = (new String(ca)).intern();
    }
    private static final String defaultBaseUrl;
}
