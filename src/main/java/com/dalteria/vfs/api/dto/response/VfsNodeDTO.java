/*
 * Describes one file or folder for API responses as a mutable bean filled through setters.
 * Jackson's NON_NULL rule drops every null reference field from the JSON, so optional details
 * appear only when set. Such details include tags, checksum, timestamps, collection data and
 * version. The one primitive field, size, is always written, and shows as 0 when it was never set.
 */
package com.dalteria.vfs.api.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Response DTO exposing a VFS node (file or folder) to API clients.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VfsNodeDTO {

    private String volume;
    private String name;
    private String path;
    private String parentPath;

    /**
     * Held as a free string; nothing in this class limits it to particular values, so callers
     * choose the spelling clients see.
     */
    private String type;

    private String mimeType;
    /**
     * Primitive, so NON_NULL never drops it: a folder whose size was never set still shows a size
     * of 0.
     */
    private long size;
    private String checksum;

    /**
     * Boxed rather than long, so an unknown time stays null and is left out of the JSON instead of
     * going out as 0.
     */
    private Long createdAt;
    private Long updatedAt;
    private String createdBy;

    /**
     * The list reference is stored and returned as is, so a caller changing the list after setTags
     * changes this DTO too.
     */
    private List<String> tags;
    private String description;

    private String collection;
    /**
     * Boxed like version below, so an unset id is omitted rather than written as 0.
     */
    private Integer collectionId;

    private String documentId;

    private String analysisStatus;

    private Integer version;

    // Getters and Setters
    public String getVolume() { return volume; }
    public void setVolume(String volume) { this.volume = volume; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }

    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }

    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }

    public Integer getCollectionId() { return collectionId; }
    public void setCollectionId(Integer collectionId) { this.collectionId = collectionId; }

    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }

    public String getAnalysisStatus() { return analysisStatus; }
    public void setAnalysisStatus(String analysisStatus) { this.analysisStatus = analysisStatus; }

    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
}
