/*
 * Turns a VfsNode into a node of a JSON-ready tree. from copies one node's fields and never
 * recurses, so callers build the hierarchy themselves with addChild. Because of the NON_NULL
 * setting, null fields are left out of the JSON: a directory starts with an empty children list
 * that serializes as [], while a file's list stays null and is omitted.
 */
package com.dalteria.vfs.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree representation of a VFS node.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VfsTreeNode {

    private String name;
    private String path;
    private String type;
    /**
     * Primitive, so it is always serialized, even as 0, unlike the nullable Long timestamps, which
     * are dropped when null.
     */
    private long size;
    private String mimeType;
    private Long createdAt;
    private Long updatedAt;
    private String analysisStatus;
    private String collection;
    private List<VfsTreeNode> children;

    /**
     * Copies every field from the source node. node must be non-null, since its getters are called
     * at once.
     */
    public static VfsTreeNode from(VfsNode node) {
        VfsTreeNode dto = new VfsTreeNode();
        dto.name = node.getName();
        dto.path = node.getPath();
        dto.type = node.getNodeType();
        dto.size = node.getSize();
        dto.mimeType = node.getMimeType();
        dto.createdAt = node.getCreatedAt();
        dto.updatedAt = node.getUpdatedAt();
        dto.analysisStatus = node.getAnalysisStatus();
        dto.collection = node.getCollection();
        // Only directories get a list up front, so an empty directory still shows an empty
        // children array while a file shows none.
        if (node.isDirectory()) {
            dto.children = new ArrayList<>();
        }
		return dto;
    }

    public void addChild(VfsTreeNode child) {
        // Creates the list lazily, so addChild also works on a file node, which then gains a
        // children array in its JSON.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    // Getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }

    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }

    public String getAnalysisStatus() { return analysisStatus; }
    public void setAnalysisStatus(String analysisStatus) { this.analysisStatus = analysisStatus; }

    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this tree;
     * setChildren likewise keeps the given reference.
     */
    public List<VfsTreeNode> getChildren() { return children; }
    public void setChildren(List<VfsTreeNode> children) { this.children = children; }
}
