package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of a test evaluation.
 */
public record ProductABTestManager$TestEvaluation(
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
