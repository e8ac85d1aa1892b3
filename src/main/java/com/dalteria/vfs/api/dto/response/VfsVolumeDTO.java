/*
 * Presents a volume's settings, plus optional usage totals, to API clients. The static from method
 * copies each setting from a VfsVolume. It copies the file count and byte total only when a
 * VfsStats is also given. The setters remain for code that fills the object field by field.
 * NON_NULL skips only null boxed or reference fields, so the four boolean flags and both totals
 * are always written.
 */
package com.dalteria.vfs.api.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.vfs.model.VfsStats;
import com.dalteria.vfs.model.VfsVolume;

/**
 * Response DTO exposing a VFS volume to API clients.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VfsVolumeDTO {

    private String name;
    private String description;
    private String collection;
    /**
     * These primitive flags are written even when false, since NON_NULL skips only nulls.
     */
    private boolean analyzeDefault;
    private boolean ragEnabled;
    private boolean kgEnabled;
    private boolean versioningEnabled;
    /**
     * Boxed, so a null from the volume drops the field from the JSON instead of writing 0.
     */
    private Integer maxVersions;
    /**
     * Both totals stay 0 when from gets no stats, so these fields alone cannot tell an empty
     * volume from missing stats.
     */
    private long totalFiles;
    private long totalSizeBytes;
    private Long createdAt;
    private String createdBy;

    /**
     * Create DTO from entity with optional stats.
     */
    public static VfsVolumeDTO from(VfsVolume volume, VfsStats stats) {
        // The volume must be non-null, since each of its getters is called at once; stats may be
        // null.
        VfsVolumeDTO dto = new VfsVolumeDTO();
        dto.name = volume.getName();
        dto.description = volume.getDescription();
        dto.collection = volume.getCollection();
        dto.analyzeDefault = volume.isAnalyzeDefault();
        dto.ragEnabled = volume.isRagEnabled();
        dto.kgEnabled = volume.isKgEnabled();
        dto.versioningEnabled = volume.isVersioningEnabled();
        dto.maxVersions = volume.getMaxVersions();
        dto.createdAt = volume.getCreatedAt();
        dto.createdBy = volume.getCreatedBy();

        // For example, from(volume, null) yields totalFiles 0 and totalSizeBytes 0, and both are
        // still serialized.
        if (stats != null) {
            dto.totalFiles = stats.getTotalFiles();
            dto.totalSizeBytes = stats.getTotalSizeBytes();
        }
        return dto;
    }

    // Getters and Setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }

    public boolean isAnalyzeDefault() { return analyzeDefault; }
    public void setAnalyzeDefault(boolean analyzeDefault) { this.analyzeDefault = analyzeDefault; }

    public boolean isRagEnabled() { return ragEnabled; }
    public void setRagEnabled(boolean ragEnabled) { this.ragEnabled = ragEnabled; }

    public boolean isKgEnabled() { return kgEnabled; }
    public void setKgEnabled(boolean kgEnabled) { this.kgEnabled = kgEnabled; }

    public boolean isVersioningEnabled() { return versioningEnabled; }
    public void setVersioningEnabled(boolean versioningEnabled) { this.versioningEnabled = versioningEnabled; }

    public Integer getMaxVersions() { return maxVersions; }
    public void setMaxVersions(Integer maxVersions) { this.maxVersions = maxVersions; }

    public long getTotalFiles() { return totalFiles; }
    public void setTotalFiles(long totalFiles) { this.totalFiles = totalFiles; }

    public long getTotalSizeBytes() { return totalSizeBytes; }
    public void setTotalSizeBytes(long totalSizeBytes) { this.totalSizeBytes = totalSizeBytes; }

    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
}
