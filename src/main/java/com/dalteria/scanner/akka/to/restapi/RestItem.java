/*
 * Holds one record as strings (id, title, body, URL, created and updated times, content type,
 * source resource name), each behind a plain getter and setter. Only the content type has a
 * default, a static constant built once when the class is initialized.
 */
package com.dalteria.scanner.akka.to.restapi;

public class RestItem {

    private String id;
    private String title;
    private String body;
    private String url;
    private String createdAt;
    private String updatedAt;
    /**
     * Each new instance starts with the shared static default; setContentType replaces it, and
     * null is accepted.
     */
    private String contentType = RestItem.defaultContentType;
    private String resourceName;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    private static final String defaultContentType;

    // Decodes the packed default content type.
    static {
        final char[] charArray = "".toCharArray();
        for (int n = 0; n < charArray.length; n++) {
            int key;
            switch (n % 7) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 106;
                    break;
                case 4:
                    key = 19;
                    break;
                case 5:
                    key = 22;
                    break;
                default:
                    key = 105;
                    break;
            }
            // Each character is XORed with 100 ^ key, where key cycles through seven values by
            // position modulo 7. For example, position 0 uses 100 ^ 89 = 61, and position 8 uses
            // 100 ^ 117 = 17.
            charArray[n] = (char) (charArray[n] ^ (100 ^ key));
        }
        // intern() returns the pooled copy, so an equal string elsewhere shares this instance; the
        // static final field is assigned only here.
        defaultContentType = new String(charArray).intern();
    }
}
