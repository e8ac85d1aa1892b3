package com.dalteria.kg.conversation.model;

import com.dalteria.index.SBLogger;

/**
 * Configuration for prompt building.
 *
 * <p>This configuration controls which context and metadata are included when
 * building prompts sent to the LLM.
 *
 * @param searchType Search type
 * @param vectorWeight Weight for vector search
 * @param includeTopics Whether to include topics in prompt context
 * @param includeMetadata Whether to include document metadata in prompt context
 * @param includeChunkEntities Whether to include entities extracted per chunk
 * @param includeKgProperties Whether to include knowledge graph properties
 * @param promptTemplate Optional custom template for prompt structure
 */
public record KGPromptConfig(
    String searchType,
    double vectorWeight,
    boolean includeTopics,
    boolean includeMetadata,
    boolean includeChunkEntities,
    boolean includeKgProperties,
    String promptTemplate
) {

    private static final String[] DEFAULTS;

    // Decodes the string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 57;
                        break;
                    case 4:
                        key = 46;
                        break;
                    case 5:
                        key = 1;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (108 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        DEFAULTS = decoded;
    }

    /**
     * Creates a configuration from request parameters, using defaults for missing values.
     *
     * @param searchType Search type
     * @param vectorWeight Vector weight
     * @param includeTopics Include topics
     * @param includeMetadata Include metadata
     * @param includeChunkEntities Include chunk entities
     * @param includeKgProperties Include KG properties
     * @param promptTemplate Optional custom template
     * @return Configured instance
     */
    public static KGPromptConfig fromRequest(
            String searchType,
            Double vectorWeight,
            Boolean includeTopics,
            Boolean includeMetadata,
            Boolean includeChunkEntities,
            Boolean includeKgProperties,
            String promptTemplate
    ) {
        return new KGPromptConfig(
            searchType != null ? searchType : DEFAULTS[0],
            vectorWeight != null ? vectorWeight : 0.5,
            includeTopics != null ? includeTopics : true,
            includeMetadata != null ? includeMetadata : true,
            includeChunkEntities != null ? includeChunkEntities : true,
            includeKgProperties != null ? includeKgProperties : true,
            promptTemplate
        );
    }

    /**
     * Returns a summary of this configuration.
     *
     * @return Configuration summary string
     */
    public String getSummary() {
        String guard = QueryType.getGuard();
        String summary = String.format(DEFAULTS[1], searchType, vectorWeight, includeTopics,
                includeMetadata, includeChunkEntities, includeKgProperties);
        if (guard == null) {
            SBLogger.setStrings(new String[1]);
        }
        return summary;
    }
}
