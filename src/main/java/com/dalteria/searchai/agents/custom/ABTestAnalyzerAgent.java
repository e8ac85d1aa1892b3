/*
 * Builds the configuration and request maps for an A/B test analysis agent from a table of strings
 * that a static initializer decodes once, when the class loads. createConfig passes fixed settings
 * and a five-entry tool list to the AgentConfig builder, and takes the provider and model from
 * SearchAIManager. Each request helper fills a params map and passes it, with a TaskType, to
 * createTaskRequest, which wraps the prompt from buildPrompt in a one-entry map. Text values, map
 * keys and names come from STRINGS by index, and class initialization fills the table before any
 * method can run.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ABTestAnalyzerAgent - A/B Test Analyzer
 *
 * @see AgentConfig
 */
public class ABTestAnalyzerAgent {

    public static final String AGENT_NAME;
    private static final String agentId;
    /**
     * Holds the decoded entries and is not written after the static block; methods index into it
     * directly, so reordering the table would change prompts, keys and tool names.
     */
    private static final String[] STRINGS;

    // Decodes the packed, length-prefixed string table
    static {
        // Each decoded segment takes the next slot via count; a 78th segment would throw
        // ArrayIndexOutOfBoundsException.
        String[] strings = new String[77];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The char literal sets the first segment's length to 44; each later length is read from
        // the character that follows the previous segment.
        int segmentLength = ',';
        int index = -1;
        int key = 12;
        boolean secondBlock = false;
        // Each pass reads one segment: index first steps past the length character, the segment
        // spans segmentLength characters, and index then lands on the next length character. For a
        // first length of 44, index goes from -1 to 0, the segment is characters 0 to 43, the next
        // length is read at 44, and the next segment starts at 45.
        while (true) {
            index++;
            String segment = packed.substring(index, index + segmentLength);
            strings[count++] = decode(segment, key);
            if ((index += segmentLength) < packedLength) {
                segmentLength = packed.charAt(index);
                continue;
            }
            // When a block runs out, the loop ends if the second block is done; otherwise it
            // resets its state for the second block, with a first length of 34 and key 59.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            packed = "";
            packedLength = ""
                    .length();
            segmentLength = '"';
            index = -1;
            key = 59;
        }
        STRINGS = strings;
        // The names are taken only after both blocks are decoded, so they may use any slot.
        AGENT_NAME = STRINGS[60];
        agentId = STRINGS[39];
    }

    /**
     * XORs each character with key ^ mask, where the mask cycles through seven values by position;
     * XOR is its own inverse, so decoding the output with the same key restores the input. With
     * key 12, position 8 uses mask 106 (8 % 7 = 1), so that character is XORed with 12 ^ 106 =
     * 102. The result is interned, so equal entries share one instance.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 122;
                    break;
                case 4:
                    mask = 87;
                    break;
                case 5:
                    mask = 29;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Task types supported by ABTestAnalyzerAgent
     */
    public enum TaskType {
        /**
         * buildPrompt matches these constants by ordinal, so TEST_ANALYSIS is case 0 through
         * TEST_RECOMMENDATIONS as case 3; reordering or inserting constants changes which prompt
         * each type gets.
         */
        TEST_ANALYSIS,
        ACTIVE_TESTS_REVIEW,
        SAMPLE_SIZE_CALCULATION,
        TEST_RECOMMENDATIONS
    }

    /**
     * Create the ABTestAnalyzerAgent configuration
     */
    public static AgentConfig createConfig() {
        // Uses a low temperature of 0.1, up to 30 iterations and a 120000 ms (two-minute) timeout;
        // the provider and model are read from SearchAIManager on each call, so configs built
        // later pick up any change there.
        return AgentConfig.builder()
            .name(STRINGS[11])
            .description(STRINGS[41])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[22])
            .systemInstruction(STRINGS[74])
            .tools(defaultTools())
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(5)
            .includeKgFacts(false)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.1)
            .maxTokens(4096)
            .maxIterations(30)
            .timeoutMs(120000L)
            .enabled(true)
            .build();
    }

    /**
     * Get default tools for this agent
     */
    private static List<String> defaultTools() {
        // Arrays.asList returns a fixed-size list backed by the array: entries can be replaced,
        // but add or remove throws UnsupportedOperationException.
        return Arrays.asList(
            STRINGS[54],
            STRINGS[7],
            STRINGS[16],
            STRINGS[30],
            STRINGS[18]
        );
    }

    /**
     * Create a task request for the given task type
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        // The returned HashMap holds one entry, the prompt stored under a table key, and callers
        // may add to it.
        Map<String, Object> originalMessage = new HashMap<>();
        String prompt = buildPrompt(taskType, params);
        originalMessage.put(STRINGS[29], prompt);
        return originalMessage;
    }

    /**
     * Build task-specific prompt
     */
    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // A null params map leaves both values null; a value that is not a String makes the cast
        // throw ClassCastException.
        String testName = params == null ? null : (String) params.get(STRINGS[69]);
        String timeHorizon = params == null ? null : (String) params.get(STRINGS[35]);

        // Dispatches on the constant's position, not its name, so the case numbers follow the
        // declaration order in TaskType.
        switch (taskType.ordinal()) {
            case 0:
                sb.append(STRINGS[61]);
                // The time horizon takes precedence over the test name: if both are set, only the
                // horizon is added.
                if (timeHorizon != null) {
                    sb.append(STRINGS[27]).append(timeHorizon).append("");
                } else if (testName != null) {
                    sb.append(STRINGS[15]).append(testName);
                }
                sb.append(STRINGS[50]);
                sb.append(STRINGS[38]);
                sb.append(STRINGS[68]);
                sb.append(STRINGS[62]);
                sb.append(STRINGS[21]);
                sb.append(STRINGS[26]);
                sb.append(STRINGS[70]);
                break;

            case 1:
                sb.append(STRINGS[9]);
                sb.append(STRINGS[66]);
                sb.append(STRINGS[47]);
                sb.append(STRINGS[64]);
                sb.append(STRINGS[12]);
                sb.append(STRINGS[52]);
                sb.append(STRINGS[67]);
                break;

            case 2:
                sb.append(STRINGS[53]);
                sb.append(STRINGS[3]);
                sb.append(STRINGS[56]);
                sb.append(STRINGS[0]);
                sb.append(STRINGS[57]);
                sb.append(STRINGS[24]);
                sb.append(STRINGS[36]);
                break;

            case 3:
                // Table defaults apply only when params is null; a non-null map that lacks the key
                // yields null, which StringBuilder appends as the text null.
                String baselineRate = params == null ? STRINGS[42] : (String) params.get(STRINGS[23]);
                String expectedLift = params == null ? STRINGS[25] : (String) params.get(STRINGS[5]);
                sb.append(STRINGS[32]);
                sb.append(STRINGS[46]);
                sb.append(STRINGS[37]).append(baselineRate).append("\n");
                sb.append(STRINGS[58]).append(expectedLift).append("\n");
                sb.append(STRINGS[45]);
                sb.append(STRINGS[20]);
                sb.append(STRINGS[63]);
                sb.append(STRINGS[51]);
                sb.append(STRINGS[31]);
                sb.append(STRINGS[1]);
                break;

            case 4:
                sb.append(STRINGS[76]);
                sb.append(STRINGS[10]);
                sb.append(STRINGS[44]);
                sb.append(STRINGS[49]);
                sb.append(STRINGS[71]);
                sb.append(STRINGS[75]);
                sb.append(STRINGS[65]);
                sb.append(STRINGS[14]);
                sb.append(STRINGS[33]);
                sb.append(STRINGS[28]);
                sb.append(STRINGS[34]);
                break;

            case 5:
                String topic = params == null ? STRINGS[17] : (String) params.get(STRINGS[4]);
                sb.append(STRINGS[40]).append(topic).append(STRINGS[73]);
                sb.append(STRINGS[19]);
                sb.append(STRINGS[2]);
                sb.append(STRINGS[72]);
                sb.append(STRINGS[55]);
                sb.append(STRINGS[59]);
                sb.append(STRINGS[6]);
                break;

            default:
                sb.append(STRINGS[43]);
                break;
        }

        return sb.toString();
    }

    /**
     * Calculate required sample size (helper method)
     */
    public static Map<String, Object> createSampleSizeRequest(String baselineRate, String expectedLift) {
        // Builds a new two-entry params map on each call and sends it through createTaskRequest
        // under SAMPLE_SIZE_CALCULATION.
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[8], baselineRate);
        params.put(STRINGS[13], expectedLift);
        return createTaskRequest(TaskType.SAMPLE_SIZE_CALCULATION, params);
    }

    /**
     * Analyze specific test (helper method)
     */
    public static Map<String, Object> createTestAnalysisRequest(String testName) {
        // The test name goes in under table key 48, and the map is sent as TEST_ANALYSIS.
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[48], testName);
        return createTaskRequest(TaskType.TEST_ANALYSIS, params);
    }

    /**
     * Review active tests (helper method)
     */
    public static Map<String, Object> createActiveTestsReviewRequest() {
        // With null params, buildPrompt sees no test name or time horizon and builds this type's
        // prompt from fixed text only.
        return createTaskRequest(TaskType.ACTIVE_TESTS_REVIEW, null);
    }

    /**
     * Get test recommendations (helper method)
     */
    public static Map<String, Object> createTestRecommendationsRequest() {
        // With null params, case 3 falls back to the table's default baseline rate and expected
        // lift.
        return createTaskRequest(TaskType.TEST_RECOMMENDATIONS, null);
    }
}
