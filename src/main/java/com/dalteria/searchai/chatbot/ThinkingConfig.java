/*
 * Collects reasoning and thinking settings for several LLM provider styles in one mutable object.
 * The static factories preset the fields for one provider each, and the setters return this so
 * that adjustments can be chained. toString builds its text from seven fragments that a static
 * initializer computes once at class load, using a private decode helper.
 */
package com.dalteria.searchai.chatbot;

/**
 * Configuration class for LLM thinking/reasoning features.
 * Supports provider-specific parameters (e.g. Claude extended thinking, OpenAI reasoning).
 */
public class ThinkingConfig {

    public enum ReasoningEffort {
        LOW("low"),
        MEDIUM("medium"),
        HIGH("high");

        private final String value;

        ReasoningEffort(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches without regard to case, so "High" gives HIGH. An unknown string or null falls
         * back to MEDIUM, because equalsIgnoreCase(null) returns false.
         */
        public static ReasoningEffort fromString(String value) {
            for (ReasoningEffort effort : values()) {
                if (effort.value.equalsIgnoreCase(value)) {
                    return effort;
                }
            }
            return MEDIUM;
        }
    }

    public enum ThinkingLevel {
        LOW("low"),
        HIGH("high");

        private final String value;

        ThinkingLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Works like ReasoningEffort.fromString, but the fallback is HIGH. For example, "medium"
         * gives HIGH because this enum has no such constant.
         */
        public static ThinkingLevel fromString(String value) {
            for (ThinkingLevel level : values()) {
                if (level.value.equalsIgnoreCase(value)) {
                    return level;
                }
            }
            return HIGH;
        }
    }

    private boolean enabled;
    private int maxTokens;
    /**
     * Kept at 1024 or more by forClaude and by setBudgetTokens.
     */
    private int budgetTokens;
    private ReasoningEffort reasoningEffort;
    /**
     * Defaults to -1. forGemini treats only 0 as turning thinking off.
     */
    private int thinkingBudget;
    private ThinkingLevel thinkingLevel;
    private boolean includeThinkingInResponse;

    /**
     * Holds seven fragments. toString uses index 0 alone and the others in the order 4, 3, 6, 1,
     * 5, 2.
     */
    private static final String[] TO_STRING_PARTS;

    // Decodes the XOR-encoded text fragments used by toString()
    static {
        // Reads the packed string chunk by chunk. The first chunk is 24 characters long, and the
        // character that follows each chunk gives the length of the next one. When the first
        // source runs out, the loop switches once to a second source with a starting length of 17
        // and key 6.
        String[] parts = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 24;
        int pos = -1;
        int key = 42;
        boolean secondPacked = false;
        while (true) {
            // Moves past the length character that was just read. On the first pass it moves from
            // -1 to 0.
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            parts[count++] = decode(chunk, key);
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPacked) {
                break;
            }
            secondPacked = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 17;
            pos = -1;
            key = 6;
        }
        TO_STRING_PARTS = parts;
    }

    /**
     * XORs each character with key ^ mask, where the mask cycles through seven values by index
     * modulo 7.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 60;
                    break;
                case 5:
                    mask = 86;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * The defaults are: disabled, 4000 max tokens, a 4000-token budget, MEDIUM effort, a thinking
     * budget of -1, HIGH level, and thinking included in the response.
     */
    public ThinkingConfig() {
        this.enabled = false;
        this.maxTokens = 4000;
        this.budgetTokens = 4000;
        this.reasoningEffort = ReasoningEffort.MEDIUM;
        this.thinkingBudget = -1;
        this.thinkingLevel = ThinkingLevel.HIGH;
        this.includeThinkingInResponse = true;
    }

    public static ThinkingConfig forClaude(int budgetTokens, int maxTokens) {
        ThinkingConfig config = new ThinkingConfig();
        config.enabled = true;
        // The budget has a floor of 1024, and maxTokens is at least the budget plus 1000. For
        // example, forClaude(500, 1500) gives a budget of 1024 and maxTokens max(2024, 1500) =
        // 2024.
        config.budgetTokens = Math.max(1024, budgetTokens);
        config.maxTokens = Math.max(config.budgetTokens + 1000, maxTokens);
        return config;
    }

    public static ThinkingConfig forOpenAI(ReasoningEffort effort, int maxCompletionTokens) {
        ThinkingConfig config = new ThinkingConfig();
        config.enabled = true;
        // The effort is stored as given, including null.
        config.reasoningEffort = effort;
        config.maxTokens = maxCompletionTokens;
        return config;
    }

    public static ThinkingConfig forGemini(int thinkingBudget, int maxOutputTokens) {
        ThinkingConfig config = new ThinkingConfig();
        // Only 0 disables thinking, so -1 or any negative value enables it. For example,
        // forGemini(0, 8000) is disabled but still keeps 8000 as maxTokens.
        config.enabled = thinkingBudget != 0;
        config.thinkingBudget = thinkingBudget;
        config.maxTokens = maxOutputTokens;
        return config;
    }

    public static ThinkingConfig forGemini3(ThinkingLevel level, int maxOutputTokens) {
        ThinkingConfig config = new ThinkingConfig();
        config.enabled = true;
        config.thinkingLevel = level;
        config.maxTokens = maxOutputTokens;
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ThinkingConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public ThinkingConfig setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
        return this;
    }

    public int getBudgetTokens() {
        return budgetTokens;
    }

    public ThinkingConfig setBudgetTokens(int budgetTokens) {
        // Values below 1024 are raised, so setBudgetTokens(200) stores 1024.
        this.budgetTokens = Math.max(1024, budgetTokens);
        return this;
    }

    public ReasoningEffort getReasoningEffort() {
        return reasoningEffort;
    }

    public ThinkingConfig setReasoningEffort(ReasoningEffort reasoningEffort) {
        this.reasoningEffort = reasoningEffort;
        return this;
    }

    public ThinkingConfig setReasoningEffort(String effort) {
        // Goes through fromString, so this overload never stores null.
        this.reasoningEffort = ReasoningEffort.fromString(effort);
        return this;
    }

    public int getThinkingBudget() {
        return thinkingBudget;
    }

    public ThinkingConfig setThinkingBudget(int thinkingBudget) {
        this.thinkingBudget = thinkingBudget;
        return this;
    }

    public ThinkingLevel getThinkingLevel() {
        return thinkingLevel;
    }

    public ThinkingConfig setThinkingLevel(ThinkingLevel thinkingLevel) {
        this.thinkingLevel = thinkingLevel;
        return this;
    }

    public ThinkingConfig setThinkingLevel(String level) {
        this.thinkingLevel = ThinkingLevel.fromString(level);
        return this;
    }

    public boolean isIncludeThinkingInResponse() {
        return includeThinkingInResponse;
    }

    public ThinkingConfig setIncludeThinkingInResponse(boolean include) {
        this.includeThinkingInResponse = include;
        return this;
    }

    public boolean isClaudeStyle() {
        return budgetTokens >= 1024;
    }

    /**
     * True whenever reasoningEffort is non-null, which only the enum overload of the setter or
     * forOpenAI with null can change.
     */
    public boolean isOpenAIStyle() {
        return reasoningEffort != null;
    }

    @Override
    public String toString() {
        // A disabled config prints a single fragment with no field values.
        if (!enabled) {
            return TO_STRING_PARTS[0];
        }
        // The enum fields print through their default toString, meaning the constant name such as
        // MEDIUM and not the lowercase value.
        return TO_STRING_PARTS[4] + enabled +
               TO_STRING_PARTS[3] + maxTokens +
               TO_STRING_PARTS[6] + budgetTokens +
               TO_STRING_PARTS[1] + reasoningEffort +
               TO_STRING_PARTS[5] + thinkingBudget +
               TO_STRING_PARTS[2] + thinkingLevel;
    }
}
