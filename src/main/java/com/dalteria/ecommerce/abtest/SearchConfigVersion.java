package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks versions of search configuration for A/B testing 
 * comparison and rollback capability.
 *
 * Singleton. Stores config snapshots, supports comparison,
 * rollback, and benchmark scoring.
 */
public class SearchConfigVersion {

    /** Packed string table, decoded once at class load. */
    private static final String[] STRINGS;

    static {
        String[] table = new String[21];
        int count = decodeChunks("", 9, 90, table, 0);
        decodeChunks("", 35, 84, table, count);
        STRINGS = table;
    }

    private static final SBLogger log = LogManager.getLogger(STRINGS[20]);
    private static SearchConfigVersion instance;

    /** All versions indexed by version ID. */
    private final Map<String, ConfigVersion> versions = new ConcurrentHashMap<>();

    /** Currently active version ID per collection. */
    private final Map<String, String> activeVersionIds = new ConcurrentHashMap<>();

    /** Version history per collection (ordered by creation time). */
    private final Map<String, List<String>> versionIdsByCollection = new ConcurrentHashMap<>();

    private SearchConfigVersion() {}

    /**
     * Get or create the singleton instance.
     */
    public static SearchConfigVersion getInstance() {
        if (!ProductABTestManager.isEnabled()) {
            if (instance == null) {
                synchronized (SearchConfigVersion.class) {
                    if (instance == null) {
                        instance = new SearchConfigVersion();
                    }
                }
            }
            return instance;
        }
        return instance;
    }

    // =========================================================================
    // Version lifecycle
    // =========================================================================

    /**
     * Create a new configuration version.
     *
     * @param collectionId Collection this version applies to
     * @param name Human-readable name
     * @param description Description of changes
     * @param config The full configuration snapshot
     * @param createdBy User who created it
     * @return The created version
     */
    public ConfigVersion createVersion(String collectionId, String name,
                                        String description, ProductSearchConfig config,
                                        String createdBy) {
        String versionId = generateVersionId(collectionId);
        String parentId = activeVersionIds.get(collectionId);

        ConfigVersion version = new ConfigVersion(
                versionId, collectionId, name, description,
                config, createdBy, parentId
        );

        versions.put(versionId, version);
        versionIdsByCollection.computeIfAbsent(collectionId, k -> new ArrayList<>()).add(versionId);

        log.info(STRINGS[19] + versionId + STRINGS[16] + collectionId
                + STRINGS[5] + name + STRINGS[12] + parentId);
        return version;
    }

    /**
     * Activate a version as the current configuration for its collection.
     *
     * @param versionId Version to activate
     */
    public void activateVersion(String versionId) {
        ConfigVersion version = versions.get(versionId);
        if (version == null) {
            throw new IllegalArgumentException(STRINGS[6] + versionId);
        }

        String previousVersionId = activeVersionIds.get(version.collectionId);
        activeVersionIds.put(version.collectionId, versionId);
        version.activatedAt = Instant.now();

        log.info(STRINGS[17] + versionId + STRINGS[14]
                + version.collectionId + STRINGS[18] + previousVersionId);
    }

    /**
     * Rollback to a previous version. Creates a new version that copies
     * the target version's config and activates it.
     *
     * @param collectionId Collection to rollback
     * @param targetVersionId Version to rollback to
     * @return The new version created from the rollback
     */
    public ConfigVersion rollback(String collectionId, String targetVersionId) {
        ConfigVersion target = versions.get(targetVersionId);
        if (target == null) {
            throw new IllegalArgumentException(STRINGS[6] + targetVersionId);
        }
        if (!target.collectionId.equals(collectionId)) {
            throw new IllegalArgumentException(STRINGS[4] + targetVersionId
                    + STRINGS[8] + collectionId);
        }

        // Create a new version that is a copy of the target
        ConfigVersion rollbackVersion = createVersion(
                collectionId,
                STRINGS[15] + target.name,
                STRINGS[13] + targetVersionId,
                new ProductSearchConfig(target.config),
                STRINGS[9]
        );

        activateVersion(rollbackVersion.id);

        log.info(STRINGS[10] + collectionId + STRINGS[3]
                + targetVersionId + STRINGS[2] + rollbackVersion.id);
        return rollbackVersion;
    }

    /**
     * Get the currently active version for a collection.
     */
    public ConfigVersion getCurrentVersion(String collectionId) {
        String versionId = activeVersionIds.get(collectionId);
        if (versionId == null) {
            return null;
        }
        return versions.get(versionId);
    }

    /**
     * Get a specific version by ID.
     */
    public ConfigVersion getVersion(String versionId) {
        return versions.get(versionId);
    }

    /**
     * Get all versions for a collection, most recent first.
     *
     * @param collectionId Collection to list versions for
     * @return List of versions, newest first
     */
    public List<ConfigVersion> getVersionHistory(String collectionId) {
        List<String> ids = versionIdsByCollection.get(collectionId);
        if (ids == null) return Collections.emptyList();

        List<ConfigVersion> history = new ArrayList<>();
        for (String id : ids) {
            ConfigVersion v = versions.get(id);
            if (v != null) {
                history.add(v);
            }
        }
        // Most recent first
        Collections.reverse(history);
        return history;
    }

    // =========================================================================
    // Benchmarking
    // =========================================================================

    /**
     * Record a benchmark score for a version.
     *
     * @param versionId Version to score
     * @param metricName Metric name
     * @param value Score value
     */
    public void recordBenchmark(String versionId, String metricName, double value) {
        ConfigVersion version = versions.get(versionId);
        if (version == null) {
            throw new IllegalArgumentException(STRINGS[6] + versionId);
        }
        version.benchmarkScores.put(metricName, value);
        log.debug(STRINGS[7] + versionId + STRINGS[11]
                + metricName + STRINGS[0] + value);
    }

    /**
     * Compare two versions side by side, producing a diff of their configs
     * and benchmark scores.
     *
     * @param versionId1 First version
     * @param versionId2 Second version
     * @return Comparison result
     */
    public VersionComparison compareVersions(String versionId1, String versionId2) {
        ConfigVersion v1 = versions.get(versionId1);
        ConfigVersion v2 = versions.get(versionId2);

        if (v1 == null) {
            throw new IllegalArgumentException(STRINGS[1] + versionId1);
        }
        if (v2 == null) {
            throw new IllegalArgumentException(STRINGS[6] + versionId2);
        }

        // Compute config diff
        List<ConfigDiff> diffs = diffConfigs("", v1.config.toMap(), v2.config.toMap());

        // Compute score diffs
        Map<String, Double> scoreDiffs = new LinkedHashMap<>();
        Set<String> allMetrics = new HashSet<>();
        allMetrics.addAll(v1.benchmarkScores.keySet());
        allMetrics.addAll(v2.benchmarkScores.keySet());

        for (String metric : allMetrics) {
            Double s1 = v1.benchmarkScores.get(metric);
            Double s2 = v2.benchmarkScores.get(metric);
            if (s1 != null && s2 != null) {
                scoreDiffs.put(metric, s2 - s1);
            }
        }

        return new VersionComparison(versionId1, versionId2, diffs, scoreDiffs);
    }

    // =========================================================================
    // Diff logic
    // =========================================================================

    @SuppressWarnings("unchecked")
    private List<ConfigDiff> diffConfigs(String prefix, Map<String, Object> map1,
                                          Map<String, Object> map2) {
        List<ConfigDiff> diffs = new ArrayList<>();

        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(map1.keySet());
        allKeys.addAll(map2.keySet());

        for (String key : allKeys) {
            String path = prefix.isEmpty() ? key : prefix + "" + key;
            Object v1 = map1.get(key);
            Object v2 = map2.get(key);

            if (v1 == null && v2 != null) {
                diffs.add(new ConfigDiff(path, DiffType.ADDED, null, v2));
            } else if (v1 != null && v2 == null) {
                diffs.add(new ConfigDiff(path, DiffType.REMOVED, v1, null));
            } else if (v1 instanceof Map && v2 instanceof Map) {
                diffs.addAll(diffConfigs(path, (Map<String, Object>) v1, (Map<String, Object>) v2));
            } else if (!Objects.equals(v1, v2)) {
                diffs.add(new ConfigDiff(path, DiffType.CHANGED, v1, v2));
            }
        }

        return diffs;
    }

    // =========================================================================
    // Version lineage
    // =========================================================================

    /**
     * Get the full version lineage by following parent references.
     *
     * @param versionId Starting version
     * @return List of versions from the given version back to the root
     */
    public List<ConfigVersion> getLineage(String versionId) {
        List<ConfigVersion> lineage = new ArrayList<>();
        ConfigVersion current = versions.get(versionId);

        while (current != null) {
            lineage.add(current);
            current = (current.parentVersionId != null)
                    ? versions.get(current.parentVersionId) : null;
        }

        return lineage;
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    private String generateVersionId(String collectionId) {
        List<String> ids = versionIdsByCollection.get(collectionId);
        int seq = (ids != null) ? ids.size() + 1 : 1;
        return "" + seq + "" + collectionId.hashCode()
                + "" + Long.toHexString(System.currentTimeMillis() & 0xFFFF);
    }

    /**
     * Decodes length-prefixed, XOR-masked chunks of {@code packed} into {@code out}
     * starting at {@code index}; returns the index after the last decoded entry.
     */
    private static int decodeChunks(String packed, int firstLength, int key, String[] out, int index) {
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ maskAt(i)));
            }
            out[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    private static int maskAt(int position) {
        switch (position % 7) {
            case 0: return 106;
            case 1: return 23;
            case 2: return 113;
            case 3: return 4;
            case 4: return 3;
            case 5: return 63;
            default: return 24;
        }
    }
}
