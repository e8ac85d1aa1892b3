/*
 * Supplies an agent's settings and its task requests, both built from a table of text that the
 * static initializer decodes once, when the class loads. createConfig puts fixed tuning values, a
 * tool list and table entries into an AgentConfig builder. Each task request starts in
 * createTaskRequest, which passes the task type and an optional parameter map to buildPrompt.
 * buildPrompt then joins a fixed run of table entries for that type, filling in the time range and
 * the optional collection. The create*Request helpers only fill a parameter map and delegate, so
 * every public method depends on the table being filled first.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the configuration and the task requests for the conversion optimization agent.
 */
public class ConversionOptimizerAgent {

    /**
     * Set at the end of the static initializer from one table entry, so it is only readable after
     * the table exists.
     */
    public static final String AGENT_NAME;
    private static final String AGENT_LABEL;

    /**
     * Decoded text that every method reads by fixed index; the highest index used is 82, which
     * matches the 83 slots allocated below.
     */
    private static final String[] strings;

    // Decodes the string table: two encoded blocks of length-prefixed chunks, each XOR-masked with its own key.
    static {
        String[] decoded = new String[83];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk, which has no prefix character; each later chunk's length is
        // read from the character just before it.
        char chunkLength = '\u001a';
        // Starts at -1 so that the increment at the top of the loop lands on the first character
        // of each chunk, just past its length prefix.
        int offset = -1;
        int key = 59;
        boolean secondBlock = false;
        while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles with the character's position in the chunk, e.g. j = 8 gives 8 %
                // 7 = 1, mask 46, so with key 59 the character is XORed with 59 ^ 46 = 21.
                switch (j % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 50;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal decoded entries share one instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // After a chunk, offset points at the next length prefix; while it is inside the data,
            // read that length and go round again.
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The first block is used up, so reset the data, first length, offset and key for the
            // second block; the flag ends the loop once that block is done too.
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            offset = -1;
            key = 126;
            secondBlock = true;
        }
        // Publishes the table before the two constants read from it.
        strings = decoded;
        AGENT_LABEL = strings[43];
        AGENT_NAME = strings[63];
    }


    /**
     * Provider and model come from SearchAIManager on each call rather than being cached here;
     * timeoutMs 120000 is two minutes.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(strings[32])
                .description(strings[34])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider(strings[81])
                .systemInstruction(strings[28])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(true)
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
     * Arrays.asList gives a fixed-size list, so adding or removing a tool on the result throws
     * UnsupportedOperationException.
     */
    private static List<String> defaultTools() {
        return Arrays.asList(
                strings[8],
                strings[70],
                strings[18],
                strings[15],
                strings[0],
                strings[62],
                strings[7],
                strings[64]
        );
    }

    public enum TaskType {
        FUNNEL_ANALYSIS,
        BOTTLENECK_DETECTION,
        SEARCH_OPTIMIZATION,
        CONTENT_OPTIMIZATION,
        USER_FLOW_OPTIMIZATION,
        AB_TEST_RECOMMENDATIONS,
        RECOMMENDATIONS
    }

    /**
     * Returns a new mutable HashMap holding one entry, the built prompt, so callers may add
     * further entries; params may be null.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> task = new HashMap<>();
        task.put(strings[49], buildPrompt(taskType, params));
        return task;
    }

    /**
     * A null taskType makes the switch throw NullPointerException; each of the seven current
     * constants has its own case.
     */
    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder prompt = new StringBuilder();

        // With null params the time range falls back to a fixed table entry, but with params that
        // lack the key it becomes null and is appended as the text "null"; a non-String value
        // throws ClassCastException.
        String timeRange = params != null ? (String) params.get(strings[59]) : strings[67];
        String collection = params != null ? (String) params.get(strings[73]) : null;

        switch (taskType) {
            case FUNNEL_ANALYSIS:
                prompt.append(strings[12]).append(timeRange);
                if (collection != null) prompt.append(strings[50]).append(collection).append("");
                prompt.append(strings[80]);
                prompt.append(strings[65]);
                prompt.append(strings[75]);
                prompt.append(strings[37]);
                prompt.append(strings[2]);
                prompt.append(strings[68]);
                prompt.append(strings[51]);
                prompt.append(strings[76]);
                break;

            case BOTTLENECK_DETECTION:
                prompt.append(strings[31]).append(timeRange);
                if (collection != null) prompt.append(strings[39]).append(collection).append("");
                prompt.append(strings[3]);
                prompt.append(strings[54]);
                prompt.append(strings[47]);
                prompt.append(strings[71]);
                prompt.append(strings[82]);
                prompt.append(strings[35]);
                prompt.append(strings[55]);
                break;

            // Unlike the other cases, the collection clause comes before the time range here.
            case SEARCH_OPTIMIZATION:
                prompt.append(strings[38]);
                if (collection != null) prompt.append(strings[26]).append(collection).append("");
                prompt.append(strings[69]).append(timeRange).append(strings[40]);
                prompt.append(strings[20]);
                prompt.append(strings[48]);
                prompt.append(strings[79]);
                prompt.append(strings[6]);
                prompt.append(strings[46]);
                prompt.append(strings[41]);
                break;

            case CONTENT_OPTIMIZATION:
                prompt.append(strings[33]).append(timeRange);
                if (collection != null) prompt.append(strings[42]).append(collection).append("");
                prompt.append(strings[3]);
                prompt.append(strings[44]);
                prompt.append(strings[9]);
                prompt.append(strings[56]);
                prompt.append(strings[4]);
                prompt.append(strings[74]);
                prompt.append(strings[25]);
                break;

            case USER_FLOW_OPTIMIZATION:
                prompt.append(strings[36]).append(timeRange);
                if (collection != null) prompt.append(strings[42]).append(collection).append("");
                prompt.append(strings[3]);
                prompt.append(strings[16]);
                prompt.append(strings[22]);
                prompt.append(strings[13]);
                prompt.append(strings[77]);
                prompt.append(strings[10]);
                prompt.append(strings[29]);
                break;

            case AB_TEST_RECOMMENDATIONS:
                // The value must be an Integer: a missing key gives 20, another type throws
                // ClassCastException, and a key mapped to null throws NullPointerException on
                // unboxing.
                int minImpact = params != null ? (int) params.getOrDefault(strings[17], 20) : 20;
                prompt.append(strings[60]).append(minImpact).append(strings[24]).append(timeRange);
                if (collection != null) prompt.append(strings[42]).append(collection).append("");
                prompt.append(strings[3]);
                prompt.append(strings[30]);
                prompt.append(strings[14]);
                prompt.append(strings[19]);
                prompt.append(strings[45]);
                prompt.append(strings[11]);
                prompt.append(strings[27]);
                break;

            case RECOMMENDATIONS:
                prompt.append(strings[78]).append(timeRange).append(strings[72]);
                if (collection != null) prompt.append(strings[61]).append(collection).append("");
                prompt.append(strings[3]);
                prompt.append(strings[52]);
                prompt.append(strings[58]);
                prompt.append(strings[1]);
                prompt.append(strings[66]);
                prompt.append(strings[57]);
                prompt.append(strings[23]);
                break;

            // Only reached by a constant without its own case above.
            default:
                prompt.append(strings[5]);
                break;
        }

        return prompt.toString();
    }


    /**
     * Puts both arguments into a new parameter map under two keys and delegates to
     * createTaskRequest for a funnel analysis.
     */
    public static Map<String, Object> createFunnelAnalysisRequest(String timeRange, String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(strings[53], timeRange);
        params.put(strings[21], collection);
        return createTaskRequest(TaskType.FUNNEL_ANALYSIS, params);
    }


    /**
     * Passes only a time range, so the bottleneck prompt leaves out the collection clause.
     */
    public static Map<String, Object> createBottleneckDetectionRequest(String timeRange) {
        Map<String, Object> params = new HashMap<>();
        params.put(strings[59], timeRange);
        return createTaskRequest(TaskType.BOTTLENECK_DETECTION, params);
    }


    /**
     * Passes only a collection; since params is non-null, the time range read in buildPrompt is
     * null, not the fallback.
     */
    public static Map<String, Object> createSearchOptimizationRequest(String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(strings[73], collection);
        return createTaskRequest(TaskType.SEARCH_OPTIMIZATION, params);
    }


    /**
     * Fills both keys that buildPrompt reads; a null collection still leaves out the collection
     * clause.
     */
    public static Map<String, Object> createRecommendationsRequest(String timeRange, String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(strings[59], timeRange);
        params.put(strings[73], collection);
        return createTaskRequest(TaskType.RECOMMENDATIONS, params);
    }
}
