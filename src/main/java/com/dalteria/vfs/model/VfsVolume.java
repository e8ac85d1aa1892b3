/*
 * Models a volume and converts it to and from OpenSearch documents: toXContentBuilder writes a
 * JSON object and fromMap rebuilds an instance from a source map. Every JSON key comes from
 * FIELD_KEYS by index; that pool is filled by the static block at the bottom during class
 * initialization, before any method can run. setName also derives volumeId, so the one-argument
 * constructor yields an instance whose id already matches its name.
 */
package com.dalteria.vfs.model;

import com.dalteria.vfs.util.VfsPathUtils;

import java.util.Map;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Represents a virtual file system volume.
 */
public class VfsVolume {

    /**
     * Overwritten by setName whenever a non-null name is set; setVolumeId or fromMap can set it
     * independently.
     */
    private String volumeId;
    private String name;
    private String description;
    private String collection;
    private boolean analyzeDefault;
    private boolean ragEnabled;
    private boolean kgEnabled;
    private boolean versioningEnabled;
    /**
     * Nullable: null means toXContentBuilder writes no key for it.
     */
    private Integer maxVersions;
    private long createdAt;
    private long updatedAt;
    private String createdBy;

    public VfsVolume() {
    }

    public VfsVolume(String name) {
        setName(name);
    }

    /**
     * Converts to an OpenSearch XContentBuilder.
     */
    public XContentBuilder toXContentBuilder() throws Exception {
        // The object opened here is closed at endObject below, so callers receive a complete JSON
        // object. volumeId, name, the four flags and both timestamps are always written;
        // description, collection, maxVersions and createdBy are written only when non-null.
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        // VFS volume metadata
        builder.field(FIELD_KEYS[6], volumeId);
        builder.field(FIELD_KEYS[11], name);
        if (description != null) {
            builder.field(FIELD_KEYS[12], description);
        }
        if (collection != null) {
            builder.field(FIELD_KEYS[1], collection);
        }
        builder.field(FIELD_KEYS[16], analyzeDefault);
        builder.field(FIELD_KEYS[9], ragEnabled);
        builder.field(FIELD_KEYS[15], kgEnabled);
        builder.field(FIELD_KEYS[19], versioningEnabled);
        if (maxVersions != null) {
            builder.field(FIELD_KEYS[22], maxVersions);
        }
        builder.field(FIELD_KEYS[5], createdAt);
        builder.field(FIELD_KEYS[18], updatedAt);
        if (createdBy != null) {
            builder.field(FIELD_KEYS[0], createdBy);
        }
        builder.endObject();
        return builder;
    }

    /**
     * Parses a volume from a source map; returns null for a null map.
     */
    public static VfsVolume fromMap(Map<String, Object> source) {
        if (source == null) return null;

        VfsVolume volume = new VfsVolume();
        // Absent keys become null strings, false flags and 0 timestamps through the helpers below;
        // no key is required.
        volume.volumeId = asString(source.get(FIELD_KEYS[20]));
        volume.name = asString(source.get(FIELD_KEYS[8]));
        volume.description = asString(source.get(FIELD_KEYS[3]));
        volume.collection = asString(source.get(FIELD_KEYS[17]));
        volume.analyzeDefault = asBoolean(source.get(FIELD_KEYS[23]));
        volume.ragEnabled = asBoolean(source.get(FIELD_KEYS[4]));
        volume.kgEnabled = asBoolean(source.get(FIELD_KEYS[14]));
        volume.versioningEnabled = asBoolean(source.get(FIELD_KEYS[21]));
        Object maxVers = source.get(FIELD_KEYS[2]);
        // Stays null when the key is absent. Otherwise the value goes through asLong and is then
        // cast to int, so "5" becomes 5L and then 5, while an unparsable string yields 0 rather
        // than null.
        volume.maxVersions = maxVers != null ? (int) asLong(maxVers) : null;
        volume.createdAt = asLong(source.get(FIELD_KEYS[7]));
        volume.updatedAt = asLong(source.get(FIELD_KEYS[10]));
        volume.createdBy = asString(source.get(FIELD_KEYS[13]));
        return volume;
    }

    /**
     * Returns true if this volume has a non-empty backing collection.
     */
    public boolean hasBackingCollection() {
        // An empty string counts as no collection, so "" gives false just like null.
        return collection != null && !collection.isEmpty();
    }

    // ── Helper methods ──────────────────────────────────────────

    private static String asString(Object val) {
        // Any non-null value is stringified, so the number 42 becomes "42".
        return val != null ? String.valueOf(val) : null;
    }

    private static boolean asBoolean(Object val) {
        if (val == null) return false;
        if (val instanceof Boolean) return (Boolean) val;
        // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
        return Boolean.parseBoolean(String.valueOf(val));
    }

    private static long asLong(Object val) {
        if (val == null) return 0L;
        // Covers Integer, Long, Double and the rest; a Double 3.9 truncates to 3.
        if (val instanceof Number) return ((Number) val).longValue();
        try {
            return Long.parseLong(String.valueOf(val));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ── Getters and setters ────────────────────────────────────

    public String getVolumeId() { return volumeId; }
    public void setVolumeId(String volumeId) { this.volumeId = volumeId; }

    public String getName() { return name; }
    /**
     * Order matters: a setVolumeId call made before setName is overwritten here, while a null name
     * keeps the existing id.
     */
    public void setName(String name) {
        this.name = name;
        if (name != null) {
            this.volumeId = VfsPathUtils.generateNodeId(FIELD_KEYS[24], name);
        }
    }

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

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    // Encrypted string pool: two length-prefixed blobs, each decoded with its own key
    private static final String[] FIELD_KEYS;
    static {
        // Fixed at 25 slots; FIELD_KEYS indexes 0 to 24 elsewhere in the class.
        String[] keys = new String[25];
        int count = 0;
        String[] blobs = { "", "" };
        // Each blob's first piece has its length given here, and each later piece's length is
        // stored as one char right before it; each blob uses its own base key from the next array.
        int[] firstPartLengths = { 10, 15 };
        int[] baseKeys = { 100, 44 };
        for (int blobIndex = 0; blobIndex < blobs.length; blobIndex++) {
            String blob = blobs[blobIndex];
            int length = blob.length();
            int partLength = firstPartLengths[blobIndex];
            int pos = -1;
            // pos starts at -1, so the first piece begins at 0. After a piece, pos points at the
            // next length char, and the increment at the top of the loop skips that char; for
            // example, with length 10, chars 0 to 9 form piece one, char 10 holds the next length,
            // and piece two starts at 11.
            while (true) {
                pos++;
                char[] chars = blob.substring(pos, pos + partLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int key;
                    switch (j % 7) {
                        case 0: key = 70; break;
                        case 1: key = 79; break;
                        case 2: key = 124; break;
                        case 3: key = 126; break;
                        case 4: key = 66; break;
                        case 5: key = 73; break;
                        default: key = 36; break;
                    }
                    // Each char is XORed with the blob's base key ^ a key that cycles by index
                    // within the piece mod 7, so index 9 in blob 0 uses 100 ^ 124.
                    chars[j] = (char) (chars[j] ^ (baseKeys[blobIndex] ^ key));
                }
                // Pieces are stored in reading order, so every piece from the first blob comes
                // before those from the second.
                keys[count++] = new String(chars).intern();
                pos += partLength;
                if (pos >= length) {
                    break;
                }
                partLength = blob.charAt(pos);
            }
        }
        FIELD_KEYS = keys;
    }
}
