/*
 * Builds the configuration and the recommendation request maps for a product-suggestion workflow
 * agent. Every text value (name, description, instruction, tool names, map keys and prompt
 * fragments) is looked up by index in a string table that the static initializer fills once.
 * createConfig combines table entries with fixed tuning values and the provider and model from
 * SearchAIManager. Each request helper puts one value into a context map and passes it to
 * createRecommendationRequest, which stores the text from buildPrompt under a single key. The
 * static block runs before any static method is used, so the table is always filled before these
 * methods read it.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product Recommendations Agent - Workflow agent for product suggestions.
 */
public class ProductRecommendationsAgent {
    /**
     * Set from table entry 17 in the static block; other classes can read it once this class is
     * initialized.
     */
    public static final String AGENT_NAME;
    /**
     * Set from table entry 1 in the static block.
     */
    private static final String SECONDARY_NAME;
    /**
     * Holds the 74 entries decoded in the static block; every index used in this class lies
     * between 0 and 73.
     */
    private static final String[] stringTable;

    /**
     * Builds a new AgentConfig on each call. Provider and model are read from SearchAIManager at
     * call time, so later changes there reach only configs built afterwards. The fixed values are
     * 10 RAG results, temperature 0.4, 4096 tokens, 30 iterations and a 120000 ms (two-minute)
     * timeout.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(stringTable[25])
                .description(stringTable[45])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider(stringTable[14])
                .systemInstruction(stringTable[48])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.4)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(120000L)
                .enabled(true)
                .build();
    }

    /**
     * Arrays.asList returns a fixed-size list of four names, so add or remove on it throws
     * UnsupportedOperationException.
     */
    private static List<String> defaultTools() {
        return Arrays.asList(
            stringTable[47],
            stringTable[49],
            stringTable[61],
            stringTable[18]
        );
    }

    /**
     * Chooses which prompt template buildPrompt assembles.
     */
    public enum RecommendationType {
        SIMILAR, USE_CASE, BUNDLE, PERSONALIZED, CATEGORY, QUERY_BASED, FREQUENTLY_BOUGHT, ALTERNATIVES, COMPLETE_SOLUTION
    }

    /**
     * The returned map holds only the prompt, under key 60; the context map is used to build it
     * but is not stored. A null type makes the enum switch in buildPrompt throw
     * NullPointerException.
     */
    public static Map<String, Object> createRecommendationRequest(RecommendationType type, Map<String, Object> context) {
        Map<String, Object> request = new HashMap<>();
        request.put(stringTable[60], buildPrompt(type, context));
        return request;
    }

    /**
     * Each case appends an opening fragment, one value from the context, a closing fragment, and
     * then fixed fragments. A null context or a missing key makes StringBuilder append the text
     * "null" into the prompt. A non-String value makes the cast throw ClassCastException.
     */
    private static String buildPrompt(RecommendationType type, Map<String, Object> context) {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case SIMILAR:
                // Six cases read key 71; QUERY_BASED reads key 31, FREQUENTLY_BOUGHT reads key 50
                // and COMPLETE_SOLUTION reads key 44.
                sb.append(stringTable[26]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[36]);
                sb.append(stringTable[34]);
                sb.append(stringTable[9]);
                sb.append(stringTable[22]);
                sb.append(stringTable[70]);
                sb.append(stringTable[68]);
                break;
            case USE_CASE:
                sb.append(stringTable[67]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[35]);
                sb.append(stringTable[27]);
                sb.append(stringTable[57]);
                sb.append(stringTable[5]);
                sb.append(stringTable[38]);
                sb.append(stringTable[42]);
                break;
            case BUNDLE:
                sb.append(stringTable[0]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[35]);
                sb.append(stringTable[10]);
                sb.append(stringTable[32]);
                sb.append(stringTable[8]);
                sb.append(stringTable[64]);
                sb.append(stringTable[54]);
                break;
            // Unlike the other cases, this one appends four fixed fragments instead of five.
            case PERSONALIZED:
                sb.append(stringTable[21]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[35]);
                sb.append(stringTable[55]);
                sb.append(stringTable[33]);
                sb.append(stringTable[28]);
                sb.append(stringTable[62]);
                break;
            case CATEGORY:
                sb.append(stringTable[13]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[35]);
                sb.append(stringTable[53]);
                sb.append(stringTable[11]);
                sb.append(stringTable[3]);
                sb.append(stringTable[72]);
                sb.append(stringTable[15]);
                break;
            case QUERY_BASED:
                sb.append(stringTable[56]).append(context != null ? (String) context.get(stringTable[31]) : null).append(stringTable[35]);
                sb.append(stringTable[46]);
                sb.append(stringTable[40]);
                sb.append(stringTable[39]);
                sb.append(stringTable[37]);
                sb.append(stringTable[52]);
                break;
            case FREQUENTLY_BOUGHT:
                sb.append(stringTable[19]).append(context != null ? (String) context.get(stringTable[50]) : null).append(stringTable[35]);
                sb.append(stringTable[20]);
                sb.append(stringTable[63]);
                sb.append(stringTable[58]);
                sb.append(stringTable[2]);
                sb.append(stringTable[16]);
                break;
            case ALTERNATIVES:
                sb.append(stringTable[7]).append(context != null ? (String) context.get(stringTable[71]) : null).append(stringTable[35]);
                sb.append(stringTable[65]);
                sb.append(stringTable[29]);
                sb.append(stringTable[43]);
                sb.append(stringTable[41]);
                sb.append(stringTable[59]);
                break;
            case COMPLETE_SOLUTION:
                // Closes the inserted value with entry 4, while the other cases use 36 or 35.
                sb.append(stringTable[66]).append(context != null ? (String) context.get(stringTable[44]) : null).append(stringTable[4]);
                sb.append(stringTable[12]);
                sb.append(stringTable[23]);
                sb.append(stringTable[24]);
                sb.append(stringTable[69]);
                sb.append(stringTable[6]);
                break;
            // Every current constant has its own case, so this branch runs only if a constant is
            // added without a case.
            default:
                sb.append(stringTable[73]);
        }
        return sb.toString();
    }

    /**
     * HashMap accepts a null productId; the value is stored as given.
     */
    public static Map<String, Object> createSimilarRequest(String productId) {
        Map<String, Object> context = new HashMap<>();
        context.put(stringTable[51], productId);
        return createRecommendationRequest(RecommendationType.SIMILAR, context);
    }

    public static Map<String, Object> createUseCaseRequest(String useCase) {
        Map<String, Object> context = new HashMap<>();
        context.put(stringTable[30], useCase);
        return createRecommendationRequest(RecommendationType.USE_CASE, context);
    }

    public static Map<String, Object> createBundleRequest(String productId) {
        Map<String, Object> context = new HashMap<>();
        context.put(stringTable[71], productId);
        return createRecommendationRequest(RecommendationType.BUNDLE, context);
    }

    /**
     * The query goes in under key 44, and the prompt is built with the QUERY_BASED template.
     */
    public static Map<String, Object> createQueryBasedRequest(String query) {
        Map<String, Object> context = new HashMap<>();
        context.put(stringTable[44], query);
        return createRecommendationRequest(RecommendationType.QUERY_BASED, context);
    }

    // Decodes the string table from two encoded segments.
    static {
        // String data (encoded)
        String[] decoded = new String[74];
        // Each chunk fills the next slot, so if the two segments yield more than 74 chunks, the
        // loop throws ArrayIndexOutOfBoundsException.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 31;
        // Starts at -1 because the loop increments pos before it reads. After the first chunk,
        // that increment steps past the length character that comes before each chunk.
        int pos = -1;
        int key = 24;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; chars.length > j; j++) {
                // XORs each char with key XOR a constant picked by j % 7. For example, j = 9 gives
                // 9 % 7 = 2, so the constant is 30, and with key 24 the mask is 24 ^ 30 = 6.
                chars[j] = (char) (chars[j] ^ (key ^ (j % 7 == 0 ? 61 : j % 7 == 1 ? 78 : j % 7 == 2 ? 30 : j % 7 == 3 ? 90 : j % 7 == 4 ? 97 : j % 7 == 5 ? 74 : 22)));
            }
            // intern returns the canonical instance, so equal entries share one String object.
            decoded[count++] = new String(chars).intern();
            // If data remains, the char just after the chunk gives the next chunk's length.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // Stops once the second segment is used up as well.
            if (secondPart) {
                break;
            }
            // Switches to the second segment with a new starting length of 36 and key 65, and
            // resets pos so that the same stepping applies.
            data = "";
            dataLength = data.length();
            chunkLength = 36;
            pos = -1;
            key = 65;
            secondPart = true;
        }
        // The table is assigned before the two name fields, because both read from it.
        stringTable = decoded;
        AGENT_NAME = stringTable[17];
        SECONDARY_NAME = stringTable[1];
    }
}
