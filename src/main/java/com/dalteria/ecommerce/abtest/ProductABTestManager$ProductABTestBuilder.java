package com.dalteria.ecommerce.abtest;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Fluent builder for creating tests.
 */
public class ProductABTestManager$ProductABTestBuilder {
    private final ProductABTestManager manager;
    private final ProductABTestManager$ProductABTest test;
    private static final String[] KS;

    // Decodes the string table.
    static {
        String[] keys = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u001a';
        int pos = -1;
        decode:
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int charCount = chars.length;
            int seed = 85;
            int j = 0;
            while (true) {
                if (charCount <= j) {
                    String decoded = new String(chars).intern();
                    keys[count++] = decoded;
                    if ((pos += segmentLength) < encodedLength) {
                        segmentLength = encoded.charAt(pos);
                        break;
                    }
                    KS = keys;
                    break decode;
                }
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
                j++;
            }
        }
    }

    ProductABTestManager$ProductABTestBuilder(ProductABTestManager manager, String collectionId) {
        this.manager = manager;
        this.test = new ProductABTestManager$ProductABTest();
        this.test.id = KS[1]
                + UUID.randomUUID().toString().substring(0, 8);
        this.test.collectionId = collectionId;
        this.test.controlConfig = new ProductSearchConfig();
    }

    public ProductABTestManager$ProductABTestBuilder withName(String name) {
        test.name = name;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withDescription(String desc) {
        test.description = desc;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withControlConfig(ProductSearchConfig cfg) {
        test.controlConfig = cfg;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withVariantConfig(ProductSearchConfig cfg) {
        test.variantConfig = cfg;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withTrafficSplit(int variantPct) {
        test.variantTrafficPercent = variantPct;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withMinSampleSize(int size) {
        test.minSampleSize = size;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withMaxDurationHours(int hours) {
        test.maxDurationHours = hours;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withSuccessMetric(ProductABTestManager$SuccessMetric metric) {
        test.successMetric = metric;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withConfidenceThreshold(double threshold) {
        test.confidenceThreshold = threshold;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withAutoPromote(boolean autoPromote) {
        test.autoPromote = autoPromote;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withPersonaFilter(Set<String> personas) {
        test.personaFilter = personas;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withCategoryFilter(Set<String> categories) {
        test.categoryFilter = categories;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withAudienceFilter(Set<String> audiences) {
        test.audienceFilter = audiences;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withDynamicTraffic(boolean dynamic) {
        test.useDynamicTraffic = dynamic;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withRevenueNormMax(double max) {
        test.revenueNormMax = max;
        return this;
    }

    public ProductABTestManager$ProductABTestBuilder withCtrNormMax(double max) {
        test.ctrNormMax = max;
        return this;
    }

    /**
     * Routes variant traffic to a different collection.
     */
    public ProductABTestManager$ProductABTestBuilder withVariantCollectionId(String collectionId) {
        test.variantCollectionId = collectionId;
        return this;
    }

    /**
     * Supplies N variants for multivariate testing.
     */
    public ProductABTestManager$ProductABTestBuilder withVariants(List<ProductABTestManager$VariantConfig> variants) {
        test.variants = variants;
        return this;
    }

    public ProductABTestManager$ProductABTest start() {
        // Ensure variantConfig is set
        if (!ProductABTestManager.isEnabled() && test.variantConfig == null) {
            throw new IllegalStateException(KS[0]);
        }
        // Fall back to a generated name
        if (ProductABTestManager.isEnabled() || test.name == null || test.name.isEmpty()) {
            test.name = KS[2]
                    + test.id;
        }
        return manager.startTest(test);
    }
}
