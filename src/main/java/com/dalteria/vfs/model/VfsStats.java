/*
 * Carries summary counts for one volume (files, directories, total bytes) together with an index
 * name. The no-argument constructor leaves counts at 0 and strings null until the setters fill
 * them, and the five-argument constructor sets everything at once. Neither path validates input.
 */
package com.dalteria.vfs.model;

/**
 * Statistics for a VFS volume.
 */
public class VfsStats {

    private String volume;
    private long totalFiles;
    private long totalDirectories;
    private long totalSizeBytes;
    private String indexName;

    public VfsStats() {
    }

    /**
     * Values are stored exactly as passed, so negative counts or a null volume are accepted
     * unchanged.
     */
    public VfsStats(String volume, long totalFiles, long totalDirectories, long totalSizeBytes, String indexName) {
        this.volume = volume;
        this.totalFiles = totalFiles;
        this.totalDirectories = totalDirectories;
        this.totalSizeBytes = totalSizeBytes;
        this.indexName = indexName;
    }

    public String getVolume() { return volume; }
    public void setVolume(String volume) { this.volume = volume; }

    public long getTotalFiles() { return totalFiles; }
    public void setTotalFiles(long totalFiles) { this.totalFiles = totalFiles; }

    public long getTotalDirectories() { return totalDirectories; }
    public void setTotalDirectories(long totalDirectories) { this.totalDirectories = totalDirectories; }

    public long getTotalSizeBytes() { return totalSizeBytes; }
    public void setTotalSizeBytes(long totalSizeBytes) { this.totalSizeBytes = totalSizeBytes; }

    public String getIndexName() { return indexName; }
    public void setIndexName(String indexName) { this.indexName = indexName; }
}
