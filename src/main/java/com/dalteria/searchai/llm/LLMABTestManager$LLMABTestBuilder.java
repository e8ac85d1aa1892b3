package com.dalteria.searchai.llm;

import com.dalteria.searchai.utils.SearchAIManager;
import com.dalteria.searchai.utils.SearchAIManager$TaskProviderConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builder for creating A/B tests with fluent API
 */
public class LLMABTestManager$LLMABTestBuilder {

    private final LLMABTestManager manager;
    private final String taskType;
    private final int collectionId;
    private String name;
    private String description;
    private LLMABTestManager$LLMConfig controlConfig;
    private LLMABTestManager$LLMConfig variantConfig;
    private int variantTrafficPercent = 50;
    private int minSampleSize = 100;
    private int maxDurationHours = 168; // 7 days
    private double confidenceLevel = 0.95;
    private boolean autoPromote = false;
    private String successMetric = LLMABTestManager$LLMABTestBuilder.lookupKeys[9];
    private Map<String, Double> compositeWeights = new HashMap<>(Map.of(
            LLMABTestManager$LLMABTestBuilder.lookupKeys[7], 0.4,
            LLMABTestManager$LLMABTestBuilder.lookupKeys[3], 0.3,
            LLMABTestManager$LLMABTestBuilder.lookupKeys[5], 0.2,
            LLMABTestManager$LLMABTestBuilder.lookupKeys[6], 0.1
    ));

    LLMABTestManager$LLMABTestBuilder(LLMABTestManager owner, LLMABTestManager manager, String taskType, int collectionId) {
        this.manager = manager;
        this.taskType = taskType;
        this.collectionId = collectionId;
    }

    public LLMABTestManager$LLMABTestBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withControlConfig(LLMABTestManager$LLMConfig config) {
        this.controlConfig = config;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withVariantConfig(LLMABTestManager$LLMConfig config) {
        this.variantConfig = config;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withControlModel(String provider, String model) {
        this.controlConfig = new LLMABTestManager$LLMConfig(provider, model);
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withVariantModel(String provider, String model) {
        this.variantConfig = new LLMABTestManager$LLMConfig(provider, model);
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withTrafficSplit(int variantPercent) {
        this.variantTrafficPercent = Math.max(0, Math.min(100, variantPercent));
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withMinSampleSize(int minSamples) {
        this.minSampleSize = Math.max(10, minSamples);
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withMaxDuration(int hours) {
        this.maxDurationHours = Math.max(1, hours);
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withConfidenceLevel(double level) {
        this.confidenceLevel = Math.max(0.5, Math.min(0.99, level));
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withAutoPromote(boolean autoPromote) {
        this.autoPromote = autoPromote;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withSuccessMetric(String metric) {
        this.successMetric = metric;
        return this;
    }

    public LLMABTestManager$LLMABTestBuilder withCompositeWeights(Map<String, Double> weights) {
        this.compositeWeights.putAll(weights);
        return this;
    }

    public LLMABTestManager$LLMABTest build() {
        if (variantConfig == null) {
            throw new IllegalStateException(LLMABTestManager$LLMABTestBuilder.lookupKeys[2]);
        }

        if (controlConfig == null) {
            // Default to the task's current provider config
            SearchAIManager$TaskProviderConfig currentConfig = SearchAIManager.getTaskProviderConfig(taskType);
            String provider = currentConfig.getPlatform();
            String model = currentConfig.getModel();
            if (provider != null && model != null) {
                controlConfig = new LLMABTestManager$LLMConfig(provider, model);
            } else {
                throw new IllegalStateException(LLMABTestManager$LLMABTestBuilder.lookupKeys[4] + taskType + LLMABTestManager$LLMABTestBuilder.lookupKeys[10]);
            }
        }

        String testId = LLMABTestManager$LLMABTestBuilder.lookupKeys[1] + UUID.randomUUID().toString().substring(0, 8);

        if (name == null) {
            name = LLMABTestManager$LLMABTestBuilder.lookupKeys[8] + controlConfig.toShortString() + LLMABTestManager$LLMABTestBuilder.lookupKeys[0] + variantConfig.toShortString();
        }

        return new LLMABTestManager$LLMABTest(testId, taskType, collectionId, name, description,
                controlConfig, variantConfig, variantTrafficPercent, minSampleSize,
                maxDurationHours, confidenceLevel, autoPromote, successMetric, compositeWeights);
    }

    public LLMABTestManager$LLMABTest start() {
        LLMABTestManager$LLMABTest test = build();
        return manager.startTest(test);
    }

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
