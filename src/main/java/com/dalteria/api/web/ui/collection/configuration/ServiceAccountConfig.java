/*
 * Bean holding a service account id, a user and an app name, set through accessors.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class ServiceAccountConfig {
    private String serviceAccountId;
    private String appName;
    private String serviceAccountUser;

    /**
     * Jackson names properties after the accessors, so the JSON keys are serviceAccount_id,
     * serviceAccount_user and app_name rather than the field names.
     */
    public String getServiceAccount_id() {
        return serviceAccountId;
    }

    public void setServiceAccount_id(String serviceAccount_id) {
        this.serviceAccountId = serviceAccount_id;
    }

    public String getServiceAccount_user() {
        return serviceAccountUser;
    }

    public void setServiceAccount_user(String serviceAccount_user) {
        this.serviceAccountUser = serviceAccount_user;
    }

    public String getApp_name() {
        return appName;
    }

    public void setApp_name(String app_name) {
        this.appName = app_name;
    }
}
