/*
 * A plain data holder for the settings of one content source: where its author instance and
 * publish domain are, how to sign in (a user name and password or a set of IMS values), how
 * content is indexed and fetched, and which templates and metadata fields to include or skip.
 * Jackson fills it from JSON through the setters and reads it back through the getters. Every
 * value is kept as a String, including values that read like lists, modes or flags, so any
 * splitting, parsing or checking happens in the code that reads them. Fields start as null, and no
 * method does more than read or write one field.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown set to true, Jackson skips JSON keys that have no matching property instead
 * of failing, so a payload that carries extra keys still binds the fields it does know.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AemCredentials {
    private String authorInstanceUrl;
    private String publishDomain;
    private String userName;
    private String password;
    /**
     * This is a free-form string and nothing here checks it, so any choice between the password
     * fields and the IMS fields is made by the caller.
     */
    private String authType;
    private String imsClientId;

    /**
     * The secret is kept exactly as the setter received it, and the getter hands it back
     * unchanged.
     */
    private String imsClientSecret;

    private String imsScopes;
    private String imsOrgId;
    private String imsPrivateKey;
    private String imsTechnicalAccountId;
    private String imsMetascopes;
    /**
     * No allowed values are enforced here; any string, or null, is stored as it is.
     */
    private String indexMode;
    private String webhookSecret;
    private String adobeIoWebhookSecret;
    private String contentFetchMode;
    /**
     * A single string, even when it names several templates, so the reader must split it in the
     * same way the writer joined it.
     */
    private String includeTemplates;
    private String excludeTemplates;
    /**
     * This is also stored as one unparsed string, and its format is defined only by whatever code
     * consumes it.
     */
    private String additionalQbProperties;
    private String ignoreMetadataFields;

    /**
     * Returns null until a setter or deserialization supplies a value, so callers must handle the
     * unset case.
     */
    public String getIgnoreMetadataFields() {
        return ignoreMetadataFields;
    }

    public void setIgnoreMetadataFields(String ignoreMetadataFields) {
        this.ignoreMetadataFields = ignoreMetadataFields;
    }

    public String getContentFetchMode() {
        return contentFetchMode;
    }

    public void setContentFetchMode(String contentFetchMode) {
        this.contentFetchMode = contentFetchMode;
    }

    public String getIncludeTemplates() {
        return includeTemplates;
    }

    public void setIncludeTemplates(String includeTemplates) {
        this.includeTemplates = includeTemplates;
    }

    public String getExcludeTemplates() {
        return excludeTemplates;
    }

    public void setExcludeTemplates(String excludeTemplates) {
        this.excludeTemplates = excludeTemplates;
    }

    public String getAdditionalQbProperties() {
        return additionalQbProperties;
    }

    public void setAdditionalQbProperties(String additionalQbProperties) {
        this.additionalQbProperties = additionalQbProperties;
    }

    public String getAuthorInstanceUrl() {
        return authorInstanceUrl;
    }

    public void setAuthorInstanceUrl(String authorInstanceUrl) {
        this.authorInstanceUrl = authorInstanceUrl;
    }

    public String getPublishDomain() {
        return publishDomain;
    }

    public void setPublishDomain(String publishDomain) {
        this.publishDomain = publishDomain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getImsClientId() {
        return imsClientId;
    }

    public void setImsClientId(String imsClientId) {
        this.imsClientId = imsClientId;
    }

    public String getImsClientSecret() {
        return imsClientSecret;
    }

    public void setImsClientSecret(String imsClientSecret) {
        this.imsClientSecret = imsClientSecret;
    }

    public String getImsScopes() {
        return imsScopes;
    }

    public void setImsScopes(String imsScopes) {
        this.imsScopes = imsScopes;
    }

    public String getImsOrgId() {
        return imsOrgId;
    }

    public void setImsOrgId(String imsOrgId) {
        this.imsOrgId = imsOrgId;
    }

    public String getImsPrivateKey() {
        return imsPrivateKey;
    }

    public void setImsPrivateKey(String imsPrivateKey) {
        this.imsPrivateKey = imsPrivateKey;
    }

    public String getImsTechnicalAccountId() {
        return imsTechnicalAccountId;
    }

    public void setImsTechnicalAccountId(String imsTechnicalAccountId) {
        this.imsTechnicalAccountId = imsTechnicalAccountId;
    }

    public String getImsMetascopes() {
        return imsMetascopes;
    }

    public void setImsMetascopes(String imsMetascopes) {
        this.imsMetascopes = imsMetascopes;
    }

    public String getWebhookSecret() {
        return webhookSecret;
    }

    public void setWebhookSecret(String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

    public String getAdobeIoWebhookSecret() {
        return adobeIoWebhookSecret;
    }

    public void setAdobeIoWebhookSecret(String adobeIoWebhookSecret) {
        this.adobeIoWebhookSecret = adobeIoWebhookSecret;
    }

    public String getIndexMode() {
        return indexMode;
    }

    public void setIndexMode(String indexMode) {
        this.indexMode = indexMode;
    }
}
