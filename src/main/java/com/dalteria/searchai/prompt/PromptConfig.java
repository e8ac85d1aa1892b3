package com.dalteria.searchai.prompt;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prompt configuration: a base prompt, per-platform variants and examples,
 * and output settings.
 */
public class PromptConfig {

    private static final SBLogger logger;
    private static final boolean debugEnabled;
    private static final String[] strings;

    static {
        // Decode the encoded string table: chunks of length-prefixed data, each char XORed with a key and a rotating mask
        String[] table = new String[26];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u001f';
        int offset = -1;
        int key = 44;
        boolean secondBlock = false;
        while (true) {
            String chunk = data.substring(++offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 61;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0013';
            offset = -1;
            key = 37;
            secondBlock = true;
        }
        strings = table;
        logger = LogManager.getLogger(strings[21]);
        debugEnabled = Boolean.parseBoolean(System.getProperty(strings[15], strings[23]));
    }

    /** Core system prompt instructions */
    private String basePrompt;

    /** Model-specific instruction variants keyed by platform name */
    private Map<String, String> modelVariants = new HashMap<>();

    /** Few-shot examples keyed by platform name */
    private Map<String, String> examples = new HashMap<>();

    /** JSON output format description */
    private String outputSchema;

    /** Whether the prompt should request/require JSON output */
    private boolean requiresJson = true;

    public PromptConfig() {}

    public PromptConfig(String basePrompt) {
        this.basePrompt = basePrompt;
    }

    public String getBasePrompt() {
        return basePrompt;
    }

    public void setBasePrompt(String basePrompt) {
        this.basePrompt = basePrompt;
    }

    public Map<String, String> getModelVariants() {
        return modelVariants;
    }

    public void setModelVariants(Map<String, String> modelVariants) {
        this.modelVariants = modelVariants != null ? modelVariants : new HashMap<>();
    }

    public void addModelVariant(String platform, String variant) {
        this.modelVariants.put(platform.toLowerCase(), variant);
    }

    public String getModelVariant(String platform) {
        return modelVariants.get(platform.toLowerCase());
    }

    public Map<String, String> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, String> examples) {
        this.examples = examples != null ? examples : new HashMap<>();
    }

    public void addExample(String platform, String example) {
        this.examples.put(platform.toLowerCase(), example);
    }

    public String getExample(String platform) {
        String example = examples.get(platform.toLowerCase());
        return example != null ? example : examples.get(strings[17]);
    }

    public String getOutputSchema() {
        return outputSchema;
    }

    public void setOutputSchema(String outputSchema) {
        this.outputSchema = outputSchema;
    }

    public boolean isRequiresJson() {
        return requiresJson;
    }

    public void setRequiresJson(boolean requiresJson) {
        this.requiresJson = requiresJson;
    }

    /**
     * Find the position at which the model variant should be inserted.
     *
     * Locates the last matching pattern occurrence and returns the start of its line,
     * or the start of the preceding line when that line is a short header.
     *
     * @return the character index where the variant should be inserted, or -1 if none was found
     */
    private static int findInsertionPoint(String prompt) {
        Pattern rulePattern = Pattern.compile(strings[7]);
        Matcher m = rulePattern.matcher(prompt);

        int lastRuleEnd = -1;
        while (m.find()) {
            String group = m.group(1);
            if (!group.startsWith("") && !group.startsWith("")) {
                lastRuleEnd = m.start();
            }
        }

        if (lastRuleEnd < 0) {
            return -1;
        }

        int lineStart = prompt.lastIndexOf('\n', lastRuleEnd - 1);
        if (lineStart < 0) {
            return 0;
        }

        int beforeNewline = prompt.lastIndexOf('\n', lineStart - 1);
        String lastLine = prompt.substring(beforeNewline + 1, lineStart).trim();
        if (lastLine.endsWith("") && lastLine.length() <= 20) {
            // Short header line - insert before it
            return beforeNewline + 1;
        }
        return lineStart + 1;
    }

    /**
     * Build a complete prompt from the base prompt, the platform's variant and example,
     * and the given variable substitutions.
     *
     * Missing variables produce a warning and are left unreplaced.
     *
     * @param platform The AI platform name (used for model-specific variants)
     * @param variables Placeholder -> value substitutions
     * @return The fully assembled prompt string
     */
    public String buildPrompt(String platform, Map<String, String> variables) {
        long start = System.currentTimeMillis();
        List<String> substituted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        StringBuilder prompt = new StringBuilder();

        // 1. Base instructions
        String base = this.basePrompt != null ? this.basePrompt : "";

        // 2. Model-specific variant
        String modelVariant = getModelVariant(platform);
        boolean hasVariant = modelVariant != null && !modelVariant.isEmpty();
        boolean hasExample = false;

        StringBuilder variantSuffix = new StringBuilder();

        if (hasVariant) {
            variantSuffix.append(strings[12]).append(modelVariant);
        }

        // 3. Model-specific example (dynamic - only for models that need it)
        if (ModelPromptAdapter.needsExamples(platform)) {
            String example = getExample(platform);
            if (example != null && !example.isEmpty()) {
                variantSuffix.append(strings[16]).append(example);
                hasExample = true;
            }
        }

        // 4. Insert the suffix inside the prompt when enabled and a position is found, else append it
        String promptWithVariant;
        int insertAt = debugEnabled ? findInsertionPoint(base) : -1;
        if (insertAt >= 0 && variantSuffix.length() > 0) {
            promptWithVariant = base.substring(0, insertAt)
                    + variantSuffix + strings[12]
                    + base.substring(insertAt);
        } else {
            promptWithVariant = base + variantSuffix;
        }

        // 5. Replace variable placeholders
        String result = promptWithVariant;
        if (variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                String placeholder = strings[22] + entry.getKey() + strings[13];
                if (result.contains(placeholder)) {
                    result = result.replace(placeholder, entry.getValue());
                    substituted.add(entry.getKey());
                }
            }
        }

        // Check for remaining placeholders that weren't replaced
        Pattern placeholderPattern = Pattern.compile(strings[2]);
        Matcher matcher = placeholderPattern.matcher(result);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!name.startsWith("") && !name.startsWith("")) {
                missing.add(name);
            }
        }

        prompt.append(result);

        // 6. Apply model-specific adaptation
        String finalPrompt;
        boolean jsonApplied = false;
        if (requiresJson) {
            finalPrompt = ModelPromptAdapter.adaptForPlatform(prompt.toString(), platform, true);
            jsonApplied = true;
        } else {
            finalPrompt = prompt.toString();
        }

        long duration = System.currentTimeMillis() - start;
        logger.debug(strings[0] + platform
                + strings[3] + (basePrompt == null ? 0 : basePrompt.length())
                + strings[6] + finalPrompt.length()
                + strings[24] + substituted
                + strings[8] + missing
                + strings[14] + hasVariant
                + strings[1] + hasExample
                + strings[5] + jsonApplied
                + strings[19] + duration);

        if (!missing.isEmpty()) {
            logger.warn(strings[18] + platform + strings[9] + missing);
        }

        return finalPrompt;
    }

    /**
     * Build a prompt and return both the prompt string and a debug record
     * containing exactly what was used to build it.
     */
    public PromptBuildDebug buildPromptWithDebug(String platform, Map<String, String> variables) {
        long start = System.currentTimeMillis();
        List<String> substituted = new ArrayList<>();
        List<String> missing = new ArrayList<>();

        String base = this.basePrompt != null ? this.basePrompt : "";

        // Replace variable placeholders
        String result = base;
        if (variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                String placeholder = strings[20] + entry.getKey() + strings[4];
                if (result.contains(placeholder)) {
                    result = result.replace(placeholder, entry.getValue());
                    substituted.add(entry.getKey());
                }
            }
        }

        // Check for remaining placeholders that weren't replaced
        Pattern placeholderPattern = Pattern.compile(strings[25]);
        Matcher matcher = placeholderPattern.matcher(result);
        while (matcher.find()) {
            missing.add(matcher.group(1));
        }

        StringBuilder prompt = new StringBuilder(result);

        // Model variant
        String modelVariant = getModelVariant(platform);
        boolean hasVariant = modelVariant != null && !modelVariant.isEmpty();
        if (hasVariant) {
            prompt.append(strings[10]).append(modelVariant);
        }

        // Example - only for models that need it
        String exampleUsed = null;
        boolean hasExample = false;
        if (ModelPromptAdapter.needsExamples(platform)) {
            exampleUsed = getExample(platform);
            hasExample = exampleUsed != null && !exampleUsed.isEmpty();
            if (hasExample) {
                prompt.append(strings[11]).append(exampleUsed);
            }
        }

        // Model adaptation
        String finalPrompt;
        if (requiresJson) {
            finalPrompt = ModelPromptAdapter.adaptForPlatform(prompt.toString(), platform, true);
        } else {
            finalPrompt = prompt.toString();
        }

        long duration = System.currentTimeMillis() - start;

        return new PromptBuildDebug(
                finalPrompt,
                platform,
                basePrompt,
                modelVariant,
                exampleUsed,
                substituted,
                missing,
                hasVariant,
                hasExample,
                requiresJson,
                finalPrompt.length(),
                (int) Math.ceil(finalPrompt.length() / 4.0),
                duration
        );
    }

    /**
     * Create a copy of this config (with copies of the maps).
     */
    public PromptConfig copy() {
        PromptConfig copy = new PromptConfig(this.basePrompt);
        copy.setModelVariants(new HashMap<>(this.modelVariants));
        copy.setExamples(new HashMap<>(this.examples));
        copy.setOutputSchema(this.outputSchema);
        copy.setRequiresJson(this.requiresJson);
        return copy;
    }

    /**
     * Merge another config into this one. Non-null fields from the other
     * config override this config's fields. Maps are merged (other's entries
     * override existing keys).
     */
    public void merge(PromptConfig other) {
        if (other == null) return;

        if (other.basePrompt != null && !other.basePrompt.isEmpty()) {
            this.basePrompt = other.basePrompt;
        }

        if (other.modelVariants != null) {
            this.modelVariants.putAll(other.modelVariants);
        }

        if (other.examples != null) {
            this.examples.putAll(other.examples);
        }

        if (other.outputSchema != null) {
            this.outputSchema = other.outputSchema;
        }
    }

    /**
     * Debug record returned from prompt building.
     */
    public record PromptBuildDebug(
            String finalPrompt,
            String platform,
            String basePromptUsed,
            String modelVariantApplied,
            String exampleUsed,
            List<String> variablesSubstituted,
            List<String> variablesMissing,
            boolean hadModelVariant,
            boolean hadExample,
            boolean jsonAdaptationApplied,
            int promptLength,
            int estimatedTokens,
            long buildDurationMs
    ) {

        private static final String[] mapKeys;

        static {
            // Decode the encoded string table: chunks of length-prefixed data, each char XORed with a key and a rotating mask
            String[] table = new String[10];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = '\u0010';
            int offset = -1;
            int key = 101;
            boolean secondBlock = false;
            while (true) {
                String chunk = data.substring(++offset, offset + chunkLength);
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 59;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 124;
                            break;
                        case 3:
                            mask = 30;
                            break;
                        case 4:
                            mask = 34;
                            break;
                        case 5:
                            mask = 121;
                            break;
                        default:
                            mask = 37;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                table[count++] = new String(chars).intern();
                if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                data = "";
                dataLength = data.length();
                chunkLength = '\u0015';
                offset = -1;
                key = 19;
                secondBlock = true;
            }
            mapKeys = table;
        }

        /**
         * Convert to a map of summary values.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put(mapKeys[1], platform);
            map.put(mapKeys[6], basePromptUsed == null ? 0 : basePromptUsed.length());
            map.put(mapKeys[2], promptLength);
            map.put(mapKeys[7], estimatedTokens);
            map.put(mapKeys[3], variablesSubstituted);
            map.put(mapKeys[0], variablesMissing);
            map.put(mapKeys[9], hadModelVariant);
            map.put(mapKeys[5], hadExample);
            map.put(mapKeys[8], jsonAdaptationApplied);
            map.put(mapKeys[4], buildDurationMs);
            return map;
        }
    }
}
