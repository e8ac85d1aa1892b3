/*
 * Builds the configuration for a workflow agent with fixed limits, and builds single-entry request
 * maps whose text comes from a string table chosen by search type. The static initializer fills
 * that table, then takes `label` and `AGENT_NAME` from fixed slots, so every method and constant
 * depends on the class having been initialized. `createSearchRequest` delegates to `buildQuery`,
 * which picks a template by the ordinal of the `SearchType`.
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

/**
 * Pre-configured web search agent.
 */
public class WebSearchAgent {

    /**
     * Assigned from the string table in the static block, so it is not a compile-time constant and
     * is read only after class initialization.
     */
    public static final String AGENT_NAME;

    /**
     * Creates the agent configuration.
     */
    public static AgentConfig createConfig() {
        // The provider and model are read from `SearchAIManager` on each call, so every new config
        // reflects the current settings; the timeout of 120000 ms is 120 seconds.
        return AgentConfig.builder()
                .name(strings[6])
                .description(strings[12])
                .type(AgentType.WORKFLOW)
                .taskProvider(strings[26])
                .systemInstruction(strings[20])
                .tools(defaultTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(5)
                .includeKgFacts(false)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.3)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(120000L)
                .enabled(true)
                .build();
    }

    /**
     * Returns the default tools for web search agent.
     */
    private static List<String> defaultTools() {
        // `Arrays.asList` returns a fixed-size list, so calling add or remove on it throws
        // `UnsupportedOperationException`.
        return Arrays.asList(
                strings[11],
                strings[21],
                strings[15]
        );
    }

    /**
     * Creates a web search request body.
     */
    public static Map<String, Object> createSearchRequest(String query, SearchType searchType) {
        // The `HashMap` stays mutable, so callers may add further entries before sending it.
        Map<String, Object> request = new HashMap<>();
        request.put(strings[16], buildQuery(query, searchType));
        return request;
    }

    /**
     * Builds a search query based on search type.
     */
    private static String buildQuery(String query, SearchType searchType) {
        StringBuilder sb = new StringBuilder();

        // Choosing the case by ordinal ties each template to its constant's position, so
        // reordering or inserting `SearchType` constants changes which template a type gets; a
        // null `searchType` throws `NullPointerException` here.
        switch (searchType.ordinal()) {
            case 0 -> {
                // `StringBuilder` appends a null query as the text "null" rather than failing.
                sb.append(strings[28]).append(query).append(strings[14]);
                sb.append(strings[24]);
            }

            case 1 -> {
                sb.append(strings[3]).append(query).append(strings[22]);
                sb.append(strings[5]);
                sb.append(strings[10]);
            }

            case 2 -> {
                sb.append(strings[8]).append(query).append(strings[22]);
                sb.append(strings[17]);
                sb.append(strings[4]);
                sb.append(strings[27]);
                sb.append(strings[9]);
                sb.append(strings[23]);
            }

            case 3 -> {
                sb.append(strings[0]).append(query).append(strings[22]);
                sb.append(strings[7]);
                sb.append(strings[19]);
                sb.append(strings[13]);
            }

            // Reached for any ordinal beyond 3, where the query passes through unchanged.
            default -> sb.append(query);
        }

        return sb.toString();
    }

    /**
     * Creates a combined search request.
     */
    public static Map<String, Object> createCombinedSearchRequest(String query) {
        Map<String, Object> request = new HashMap<>();
        // This puts the query into the template's format specifiers, does not depend on any
        // `SearchType`, and stores the result under a different key than `createSearchRequest`
        // uses.
        String message = strings[25].formatted(query);
        request.put(strings[1], message);
        return request;
    }

    /**
     * Looked up by fixed positions 0 to 28, matching the size of the array built in the static
     * block.
     */
    private static final String[] strings;
    private static final String label;

    // Decodes the string table: length-prefixed chunks, each XORed with a seed and a position key.
    static {
        // `count` tracks the next free slot, so decoded values land in table order.
        String[] decoded = new String[29];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // The first chunk length is set here; each later length is read from the data character
        // just before its chunk.
        char chunkLength = '\u001c';
        int offset = -1;
        outer:
        while (true) {
            // Reset at the start of each chunk of the first segment; the second segment uses the
            // seed set further down.
            int seed = 73;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        // A stage of -1 marks the first segment, whose end switches to the second
                        // data segment with stage 0; when stage 0 runs out of data, the outer loop
                        // ends.
                        switch (stage) {
                            case 0: {
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                break outer;
                            }
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    continue outer;
                                }
                                data = "";
                                dataLength = ""
                                        .length();
                                chunkLength = '"';
                                offset = -1;
                                break;
                        }
                        seed = 59;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    // The position key repeats with a period of 7, so chunk characters 0 and 7
                    // share a key.
                    switch (pos % 7) {
                        case 0:
                            key = 74;
                            break;
                        case 1:
                            key = 33;
                            break;
                        case 2:
                            key = 21;
                            break;
                        case 3:
                            key = 77;
                            break;
                        case 4:
                            key = 11;
                            break;
                        case 5:
                            key = 63;
                            break;
                        default:
                            key = 5;
                            break;
                    }
                    // XOR is its own inverse, so applying `seed ^ key` once restores each
                    // character.
                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                    pos++;
                }
            }
        }
        // A static final field must be assigned exactly once in the initializer, so these
        // assignments happen only after the whole table is built.
        strings = decoded;
        label = strings[2];
        AGENT_NAME = strings[18];
    }

    /** Kinds of web search. One constant for each case, in the order of the cases (the code switches on the ordinals). */
    public enum SearchType {
        /**
         * `GENERAL`, `NEWS`, `COMPETITOR` and `PRODUCT` have ordinals 0 to 3, which select the
         * four templates in `buildQuery`.
         */
        GENERAL, NEWS, COMPETITOR, PRODUCT
    }
}
