package com.dalteria.searchai.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import com.dalteria.ecommerce.abtest.ABTestRules;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * A/B tests of search settings: sticky assignment of sessions to the arms of a collection's running tests
 * (traffic split, weighted variants or Thompson sampling), evaluation of the arms' {@link SearchMetrics} with a
 * two-proportion z-test, promotion of the winner and the tests' life cycle.
 */
public class SearchABTestManager {

    public static final String CONTROL = "control";
    public static final String VARIANT = "variant";
    public static final String INCONCLUSIVE = "inconclusive";
    public static final String INSUFFICIENT_DATA = "insufficient_data";

    private static final SBLogger logger = LogManager.getLogger(SearchABTestManager.class.getName());
    private static final SearchABTestManager instance = new SearchABTestManager();

    private final Map<String, SearchABTest> tests = new ConcurrentHashMap<>();
    private final Map<String, String> assignments = new ConcurrentHashMap<>();
    /** Settings promoted by a finished test, per collection. */
    private final Map<Integer, SearchConfig> promoted = new ConcurrentHashMap<>();

    public static SearchABTestManager getInstance() {
        return instance;
    }

    public enum TestStatus { CREATED, RUNNING, STOPPED, COMPLETED }

    public SearchABTestBuilder createTest(int collectionId) {
        return new SearchABTestBuilder(this, collectionId);
    }

    /** Starts a built test. */
    SearchABTest register(SearchABTest test) {
        if (test.trafficSplit < 0 || test.trafficSplit > 100) {
            throw new IllegalArgumentException("Traffic split must be between 0 and 100: " + test.trafficSplit);
        }
        test.status = TestStatus.RUNNING;
        test.startTime = System.currentTimeMillis();
        tests.put(test.id, test);
        logger.info("Search A/B test " + test.id + " started on collection " + test.collectionId);
        return test;
    }

    public SearchABTest getTest(String testId) {
        return testId == null ? null : tests.get(testId);
    }

    public List<SearchABTest> getAllTests() {
        return new ArrayList<>(tests.values());
    }

    public List<SearchABTest> getActiveTests() {
        return tests.values().stream().filter(t -> t.status == TestStatus.RUNNING).toList();
    }

    public List<SearchABTest> getCompletedTests() {
        return tests.values().stream().filter(t -> t.status == TestStatus.COMPLETED || t.status == TestStatus.STOPPED)
                .toList();
    }

    public List<SearchABTest> getActiveTestsForCollection(int collectionId) {
        return getActiveTests().stream().filter(t -> t.collectionId == collectionId).toList();
    }

    /** Settings a finished test promoted for the collection, or null. */
    public SearchConfig getPromotedConfig(int collectionId) {
        return promoted.get(collectionId);
    }

    public boolean updateTrafficSplit(String testId, int variantPercent) {
        SearchABTest test = getTest(testId);
        if (test == null || variantPercent < 0 || variantPercent > 100) {
            return false;
        }
        test.trafficSplit = variantPercent;
        return true;
    }

    /** Applies settings keyed by the builder's names (name, description, minSampleSize, ...); null for an unknown test. */
    @SuppressWarnings("unchecked")
    public SearchABTest updateTest(String testId, Map<String, Object> updates) {
        SearchABTest test = getTest(testId);
        if (test == null) {
            return null;
        }
        updates.forEach((key, value) -> {
            switch (key) {
                case "name" -> test.name = (String) value;
                case "description" -> test.description = (String) value;
                case "minSampleSize" -> test.minSampleSize = ((Number) value).intValue();
                case "maxDurationHours" -> test.maxDurationHours = ((Number) value).intValue();
                case "confidenceLevel" -> test.confidenceLevel = ((Number) value).doubleValue();
                case "autoPromote" -> test.autoPromote = (Boolean) value;
                case "thompsonSampling" -> test.thompsonSampling = (Boolean) value;
                case "compositeWeights" -> test.compositeWeights = (Map<String, Double>) value;
                case "successMetric" -> test.successMetric = (String) value;
                default -> throw new IllegalArgumentException("Unknown test setting: " + key);
            }
        });
        return test;
    }

    /** Stops a running test and returns its final evaluation; null for an unknown test. */
    public SearchABTestResult stopTest(String testId) {
        SearchABTest test = getTest(testId);
        if (test == null) {
            return null;
        }
        SearchABTestResult result = evaluateTest(testId);
        test.status = TestStatus.STOPPED;
        test.endTime = System.currentTimeMillis();
        forgetAssignments(testId);
        return result;
    }

    /** Ends the test and keeps the winning arm's settings for the collection; false without a significant winner. */
    public boolean promoteWinner(String testId) {
        SearchABTest test = getTest(testId);
        SearchABTestResult result = test == null ? null : evaluateTest(testId);
        if (result == null || !result.significant()) {
            return false;
        }
        complete(test, result.winner());
        forgetAssignments(testId);
        return true;
    }

    public boolean deleteTest(String testId) {
        forgetAssignments(testId);
        SearchMetrics.clearTest(testId);
        return testId != null && tests.remove(testId) != null;
    }

    private void forgetAssignments(String testId) {
        assignments.keySet().removeIf(k -> k.startsWith(testId + '|'));
    }

    /** Records a click of a session on a result of the test, for the arm the session was assigned. */
    public void recordClick(String testId, String sessionId, int position, String clickedUrl) {
        String arm = assignments.get(testId + '|' + sessionId);
        if (arm == null) {
            throw new IllegalArgumentException("Session " + sessionId + " has no assignment in test " + testId);
        }
        SearchMetrics.recordClick(testId, arm, sessionId, position, clickedUrl);
    }

    /**
     * The arm of a search in the first running test of the collection covering the search type, or null; the same
     * session keeps its arm. Tests past their maximum duration are stopped here.
     */
    public SearchABTestAssignment getAssignment(int collectionId, String searchType, String sessionId) {
        for (SearchABTest test : getActiveTestsForCollection(collectionId)) {
            if (test.isExpired(System.currentTimeMillis())) {
                stopTest(test.id);
                continue;
            }
            if (test.searchTypes != null && !test.searchTypes.isEmpty() && searchType != null
                    && test.searchTypes.stream().noneMatch(searchType::equalsIgnoreCase)) {
                continue;
            }
            String arm = sessionId == null || sessionId.isEmpty() ? pickArm(test, ThreadLocalRandom.current().nextInt(100))
                    : assignments.computeIfAbsent(test.id + '|' + sessionId, k -> test.thompsonSampling
                            ? thompsonArm(test) : pickArm(test, ABTestRules.bucket(test.id, sessionId)));
            return new SearchABTestAssignment(test.id, arm, test.configOf(arm), test.searchTypes,
                    VARIANT.equals(arm) ? test.getVariantCollectionId() : test.collectionId);
        }
        return null;
    }

    /** The arm whose cumulative traffic range holds the bucket. */
    static String pickArm(SearchABTest test, int bucket) {
        if (test.variants != null && !test.variants.isEmpty()) {
            int[] percents = test.variants.stream().mapToInt(v -> v.trafficPercent).toArray();
            return test.variants.get(ABTestRules.armOf(bucket, percents)).name;
        }
        return bucket < test.trafficSplit ? VARIANT : CONTROL;
    }

    /** Thompson sampling over click-through: the arm with the larger draw from Beta(1 + clicks, 1 + misses). */
    private static String thompsonArm(SearchABTest test) {
        String best = CONTROL;
        double bestDraw = -1;
        for (String arm : test.armNames()) {
            long searches = SearchMetrics.count(test.id, arm, SearchMetrics.SEARCHES);
            long clicked = Math.min(searches, SearchMetrics.count(test.id, arm, SearchMetrics.CLICKED_SEARCHES));
            double draw = new BetaDistribution(1 + clicked, 1 + searches - clicked).sample();
            if (draw > bestDraw) {
                bestDraw = draw;
                best = arm;
            }
        }
        return best;
    }

    /**
     * Compares the best arm with control on the test's success metric: click-through (searches with a click) and
     * zero-result rate by a two-proportion z-test, or the composite of weighted rates; null for an unknown test.
     */
    public SearchABTestResult evaluateTest(String testId) {
        SearchABTest test = getTest(testId);
        if (test == null) {
            return null;
        }
        Map<String, Map<String, Object>> metrics = new LinkedHashMap<>();
        List<String> arms = test.armNames();
        String controlArm = arms.get(0);
        for (String arm : arms) {
            metrics.put(arm, SearchMetrics.getVariantMetrics(testId, arm));
        }
        long nControl = SearchMetrics.count(testId, controlArm, SearchMetrics.SEARCHES);
        String bestArm = null;
        double bestRate = 0;
        double controlRate = rate(test, controlArm);
        for (String arm : arms.subList(1, arms.size())) {
            double r = rate(test, arm);
            if (bestArm == null || better(test, r, bestRate)) {
                bestArm = arm;
                bestRate = r;
            }
        }
        long nBest = bestArm == null ? 0 : SearchMetrics.count(testId, bestArm, SearchMetrics.SEARCHES);
        if (bestArm == null || nControl < test.minSampleSize || nBest < test.minSampleSize) {
            return new SearchABTestResult(testId, test.collectionId, INSUFFICIENT_DATA, 0, 0, false, metrics);
        }
        double z = Math.abs(ABTestRules.proportionZ(controlRate * nControl, nControl, bestRate * nBest, nBest));
        double confidence = ABTestRules.confidence(z);
        boolean significant = z > 0 && confidence >= test.confidenceLevel;
        double improvement = controlRate == 0 ? 0 : (bestRate - controlRate) / controlRate * 100;
        String winner = !significant ? INCONCLUSIVE : better(test, bestRate, controlRate) ? bestArm : controlArm;
        SearchABTestResult result = new SearchABTestResult(testId, test.collectionId, winner, improvement, confidence,
                significant, metrics);
        if (significant && test.autoPromote && test.status == TestStatus.RUNNING) {
            complete(test, winner);
        }
        return result;
    }

    /** Ends the test with the winner, whose settings (when it has its own) become the collection's. */
    private void complete(SearchABTest test, String winner) {
        SearchConfig config = test.configOf(winner);
        if (config != null) {
            promoted.put(test.collectionId, config);
        }
        test.winner = winner;
        test.status = TestStatus.COMPLETED;
        test.endTime = System.currentTimeMillis();
    }

    private static boolean lowerIsBetter(SearchABTest test) {
        return "zero_result_rate".equalsIgnoreCase(test.successMetric);
    }

    private static boolean better(SearchABTest test, double candidate, double than) {
        return lowerIsBetter(test) ? candidate < than : candidate > than;
    }

    /** The arm's value of the success metric as a rate 0..1. */
    private static double rate(SearchABTest test, String arm) {
        double searches = Math.max(1, SearchMetrics.count(test.id, arm, SearchMetrics.SEARCHES));
        double ctr = Math.min(1, SearchMetrics.count(test.id, arm, SearchMetrics.CLICKED_SEARCHES) / searches);
        double zero = SearchMetrics.count(test.id, arm, SearchMetrics.ZERO_RESULTS) / searches;
        if ("zero_result_rate".equalsIgnoreCase(test.successMetric)) {
            return zero;
        }
        if ("composite".equalsIgnoreCase(test.successMetric) && test.compositeWeights != null) {
            double wCtr = test.compositeWeights.getOrDefault("ctr", 0.0);
            double wZero = test.compositeWeights.getOrDefault("zero_result_rate", 0.0);
            double total = wCtr + wZero;
            return total <= 0 ? ctr : (wCtr * ctr + wZero * (1 - zero)) / total;
        }
        return ctr;
    }

    /** Outcome of an evaluation: winner is an arm name, {@link #INCONCLUSIVE} or {@link #INSUFFICIENT_DATA}. */
    public record SearchABTestResult(String testId, int collectionId, String winner, double improvement,
            double confidence, boolean significant, Map<String, Map<String, Object>> variantMetrics) {
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("testId", testId);
            m.put("collectionId", collectionId);
            m.put("winner", winner);
            m.put("improvement", improvement);
            m.put("confidence", confidence);
            m.put("significant", significant);
            m.put("variants", variantMetrics);
            return m;
        }
    }

    /** A search A/B test: control and variant settings (or weighted variants) on a collection. */
    public static class SearchABTest implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String id;
        public final int collectionId;
        final int variantCollectionId;
        String name;
        String description;
        final Set<String> searchTypes;
        final SearchConfig controlConfig;
        final SearchConfig variantConfig;
        int trafficSplit;
        int minSampleSize;
        int maxDurationHours;
        double confidenceLevel;
        boolean autoPromote;
        String successMetric;
        Map<String, Double> compositeWeights;
        List<SearchVariantConfig> variants;
        boolean thompsonSampling;
        TestStatus status = TestStatus.CREATED;
        long startTime;
        long endTime;
        String winner;

        SearchABTest(String id, int collectionId, int variantCollectionId, String name, String description,
                Set<String> searchTypes, SearchConfig controlConfig, SearchConfig variantConfig, int trafficSplit,
                int minSampleSize, int maxDurationHours, double confidenceLevel, boolean autoPromote,
                String successMetric, Map<String, Double> compositeWeights) {
            this.id = id;
            this.collectionId = collectionId;
            this.variantCollectionId = variantCollectionId;
            this.name = name;
            this.description = description;
            this.searchTypes = searchTypes == null ? new HashSet<>() : new HashSet<>(searchTypes);
            this.controlConfig = controlConfig;
            this.variantConfig = variantConfig;
            this.trafficSplit = trafficSplit;
            this.minSampleSize = minSampleSize;
            this.maxDurationHours = maxDurationHours;
            this.confidenceLevel = confidenceLevel;
            this.autoPromote = autoPromote;
            this.successMetric = successMetric;
            this.compositeWeights = compositeWeights;
        }

        /** Arm names, control first. */
        List<String> armNames() {
            return variants != null && !variants.isEmpty() ? variants.stream().map(v -> v.name).toList()
                    : List.of(CONTROL, VARIANT);
        }

        SearchConfig configOf(String arm) {
            if (variants != null) {
                for (SearchVariantConfig v : variants) {
                    if (v.name.equals(arm)) {
                        return v.config;
                    }
                }
            }
            return VARIANT.equals(arm) ? variantConfig : controlConfig;
        }

        boolean isExpired(long now) {
            return maxDurationHours > 0 && startTime > 0 && now - startTime > maxDurationHours * 3_600_000L;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getCollectionId() { return collectionId; }
        /** The variant's collection as configured (-1 when the variant searches the test's collection). */
        public int getRawVariantCollectionId() { return variantCollectionId; }
        public int getVariantCollectionId() { return isCrossCollection() ? variantCollectionId : collectionId; }
        public boolean isCrossCollection() { return variantCollectionId > 0 && variantCollectionId != collectionId; }
        public Set<String> getSearchTypes() { return searchTypes; }
        public SearchConfig getControlConfig() { return controlConfig; }
        public SearchConfig getVariantConfig() { return variantConfig; }
        public int getVariantTrafficPercent() { return trafficSplit; }
        public TestStatus getStatus() { return status; }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("description", description);
            m.put("collectionId", collectionId);
            m.put("variantCollectionId", getVariantCollectionId());
            m.put("crossCollection", isCrossCollection());
            m.put("searchTypes", searchTypes);
            m.put("status", status.name());
            m.put("trafficSplit", trafficSplit);
            m.put("minSampleSize", minSampleSize);
            m.put("maxDurationHours", maxDurationHours);
            m.put("confidenceLevel", confidenceLevel);
            m.put("autoPromote", autoPromote);
            m.put("successMetric", successMetric);
            m.put("compositeWeights", compositeWeights);
            m.put("thompsonSampling", thompsonSampling);
            m.put("controlConfig", controlConfig == null ? null : controlConfig.toMap());
            m.put("variantConfig", variantConfig == null ? null : variantConfig.toMap());
            m.put("variants", variants == null ? null : variants.stream().map(SearchVariantConfig::toMap).toList());
            m.put("startTime", startTime);
            m.put("endTime", endTime);
            m.put("winner", winner);
            return m;
        }
    }

    /** Assignment result. */
    public record SearchABTestAssignment(
        String testId,
        String variant,
        SearchConfig config,
        Set<String> searchTypes,
        int collectionId
    ) {}

    /**
     * A single variant in a multi-variant A/B test.
     * <p>
     * Used with the builder's withVariants() to create A/B tests with more than
     * two variants (A / B / C / ...).
     * Traffic percentages across all variants must sum to 100.
     */
    public static class SearchVariantConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        public SearchConfig config;
        public int trafficPercent;
        private static final String[] strings;

        static {
            String[] array = new String[3];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            int segmentLength = 14;
            int pos = -1;
            while (true) {
                ++pos;
                char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
                int key = 2;
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 13;
                            break;
                        case 1:
                            mask = 19;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 75;
                            break;
                        case 4:
                            mask = 48;
                            break;
                        case 5:
                            mask = 89;
                            break;
                        default:
                            mask = 31;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                array[count++] = new String(chars).intern();
                if ((pos += segmentLength) >= encodedLength) break;
                segmentLength = encoded.charAt(pos);
            }
            strings = array;
        }

        public SearchVariantConfig() {}

        public SearchVariantConfig(String name, SearchConfig config, int trafficPercent) {
            this.name = name;
            this.config = config;
            this.trafficPercent = trafficPercent;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(strings[2], name);
            m.put(strings[1], config == null ? null : config.toMap());
            m.put(strings[0], trafficPercent);
            return m;
        }
    }

    /**
     * Builder for creating A/B tests.
     */
    public static class SearchABTestBuilder {
        private final SearchABTestManager manager;
        private final int collectionId;
        private String name;
        private String description;
        private Set<String> searchTypes;
        private SearchConfig controlConfig;
        private SearchConfig variantConfig;
        private List<SearchVariantConfig> variants;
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

        SearchABTestBuilder(SearchABTestManager manager, int collectionId) {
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
        public SearchABTestBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /** Set description. */
        public SearchABTestBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Set which search types this test applies to.
         * <p>
         * Leave as default (all types) for tests that affect any search mode.
         */
        public SearchABTestBuilder withSearchTypes(Set<String> searchTypes) {
            this.searchTypes = searchTypes;
            return this;
        }

        /** Set control config (variant A, baseline). */
        public SearchABTestBuilder withControlConfig(SearchConfig config) {
            this.controlConfig = config;
            return this;
        }

        /** Set variant config (variant B, experiment). */
        public SearchABTestBuilder withVariantConfig(SearchConfig config) {
            this.variantConfig = config;
            return this;
        }

        /** Set the collection ID used by the variant (-1 by default). */
        public SearchABTestBuilder withVariantCollectionId(int variantCollectionId) {
            this.variantCollectionId = variantCollectionId;
            return this;
        }

        /** Set traffic split for variant (percent). */
        public SearchABTestBuilder withTrafficSplit(int variantPercent) {
            this.trafficSplit = variantPercent;
            return this;
        }

        /** Set minimum samples per variant before statistical testing. */
        public SearchABTestBuilder withMinSampleSize(int minSampleSize) {
            this.minSampleSize = minSampleSize;
            return this;
        }

        /** Set maximum test duration in hours. */
        public SearchABTestBuilder withMaxDuration(int hours) {
            this.maxDurationHours = hours;
            return this;
        }

        /** Set confidence level for statistical tests. */
        public SearchABTestBuilder withConfidenceLevel(double level) {
            this.confidenceLevel = level;
            return this;
        }

        /** Enable automatic promotion of winner. */
        public SearchABTestBuilder withAutoPromote(boolean autoPromote) {
            this.autoPromote = autoPromote;
            return this;
        }

        /** Set primary success metric. */
        public SearchABTestBuilder withSuccessMetric(String metric) {
            this.successMetric = metric;
            return this;
        }

        /** Set weights for composite success metric. */
        public SearchABTestBuilder withCompositeWeights(Map<String, Double> weights) {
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
        public SearchABTestBuilder withVariants(List<SearchVariantConfig> variants) {
            this.variants = variants;
            return this;
        }

        /** Enable Thompson Sampling for assignment. */
        public SearchABTestBuilder withThompsonSampling(boolean enabled) {
            this.thompsonSampling = enabled;
            return this;
        }

        /** Build the test without starting it. */
        public SearchABTest build() {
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

            SearchABTest test = new SearchABTest(
                id, collectionId, variantCollectionId, name, description, searchTypes,
                controlConfig, variantConfig, trafficSplit,
                minSampleSize, maxDurationHours, confidenceLevel,
                autoPromote, successMetric, compositeWeights);
            test.variants = variants;
            test.thompsonSampling = thompsonSampling;
            return test;
        }

        /** Build and start the test in one call. */
        public SearchABTest start() {
            SearchABTest test = build();
            return manager.register(test);
        }
    }
}
