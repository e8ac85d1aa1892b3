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

    PromptTemplate(PromptTemplate$Builder builder) {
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
    public static PromptTemplate$Builder builder(String id) {
        return new PromptTemplate$Builder(id);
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

}
