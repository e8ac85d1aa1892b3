/*
 * Jackson-bound volume settings, a name, description, collection and several flags, with unknown
 * JSON properties ignored. The class also holds a static SBLogger array shared by every instance
 * and read by VfsExecRequest, set by the static block and possibly replaced by each constructor.
 */
package com.dalteria.vfs.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalteria.index.SBLogger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VfsVolumeRequest {
    private String name;
    private String description;
    private String collection;
    private boolean analyzeDefault;
    /**
     * ragEnabled and kgEnabled default to true and versioningEnabled to false, so a body that
     * omits them keeps these values.
     */
    private boolean ragEnabled = true;
    private boolean kgEnabled = true;
    private boolean versioningEnabled = false;
    /**
     * Boxed, so an omitted value stays null rather than 0.
     */
    private Integer maxVersions;
    private static SBLogger[] loggers;

    static {
        // Runs once on class load and fills a null array with three null slots.
        if (getLoggers() == null) {
            setLoggers(new SBLogger[3]);
        }
    }

    public VfsVolumeRequest() {
        // Each construction while SBLogger state is null swaps the shared array for a new two-slot
        // one, which every instance and VfsExecRequest then see.
        if (SBLogger.getState() == null) {
            setLoggers(new SBLogger[2]);
        }
    }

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

    public static void setLoggers(SBLogger[] loggers) {
        VfsVolumeRequest.loggers = loggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
