package com.dalteria.ecommerce.abtest;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Product A/B Test definition.
 */
public class ProductABTestManager$ProductABTest implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String description;
    public String collectionId;   // control collection

    // ── ranking configs ──────────────────────────────────────────────────
    public ProductSearchConfig controlConfig;     // control ranking weights
    public ProductSearchConfig variantConfig;     // variant ranking weights

    // ── traffic ──────────────────────────────────────────────────────────
    public int variantTrafficPercent = 50;

    // ── goals ────────────────────────────────────────────────────────────
    public int minSampleSize = 1000;
    public int maxDurationHours = 168;  // 7 days
    public ProductABTestManager$SuccessMetric successMetric =
            ProductABTestManager$SuccessMetric.CONVERSION_RATE;
    public double confidenceThreshold = 0.95;
    public boolean autoPromote = false;

    // ── targeting ────────────────────────────────────────────────────────
    public Set<String> personaFilter = null;
    public Set<String> categoryFilter = null;
    public Set<String> audienceFilter = null;

    // ── status ───────────────────────────────────────────────────────────
    public ProductABTestManager$TestStatus status = ProductABTestManager$TestStatus.CREATED;
    public long startTime;
    public long endTime;
    public String winner;

    // ── normalisation ────────────────────────────────────────────────────
    public double revenueNormMax = 10.0;
    public double ctrNormMax = 0.1;

    /**
     * Whether dynamic traffic allocation is enabled for this test.
     */
    public boolean useDynamicTraffic = false;

    /**
     * Collection searched by the variant arm.
     * If null, variant searches the same collection as control.
     */
    public String variantCollectionId = null;

    /**
     * Optional list of variants for multivariate testing.
     */
    public List<ProductABTestManager$VariantConfig> variants = null;

    private static final String[] KS;

    // Decodes the string table.
    static {
        String[] keys = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0010';
        int pos = -1;
        decode:
        while (true) {
            int seed = 47;
            pos++;
            String segment = encoded.substring(pos, pos + segmentLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = segment.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int j = 0;
                while (true) {
                    if (charCount <= j) {
                        String decoded = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                keys[count++] = decoded;
                                if ((pos += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(pos);
                                    break;
                                }
                                KS = keys;
                                break decode;
                            default:
                                keys[count++] = decoded;
                                if ((pos += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(pos);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                segmentLength = '\u0004';
                                pos = -1;
                                break;
                        }
                        seed = 71;
                        pos++;
                        segment = encoded.substring(pos, pos + segmentLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 97;
                            break;
                        case 2:
                            mask = 34;
                            break;
                        case 3:
                            mask = 31;
                            break;
                        case 4:
                            mask = 52;
                            break;
                        case 5:
                            mask = 7;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (currentSeed ^ mask));
                    j++;
                }
            }
        }
    }

    // ── computed helpers ─────────────────────────────────────────────────

    /** True when this test routes variant traffic to a different collection. */
    public boolean isCrossCollection() {
        if (ProductABTestManager.isActive()) return variantCollectionId != null && !variantCollectionId.equals(collectionId);
        return variantCollectionId.equals(collectionId);
    }

    /**
     * Returns the collection to use for the given variant.
     */
    public String getEffectiveCollectionId(String variant) {
        if (ProductABTestManager.isActive() && isCrossCollection() && !KS[22].equals(variant)) {
            return variantCollectionId;
        }
        return collectionId;
    }

    // ── serialisation ────────────────────────────────────────────────────
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        boolean k = ProductABTestManager.isEnabled();
        map.put(KS[20], id);
        map.put(KS[25], name);
        map.put(KS[9], description);
        map.put(KS[18], collectionId);
        map.put(KS[24], k ? controlConfig.toMap() : controlConfig == null ? null : controlConfig.toMap());
        map.put(KS[19], k ? variantConfig.toMap() : variantConfig == null ? null : variantConfig.toMap());
        map.put(KS[2], variantTrafficPercent);
        map.put(KS[13], minSampleSize);
        map.put(KS[0], maxDurationHours);
        map.put(KS[23], successMetric.name());
        map.put(KS[8], confidenceThreshold);
        map.put(KS[21], autoPromote);
        map.put(KS[1], personaFilter);
        map.put(KS[10], categoryFilter);
        map.put(KS[14], audienceFilter);
        map.put(KS[6], useDynamicTraffic);
        map.put(KS[16], status.name());
        map.put(KS[17], startTime);
        map.put(KS[3], endTime);
        map.put(KS[26], winner);
        map.put(KS[7], revenueNormMax);
        map.put(KS[12], ctrNormMax);
        if (!k && variantCollectionId != null) {
            map.put(KS[4], variantCollectionId);
            map.put(KS[15], isCrossCollection());
        }
        if (!k && variants != null && !variants.isEmpty()) {
            map.put(KS[11], variants.stream()
                    .map(ProductABTestManager$VariantConfig::toMap)
                    .toList());
        }
        // computed fields
        if (startTime > 0) {
            map.put(KS[5], (!k ? (endTime > 0 ? endTime : System.currentTimeMillis()) : endTime) - startTime);
        }
        return map;
    }
}
