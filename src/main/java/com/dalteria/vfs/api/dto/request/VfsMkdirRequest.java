/*
 * Jackson-bound body holding a single path string; unknown JSON properties are ignored instead of
 * failing.
 */
package com.dalteria.vfs.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VfsMkdirRequest {
    private String path;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
