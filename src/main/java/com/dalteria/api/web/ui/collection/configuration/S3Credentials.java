/*
 * Holds S3 access keys, a display name, a bucket, a path prefix and include and exclude patterns
 * for Jackson binding, with unknown JSON keys ignored. Nothing here checks the values or requires
 * any field; each one is null until it is set.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class S3Credentials {
    private String accessKey;
    private String secretKey;
    private String name;
    private String bucket;
    private String pathPrefix;
    /**
     * The includes and excludes are each a single unparsed string, so how patterns are separated
     * and matched is decided by the code that reads them.
     */
    private String includes;
    private String excludes;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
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
