package com.dalteria.searchai.prompt;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for PromptTemplate.
 */
public class PromptTemplate$Builder {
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

    public PromptTemplate$Builder(String id) {
        this.templateId = id;
    }

    public PromptTemplate$Builder basePrompt(String prompt) {
        this.basePrompt = prompt;
        return this;
    }

    public PromptTemplate$Builder modelVariant(String platform, String variant) {
        this.modelVariants.put(platform.toLowerCase(), variant);
        return this;
    }

    public PromptTemplate$Builder example(String platform, String example) {
        this.examples.put(platform.toLowerCase(), example);
        return this;
    }

    public PromptTemplate$Builder defaultExample(String example) {
        this.examples.put(DEFAULT_EXAMPLE_KEY, example);
        return this;
    }

    public PromptTemplate$Builder outputSchema(String schema) {
        this.outputSchema = schema;
        return this;
    }

    public PromptTemplate build() {
        return new PromptTemplate(this);
    }
}
