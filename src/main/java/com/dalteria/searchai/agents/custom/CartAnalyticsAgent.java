/*
 * Builds the configuration for a cart-analytics workflow agent and the request maps that hand it a
 * task prompt. A static initializer fills STRINGS once when the class loads. Every name, tool,
 * parameter key and prompt fragment used later is read from it by fixed index, so the table's
 * order must stay in step with those indices. createTaskRequest passes a TaskType and a parameter
 * map to buildPrompt, which picks prompt pieces by the enum ordinal and returns one string. That
 * string is placed under a single key. The three create...Request helpers only fill a parameter
 * map and delegate to createTaskRequest.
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
 * Cart Analytics Agent - builds the agent configuration and the task requests
 * for analyzing shopping cart data.
 */
public class CartAnalyticsAgent {

    /**
     * Public, and assigned from table slot 60 at the end of the static block.
     */
    public static final String AGENT_NAME;
    private static final String AGENT_LABEL;
    /**
     * Holds all 72 entries; every index used in this class falls between 0 and 71 and is read by
     * position.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        // Sized for exactly 72 entries, and count advances once per part, so the two passes
        // together must yield no more than 72 parts or the store at table[count++] throws.
        String[] table = new String[72];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // The first part of the first pass is 10 chars long, since '\n' is char 10; each later
        // part's length is read from the char just before it.
        int partLength = '\n';
        int offset = -1;
        boolean secondPass = false;
        while (true) {
            // The base key depends on the pass: 96 in the first, 101 in the second.
            int key = secondPass ? 101 : 96;
            offset++;
            // offset is pre-incremented, so it steps past the length char before each part; on the
            // first round it moves from -1 to 0.
            String part = data.substring(offset, offset + partLength);
            char[] chars = part.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven values by position within the part, restarting at
                // each new part.
                switch (j % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 100;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                // Each char is XORed with key^mask; for example, position 0 uses 96^105 = 9 in the
                // first pass and 101^105 = 12 in the second.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // intern() makes equal entries share one String instance.
            table[count++] = new String(chars).intern();
            offset += partLength;
            // offset now points at the length char of the next part; reaching the end of data ends
            // the pass.
            if (offset < dataLength) {
                partLength = data.charAt(offset);
                continue;
            }
            if (secondPass) {
                break;
            }
            // Switches to the second data string, whose first part is 37 chars ('%'), and resets
            // offset to -1 so the next increment starts at 0.
            data = "";
            dataLength = ""
                    .length();
            partLength = '%';
            offset = -1;
            secondPass = true;
        }
        // The named fields are assigned only after the table is complete.
        STRINGS = table;
        AGENT_LABEL = table[7];
        AGENT_NAME = table[60];
    }

    /**
     * Create the agent configuration for Cart Analytics
     */
    public static AgentConfig createConfig() {
        // All settings are fixed except provider and model, which are read from SearchAIManager
        // each time this runs; the timeout of 120000 ms is two minutes.
        return AgentConfig.builder()
                .name(STRINGS[46])
                .description(STRINGS[41])
                .type(AgentType.WORKFLOW)
                .taskProvider(STRINGS[3])
                .systemInstruction(STRINGS[55])
                .tools(defaultTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(false)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.2)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(120000L)
                .enabled(true)
                .build();
    }

    /**
     * Six tool names taken from the table; Arrays.asList gives a fixed-size list, so elements
     * cannot be added or removed.
     */
    private static List<String> defaultTools() {
        return Arrays.asList(STRINGS[53], STRINGS[29], STRINGS[25], STRINGS[50], STRINGS[47], STRINGS[43]);
    }

    /**
     * The returned map holds one entry, the prompt under table key 59; a null taskType fails
     * inside buildPrompt when its ordinal is read.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put(STRINGS[59], buildPrompt(taskType, params));
        return request;
    }

    private static String buildPrompt(TaskType task, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // With null params, platform falls back to null and the time filter to entry 56; with
        // non-null params missing a key, get returns null and append writes the text "null".
        String platform = params != null ? (String) params.get(STRINGS[40]) : null;
        String timeFilter = params != null ? (String) params.get(STRINGS[65]) : STRINGS[56];

        // Cases follow the declaration order of TaskType
        switch (task.ordinal()) {
            // ABANDONMENT_ANALYSIS: the platform segment is added only when a platform was given,
            // then the time filter is wrapped by two fixed pieces, then six fixed lines follow.
            case 0 -> {
                sb.append(STRINGS[36]);
                if (platform != null) {
                    sb.append(STRINGS[62]).append(platform);
                }
                sb.append(STRINGS[63]).append(timeFilter).append(STRINGS[20]);
                sb.append(STRINGS[1]);
                sb.append(STRINGS[21]);
                sb.append(STRINGS[13]);
                sb.append(STRINGS[38]);
                sb.append(STRINGS[28]);
                sb.append(STRINGS[67]);
            }

            case 1 -> {
                // The threshold follows the same null rule, falling back to entry 15 only when
                // params itself is null.
                String threshold = params != null ? (String) params.get(STRINGS[48]) : STRINGS[15];
                sb.append(STRINGS[22]).append(threshold);
                if (platform != null) {
                    sb.append(STRINGS[49]).append(platform);
                }
                sb.append(STRINGS[26]).append(timeFilter).append(STRINGS[2]);
                sb.append(STRINGS[11]);
                sb.append(STRINGS[64]);
                sb.append(STRINGS[30]);
                sb.append(STRINGS[70]);
                sb.append(STRINGS[24]);
            }

            // RECOVERY_RECOMMENDATIONS has the same platform-then-time layout as case 0, with
            // different fragments.
            case 2 -> {
                sb.append(STRINGS[71]);
                if (platform != null) {
                    sb.append(STRINGS[26]).append(platform);
                }
                sb.append(STRINGS[0]).append(timeFilter).append(STRINGS[12]);
                sb.append(STRINGS[58]);
                sb.append(STRINGS[19]);
                sb.append(STRINGS[17]);
                sb.append(STRINGS[68]);
                sb.append(STRINGS[42]);
                sb.append(STRINGS[23]);
            }

            case 3 -> {
                sb.append(STRINGS[37]);
                if (platform != null) {
                    sb.append(STRINGS[26]).append(platform);
                }
                sb.append(STRINGS[31]).append(timeFilter).append(STRINGS[2]);
                sb.append(STRINGS[69]);
                sb.append(STRINGS[57]);
                sb.append(STRINGS[9]);
                sb.append(STRINGS[61]);
                sb.append(STRINGS[52]);
                sb.append(STRINGS[54]);
            }

            // PRODUCT_ANALYSIS puts entry 26 before both the platform and the time filter.
            case 4 -> {
                sb.append(STRINGS[35]);
                if (platform != null) {
                    sb.append(STRINGS[26]).append(platform);
                }
                sb.append(STRINGS[26]).append(timeFilter).append(STRINGS[2]);
                sb.append(STRINGS[39]);
                sb.append(STRINGS[32]);
                sb.append(STRINGS[16]);
                sb.append(STRINGS[6]);
                sb.append(STRINGS[44]);
                sb.append(STRINGS[8]);
            }

            // TREND_REPORT ignores platform; only the time filter is inserted.
            case 5 -> {
                sb.append(STRINGS[51]).append(timeFilter).append(STRINGS[2]);
                sb.append(STRINGS[5]);
                sb.append(STRINGS[34]);
                sb.append(STRINGS[33]);
                sb.append(STRINGS[18]);
                sb.append(STRINGS[4]);
                sb.append(STRINGS[66]);
            }

            // Reached only by an ordinal above 5, which the six current constants never produce; a
            // constant added without a case lands here.
            default -> sb.append(STRINGS[45]);
        }
        return sb.toString();
    }

    /** Quick initiation methods that return a ready task request */

    public static Map<String, Object> createAbandonmentAnalysisRequest(String platform, String timeRange) {
        // Builds a two-entry parameter map and delegates for ABANDONMENT_ANALYSIS.
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[40], platform);
        params.put(STRINGS[10], timeRange);
        return createTaskRequest(TaskType.ABANDONMENT_ANALYSIS, params);
    }

    /**
     * Builds a two-entry parameter map and delegates for HIGH_VALUE_CARTS.
     */
    public static Map<String, Object> createHighValueCartsRequest(String platform, String threshold) {
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[27], platform);
        params.put(STRINGS[14], threshold);
        return createTaskRequest(TaskType.HIGH_VALUE_CARTS, params);
    }

    /**
     * Passes only a platform, so the time filter and any other lookup in buildPrompt see a
     * non-null map without those keys.
     */
    public static Map<String, Object> createRecoveryRecommendationsRequest(String platform) {
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[40], platform);
        return createTaskRequest(TaskType.RECOVERY_RECOMMENDATIONS, params);
    }

    /**
     * Kinds of tasks of this agent, one for each case of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        /**
         * Each constant's position selects its case in buildPrompt, so reordering or inserting
         * constants changes which prompt each task gets.
         */
        ABANDONMENT_ANALYSIS, HIGH_VALUE_CARTS, RECOVERY_RECOMMENDATIONS, CHECKOUT_ANALYSIS, PRODUCT_ANALYSIS,
        TREND_REPORT
    }
}
