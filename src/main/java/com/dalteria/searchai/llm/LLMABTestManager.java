/*
 * Keeps A/B tests that compare a control and a variant LLM configuration for a task type and
 * collection, and accumulates per-variant usage, quality and outcome counters. A caller gets the
 * shared instance, creates a builder with createTest, and sets configs and limits. start() then
 * builds the test, marks it RUNNING with a start time and registers it by id. Each record method
 * looks the test up by id and adds to the control or variant counters. Calls for unknown, removed
 * or not-yet-running tests are dropped without error. Tests, configs and metrics render to maps
 * through toMap, keyed from per-class key tables.
 */
package com.dalteria.searchai.llm;

import com.dalteria.searchai.utils.SearchAIManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs A/B tests between two LLM configurations of a task and collects each variant's metrics.
 */
public class LLMABTestManager {

    /** Variant label of the control configuration; any other label records to the variant. */
    public static final String CONTROL = "control";

    /**
     * The single shared manager; every builder from createTest registers into this instance's map.
     */
    private static final LLMABTestManager instance = new LLMABTestManager();

    /**
     * Keyed by test id. ConcurrentHashMap lets record calls, registration and removal run from
     * several threads.
     */
    private final Map<String, LLMABTest> tests = new ConcurrentHashMap<>();

    /** Lifecycle of a test. */
    public enum TestStatus { CREATED, RUNNING }

    /**
     * Every caller shares this instance, so a test registered through one caller is visible to
     * all.
     */
    public static LLMABTestManager getInstance() {
        return instance;
    }

    /** Starts a built test; its metrics are recorded from now on. */
    public LLMABTest startTest(LLMABTest test) {
        // A test becomes recordable only once it is in the map with status RUNNING. Registering an
        // id already in use replaces the earlier test.
        test.status = TestStatus.RUNNING;
        test.startTime = Instant.now();
        tests.put(test.testId, test);
        return test;
    }

    /** A builder of a test of the task's LLM on the collection; {@code start()} runs it. */
    public LLMABTestBuilder createTest(String taskType, int collectionId) {
        // The builder holds this manager and registers into it from start(); nothing is stored
        // here until then.
        return new LLMABTestBuilder(this, this, taskType, collectionId);
    }

    public LLMABTest getTest(String testId) {
        // The null check returns null instead of passing a null key to ConcurrentHashMap, which
        // rejects null keys.
        return testId == null ? null : tests.get(testId);
    }

    /** The tests of the collection (all when collectionId is negative). */
    public List<LLMABTest> getTests(int collectionId) {
        // Builds a new list on each call, in the map's unspecified iteration order. A negative
        // collectionId matches every test.
        List<LLMABTest> list = new ArrayList<>();
        for (LLMABTest test : tests.values()) {
            if (collectionId < 0 || test.collectionId == collectionId) {
                list.add(test);
            }
        }
        return list;
    }

    /** Ends the test; its metrics are no longer recorded. */
    public LLMABTest removeTest(String testId) {
        // Uses the same null guard as getTest. A removed test keeps its counters but receives no
        // further records, because metrics() no longer finds it.
        return testId == null ? null : tests.remove(testId);
    }

    /** Metrics of the test's variant, or null when the test is unknown or not running. */
    private LLMVariantMetrics metrics(String testId, String variant) {
        // Status is read on every record call, so recording stops as soon as a test leaves
        // RUNNING.
        LLMABTest test = testId == null ? null : tests.get(testId);
        if (test == null || test.status != TestStatus.RUNNING) {
            return null;
        }
        // Any label other than exactly "control", including null or a misspelling, goes to the
        // variant counters.
        return CONTROL.equals(variant) ? test.controlMetrics : test.variantMetrics;
    }

    public void recordMetrics(String testId, String variant, long latencyMs, int inputTokens, int outputTokens, double cost) {
        LLMVariantMetrics m = metrics(testId, variant);
        if (m != null) {
            // attemptCount here and sampleCount inside recordRequest each rise by one per call, so
            // this method keeps them equal.
            m.attemptCount.increment();
            // The total passed on is the sum of the two counts, so 120 input and 30 output tokens
            // add 150.
            m.recordRequest(inputTokens, outputTokens, inputTokens + outputTokens, cost);
        }
    }

    public void recordEvaluation(String testId, String variant, double relevance, double coherence, double accuracy) {
        LLMVariantMetrics m = metrics(testId, variant);
        if (m != null) {
            // The three scores go to recordScores in argument order.
            m.recordScores(relevance, coherence, accuracy);
        }
    }

    public void recordFeedback(String testId, String variant, boolean positive) {
        LLMVariantMetrics m = metrics(testId, variant);
        if (m != null) {
            // Positive feedback counts as a success and negative as a failure, in the same
            // counters recordError feeds.
            m.recordOutcome(positive);
        }
    }

    public void recordError(String testId, String variant, String errorType) {
        LLMVariantMetrics m = metrics(testId, variant);
        if (m != null) {
            // An error counts as one failure, which lowers successRate.
            m.recordOutcome(false);
        }
    }

    /**
     * LLM configuration for an A/B test variant
     */
    public static class LLMConfig {
        /**
         * provider and model are fixed at construction, while temperature, maxTokens and
         * extraParams change through the with-methods.
         */
        final String provider;
        final String model;
        /**
         * These defaults apply unless a with-method or fromMap sets a value: temperature 0.7 and
         * maxTokens 4096.
         */
        private double temperature = 0.7;
        private int maxTokens = 4096;
        private Map<String, Object> extraParams = new HashMap<>();

        /**
         * Neither argument is checked, so a null provider or model is kept as given.
         */
        public LLMConfig(String provider, String model) {
            this.provider = provider;
            this.model = model;
        }

        public String getProvider() { return provider; }
        public String getModel() { return model; }
        public double getTemperature() { return temperature; }
        public int getMaxTokens() { return maxTokens; }
        /**
         * Returns the live map, so changes made through it change this config.
         */
        public Map<String, Object> getExtraParams() { return extraParams; }

        /**
         * The with-methods change this object and return it rather than a copy. A config shared
         * between builders or tests therefore sees every change.
         */
        public LLMConfig withTemperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public LLMConfig withMaxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public LLMConfig withExtraParam(String key, Object value) {
            this.extraParams.put(key, value);
            return this;
        }

        public String toShortString() {
            return provider + "" + model;
        }

        /**
         * Builds a fresh map on each call. Extra parameters are left out when there are none.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put(LLMConfig.lookupKeys[4], provider);
            map.put(LLMConfig.lookupKeys[7], model);
            map.put(LLMConfig.lookupKeys[0], temperature);
            map.put(LLMConfig.lookupKeys[5], maxTokens);
            if (!extraParams.isEmpty()) {
                map.put(LLMConfig.lookupKeys[1], extraParams);
            }
            return map;
        }

        /**
         * Temperature and maxTokens accept any Number and keep their defaults when their key is
         * absent. A missing provider or model gives a null field, and a value of the wrong type
         * throws ClassCastException.
         */
        @SuppressWarnings("unchecked")
        public static LLMConfig fromMap(Map<String, Object> map) {
            LLMConfig config = new LLMConfig(
                    (String) map.get(LLMConfig.lookupKeys[9]),
                    (String) map.get(LLMConfig.lookupKeys[3])
            );
            if (map.containsKey(LLMConfig.lookupKeys[6])) config.temperature = ((Number) map.get(LLMConfig.lookupKeys[6])).doubleValue();
            if (map.containsKey(LLMConfig.lookupKeys[2])) config.maxTokens = ((Number) map.get(LLMConfig.lookupKeys[2])).intValue();
            if (map.containsKey(LLMConfig.lookupKeys[8])) {
                // Copies the extra parameters so later edits to the input map do not reach the
                // config.
                config.extraParams = new HashMap<>((Map<String, Object>) map.get(LLMConfig.lookupKeys[8]));
            }
            return config;
        }

        /**
         * Key strings used by toMap and fromMap, set once by the static block below.
         */
        private static final String[] lookupKeys;

        // Decodes the lookup key table
        static {
            String[] keys = new String[10];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 11;
            int position = -1;
            int seed = 97;
            boolean lastPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 60;
                            break;
                        case 1:
                            mask = 102;
                            break;
                        case 2:
                            mask = 101;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 9;
                            break;
                        case 5:
                            mask = 9;
                            break;
                        default:
                            mask = 18;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                keys[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = 11;
                position = -1;
                seed = 120;
                lastPart = true;
            }
            lookupKeys = keys;
        }
    }

    /**
     * Metrics for a single variant (control or variant)
     */
    public static class LLMVariantMetrics {
        /**
         * LongAdder lets many threads add without contention. sum() reads without locking, so a
         * read that races with writes may miss recent adds.
         */
        final LongAdder attemptCount = new LongAdder();
        final LongAdder sampleCount = new LongAdder();
        final LongAdder correctCount = new LongAdder();
        final LongAdder promptTokens = new LongAdder();
        final LongAdder completionTokens = new LongAdder();
        final LongAdder totalTokens = new LongAdder();
        /**
         * Cost is kept in millionths of a dollar so sums stay exact integers: $0.0025 is stored as
         * 2500.
         */
        final AtomicLong costMicros = new AtomicLong(0L);
        final LongAdder scoredCount = new LongAdder();
        /**
         * The score sums hold each score times 1000, truncated to a long, so 0.8567 adds 856.
         */
        final LongAdder relevanceSum = new LongAdder();
        final LongAdder coherenceSum = new LongAdder();
        final LongAdder fluencySum = new LongAdder();
        final LongAdder successCount = new LongAdder();
        final LongAdder failureCount = new LongAdder();

        /**
         * sampleCount counts requests, and the token and cost averages divide by it.
         */
        void recordRequest(long promptTokens, int completionTokens, int totalTokens, double costDollars) {
            sampleCount.increment();
            this.promptTokens.add(promptTokens);
            this.completionTokens.add(completionTokens);
            this.totalTokens.add(totalTokens);
            // The cast truncates toward zero, so a cost below a millionth of a dollar adds
            // nothing.
            this.costMicros.addAndGet((long)(costDollars * 1_000_000));
        }

        void recordScores(double relevance, double coherence, double fluency) {
            // One scored sample per call; the three score averages all divide by this shared
            // count.
            scoredCount.increment();
            relevanceSum.add((long)(relevance * 1000));
            coherenceSum.add((long)(coherence * 1000));
            fluencySum.add((long)(fluency * 1000));
        }

        void recordOutcome(boolean success) {
            if (success) {
                this.successCount.increment();
            } else {
                this.failureCount.increment();
            }
        }

        /**
         * Each average divides by its own counter and returns 0 when that counter is zero, so an
         * unused variant reports zeros rather than NaN.
         */
        double averagePromptTokens() {
            long count = sampleCount.sum();
            return count > 0 ? (double) this.promptTokens.sum() / count : 0;
        }

        double averageCompletionTokens() {
            long count = sampleCount.sum();
            return count > 0 ? (double) this.completionTokens.sum() / count : 0;
        }

        double averageTotalTokens() {
            long count = sampleCount.sum();
            return count > 0 ? (double) totalTokens.sum() / count : 0;
        }

        double averageCost() {
            long count = sampleCount.sum();
            // Two requests of $0.0025 and $0.0015 give 4000 micros, and 4000 / (2 * 1e6) is
            // $0.002.
            return count > 0 ? costMicros.get() / (count * 1E06) : 0;
        }

        double averageRelevance() {
            long count = scoredCount.sum();
            // Undoes the times-1000 scaling: sums of 900 and 700 over 2 samples give 1600 / 2000 =
            // 0.8.
            return count > 0 ? relevanceSum.sum() / (count * 1000.0) : 0;
        }

        double averageCoherence() {
            long count = scoredCount.sum();
            return count > 0 ? coherenceSum.sum() / (count * 1000.0) : 0;
        }

        double averageFluency() {
            long count = scoredCount.sum();
            return count > 0 ? fluencySum.sum() / (count * 1000.0) : 0;
        }

        double compositeScore() {
            // Before any evaluation the score is 0.5. Otherwise relevance 0.9, coherence 0.8 and
            // fluency 0.7 give 0.36 + 0.24 + 0.21 = 0.81.
            if (scoredCount.sum() == 0) return 0.5;
            return averageRelevance() * 0.4 + averageCoherence() * 0.3 + averageFluency() * 0.3;
        }

        double successRate() {
            long total = successCount.sum() + failureCount.sum();
            // With no outcomes the rate is 0.5; 3 successes and 1 failure give 0.75.
            return total > 0 ? successCount.sum() / (double) total : 0.5;
        }

        double correctRate() {
            long count = sampleCount.sum();
            // Divides by sampleCount, the number of recordRequest calls.
            return count > 0 ? correctCount.sum() / (double) count : 0;
        }

        /**
         * Builds a new map on each call from the current sums and derived averages. Total cost is
         * reported in dollars by dividing the micros by 1,000,000.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put(LLMVariantMetrics.lookupKeys[7], attemptCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[2], sampleCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[8], correctCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[9], correctRate());
            map.put(LLMVariantMetrics.lookupKeys[3], averagePromptTokens());
            map.put(LLMVariantMetrics.lookupKeys[16], promptTokens.sum());
            map.put(LLMVariantMetrics.lookupKeys[4], averageCompletionTokens());
            map.put(LLMVariantMetrics.lookupKeys[6], averageTotalTokens());
            map.put(LLMVariantMetrics.lookupKeys[5], completionTokens.sum());
            map.put(LLMVariantMetrics.lookupKeys[14], totalTokens.sum());
            map.put(LLMVariantMetrics.lookupKeys[0], costMicros.get() / 1000000.0);
            map.put(LLMVariantMetrics.lookupKeys[12], averageCost());
            map.put(LLMVariantMetrics.lookupKeys[11], scoredCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[17], averageRelevance());
            map.put(LLMVariantMetrics.lookupKeys[19], averageCoherence());
            map.put(LLMVariantMetrics.lookupKeys[18], averageFluency());
            map.put(LLMVariantMetrics.lookupKeys[13], compositeScore());
            map.put(LLMVariantMetrics.lookupKeys[15], successCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[10], failureCount.sum());
            map.put(LLMVariantMetrics.lookupKeys[1], successRate());
            return map;
        }

        /**
         * Key strings for toMap, set once by the static block below.
         */
        private static final String[] lookupKeys;

        // Decodes the lookup key table
        static {
            String[] keys = new String[20];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 9;
            int position = -1;
            int seed = 35;
            boolean lastPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 86;
                            break;
                        case 2:
                            mask = 41;
                            break;
                        case 3:
                            mask = 41;
                            break;
                        case 4:
                            mask = 12;
                            break;
                        case 5:
                            mask = 16;
                            break;
                        default:
                            mask = 50;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                keys[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = 11;
                position = -1;
                seed = 76;
                lastPart = true;
            }
            lookupKeys = keys;
        }
    }

    /**
     * Full A/B test configuration
     */
    public static class LLMABTest {

        /**
         * Identity fields are final. name, description, the limits and the weights change through
         * the setters, while status, times, winner and conclusion are plain package-level fields.
         */
        final String testId;
        final String taskType;
        final int collectionId;
        String name;
        String description;
        final LLMConfig controlConfig;
        final LLMConfig variantConfig;
        int variantTrafficPercent;  // 0-100, percentage going to variant
        int minSampleSize;          // Minimum samples before declaring winner
        int maxDurationHours;       // Max test duration in hours
        double confidenceLevel;     // Required confidence (0.5-0.99)
        boolean autoPromote;
        final String successMetric;
        /**
         * Held by reference; it is the same map the builder filled.
         */
        Map<String, Double> compositeWeights;

        /**
         * Stays CREATED until startTest sets RUNNING, and the record methods ignore any other
         * status.
         */
        TestStatus status = TestStatus.CREATED;
        Instant startTime;
        Instant endTime;
        String winner;
        String conclusion;

        // Metrics tracking
        final LLMVariantMetrics controlMetrics = new LLMVariantMetrics();
        /**
         * Each test owns its two counter sets, and metrics() picks one by the variant label.
         */
        final LLMVariantMetrics variantMetrics = new LLMVariantMetrics();

        /**
         * Stores every argument as given; the builder has already clamped the numeric settings and
         * filled in the control config.
         */
        LLMABTest(String testId, String taskType, int collectionId, String name, String description,
                             LLMConfig controlConfig, LLMConfig variantConfig,
                             int variantTrafficPercent, int minSampleSize, int maxDurationHours,
                             double confidenceLevel, boolean autoPromote, String successMetric,
                             Map<String, Double> compositeWeights) {
            this.testId = testId;
            this.taskType = taskType;
            this.collectionId = collectionId;
            this.name = name;
            this.description = description;
            this.controlConfig = controlConfig;
            this.variantConfig = variantConfig;
            this.variantTrafficPercent = variantTrafficPercent;
            this.minSampleSize = minSampleSize;
            this.maxDurationHours = maxDurationHours;
            this.confidenceLevel = confidenceLevel;
            this.autoPromote = autoPromote;
            this.successMetric = successMetric;
            this.compositeWeights = compositeWeights;
        }

        public String getId() { return testId; }
        public String getTaskType() { return taskType; }
        public int getCollectionId() { return collectionId; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public TestStatus getStatus() { return status; }
        public LLMConfig getControlConfig() { return controlConfig; }
        public LLMConfig getVariantConfig() { return variantConfig; }
        public int getVariantTrafficPercent() { return variantTrafficPercent; }
        public int getMinSampleSize() { return minSampleSize; }
        public int getMaxDurationHours() { return maxDurationHours; }
        public double getConfidenceLevel() { return confidenceLevel; }
        public boolean isAutoPromote() { return autoPromote; }
        public String getSuccessMetric() { return successMetric; }
        public Map<String, Double> getCompositeWeights() { return compositeWeights; }

        // Setters for modification
        public void setName(String name) { this.name = name; }
        public void setDescription(String description) { this.description = description; }
        public void setMinSampleSize(int minSampleSize) { this.minSampleSize = minSampleSize; }
        public void setMaxDurationHours(int maxDurationHours) { this.maxDurationHours = maxDurationHours; }
        public void setConfidenceLevel(double confidenceLevel) { this.confidenceLevel = confidenceLevel; }
        public void setAutoPromote(boolean autoPromote) { this.autoPromote = autoPromote; }
        public void setCompositeWeights(Map<String, Double> compositeWeights) { this.compositeWeights = compositeWeights; }

        /**
         * Builds a fresh map on each call and embeds the configs' and metrics' own maps. Times
         * become Instant.toString strings or null.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put(LLMABTest.lookupKeys[7], testId);
            map.put(LLMABTest.lookupKeys[16], taskType);
            map.put(LLMABTest.lookupKeys[1], collectionId);
            map.put(LLMABTest.lookupKeys[3], name);
            map.put(LLMABTest.lookupKeys[4], description);
            map.put(LLMABTest.lookupKeys[9], controlConfig.toMap());
            map.put(LLMABTest.lookupKeys[11], variantConfig.toMap());
            map.put(LLMABTest.lookupKeys[21], variantTrafficPercent);
            map.put(LLMABTest.lookupKeys[19], minSampleSize);
            map.put(LLMABTest.lookupKeys[0], maxDurationHours);
            map.put(LLMABTest.lookupKeys[20], confidenceLevel);
            map.put(LLMABTest.lookupKeys[17], autoPromote);
            map.put(LLMABTest.lookupKeys[2], successMetric);
            map.put(LLMABTest.lookupKeys[10], compositeWeights);
            map.put(LLMABTest.lookupKeys[8], status.name());
            map.put(LLMABTest.lookupKeys[18], startTime != null ? startTime.toString() : null);
            map.put(LLMABTest.lookupKeys[5], endTime != null ? endTime.toString() : null);
            map.put(LLMABTest.lookupKeys[15], winner);
            map.put(LLMABTest.lookupKeys[12], conclusion);
            map.put(LLMABTest.lookupKeys[14], controlMetrics.toMap());
            map.put(LLMABTest.lookupKeys[13], variantMetrics.toMap());

            // Add current duration
            if (startTime != null) {
                // A running test is measured up to now, and an ended one up to endTime.
                Instant end = endTime != null ? endTime : Instant.now();
                long durationMs = end.toEpochMilli() - startTime.toEpochMilli();
                // Integer division floors to whole minutes, so 150,000 ms gives 2.
                map.put(LLMABTest.lookupKeys[6], durationMs / 1000 / 60); // minutes
            }

            return map;
        }

        private static final String[] lookupKeys;

        // Decodes the lookup key table
        static {
            String[] keys = new String[22];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 16;
            int position = -1;
            int seed = 54;
            boolean lastPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 92;
                            break;
                        case 1:
                            mask = 92;
                            break;
                        case 2:
                            mask = 38;
                            break;
                        case 3:
                            mask = 109;
                            break;
                        case 4:
                            mask = 93;
                            break;
                        case 5:
                            mask = 62;
                            break;
                        default:
                            mask = 44;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                keys[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = 15;
                position = -1;
                seed = 84;
                lastPart = true;
            }
            lookupKeys = keys;
        }
    }

    /**
     * Assignment of a request to control or variant group
     */
    public record LLMABTestAssignment(String testId, String variant, LLMConfig config) {

        /**
         * These getters read through to the config, so later changes made through its with-methods
         * show here.
         */
        public String getProvider() {
            return config.getProvider();
        }

        public String getModel() {
            return config.getModel();
        }

        public double getTemperature() {
            return config.getTemperature();
        }

        public int getMaxTokens() {
            return config.getMaxTokens();
        }
    }

    /**
     * Result of A/B test analysis
     */
    public record LLMABTestResult(String testId,
                                        String taskType,
                                        int collectionId,
                                        String status,
                                        long totalSamples,
                                        boolean hasSufficientData,
                                        double controlScore,
                                        double variantScore,
                                        double significance,
                                        boolean isSignificant,
                                        String winner,
                                        double improvement,
                                        Map<String, Object> controlMetrics,
                                        Map<String, Object> variantMetrics,
                                        Map<String, Object> controlConfig,
                                        Map<String, Object> variantConfig,
                                        Instant startTime,
                                        Instant endTime) {
        public boolean hasWinner() {
            // A winner counts only when it is non-null and differs from the two reserved labels in
            // the class's key table.
            return winner != null && !LLMABTestResult.lookupKeys[14].equals(winner) && !LLMABTestResult.lookupKeys[10].equals(winner);
        }

        /**
         * Times are written as Instant.toString strings or null, and the metric and config maps go
         * in as given, not copied.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put(LLMABTestResult.lookupKeys[13], testId);
            map.put(LLMABTestResult.lookupKeys[18], taskType);
            map.put(LLMABTestResult.lookupKeys[9], collectionId);
            map.put(LLMABTestResult.lookupKeys[11], status);
            map.put(LLMABTestResult.lookupKeys[8], totalSamples);
            map.put(LLMABTestResult.lookupKeys[17], hasSufficientData);
            map.put(LLMABTestResult.lookupKeys[12], controlScore);
            map.put(LLMABTestResult.lookupKeys[19], variantScore);
            map.put(LLMABTestResult.lookupKeys[1], significance);
            map.put(LLMABTestResult.lookupKeys[3], isSignificant);
            map.put(LLMABTestResult.lookupKeys[16], winner);
            map.put(LLMABTestResult.lookupKeys[6], improvement);
            map.put(LLMABTestResult.lookupKeys[15], controlMetrics);
            map.put(LLMABTestResult.lookupKeys[4], variantMetrics);
            map.put(LLMABTestResult.lookupKeys[0], controlConfig);
            map.put(LLMABTestResult.lookupKeys[7], variantConfig);
            map.put(LLMABTestResult.lookupKeys[5], startTime != null ? startTime.toString() : null);
            map.put(LLMABTestResult.lookupKeys[2], endTime != null ? endTime.toString() : null);
            return map;
        }

        private static final String[] lookupKeys;

        // Decodes the lookup key table
        static {
            String[] keys = new String[20];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 13;
            int position = -1;
            int seed = 4;
            boolean lastPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 18;
                            break;
                        case 1:
                            mask = 83;
                            break;
                        case 2:
                            mask = 104;
                            break;
                        case 3:
                            mask = 34;
                            break;
                        case 4:
                            mask = 104;
                            break;
                        case 5:
                            mask = 69;
                            break;
                        default:
                            mask = 70;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                keys[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = 8;
                position = -1;
                seed = 11;
                lastPart = true;
            }
            lookupKeys = keys;
        }
    }

    /**
     * Builder for creating A/B tests with fluent API
     */
    public static class LLMABTestBuilder {

        /**
         * The manager that start() registers into; build() alone registers nothing.
         */
        private final LLMABTestManager manager;
        private final String taskType;
        private final int collectionId;
        private String name;
        private String description;
        private LLMConfig controlConfig;
        private LLMConfig variantConfig;
        /**
         * The defaults send half the traffic to the variant, with 100 samples, 168 hours, 95%
         * confidence and no auto-promotion.
         */
        private int variantTrafficPercent = 50;
        private int minSampleSize = 100;
        private int maxDurationHours = 168; // 7 days
        private double confidenceLevel = 0.95;
        private boolean autoPromote = false;
        private String successMetric = LLMABTestBuilder.lookupKeys[9];
        /**
         * A mutable copy of four default weights summing to 1.0, so withCompositeWeights can merge
         * into it.
         */
        private Map<String, Double> compositeWeights = new HashMap<>(Map.of(
                LLMABTestBuilder.lookupKeys[7], 0.4,
                LLMABTestBuilder.lookupKeys[3], 0.3,
                LLMABTestBuilder.lookupKeys[5], 0.2,
                LLMABTestBuilder.lookupKeys[6], 0.1
        ));

        /**
         * Settings start at the field defaults above; only the manager, task type and collection
         * are fixed here.
         */
        LLMABTestBuilder(LLMABTestManager owner, LLMABTestManager manager, String taskType, int collectionId) {
            this.manager = manager;
            this.taskType = taskType;
            this.collectionId = collectionId;
        }

        public LLMABTestBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public LLMABTestBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public LLMABTestBuilder withControlConfig(LLMConfig config) {
            this.controlConfig = config;
            return this;
        }

        public LLMABTestBuilder withVariantConfig(LLMConfig config) {
            this.variantConfig = config;
            return this;
        }

        public LLMABTestBuilder withControlModel(String provider, String model) {
            this.controlConfig = new LLMConfig(provider, model);
            return this;
        }

        public LLMABTestBuilder withVariantModel(String provider, String model) {
            this.variantConfig = new LLMConfig(provider, model);
            return this;
        }

        public LLMABTestBuilder withTrafficSplit(int variantPercent) {
            // Clamped to 0..100, so withTrafficSplit(150) stores 100 and withTrafficSplit(-5)
            // stores 0.
            this.variantTrafficPercent = Math.max(0, Math.min(100, variantPercent));
            return this;
        }

        public LLMABTestBuilder withMinSampleSize(int minSamples) {
            // The minimum is floored at 10 samples, so 3 becomes 10.
            this.minSampleSize = Math.max(10, minSamples);
            return this;
        }

        public LLMABTestBuilder withMaxDuration(int hours) {
            // At least one hour, so 0 or a negative value becomes 1.
            this.maxDurationHours = Math.max(1, hours);
            return this;
        }

        public LLMABTestBuilder withConfidenceLevel(double level) {
            // Clamped to 0.5..0.99, so 0.999 becomes 0.99.
            this.confidenceLevel = Math.max(0.5, Math.min(0.99, level));
            return this;
        }

        public LLMABTestBuilder withAutoPromote(boolean autoPromote) {
            this.autoPromote = autoPromote;
            return this;
        }

        public LLMABTestBuilder withSuccessMetric(String metric) {
            this.successMetric = metric;
            return this;
        }

        public LLMABTestBuilder withCompositeWeights(Map<String, Double> weights) {
            // Merges rather than replaces. Keys not in weights keep their defaults, so the weights
            // can then sum to something other than 1.0.
            this.compositeWeights.putAll(weights);
            return this;
        }

        public LLMABTest build() {
            // Only the variant is required; a missing control is filled from the task's current
            // provider below.
            if (variantConfig == null) {
                throw new IllegalStateException(LLMABTestBuilder.lookupKeys[2]);
            }

            if (controlConfig == null) {
                // Default to the task's current provider config
                SearchAIManager.TaskProviderConfig currentConfig = SearchAIManager.getTaskProviderConfig(taskType);
                // Both platform and model must be set, or build throws IllegalStateException.
                String provider = currentConfig.getPlatform();
                String model = currentConfig.getModel();
                if (provider != null && model != null) {
                    // The config is stored in the builder, so a second build reuses it, along with
                    // the name set below.
                    controlConfig = new LLMConfig(provider, model);
                } else {
                    throw new IllegalStateException(LLMABTestBuilder.lookupKeys[4] + taskType + LLMABTestBuilder.lookupKeys[10]);
                }
            }

            // The suffix is the first 8 hex digits of a random UUID, so ids differ between builds
            // only by chance over 32 bits.
            String testId = LLMABTestBuilder.lookupKeys[1] + UUID.randomUUID().toString().substring(0, 8);

            if (name == null) {
                // The default name joins the two configs' short strings with labels from the key
                // table.
                name = LLMABTestBuilder.lookupKeys[8] + controlConfig.toShortString() + LLMABTestBuilder.lookupKeys[0] + variantConfig.toShortString();
            }

            // The weights map is passed by reference, so the test shares it with this builder and
            // with any later build.
            return new LLMABTest(testId, taskType, collectionId, name, description,
                    controlConfig, variantConfig, variantTrafficPercent, minSampleSize,
                    maxDurationHours, confidenceLevel, autoPromote, successMetric, compositeWeights);
        }

        public LLMABTest start() {
            // build() runs first, so its checks throw before anything is registered.
            LLMABTest test = build();
            return manager.startTest(test);
        }

        /**
         * Key strings for messages, the id prefix, the default name and the default metric and
         * weights, set once by the static block below.
         */
        private static final String[] lookupKeys;

        // Decodes the lookup key table
        static {
            String[] keys = new String[11];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 4;
            int position = -1;
            int seed = 37;
            boolean lastPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 103;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 49;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                keys[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = 9;
                position = -1;
                seed = 64;
                lastPart = true;
            }
            lookupKeys = keys;
        }
    }
}
