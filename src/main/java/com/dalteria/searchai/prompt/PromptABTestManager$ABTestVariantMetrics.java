package com.dalteria.searchai.prompt;

import com.dalteria.index.SBLogger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Aggregated metrics for one variant.
 */
public class PromptABTestManager$ABTestVariantMetrics {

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
