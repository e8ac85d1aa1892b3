package com.dalteria.searchai.search;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builder for creating A/B tests.
 */
public class SearchABTestManager$SearchABTestBuilder {
    private final SearchABTestManager manager;
    private final int collectionId;
    private String name;
    private String description;
    private Set<String> searchTypes;
    private SearchConfig controlConfig;
    private SearchConfig variantConfig;
    private List<SearchABTestManager$SearchVariantConfig> variants;
    private int variantCollectionId;
    private int trafficSplit;
    private int minSampleSize;
    private int maxDurationHours;
    private double confidenceLevel;
    private boolean autoPromote;
    private String successMetric;
    private Map<String, Double> compositeWeights;
    private boolean thompsonSampling;
    private static final String[] strings;

    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = '\u0006';
        int pos = -1;
        int key = 27;
        boolean secondPart = false;
        // Two encoded blocks: the first is decoded with key 27, the second with key 34
        while (true) {
            ++pos;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\n';
            pos = -1;
            key = 34;
            secondPart = true;
        }
        strings = decoded;
    }

    SearchABTestManager$SearchABTestBuilder(SearchABTestManager manager, int collectionId) {
        // Default: all search types
        this.searchTypes = new HashSet<>(Set.of(strings[5], strings[0], strings[6], strings[8]));
        this.variantCollectionId = -1;
        this.trafficSplit = 50;
        this.minSampleSize = 100;
        this.maxDurationHours = 168;
        this.confidenceLevel = 0.95;
        this.autoPromote = false;
        this.successMetric = strings[4];
        this.compositeWeights = null;
        this.thompsonSampling = false;
        this.manager = manager;
        this.collectionId = collectionId;
    }

    /** Set friendly test name. */
    public SearchABTestManager$SearchABTestBuilder withName(String name) {
        this.name = name;
        return this;
    }

    /** Set description. */
    public SearchABTestManager$SearchABTestBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Set which search types this test applies to.
     * <p>
     * Leave as default (all types) for tests that affect any search mode.
     */
    public SearchABTestManager$SearchABTestBuilder withSearchTypes(Set<String> searchTypes) {
        this.searchTypes = searchTypes;
        return this;
    }

    /** Set control config (variant A, baseline). */
    public SearchABTestManager$SearchABTestBuilder withControlConfig(SearchConfig config) {
        this.controlConfig = config;
        return this;
    }

    /** Set variant config (variant B, experiment). */
    public SearchABTestManager$SearchABTestBuilder withVariantConfig(SearchConfig config) {
        this.variantConfig = config;
        return this;
    }

    /** Set the collection ID used by the variant (-1 by default). */
    public SearchABTestManager$SearchABTestBuilder withVariantCollectionId(int variantCollectionId) {
        this.variantCollectionId = variantCollectionId;
        return this;
    }

    /** Set traffic split for variant (percent). */
    public SearchABTestManager$SearchABTestBuilder withTrafficSplit(int variantPercent) {
        this.trafficSplit = variantPercent;
        return this;
    }

    /** Set minimum samples per variant before statistical testing. */
    public SearchABTestManager$SearchABTestBuilder withMinSampleSize(int minSampleSize) {
        this.minSampleSize = minSampleSize;
        return this;
    }

    /** Set maximum test duration in hours. */
    public SearchABTestManager$SearchABTestBuilder withMaxDuration(int hours) {
        this.maxDurationHours = hours;
        return this;
    }

    /** Set confidence level for statistical tests. */
    public SearchABTestManager$SearchABTestBuilder withConfidenceLevel(double level) {
        this.confidenceLevel = level;
        return this;
    }

    /** Enable automatic promotion of winner. */
    public SearchABTestManager$SearchABTestBuilder withAutoPromote(boolean autoPromote) {
        this.autoPromote = autoPromote;
        return this;
    }

    /** Set primary success metric. */
    public SearchABTestManager$SearchABTestBuilder withSuccessMetric(String metric) {
        this.successMetric = metric;
        return this;
    }

    /** Set weights for composite success metric. */
    public SearchABTestManager$SearchABTestBuilder withCompositeWeights(Map<String, Double> weights) {
        this.compositeWeights = weights;
        return this;
    }

    /**
     * Set a list of weighted variants.
     * <p>
     * Traffic percentages must sum to 100. If no control config is set, the first
     * variant is used as the control; if no variant config is set, the second one
     * is used as the variant.
     */
    public SearchABTestManager$SearchABTestBuilder withVariants(List<SearchABTestManager$SearchVariantConfig> variants) {
        this.variants = variants;
        return this;
    }

    /** Enable Thompson Sampling for assignment. */
    public SearchABTestManager$SearchABTestBuilder withThompsonSampling(boolean enabled) {
        this.thompsonSampling = enabled;
        return this;
    }

    /** Build the test without starting it. */
    public SearchABTestManager$SearchABTest build() {
        // If multi-variant list provided, derive controlConfig/variantConfig
        if (variants != null && !variants.isEmpty()) {
            int total = variants.stream().mapToInt(v -> v.trafficPercent).sum();
            if (total != 100) {
                throw new IllegalStateException(strings[3] + total);
            }
            if (controlConfig == null && variants.size() >= 1) {
                controlConfig = variants.get(0).config;
            }
            if (variantConfig == null && variants.size() >= 2) {
                variantConfig = variants.get(1).config;
            }
        } else if (variantConfig == null) {
            throw new IllegalStateException(strings[1]);
        }

        if (controlConfig == null) {
            controlConfig = new SearchConfig();
        }
        if (variantConfig == null) {
            variantConfig = controlConfig;  // Default to control - override with withVariantConfig()
        }

        String id = strings[7] + UUID.randomUUID().toString().substring(0, 8);
        if (name == null) {
            name = strings[2] + id;
        }

        SearchABTestManager$SearchABTest test = new SearchABTestManager$SearchABTest(
            id, collectionId, variantCollectionId, name, description, searchTypes,
            controlConfig, variantConfig, trafficSplit,
            minSampleSize, maxDurationHours, confidenceLevel,
            autoPromote, successMetric, compositeWeights);
        test.variants = variants;
        test.thompsonSampling = thompsonSampling;
        return test;
    }

    /** Build and start the test in one call. */
    public SearchABTestManager$SearchABTest start() {
        SearchABTestManager$SearchABTest test = build();
        return manager.register(test);
    }
}
