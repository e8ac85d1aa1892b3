/*
 * Mutable record for one Alfresco item. It holds the id, name, title, MIME type, links, timestamps
 * and creator as strings, a size as a long, the owning site, access settings and a next value. The
 * constructor sets the defaults, so a new node is public and has empty allow lists. The
 * constructor also reads and may replace static state shared with AlfrescoStore and SBLogger.
 * Callers fill every other field through setters, which store the values they are given without
 * checking them.
 */
package com.dalteria.scanner.akka.to.alfresco;

import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.List;

public class AlfrescoNode {

    private String id;
    private String name;
    private String title;
    private String mimeType;
    private String url;
    private String downloadUrl;
    private String createdAt;
    private String modifiedAt;
    private String createdBy;
    private String siteId;
    private long size;
    private boolean publicDoc;
    private List<String> allowUsers;
    private List<String> allowGroups;
    private String next;

    public AlfrescoNode() {
        String[] config = AlfrescoStore.getConfig();
        // Nodes start public with empty ArrayLists, so getAllowUsers and getAllowGroups return a
        // usable list unless a setter later passes null.
        publicDoc = true;
        allowUsers = new ArrayList<String>();
        allowGroups = new ArrayList<String>();
        String[] loggerStrings = SBLogger.getStrings();
        // While SBLogger has no strings, every construction replaces AlfrescoStore's static config
        // with a new two-slot array of nulls. That array is non-null, so AlfrescoStore.isIndexing
        // then compares counts instead of testing the low bit.
        if (loggerStrings == null) {
            loggerStrings = new String[2];
            AlfrescoStore.setConfig(loggerStrings);
        }
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isPublicDoc() {
        return publicDoc;
    }

    public void setPublicDoc(boolean publicDoc) {
        this.publicDoc = publicDoc;
    }

    /**
     * Returns the live list, so adding entries through it changes this node's state.
     */
    public List<String> getAllowUsers() {
        return allowUsers;
    }

    /**
     * Stores the given list itself; passing null makes getAllowUsers return null.
     */
    public void setAllowUsers(List<String> allowUsers) {
        this.allowUsers = allowUsers;
    }

    public List<String> getAllowGroups() {
        return allowGroups;
    }

    public void setAllowGroups(List<String> allowGroups) {
        this.allowGroups = allowGroups;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
