/*
 * Builds the configuration for a knowledge-graph exploration workflow agent and the request maps
 * sent to it, drawing every name, key, description and prompt text from a string table filled once
 * by the static initializer. createConfig sets tool-driven execution, a RAG limit of ten, KG facts
 * on, temperature 0.3 and 4096 max tokens. createExplorationRequest puts a prefix chosen by
 * exploration type in front of the query. Class initialization fills the table before any of these
 * methods can run.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.AgentType;
import com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KGExplorerAgent {

    public static final String AGENT_NAME;
    private static final String promptPrefixes;
    private static final String[] strings;

    /**
     * Each call builds a new config, reading the provider and model from SearchAIManager at that
     * moment.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
            .name(strings[0])
            .description(strings[13])
            .type(AgentType.WORKFLOW)
            .taskProvider(strings[5])
            .systemInstruction(strings[7])
            .tools(defaultTools())
            .executionMode(ExecutionMode.TOOLS)
            .ragResultLimit(10)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.3)
            .maxTokens(4096)
            .enabled(true)
            .build();
    }

    /**
     * Arrays.asList returns a fixed-size list, so adding a tool to the returned list throws
     * UnsupportedOperationException.
     */
    private static List<String> defaultTools() {
        return Arrays.asList(strings[17], strings[1], strings[16], strings[18], strings[14]);
    }

    /**
     * The query key is always set, but a null or empty collections list leaves the collection key
     * out rather than storing an empty list. A null explorationType throws NullPointerException at
     * type.ordinal().
     */
    public static Map<String, Object> createExplorationRequest(String query, ExplorationType explorationType, List<String> collections) {
        Map<String, Object> request = new HashMap<>();
        request.put(strings[2], buildExplorationQuery(query, explorationType));
        
        if (collections != null && !collections.isEmpty()) {
            request.put(strings[6], collections);
        }
        
        return request;
    }

    private static String buildExplorationQuery(String query, ExplorationType type) {
        StringBuilder builder = new StringBuilder();
        // The switch keys on declaration order, so reordering the ExplorationType constants
        // changes which prefix each one gets.
        switch (type.ordinal()) {
            case 0: {
                builder.append(strings[9]);
                break;
            }
            case 1: {
                builder.append(strings[11]);
                break;
            }
            case 2: {
                builder.append(strings[3]);
                break;
            }
            case 3: {
                builder.append(strings[8]);
                break;
            }
            case 4: {
                builder.append(strings[4]);
                break;
            }
            default: {
                builder.append(strings[15]);
                break;
            }
        }
        // The prefix and query are joined with no separator, so PATHS (ordinal 2) gives table
        // entry 3 followed directly by the query.
        builder.append(query);
        return builder.toString();
    }

    static {
        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0010';
        int offset = -1;
        int key = 109;
        boolean secondBlock = false;

        // Offset starts at -1, so the first chunk starts at 0 and uses the preset length (16 in
        // the first block, 22 in the second). Each later chunk starts just past its length
        // character.
        while (true) {
            offset++;
            char[] array = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < array.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 124;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                // The mask repeats every seven characters. For example, position 8 uses mask 124
                // (8 mod 7 is 1), so in the first block the char is XORed with 109 ^ 124, which is
                // 17.
                array[j] = (char) (array[j] ^ (key ^ mask));
            }
            // The count carries across both blocks, so the second block's strings fill the slots
            // after the first block's.
            decoded[count++] = new String(array).intern();

            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0016';
            offset = -1;
            key = 93;
            secondBlock = true;
        }
        strings = decoded;

        // These fields are assigned only after the table is stored, because they read from it.
        AGENT_NAME = strings[10];
        promptPrefixes = strings[12];
    }

    /** Kinds of exploration of the knowledge graph. One constant for each case, in the order of the cases (the code switches on the ordinals). */
    public enum ExplorationType {
        /**
         * Ordinals 0 to 4 select prefix entries 9, 11, 3, 8 and 4.
         */
        ENTITY_LOOKUP, RELATIONSHIPS, PATHS, NEIGHBORHOOD, SUMMARY
    }
}
