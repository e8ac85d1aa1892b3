/*
 * Serializable holder for one downloaded SharePoint file: its URL, content type, local copy,
 * source object and response code. SharePointBolt reads the local file and URL from it for parsing
 * and indexing. A static enabled flag, shared by every instance in the JVM, also steers the bolt's
 * checks.
 */
package com.dalteria.scanner.storm.sharepoint;

import com.dalteria.sharepoint.SharePointFileObject;

import java.io.File;
import java.io.Serializable;

public class SharePointFileResponse implements Serializable {
    private String spUrl;
    private String contentType;
    /**
     * The local copy that ParserDetector and the indexer read.
     */
    private File localSpFile;
    private SharePointFileObject sharePointFileObject;
    private int responseCode;
    /**
     * Static, so it is not part of the serialized form; each JVM keeps its own value, false until
     * set.
     */
    private static boolean enabled;

    static{

        boolean b=isEnabled();
        if(b){
            setEnabled(true);
        }

    }
    public File getLocalSpFile() {
        return localSpFile;
    }

    public void setLocalSpFile(File localSpFile) {
        this.localSpFile = localSpFile;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public SharePointFileObject getSharePointFileObject() {
        return sharePointFileObject;
    }

    public void setSharePointFileObject(SharePointFileObject sharePointFileObject) {
        this.sharePointFileObject = sharePointFileObject;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getSpUrl() {
        return spUrl;
    }

    public void setSpUrl(String spUrl) {
        this.spUrl = spUrl;
    }

    public static void setEnabled(boolean b){
        enabled=b;
    }


    public static boolean isEnabled(){
        return enabled;
    }

    /**
     * Returns the negation of isEnabled.
     */
    public static boolean isDisabled() {
        if (!isEnabled()) {
            return true;
        }
        return false;
    }
}
