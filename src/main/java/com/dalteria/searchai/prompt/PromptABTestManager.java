package com.dalteria.searchai.prompt;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.dalteria.ecommerce.abtest.ABTestRules;
import com.dalteria.index.SBLogger;

/**
 * A/B tests of prompt templates: a variant template is tried against the template in force (the control) on a share
 * of the sessions; user feedback on the answers is counted per side, and the test is judged with a two-proportion
 * z-test once both sides have enough samples; the winning variant can be promoted to the template in force.
 */
public class PromptABTestManager {

    static final double DEFAULT_CONFIDENCE = 0.95;
    public static final String CONTROL = "control";
    public static final String VARIANT = "variant";

    private static final PromptABTestManager instance = new PromptABTestManager();

    private final Map<String, ABTest> tests = new ConcurrentHashMap<>();
    /** Traffic share of the variant changed after the start, by test. */
    private final Map<String, Integer> traffic = new ConcurrentHashMap<>();

    public static PromptABTestManager getInstance() {
        return instance;
    }

    /** States of a test. */
    public enum ABTestStatus {
        CREATED, RUNNING, COMPLETED, PROMOTED
    }

    public ABTestBuilder createTest(String taskType, int collectionId) {
        return new ABTestBuilder(taskType, collectionId);
    }

    public ABTest getTest(String testId) {
        return testId == null ? null : tests.get(testId);
    }

    /** The running tests; a test past its duration is stopped first. */
    public List<ABTest> getActiveTests() {
        List<ABTest> active = new ArrayList<>();
        for (ABTest test : tests.values()) {
            if (test.status == ABTestStatus.RUNNING && test.durationHours > 0 && test.startTime != null
                    && Duration.between(test.startTime, Instant.now()).toHours() >= test.durationHours) {
                stopTest(test.testId);
            }
            if (test.status == ABTestStatus.RUNNING) {
                active.add(test);
            }
        }
        return active;
    }

    /** The side of the test a session sees: the same for a session, the variant for trafficPercent % of them. */
    static String side(String testId, String sessionId, int trafficPercent) {
        return ABTestRules.bucket(testId, sessionId) < trafficPercent ? VARIANT : CONTROL;
    }

    int trafficOf(ABTest test) {
        return traffic.getOrDefault(test.testId, test.trafficPercent);
    }

    /** Counts the user's feedback on an answer of the session to the side the session sees. */
    public void recordFeedback(String testId, String sessionId, boolean positive) {
        ABTest test = getTest(testId);
        if (test == null || test.status != ABTestStatus.RUNNING) {
            throw new IllegalArgumentException("No running test " + testId);
        }
        boolean variant = VARIANT.equals(side(test.testId, sessionId, trafficOf(test)));
        (variant ? test.variantSamples : test.controlSamples).incrementAndGet();
        (variant ? test.variantMetrics : test.controlMetrics).recordOutcome(positive);
    }

    public boolean updateTrafficSplit(String testId, int variantPercent) {
        ABTest test = getTest(testId);
        if (test == null || variantPercent < 0 || variantPercent > 100) {
            return false;
        }
        traffic.put(testId, variantPercent);
        return true;
    }

    /** The figures of the test and, with enough samples on both sides and a significant difference, its winner. */
    public ABTestResult evaluateTest(String testId) {
        ABTest test = getTest(testId);
        if (test == null) {
            throw new IllegalArgumentException("No test " + testId);
        }
        long controlN = test.controlMetrics.successCount.get() + test.controlMetrics.failureCount.get();
        long variantN = test.variantMetrics.successCount.get() + test.variantMetrics.failureCount.get();
        double controlRate = controlN == 0 ? 0 : (double) test.controlMetrics.successCount.get() / controlN;
        double variantRate = variantN == 0 ? 0 : (double) test.variantMetrics.successCount.get() / variantN;
        boolean sufficient = controlN >= test.minSamples && variantN >= test.minSamples;
        double significance = ABTestRules.confidence(ABTestRules.proportionZ(test.controlMetrics.successCount.get(),
                controlN, test.variantMetrics.successCount.get(), variantN));
        boolean significant = significance >= test.confidenceLevel;
        String winner = sufficient && significant && variantRate != controlRate
                ? (variantRate > controlRate ? VARIANT : CONTROL) : null;
        double improvement = controlRate == 0 ? 0 : (variantRate - controlRate) / controlRate * 100;
        return new ABTestResult(test.testId, test.taskType, test.collectionId, test.status, controlN + variantN,
                sufficient, controlRate, variantRate, significance, significant, winner, improvement,
                test.controlMetrics.toMap(), test.variantMetrics.toMap(), test.startTime, test.endTime);
    }

    /** Ends the test; with autoStop set, a winning variant is promoted. */
    public ABTestResult stopTest(String testId) {
        ABTest test = getTest(testId);
        if (test == null) {
            throw new IllegalArgumentException("No test " + testId);
        }
        if (test.status == ABTestStatus.RUNNING || test.status == ABTestStatus.CREATED) {
            test.status = ABTestStatus.COMPLETED;
            test.endTime = Instant.now();
        }
        ABTestResult result = evaluateTest(testId);
        test.winner = result.winner();
        if (test.autoStop && VARIANT.equals(result.winner())) {
            promoteWinner(testId);
        }
        return result;
    }

    /** Makes the variant the template in force of the test's collection (of all, for collection 0) when it won. */
    public boolean promoteWinner(String testId) {
        ABTest test = getTest(testId);
        if (test == null || !VARIANT.equals(evaluateTest(testId).winner())) {
            return false;
        }
        FlexiblePromptManager prompts = FlexiblePromptManager.getInstance();
        if (test.collectionId > 0) {
            prompts.setCollectionPrompt(test.collectionId, test.taskType, test.variantConfig);
        } else {
            prompts.setDefaultPrompt(test.taskType, test.variantConfig);
        }
        test.status = ABTestStatus.PROMOTED;
        test.endTime = test.endTime == null ? Instant.now() : test.endTime;
        test.winner = VARIANT;
        return true;
    }

    /** Settings of a new test; {@link #start()} starts it. */
    public class ABTestBuilder {
        private final String taskType;
        private final int collectionId;
        private String name;
        private String description;
        private PromptConfig control;
        private PromptConfig variant;
        private int trafficPercent = 50;
        private int minSamples = 100;
        private int durationHours = 168;
        private boolean autoPromote;

        ABTestBuilder(String taskType, int collectionId) {
            this.taskType = taskType;
            this.collectionId = collectionId;
        }

        public ABTestBuilder withName(String value) { name = value; return this; }
        public ABTestBuilder withDescription(String value) { description = value; return this; }
        public ABTestBuilder withControlPrompt(PromptConfig value) { control = value; return this; }
        public ABTestBuilder withVariantPrompt(PromptConfig value) { variant = value; return this; }
        public ABTestBuilder withTrafficSplit(int percent) { trafficPercent = Math.max(0, Math.min(100, percent)); return this; }
        public ABTestBuilder withMinSampleSize(int value) { minSamples = Math.max(1, value); return this; }
        public ABTestBuilder withMaxDuration(int hours) { durationHours = hours; return this; }
        public ABTestBuilder withAutoPromote(boolean value) { autoPromote = value; return this; }

        /** Starts the test; the control is the template in force when none is given. */
        public ABTest start() {
            PromptConfig controlConfig = control != null ? control
                    : FlexiblePromptManager.getInstance().getPromptConfig(taskType, collectionId);
            if (variant == null || controlConfig == null) {
                throw new IllegalArgumentException("A test needs a variant and a control template");
            }
            ABTest test = new ABTest(UUID.randomUUID().toString(), taskType, collectionId, name, description,
                    controlConfig, variant, minSamples, trafficPercent, durationHours, DEFAULT_CONFIDENCE, autoPromote);
            test.status = ABTestStatus.RUNNING;
            test.startTime = Instant.now();
            tests.put(test.testId, test);
            return test;
        }
    }

    /**
     * Internal A/B test tracking.
     */
    public static class ABTest {

        final String testId;
        final String taskType;
        final int collectionId;
        final String name;
        final String description;
        final PromptConfig controlConfig;
        final PromptConfig variantConfig;
        int minSamples;
        final int trafficPercent;
        final int durationHours;
        final double confidenceLevel;
        final boolean autoStop;

        ABTestStatus status = ABTestStatus.CREATED;
        Instant startTime;
        Instant endTime;
        String winner;
        String failureReason;

        final AtomicLong controlSamples = new AtomicLong(0);
        final AtomicLong variantSamples = new AtomicLong(0);
        final ABTestVariantMetrics controlMetrics = new ABTestVariantMetrics();
        final ABTestVariantMetrics variantMetrics = new ABTestVariantMetrics();

        private static final String[] strings;

        // Decodes the string table used for the map keys.
        static {
            String[] decoded = new String[19];
            int index = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            char chunkLength = '\u000e';
            int position = -1;
            outer: while (true) {
                int key = 114;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    int currentPass = pass;
                    int passCopy = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    char[] buffer = chars;
                    int chunkKey = key;
                    int charIndex = 0;
                    while (true) {
                        int remaining = charCount;
                        char[] bufferCopy = buffer;
                        int keyCopy = chunkKey;
                        charCount = remaining;
                        if (remaining <= charIndex) {
                            String text = new String(buffer).intern();
                            int countCopy = charCount;
                            switch (currentPass) {
                                case 0:
                                    decoded[index++] = text;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[index++] = text;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u000f';
                                    position = -1;
                                    break;
                            }
                            key = 33;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        char[] target = buffer;
                        int mixKey = chunkKey;
                        int at = charIndex;
                        char original = target[at];
                        int salt;
                        switch (charIndex % 7) {
                            case 0:
                                salt = 42;
                                break;
                            case 1:
                                salt = 73;
                                break;
                            case 2:
                                salt = 19;
                                break;
                            case 3:
                                salt = 100;
                                break;
                            case 4:
                                salt = 111;
                                break;
                            case 5:
                                salt = 88;
                                break;
                            default:
                                salt = 91;
                                break;
                        }
                        target[at] = (char) (original ^ (mixKey ^ salt));
                        charIndex++;
                    }
                }
            }
        }

        ABTest(String testId, String taskType, int collectionId, String name, String description,
                      PromptConfig control, PromptConfig variant, int minSamples,
                      int trafficPercent, int durationHours, double confidenceLevel,
                      boolean autoStop) {
            this.testId = testId;
            this.taskType = taskType;
            this.collectionId = collectionId;
            this.name = name;
            this.description = description;
            this.controlConfig = control;
            this.variantConfig = variant;
            this.minSamples = minSamples;
            this.trafficPercent = trafficPercent;
            this.durationHours = durationHours;
            this.confidenceLevel = confidenceLevel;
            this.autoStop = autoStop;
        }

        public String getId() { return testId; }
        public String getTaskType() { return taskType; }
        public int getCollectionId() { return collectionId; }
        public ABTestStatus getStatus() { return status; }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new HashMap<>();
            m.put(strings[1], testId);
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            m.put(strings[4], taskType);
            m.put(strings[5], collectionId);
            m.put(strings[15], name);
            m.put(strings[6], description);
            m.put(strings[9], minSamples);
            m.put(strings[12], trafficPercent);
            m.put(strings[13], durationHours);
            m.put(strings[17], confidenceLevel);
            m.put(strings[18], autoStop);
            m.put(strings[10], status.name());
            m.put(strings[7], loggers != null || startTime != null ? startTime.toString() : null);
            m.put(strings[16], loggers != null || endTime != null ? endTime.toString() : null);
            m.put(strings[3], winner);
            m.put(strings[2], failureReason);
            m.put(strings[11], controlSamples.get());
            m.put(strings[8], variantSamples.get());
            m.put(strings[14], controlMetrics.toMap());
            m.put(strings[0], variantMetrics.toMap());
            if (loggers != null) {
                SBLogger.setMarkers(new String[1]);
            }
            return m;
        }
    }

    /**
     * Aggregated metrics for one variant.
     */
    public static class ABTestVariantMetrics {

        final AtomicLong sampleCount = new AtomicLong(0);
        final AtomicLong scoreSum1 = new AtomicLong(0);
        final AtomicLong scoreSum2 = new AtomicLong(0);
        final AtomicLong scoreSum3 = new AtomicLong(0);
        final AtomicLong latencySum = new AtomicLong(0);
        final AtomicLong successCount = new AtomicLong(0);
        final AtomicLong failureCount = new AtomicLong(0);

        private static final String[] strings;

        // Decodes the string table used for the map keys.
        static {
            String[] decoded = new String[9];
            int index = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            char chunkLength = '\f';
            int position = -1;
            outer: while (true) {
                int key = 22;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    int currentPass = pass;
                    int passCopy = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    char[] buffer = chars;
                    int chunkKey = key;
                    int charIndex = 0;
                    while (true) {
                        int remaining = charCount;
                        char[] bufferCopy = buffer;
                        int keyCopy = chunkKey;
                        charCount = remaining;
                        if (remaining <= charIndex) {
                            String text = new String(buffer).intern();
                            int countCopy = charCount;
                            switch (currentPass) {
                                case 0:
                                    decoded[index++] = text;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[index++] = text;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u0010';
                                    position = -1;
                                    break;
                            }
                            key = 6;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        char[] target = buffer;
                        int mixKey = chunkKey;
                        int at = charIndex;
                        char original = target[at];
                        int salt;
                        switch (charIndex % 7) {
                            case 0:
                                salt = 113;
                                break;
                            case 1:
                                salt = 126;
                                break;
                            case 2:
                                salt = 64;
                                break;
                            case 3:
                                salt = 65;
                                break;
                            case 4:
                                salt = 45;
                                break;
                            case 5:
                                salt = 61;
                                break;
                            default:
                                salt = 70;
                                break;
                        }
                        target[at] = (char) (original ^ (mixKey ^ salt));
                        charIndex++;
                    }
                }
            }
        }

        void recordSample(double score1, double score2, double score3, long latencyMs) {
            sampleCount.incrementAndGet();
            scoreSum1.addAndGet((long)(score1 * 1000));
            scoreSum2.addAndGet((long)(score2 * 1000));
            scoreSum3.addAndGet((long)(score3 * 1000));
            latencySum.addAndGet(latencyMs);
        }

        void recordOutcome(boolean success) {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            if (loggers == null) {
                if (!success) {
                    failureCount.incrementAndGet();
                    return;
                }
                successCount.incrementAndGet();
            }
            if (loggers == null) {
                return;
            }
            failureCount.incrementAndGet();
        }

        double avgScore1() {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            long total = sampleCount.get();
            long sum = total;
            if (loggers == null) {
                if (sum <= 0) return 0.0;
                sum = scoreSum1.get();
            }
            return sum / (1000.0 * total);
        }

        double avgScore2() {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            long total = sampleCount.get();
            long sum = total;
            if (loggers == null) {
                if (sum <= 0) return 0.0;
                sum = scoreSum2.get();
            }
            return sum / (1000.0 * total);
        }

        double avgScore3() {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            long total = sampleCount.get();
            long sum = total;
            if (loggers == null) {
                if (sum <= 0) return 0.0;
                sum = scoreSum3.get();
            }
            return sum / (1000.0 * total);
        }

        double avgLatency() {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            long total = sampleCount.get();
            long sum = total;
            if (loggers == null) {
                if (sum <= 0) return 0.0;
                sum = latencySum.get();
            }
            return sum / (double) total;
        }

        /** Composite score: weighted average of all score dimensions. */
        double compositeScore() {
            return 0.4 * avgScore1() + 0.3 * avgScore2() + 0.3 * avgScore3();
        }

        double winRate() {
            SBLogger[] loggers = FlexiblePromptManager.getLoggers();
            long total = successCount.get() + failureCount.get();
            long wins = total;
            if (loggers == null) {
                if (wins <= 0) return 0.5;
                wins = successCount.get();
            }
            return (double) wins / total;
        }

        Map<String, Object> toMap() {
            return Map.of(
                    strings[8], sampleCount.get(),
                    strings[5], avgScore1(),
                    strings[0], avgScore2(),
                    strings[4], avgScore3(),
                    strings[1], avgLatency(),
                    strings[6], compositeScore(),
                    strings[7], successCount.get(),
                    strings[2], failureCount.get(),
                    strings[3], winRate()
            );
        }
    }

    /** Full A/B test result with statistical analysis. */
    public record ABTestResult(
            String testId,
            String taskType,
            int collectionId,
            ABTestStatus status,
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
            Instant startTime,
            Instant endTime
    ) {
        public boolean hasWinner() {
            return winner != null;
        }
    }

    /** Result of assigning a query to an A/B test variant. */
    public record ABTestAssignment(
            String testId,
            String variant,
            PromptConfig config
    ) {}
}
