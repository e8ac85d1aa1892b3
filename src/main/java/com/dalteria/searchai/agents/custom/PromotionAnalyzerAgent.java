/*
 * Assembles an agent configuration and prompt-based task requests from one table of 49 strings,
 * which the static initializer fills once when the class loads; every other member reads that
 * table by fixed index. createConfig pairs table entries with fixed limits (workflow type, auto
 * mode, temperature 0.2, 4096 tokens, 30 iterations, 120 s timeout) and a seven-name tool list.
 * createTaskRequest wraps the prompt that buildTaskPrompt assembles for a TaskType into a
 * one-entry map, and createPerformanceAnalysisRequest is a shortcut to it.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.utils.SearchAIManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Promotion Analyzer Agent Configuration.
 */
public class PromotionAnalyzerAgent {

    private static final String defaultLabel;

    public static final String AGENT_NAME;

    private static final String[] Strings_Table;

    // Decodes the string table from its two encoded segments.
    static {
        // count is the next free slot; each chunk pulled from a segment fills one slot in order.
        String[] table = new String[49];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk's length is set here; each later length is read from the character
        // that follows the previous chunk.
        int chunkLength = 6;
        // Starts at -1 because pos is advanced by one before every substring, so the first chunk
        // begins at 0.
        int pos = -1;
        boolean secondPart = false;

        while (true) {
            // Each segment uses its own seed, so identical characters in the two segments yield
            // different results.
            int seed = secondPart ? 74 : 124;
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

            for (int key = 0; key < chars.length; key++) {
                int mask;
                // The mask cycles through seven values by position within the chunk, so position 7
                // reuses the mask of position 0.
                switch (key % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                chars[key] = (char) (chars[key] ^ (seed ^ mask));
            }

            // Interning lets equal table entries share one String instance.
            table[count++] = new String(chars).intern();

            // Moves pos onto the length character; if it lies inside the segment, its code becomes
            // the next chunk length.
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }

            // The loop ends only after the second segment is exhausted; the first segment's end
            // instead resets the state for the second, whose first chunk has length 26.
            if (secondPart) {
                break;
            }

            data = "";
            dataLength = data.length();
            chunkLength = 26;
            pos = -1;
            secondPart = true;
        }

        Strings_Table = table;
        // These constants are copied from fixed slots, so reordering the table changes them.
        AGENT_NAME = table[33];
        defaultLabel = table[45];
    }

    /**
     * Provider and model are read from SearchAIManager on every call, so each config reflects the
     * manager's current values.
     */
    public static com.dalteria.searchai.agents.core.AgentConfig createConfig() {
        return com.dalteria.searchai.agents.core.AgentConfig.builder()
                .name(Strings_Table[34])
                .description(Strings_Table[46])
                .type(com.dalteria.searchai.agents.core.AgentConfig.AgentType.WORKFLOW)
                .taskProvider(Strings_Table[38])
                .systemInstruction(Strings_Table[9])
                .tools(defaultTools())
                .executionMode(com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode.AUTO)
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
     * Arrays.asList gives a fixed-size list; adding or removing tools throws
     * UnsupportedOperationException.
     */
    private static java.util.List<String> defaultTools() {
        return java.util.Arrays.asList(Strings_Table[29],
                Strings_Table[25],
                Strings_Table[41],
                Strings_Table[7],
                Strings_Table[8],
                Strings_Table[47],
                Strings_Table[42]);
    }

    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> parameters) {
        Map<String, Object> taskRequest = new HashMap<>();
        String taskPrompt = buildTaskPrompt(taskType, parameters);
        // The map carries only the prompt; callers add any further keys themselves.
        taskRequest.put(Strings_Table[35], taskPrompt);
        return taskRequest;
    }

    private static String buildTaskPrompt(TaskType taskType, Map<String, Object> parameters) {
        StringBuilder prompt = new StringBuilder();

        // A null map or an absent key both yield null, which omits the name clause below; a
        // non-String value throws ClassCastException.
        String promotionName = parameters != null ? (String) parameters.get(Strings_Table[3]) : null;
        // The fallback applies only when parameters is null; a map lacking the key gives null,
        // which StringBuilder appends as "null".
        String campaign = parameters != null ? (String) parameters.get(Strings_Table[14]) : Strings_Table[4];

        // A null taskType throws NullPointerException here.
        switch (taskType) {
            case PERFORMANCE_ANALYSIS:
                prompt.append(Strings_Table[2]);
                if (promotionName != null) {
                    // The name clause is added only when a name was supplied.
                    prompt.append(Strings_Table[43]).append(promotionName).append("");
                }
                prompt.append(Strings_Table[0]).append(campaign).append(Strings_Table[19]);
                prompt.append(Strings_Table[48]);
                prompt.append(Strings_Table[13]);
                prompt.append(Strings_Table[17]);
                prompt.append(Strings_Table[5]);
                prompt.append(Strings_Table[16]);
                prompt.append(Strings_Table[27]);
                break;

            case IMPACT_ANALYSIS:
                prompt.append(Strings_Table[44]).append(campaign).append(Strings_Table[40]);
                prompt.append(Strings_Table[28]);
                prompt.append(Strings_Table[12]);
                prompt.append(Strings_Table[18]);
                prompt.append(Strings_Table[21]);
                prompt.append(Strings_Table[6]);
                prompt.append(Strings_Table[24]);
                break;

            case CATEGORY_RESPONSE:
                prompt.append(Strings_Table[32]).append(campaign).append(Strings_Table[40]);
                prompt.append(Strings_Table[36]);
                prompt.append(Strings_Table[39]);
                prompt.append(Strings_Table[15]);
                prompt.append(Strings_Table[30]);
                prompt.append(Strings_Table[20]);
                break;

            case COMPARISON:
                prompt.append(Strings_Table[22]).append(campaign).append(Strings_Table[40]);
                prompt.append(Strings_Table[11]);
                prompt.append(Strings_Table[23]);
                prompt.append(Strings_Table[1]);
                prompt.append(Strings_Table[10]);
                prompt.append(Strings_Table[37]);
                break;

            // RECOMMENDATION has no case of its own and lands here.
            default:
                prompt.append(Strings_Table[31]);
                break;
        }

        return prompt.toString();
    }

    // =============================================================================
    // CONVENIENCE METHODS
    // =============================================================================

    public static Map<String, Object> createPerformanceAnalysisRequest(String promotionName) {
        // The name is stored under table slot 26 and the request is built as PERFORMANCE_ANALYSIS.
        Map<String, Object> params = new HashMap<>();
        params.put(Strings_Table[26], promotionName);
        return createTaskRequest(TaskType.PERFORMANCE_ANALYSIS, params);
    }

    public enum TaskType {
        PERFORMANCE_ANALYSIS,
        IMPACT_ANALYSIS,
        CATEGORY_RESPONSE,
        COMPARISON,
        RECOMMENDATION
    }
}
