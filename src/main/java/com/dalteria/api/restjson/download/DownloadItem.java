/*
 * Holds a download request as Jackson binds it from a JSON body (an API key and a list of file
 * paths), plus the nested result of a download: the public HTTP address and the local archive
 * path.
 */
package com.dalteria.api.restjson.download;

import java.util.List;

public class DownloadItem{
    private String apikey;
    /**
     * Despite the name, these entries are file-system paths, each checked against the collection
     * base directory before copying.
     */
    private List<String> urls;
    
    public String getApikey() {
        return apikey;
    }
    public void setApikey(String apikey) {
        this.apikey = apikey;
    }
    public List<String> getUrls() {
        return urls;
    }
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
    
    /**
     * Both fields stay null until set, and a null HTTP URL is how the service tells its caller
     * that the download failed.
     */
    public static class DownloadURLs {
        private static String marker;
        private String httpUrl;

        public static String getMarker() {
            return marker;
        }

        private String localLink;
        public String getHttpUrl() {
            return httpUrl;
        }
        public void setHttpUrl(String httpUrl) {
            this.httpUrl = httpUrl;
        }
        public String getLocalLink() {
            return localLink;
        }
        public void setLocalLink(String localLink) {
            this.localLink = localLink;
        }
    }
}
