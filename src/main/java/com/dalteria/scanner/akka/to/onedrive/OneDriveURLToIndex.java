/*
 * Holds one item's values (id, name, URLs, MIME type, size, timestamps, authors, parent path), the
 * access token and user id, a next-page link, a list of item maps and an OneDrivePageStore, all
 * through plain getters and setters. It also owns a static ready flag shared by every instance and
 * by OneDrivePageStore. That class reads the flag in its constructor and in isIndexRunning, and
 * may invert it there.
 */
package com.dalteria.scanner.akka.to.onedrive;

import java.util.List;
import java.util.Map;

public class OneDriveURLToIndex {
	
	private String id;
    private String name;
    private String webUrl;
    private String downloadUrl;
    private String mimeType;
    private long size;
    private String createdDateTime;
    private String lastModifiedDateTime;
    private String createdBy;
    private String lastModifiedBy;
    private String parentPath;
    private String accessToken;
    private String userId;
    private String nextLink;
    /**
     * The setter stores the given list reference as is, so the caller and this object share one
     * list.
     */
    private List<Map<String, Object>> items;
    private OneDrivePageStore oneDrivePageStore;
    /**
     * Typed as Object, so any value can be stored here, and the getter returns null until
     * setStatus is called.
     */
    private Object status;
    /**
     * Static, so there is one value for the whole class, not one per instance.
     */
    private static boolean ready;
    
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }
    
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }
    
    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
    
    public OneDrivePageStore getOneDrivePageStore()
    {
    	return this.oneDrivePageStore;
    }
    
    public void setOneDrivePageStore (OneDrivePageStore oneDrivePageStore)
    {
    	this.oneDrivePageStore = oneDrivePageStore;
    }

    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }
    
    static {
        // Runs once at class initialization. The field still holds its default false, so
        // isNotReady() is true and the flag becomes true; readers see true until setReady(false)
        // is called.
        if (isNotReady()) {
            setReady(true);
        }
    }
    
    /**
     * Changes the flag for every user of the class at once; OneDrivePageStore.isIndexRunning
     * passes in the inverse of the value it has just read.
     */
    public static void setReady(final boolean status) {
        OneDriveURLToIndex.ready = status;
    }
    
    public static boolean isReady() {
        return OneDriveURLToIndex.ready;
    }
    
    public static boolean isNotReady() {
        return !isReady();
    }
}
