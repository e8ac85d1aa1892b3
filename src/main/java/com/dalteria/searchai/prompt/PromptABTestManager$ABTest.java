package com.dalteria.searchai.prompt;

import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal A/B test tracking.
 */
public class PromptABTestManager$ABTest {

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

    PromptABTestManager$ABTestStatus status = PromptABTestManager$ABTestStatus.CREATED;
    Instant startTime;
    Instant endTime;
    String winner;
    String failureReason;

    final AtomicLong controlSamples = new AtomicLong(0);
    final AtomicLong variantSamples = new AtomicLong(0);
    final PromptABTestManager$ABTestVariantMetrics controlMetrics = new PromptABTestManager$ABTestVariantMetrics();
    final PromptABTestManager$ABTestVariantMetrics variantMetrics = new PromptABTestManager$ABTestVariantMetrics();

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

    PromptABTestManager$ABTest(String testId, String taskType, int collectionId, String name, String description,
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
    public PromptABTestManager$ABTestStatus getStatus() { return status; }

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
