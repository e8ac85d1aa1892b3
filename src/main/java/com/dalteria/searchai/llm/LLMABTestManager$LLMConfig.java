package com.dalteria.searchai.llm;

import java.util.HashMap;
import java.util.Map;

/**
 * LLM configuration for an A/B test variant
 */
public class LLMABTestManager$LLMConfig {
    final String provider;
    final String model;
    private double temperature = 0.7;
    private int maxTokens = 4096;
    private Map<String, Object> extraParams = new HashMap<>();

    public LLMABTestManager$LLMConfig(String provider, String model) {
        this.provider = provider;
        this.model = model;
    }

    public String getProvider() { return provider; }
    public String getModel() { return model; }
    public double getTemperature() { return temperature; }
    public int getMaxTokens() { return maxTokens; }
    public Map<String, Object> getExtraParams() { return extraParams; }

    public LLMABTestManager$LLMConfig withTemperature(double temperature) {
        this.temperature = temperature;
        return this;
    }

    public LLMABTestManager$LLMConfig withMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
        return this;
    }

    public LLMABTestManager$LLMConfig withExtraParam(String key, Object value) {
        this.extraParams.put(key, value);
        return this;
    }

    public String toShortString() {
        return provider + "" + model;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(LLMABTestManager$LLMConfig.lookupKeys[4], provider);
        map.put(LLMABTestManager$LLMConfig.lookupKeys[7], model);
        map.put(LLMABTestManager$LLMConfig.lookupKeys[0], temperature);
        map.put(LLMABTestManager$LLMConfig.lookupKeys[5], maxTokens);
        if (!extraParams.isEmpty()) {
            map.put(LLMABTestManager$LLMConfig.lookupKeys[1], extraParams);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static LLMABTestManager$LLMConfig fromMap(Map<String, Object> map) {
        LLMABTestManager$LLMConfig config = new LLMABTestManager$LLMConfig(
                (String) map.get(LLMABTestManager$LLMConfig.lookupKeys[9]),
                (String) map.get(LLMABTestManager$LLMConfig.lookupKeys[3])
        );
        if (map.containsKey(LLMABTestManager$LLMConfig.lookupKeys[6])) config.temperature = ((Number) map.get(LLMABTestManager$LLMConfig.lookupKeys[6])).doubleValue();
        if (map.containsKey(LLMABTestManager$LLMConfig.lookupKeys[2])) config.maxTokens = ((Number) map.get(LLMABTestManager$LLMConfig.lookupKeys[2])).intValue();
        if (map.containsKey(LLMABTestManager$LLMConfig.lookupKeys[8])) {
            config.extraParams = new HashMap<>((Map<String, Object>) map.get(LLMABTestManager$LLMConfig.lookupKeys[8]));
        }
        return config;
    }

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
