package com.dalteria.searchai.prompt;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A prompt template with support for model-specific variants.
 */
public class PromptTemplate {

    private final String templateId;
    private final String basePrompt;
    private final Map<String, String> modelVariants;
    private final Map<String, String> examples;
    private final String outputSchema;

    PromptTemplate(Builder builder) {
        this.templateId = builder.templateId;
        this.basePrompt = builder.basePrompt;
        this.modelVariants = new HashMap<>(builder.modelVariants);
        this.examples = new HashMap<>(builder.examples);
        this.outputSchema = builder.outputSchema;
    }

    /**
     * Get the template ID.
     */
    public String getId() {
        return templateId;
    }

    /**
     * Get the base prompt template.
     */
    public String getBasePrompt() {
        return basePrompt;
    }

    /**
     * Render the base prompt with given variables.
     *
     * @param variables Map of variable name to value
     * @return Rendered prompt
     */
    public String render(Map<String, String> variables) {
        String result = basePrompt;
        if (variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                result = result.replace(STRINGS[7] + entry.getKey() + STRINGS[4], entry.getValue());
            }
        }
        result = UNFILLED_PATTERN.matcher(result).replaceAll("");
        return result.trim();
    }

    /**
     * Render prompt adapted for a specific platform.
     *
     * @param platform  The platform
     * @param variables Map of variable name to value
     * @return Rendered and adapted prompt
     */
    public String renderForModel(String platform, Map<String, String> variables) {
        StringBuilder result = new StringBuilder();

        // Render base prompt with variables
        String rendered = render(variables);
        result.append(rendered);

        // Add model-specific variant
        String variant = modelVariants.get(platform.toLowerCase());
        if (variant != null && !variant.isEmpty()) {
            result.append(STRINGS[2]).append(variant);
        }

        // Add examples if available for the platform
        if (supportsExamples(platform)) {
            String example = examples.get(platform.toLowerCase());
            if (example == null) {
                example = examples.get(STRINGS[6]);
            }
            if (example != null && !example.isEmpty()) {
                result.append(STRINGS[8]).append(example);
            }
        }

        return result.toString().trim();
    }

    /**
     * Check if examples are appended for the given platform.
     */
    private boolean supportsExamples(String platform) {
        String key = platform.toLowerCase();
        return key.equals(STRINGS[1])
                || key.equals(STRINGS[5])
                || key.equals(STRINGS[9])
                || key.equals(STRINGS[11])
                || key.equals(STRINGS[3]);
    }

    /**
     * Get model-specific variant.
     */
    public String getModelVariant(String platform) {
        return modelVariants.get(platform.toLowerCase());
    }

    /**
     * Get example for the platform.
     */
    public String getExample(String platform) {
        String example = examples.get(platform.toLowerCase());
        return example != null ? example : examples.get(STRINGS[10]);
    }

    /**
     * Get output schema if defined.
     */
    public String getOutputSchema() {
        return outputSchema;
    }

    /**
     * Check if this template has a model-specific variant.
     */
    public boolean hasModelVariant(String platform) {
        return modelVariants.containsKey(platform.toLowerCase());
    }

    /**
     * Create a new builder.
     */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    private static final Pattern UNFILLED_PATTERN;
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] table = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000f';
        int key = 27;
        int position = -1;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 77;
        }
        STRINGS = table;
        UNFILLED_PATTERN = Pattern.compile(STRINGS[0]);
    }

    /**
     * Builder for PromptTemplate.
     */
    public static class Builder {
        final String templateId;
        String basePrompt = "";
        final Map<String, String> modelVariants = new HashMap<>();
        final Map<String, String> examples = new HashMap<>();
        String outputSchema;

        private static final String DEFAULT_EXAMPLE_KEY;

        // Decodes the key used for the default example
        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 38;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (104 ^ mask));
            }
            DEFAULT_EXAMPLE_KEY = new String(chars).intern();
        }

        public Builder(String id) {
            this.templateId = id;
        }

        public Builder basePrompt(String prompt) {
            this.basePrompt = prompt;
            return this;
        }

        public Builder modelVariant(String platform, String variant) {
            this.modelVariants.put(platform.toLowerCase(), variant);
            return this;
        }

        public Builder example(String platform, String example) {
            this.examples.put(platform.toLowerCase(), example);
            return this;
        }

        public Builder defaultExample(String example) {
            this.examples.put(DEFAULT_EXAMPLE_KEY, example);
            return this;
        }

        public Builder outputSchema(String schema) {
            this.outputSchema = schema;
            return this;
        }

        public PromptTemplate build() {
            return new PromptTemplate(this);
        }
    }
}
