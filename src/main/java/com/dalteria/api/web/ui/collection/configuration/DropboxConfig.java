/*
 * Jackson-bound bean for a Dropbox source, holding an access token, a start path and include and
 * exclude strings, all set through plain setters.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class DropboxConfig {
    private String accessToken;
    /**
     * Defaults to the root "/" when the JSON omits path; includes and excludes stay null instead.
     */
    private String path = "/";
    private String includes;
    private String excludes;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIncludes() {
        return includes;
    }

    public void setIncludes(String includes) {
        this.includes = includes;
    }

    public String getExcludes() {
        return excludes;
    }

    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }
}
