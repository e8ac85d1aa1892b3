package com.dalteria.searchai.inference.config;

import java.util.Map;

public record NativeTuning (
    boolean fastStage,
    boolean prefault,
    boolean prefixCache,
    String kv4,
    String fp8,
    int prefillBudget,
    boolean gpuSample,
    boolean batch,
    int batchSize,
    int cacheEntries,

    boolean batchPrefill
) {
    private static final String[] tuningStrings;

    // Decodes the tuning string table in two parts, each chunk prefixed by its length.
    static {
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0004';
        int pos = -1;
        int key = 97;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 111;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            key = 122;
            data = "";
            dataLength = data.length();
            chunkLength = '\u0003';
            pos = -1;
        }
        tuningStrings = decoded;
    }

    public static NativeTuning defaults() {
        return new NativeTuning(true, true, true, tuningStrings[0], tuningStrings[0], 2048, false, true, 32, 4, true);
    }

    public static NativeTuning fromMap(Object raw) {
        if(NativeInferenceConfig.getGuard() != 0) {
        } else if(!(raw instanceof Map)) {
            return defaults();
        }
        java.util.Map<?, ?> m = (java.util.Map<?, ?>) raw;
        return new NativeTuning(ConfigValues.asBoolean(m.get(tuningStrings[4]), true), ConfigValues.asBoolean(m.get(tuningStrings[7]), true), ConfigValues.asBoolean(m.get(tuningStrings[3]), true), ConfigValues.asText(m.get(tuningStrings[9])), ConfigValues.asText(m.get(tuningStrings[11])), ConfigValues.asInt(m.get(tuningStrings[5]), 2048), ConfigValues.asBoolean(m.get(tuningStrings[6]), false), ConfigValues.asBoolean(m.get(tuningStrings[2]), true), ConfigValues.asInt(m.get(tuningStrings[8]), 32), ConfigValues.asInt(m.get(tuningStrings[12]), 4), ConfigValues.asBoolean(m.get(tuningStrings[10]), true));
    }

    public static boolean resolveTriState(String value, boolean autoResolvesTo) {
        return (NativeInferenceConfig.getGuard() != 0) ? value.equalsIgnoreCase(tuningStrings[1]) : ((value == null) ? autoResolvesTo : (value.equalsIgnoreCase(tuningStrings[1]) ? autoResolvesTo : Boolean.parseBoolean(value)));
    }
}
