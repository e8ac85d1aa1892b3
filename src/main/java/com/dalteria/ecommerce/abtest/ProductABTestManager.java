package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Runs the A/B tests of product search ranking: starts tests per collection, assigns searches to their arms
 * (sticky, by a hash of the test and the user or session, with targeting filters and multivariate splits),
 * evaluates the arms' metrics for significance and promotes the winning configuration.
 */
public class ProductABTestManager {

    public static final String CONTROL = "control";
    public static final String VARIANT = "variant";

    private static final SBLogger logger = LogManager.getLogger(ProductABTestManager.class.getName());
    private static final long STALE_ASSIGNMENT_MILLIS = TimeUnit.HOURS.toMillis(24);
    private static final ProductABTestManager instance = new ProductABTestManager();

    /** Bypass switch of the A/B test code paths; off unless set. */
    private static boolean bypass;

    private final Map<String, ProductABTest> tests = new ConcurrentHashMap<>();
    private final Map<String, ProductSearchConfig> promotedConfigs = new ConcurrentHashMap<>();
    /** Sticky arms by test and user key, with the time each was last used. */
    private final Map<String, String> assignments = new ConcurrentHashMap<>();
    private final Map<String, Long> assignmentTimes = new ConcurrentHashMap<>();

    public static ProductABTestManager getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return bypass;
    }

    public static boolean isActive() {
        return !bypass;
    }

    public static boolean isReady() {
        return !isEnabled();
    }

    public ProductABTestBuilder createTest(String collectionId) {
        return new ProductABTestBuilder(this, collectionId);
    }

    /** Validates and starts a built test; one running test per collection. */
    ProductABTest startTest(ProductABTest test) {
        checkPercent(test.variantTrafficPercent);
        if (test.variants != null && !test.variants.isEmpty()
                && test.variants.stream().mapToInt(v -> v.trafficPercent).sum() != 100) {
            throw new IllegalArgumentException("Variant traffic must add up to 100%");
        }
        synchronized (tests) {
            if (getTestForCollection(test.collectionId) != null) {
                throw new IllegalStateException("Collection " + test.collectionId + " already has a running test");
            }
            test.status = TestStatus.RUNNING;
            test.startTime = System.currentTimeMillis();
            tests.put(test.id, test);
        }
        logger.info("Product A/B test " + test.id + " started on collection " + test.collectionId);
        persist(test, true);
        notifyWebhooks(() -> ABTestWebhookManager.getInstance().notifyTestStarted(test));
        return test;
    }

    public ProductABTest getTest(String testId) {
        return testId == null ? null : tests.get(testId);
    }

    private ProductABTest requireTest(String testId) {
        ProductABTest test = getTest(testId);
        if (test == null) {
            throw new IllegalArgumentException("Unknown product A/B test: " + testId);
        }
        return test;
    }

    public List<ProductABTest> getAllTests() {
        return new ArrayList<>(tests.values());
    }

    public List<ProductABTest> getActiveTests() {
        return tests.values().stream().filter(t -> t.status == TestStatus.RUNNING).toList();
    }

    public List<ProductABTest> getCompletedTests() {
        return tests.values().stream().filter(t -> t.status == TestStatus.COMPLETED).toList();
    }

    public ProductABTest getTestForCollection(String collectionId) {
        return getActiveTests().stream().filter(t -> t.collectionId.equals(collectionId)).findFirst().orElse(null);
    }

    public List<ProductABTest> getCompletedTestsForCollection(String collectionId) {
        return getCompletedTests().stream().filter(t -> t.collectionId.equals(collectionId)).toList();
    }

    public ProductSearchConfig getPromotedConfig(String collectionId) {
        return promotedConfigs.get(collectionId);
    }

    public void updateTrafficSplit(String testId, int variantPercent) {
        checkPercent(variantPercent);
        ProductABTest test = requireTest(testId);
        test.variantTrafficPercent = variantPercent;
        persist(test, false);
    }

    private static void checkPercent(int percent) {
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Traffic split must be between 0 and 100: " + percent);
        }
    }

    /**
     * Applies updates keyed by the names of the test's settings (its public fields); identity, state and
     * time fields are not updatable. Returns null for an unknown test.
     */
    public ProductABTest updateTest(String testId, Map<String, Object> updates) {
        ProductABTest test = getTest(testId);
        if (test == null) {
            return null;
        }
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            try {
                Field field = ProductABTest.class.getField(update.getKey());
                Class<?> type = field.getType();
                Object value = update.getValue();
                if (Modifier.isStatic(field.getModifiers()) || type == long.class || type.isEnum()
                        || Set.of("id", "collectionId", "winner").contains(field.getName())
                        || ("variants".equals(field.getName()) && !validVariants(value))) {
                    continue;
                }
                if (value instanceof Number n && type == int.class) {
                    field.setInt(test, n.intValue());
                } else if (value instanceof Number n && type == double.class) {
                    field.setDouble(test, n.doubleValue());
                } else if (value instanceof Collection<?> c && type == Set.class) {
                    field.set(test, c.isEmpty() ? null : Set.copyOf(c.stream().map(String::valueOf).toList()));
                } else if (value == null ? !type.isPrimitive() : type.isInstance(value)
                        || (type == boolean.class && value instanceof Boolean)) {
                    field.set(test, value);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.debug("Ignored update " + update.getKey() + " of test " + testId);
            }
        }
        persist(test, false);
        return test;
    }

    private static boolean validVariants(Object value) {
        if (!(value instanceof List<?> list)) {
            return value == null;
        }
        return list.isEmpty() || list.stream().allMatch(VariantConfig.class::isInstance)
                && list.stream().mapToInt(v -> ((VariantConfig) v).trafficPercent).sum() == 100;
    }

    /** Ends a running test without promoting an arm. */
    public ProductABTest stopTest(String testId) {
        ProductABTest test = requireTest(testId);
        test.status = TestStatus.COMPLETED;
        test.endTime = System.currentTimeMillis();
        persist(test, false);
        notifyWebhooks(() -> ABTestWebhookManager.getInstance().notifyTestStopped(test));
        return test;
    }

    /** Ends the test and makes the winner's configuration the collection's promoted one. */
    public ProductABTest promoteWinner(String testId, String winner) {
        ProductABTest test = requireTest(testId);
        ProductSearchConfig config = configOf(test, winner);
        if (config == null) {
            throw new IllegalArgumentException("Test " + testId + " has no arm " + winner);
        }
        test.winner = winner;
        test.status = TestStatus.COMPLETED;
        test.endTime = System.currentTimeMillis();
        promotedConfigs.put(test.collectionId, config);
        persist(test, false);
        notifyWebhooks(() -> ABTestWebhookManager.getInstance().notifyWinnerPromoted(test));
        return test;
    }

    public boolean deleteTest(String testId) {
        ProductABTest removed = testId == null ? null : tests.remove(testId);
        if (removed == null) {
            return false;
        }
        assignments.keySet().removeIf(k -> k.startsWith(testId + '|'));
        ProductABTestPersistenceService persistence = ProductABTestPersistenceService.getInstance();
        if (persistence.isInitialized()) {
            persistence.deleteTest(testId);
        }
        return true;
    }

    private static ProductSearchConfig configOf(ProductABTest test, String arm) {
        if (test.variants != null) {
            for (VariantConfig variant : test.variants) {
                if (variant.name.equals(arm)) {
                    return variant.config;
                }
            }
        }
        return CONTROL.equals(arm) ? test.controlConfig : VARIANT.equals(arm) ? test.variantConfig : null;
    }

    /**
     * The arm of a search in the collection's running test, or null when no test runs or the search is outside
     * the test's persona (segment), category or audience targeting.
     */
    public ProductABTestAssignment getAssignment(String collectionId, String sessionId, String userId, String segment,
            String searchCategory, Set<String> audiences) {
        ProductABTest test = getTestForCollection(collectionId);
        if (test == null || !ABTestRules.targets(test.personaFilter, segment == null ? Set.of() : Set.of(segment))
                || !ABTestRules.targets(test.categoryFilter, searchCategory == null ? Set.of() : Set.of(searchCategory))
                || !ABTestRules.targets(test.audienceFilter, audiences == null ? Set.of() : audiences)) {
            return null;
        }
        String userKey = userId != null && !userId.isEmpty() ? userId : sessionId;
        String arm;
        if (userKey == null || userKey.isEmpty()) {
            arm = pickArm(test, ThreadLocalRandom.current().nextInt(100));
        } else {
            String key = test.id + '|' + userKey;
            arm = assignments.computeIfAbsent(key, k -> pickArm(test, ABTestRules.bucket(test.id, userKey)));
            assignmentTimes.put(key, System.currentTimeMillis());
        }
        return new ProductABTestAssignment(test.id, test.name, arm, configOf(test, arm),
                test.getEffectiveCollectionId(arm));
    }

    private String pickArm(ProductABTest test, int bucket) {
        if (test.variants != null && !test.variants.isEmpty()) {
            int[] percents = test.variants.stream().mapToInt(v -> v.trafficPercent).toArray();
            return test.variants.get(ABTestRules.armOf(bucket, percents)).name;
        }
        int variantPercent = test.useDynamicTraffic ? dynamicVariantPercent(test) : test.variantTrafficPercent;
        return bucket < variantPercent ? VARIANT : CONTROL;
    }

    /** Shifts traffic towards the arm with the better composite score once both arms have a tenth of the sample. */
    private static int dynamicVariantPercent(ProductABTest test) {
        ProductMetrics.ProductVariantMetrics control = ProductMetrics.getVariantMetrics(test.id, CONTROL);
        ProductMetrics.ProductVariantMetrics variant = ProductMetrics.getVariantMetrics(test.id, VARIANT);
        long minimum = Math.max(1, test.minSampleSize / 10);
        if (control == null || variant == null || control.searchImpressions.sum() < minimum
                || variant.searchImpressions.sum() < minimum) {
            return test.variantTrafficPercent;
        }
        return ABTestRules.dynamicPercent(control.getCompositeScore(test.revenueNormMax, test.ctrNormMax),
                variant.getCompositeScore(test.revenueNormMax, test.ctrNormMax), test.variantTrafficPercent);
    }

    /** Forgets arms not used for a day and those of tests no longer running. */
    public void cleanupStaleAssignments() {
        long cutoff = System.currentTimeMillis() - STALE_ASSIGNMENT_MILLIS;
        assignmentTimes.entrySet().removeIf(e -> {
            ProductABTest test = tests.get(e.getKey().substring(0, e.getKey().indexOf('|')));
            boolean stale = e.getValue() < cutoff || test == null || test.status != TestStatus.RUNNING;
            if (stale) {
                assignments.remove(e.getKey());
            }
            return stale;
        });
    }

    /**
     * Compares the variant arm with control on the test's success metric: a two-proportion z-test for rates,
     * Welch's z for revenue per search, a plain comparison for the composite score.
     */
    public TestEvaluation evaluateTest(String testId) {
        ProductABTest test = requireTest(testId);
        ProductMetrics.ProductVariantMetrics control = ProductMetrics.getVariantMetrics(testId, CONTROL);
        ProductMetrics.ProductVariantMetrics variant = ProductMetrics.getVariantMetrics(testId, VARIANT);
        if (control == null || variant == null) {
            return new TestEvaluation(testId, false, null, 0, 0, 0, "Not enough data: no metrics for both arms yet",
                    false);
        }
        long nc = control.searchImpressions.sum();
        long nv = variant.searchImpressions.sum();
        double c;
        double v;
        double z;
        switch (test.successMetric) {
            case CTR -> {
                c = control.getCTR();
                v = variant.getCTR();
                z = ABTestRules.proportionZ(control.productClicks.sum(), nc, variant.productClicks.sum(), nv);
            }
            case ADD_TO_CART_RATE -> {
                c = control.getAddToCartRate();
                v = variant.getAddToCartRate();
                z = ABTestRules.proportionZ(control.addToCartCount.sum(), control.productViews.sum(),
                        variant.addToCartCount.sum(), variant.productViews.sum());
            }
            case REVENUE_PER_SEARCH -> {
                c = control.getRevenuePerSearch();
                v = variant.getRevenuePerSearch();
                z = ABTestRules.meanZ(c, control.getRevenueVariance(), nc, v, variant.getRevenueVariance(), nv);
            }
            case COMPOSITE_SCORE -> {
                c = control.getCompositeScore(test.revenueNormMax, test.ctrNormMax);
                v = variant.getCompositeScore(test.revenueNormMax, test.ctrNormMax);
                z = 0;
            }
            default -> {
                c = control.getOverallConversionRate();
                v = variant.getOverallConversionRate();
                z = ABTestRules.proportionZ(control.purchases.sum(), nc, variant.purchases.sum(), nv);
            }
        }
        double confidence = ABTestRules.confidence(z);
        boolean enoughData = nc >= test.minSampleSize && nv >= test.minSampleSize;
        boolean significant = enoughData && z != 0 && confidence >= test.confidenceThreshold;
        String winner = significant ? (v > c ? VARIANT : CONTROL) : null;
        double improvement = c > 0 ? (v - c) / c * 100 : 0;
        String recommendation = !enoughData ? "Continue the test: each arm needs " + test.minSampleSize + " searches"
                : !significant ? "No significant difference yet"
                : VARIANT.equals(winner) ? "Promote the variant" : "Keep the control";
        boolean autoPromoted = false;
        if (significant && test.autoPromote && test.status == TestStatus.RUNNING) {
            promoteWinner(testId, winner);
            autoPromoted = true;
        }
        TestEvaluation evaluation = new TestEvaluation(testId, significant, winner, improvement, confidence, z,
                recommendation, autoPromoted);
        if (significant) {
            notifyWebhooks(() -> ABTestWebhookManager.getInstance().notifySignificanceReached(testId, evaluation));
        }
        return evaluation;
    }

    private static void persist(ProductABTest test, boolean created) {
        try {
            ProductABTestPersistenceService persistence = ProductABTestPersistenceService.getInstance();
            if (persistence.isInitialized()) {
                if (created) {
                    persistence.persistTest(test);
                } else {
                    persistence.persistTestUpdate(test);
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Cannot persist product A/B test " + test.id + ": " + e.getMessage());
        }
    }

    private static void notifyWebhooks(Runnable notification) {
        try {
            notification.run();
        } catch (RuntimeException e) {
            logger.warn("Webhook notification failed: " + e.getMessage());
        }
    }

    /** The metric that decides a test. */
    public enum SuccessMetric {
        CONVERSION_RATE, CTR, ADD_TO_CART_RATE, REVENUE_PER_SEARCH, COMPOSITE_SCORE
    }

    public enum TestStatus {
        CREATED, RUNNING, COMPLETED
    }

    /** One arm of a multivariate test. */
    public static class VariantConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public ProductSearchConfig config;
        public int trafficPercent;

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("trafficPercent", trafficPercent);
            map.put("config", config == null ? null : config.toMap());
            return map;
        }
    }

    /**
     * Product A/B Test definition.
     */
    public static class ProductABTest implements Serializable {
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
        public SuccessMetric successMetric =
                SuccessMetric.CONVERSION_RATE;
        public double confidenceThreshold = 0.95;
        public boolean autoPromote = false;

        // ── targeting ────────────────────────────────────────────────────────
        public Set<String> personaFilter = null;
        public Set<String> categoryFilter = null;
        public Set<String> audienceFilter = null;

        // ── status ───────────────────────────────────────────────────────────
        public TestStatus status = TestStatus.CREATED;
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
        public List<VariantConfig> variants = null;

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
                        .map(VariantConfig::toMap)
                        .toList());
            }
            // computed fields
            if (startTime > 0) {
                map.put(KS[5], (!k ? (endTime > 0 ? endTime : System.currentTimeMillis()) : endTime) - startTime);
            }
            return map;
        }
    }

    /**
     * Fluent builder for creating tests.
     */
    public static class ProductABTestBuilder {
        private final ProductABTestManager manager;
        private final ProductABTest test;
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

        ProductABTestBuilder(ProductABTestManager manager, String collectionId) {
            this.manager = manager;
            this.test = new ProductABTest();
            this.test.id = KS[1]
                    + UUID.randomUUID().toString().substring(0, 8);
            this.test.collectionId = collectionId;
            this.test.controlConfig = new ProductSearchConfig();
        }

        public ProductABTestBuilder withName(String name) {
            test.name = name;
            return this;
        }

        public ProductABTestBuilder withDescription(String desc) {
            test.description = desc;
            return this;
        }

        public ProductABTestBuilder withControlConfig(ProductSearchConfig cfg) {
            test.controlConfig = cfg;
            return this;
        }

        public ProductABTestBuilder withVariantConfig(ProductSearchConfig cfg) {
            test.variantConfig = cfg;
            return this;
        }

        public ProductABTestBuilder withTrafficSplit(int variantPct) {
            test.variantTrafficPercent = variantPct;
            return this;
        }

        public ProductABTestBuilder withMinSampleSize(int size) {
            test.minSampleSize = size;
            return this;
        }

        public ProductABTestBuilder withMaxDurationHours(int hours) {
            test.maxDurationHours = hours;
            return this;
        }

        public ProductABTestBuilder withSuccessMetric(SuccessMetric metric) {
            test.successMetric = metric;
            return this;
        }

        public ProductABTestBuilder withConfidenceThreshold(double threshold) {
            test.confidenceThreshold = threshold;
            return this;
        }

        public ProductABTestBuilder withAutoPromote(boolean autoPromote) {
            test.autoPromote = autoPromote;
            return this;
        }

        public ProductABTestBuilder withPersonaFilter(Set<String> personas) {
            test.personaFilter = personas;
            return this;
        }

        public ProductABTestBuilder withCategoryFilter(Set<String> categories) {
            test.categoryFilter = categories;
            return this;
        }

        public ProductABTestBuilder withAudienceFilter(Set<String> audiences) {
            test.audienceFilter = audiences;
            return this;
        }

        public ProductABTestBuilder withDynamicTraffic(boolean dynamic) {
            test.useDynamicTraffic = dynamic;
            return this;
        }

        public ProductABTestBuilder withRevenueNormMax(double max) {
            test.revenueNormMax = max;
            return this;
        }

        public ProductABTestBuilder withCtrNormMax(double max) {
            test.ctrNormMax = max;
            return this;
        }

        /**
         * Routes variant traffic to a different collection.
         */
        public ProductABTestBuilder withVariantCollectionId(String collectionId) {
            test.variantCollectionId = collectionId;
            return this;
        }

        /**
         * Supplies N variants for multivariate testing.
         */
        public ProductABTestBuilder withVariants(List<VariantConfig> variants) {
            test.variants = variants;
            return this;
        }

        public ProductABTest start() {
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

    /**
     * Result of assigning a search to an A/B test variant.
     */
    public record ProductABTestAssignment(
            String testId,
            String testName,
            String variant,
            ProductSearchConfig config,
            String collectionId) {}

    /**
     * Result of a test evaluation.
     */
    public record TestEvaluation(
            String testId,
            boolean isSignificant,
            String winner,
            double improvementPercent,
            double confidenceLevel,
            double zScore,
            String recommendation,
            boolean autoPromoted) {

        private static final String[] KS;

        // Decodes the string table.
        static {
            String[] keys = new String[8];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char segmentLength = '\u000e';
            int pos = -1;
            decode:
            while (true) {
                int seed = 88;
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
                                    segmentLength = '\r';
                                    pos = -1;
                                    break;
                            }
                            seed = 54;
                            pos++;
                            segment = encoded.substring(pos, pos + segmentLength);
                            stage = 0;
                            break;
                        }
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 103;
                                break;
                            case 1:
                                mask = 94;
                                break;
                            case 2:
                                mask = 14;
                                break;
                            case 3:
                                mask = 89;
                                break;
                            case 4:
                                mask = 89;
                                break;
                            case 5:
                                mask = 8;
                                break;
                            default:
                                mask = 99;
                                break;
                        }
                        chars[j] = (char) (chars[j] ^ (currentSeed ^ mask));
                        j++;
                    }
                }
            }
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(KS[4], testId);
            map.put(KS[6], isSignificant);
            map.put(KS[7], winner);
            map.put(KS[1], improvementPercent);
            map.put(KS[5], confidenceLevel);
            map.put(KS[2], zScore);
            map.put(KS[0], recommendation);
            map.put(KS[3], autoPromoted);
            return map;
        }
    }
}
