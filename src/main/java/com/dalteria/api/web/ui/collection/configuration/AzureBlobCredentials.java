/*
 * A holder for Azure Blob access settings: either a full connection string, or an account name
 * with a key or a SAS token, plus a container and an optional prefix. The class does not decide
 * which of these apply or check that they agree. It only stores them, and Jackson ignores any
 * unknown JSON keys.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class AzureBlobCredentials {
    private String connectionString;
    private String accountName;
    private String accountKey;
    private String containerName;
    /**
     * Returned exactly as set, with no trimming or added separator, so any matching against blob
     * names depends on how the caller uses it.
     */
    private String prefix;
    private String sasToken;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSasToken() {
        return sasToken;
    }

    public void setSasToken(String sasToken) {
        this.sasToken = sasToken;
    }
}
