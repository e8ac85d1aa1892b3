/*
 * Jackson-bound body with a path, Base64 content and a MIME type, each kept as a plain string;
 * unknown JSON properties are ignored, and nothing here decodes or checks the content.
 */
package com.dalteria.vfs.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VfsUploadBase64Request {
    private String path;
    /** Base64-encoded file content. */
    private String content;
    private String mimeType;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
