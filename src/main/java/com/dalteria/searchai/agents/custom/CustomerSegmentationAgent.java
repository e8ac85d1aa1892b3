/*
 * Builds the configuration and prompt requests for a workflow agent whose text values all come
 * from a 51-entry string table decoded once when the class loads. createConfig combines fixed
 * generation limits, a tool list and the provider and model reported by SearchAIManager.
 * createTaskRequest wraps the prompt that buildPrompt assembles from table entries and a time
 * range into a request map. createRFMAnalysisRequest is a shortcut for the first task type.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.AgentType;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSegmentationAgent {

    /**
     * Not a compile-time constant: it is assigned from table entry 24 at the end of the static
     * initializer.
     */
    public static final String AGENT_NAME;
    /**
     * Numeric indices used below are positions in this array, so reordering entries shifts every
     * lookup.
     */
    private static final String[] stringTable;

    private static final String sourceLabel;

    /**
     * Provider and model are read from SearchAIManager on each call; the timeout of 120000 ms is
     * two minutes.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(stringTable[43])
                .description(stringTable[10])
                .type(AgentType.WORKFLOW)
                .taskProvider(stringTable[40])
                .systemInstruction(stringTable[22])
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
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    private static List<String> defaultTools() {
        return Arrays.asList(
                stringTable[49],
                stringTable[36],
                stringTable[41],
                stringTable[2],
                stringTable[7],
                stringTable[27],
                stringTable[48],
                stringTable[5]
        );
    }

    /**
     * taskType must not be null, since buildPrompt calls its ordinal.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        String prompt = buildPrompt(taskType, params);
        request.put(stringTable[12], prompt);
        return request;
    }

    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder prompt = new StringBuilder();
        // A null map uses a default entry, while a map lacking the key gives null, which
        // StringBuilder appends as the text null.
        String timeRange = params == null ? stringTable[20]
                : (String) params.get(stringTable[0]);
        // Cases follow the declaration order of TaskType, so reordering constants swaps prompts;
        // default is reached only if constants are added.
        switch (taskType.ordinal()) {
            case 0:
                prompt.append(stringTable[44]).append(timeRange).append(stringTable[45]);
                prompt.append(stringTable[37]);
                prompt.append(stringTable[28]);
                prompt.append(stringTable[46]);
                prompt.append(stringTable[17]);
                prompt.append(stringTable[14]);
                prompt.append(stringTable[38]);
                prompt.append(stringTable[39]);
                break;
            case 1:
                prompt.append(stringTable[50]).append(timeRange).append(stringTable[26]);
                prompt.append(stringTable[32]);
                prompt.append(stringTable[16]);
                prompt.append(stringTable[18]);
                prompt.append(stringTable[23]);
                prompt.append(stringTable[6]);
                prompt.append(stringTable[34]);
                break;
            case 2:
                prompt.append(stringTable[47]).append(timeRange).append(stringTable[13]);
                prompt.append(stringTable[15]);
                prompt.append(stringTable[25]);
                prompt.append(stringTable[19]);
                prompt.append(stringTable[11]);
                prompt.append(stringTable[42]);
                prompt.append(stringTable[9]);
                break;
            case 3:
                prompt.append(stringTable[31]).append(timeRange).append(stringTable[26]);
                prompt.append(stringTable[29]);
                prompt.append(stringTable[1]);
                prompt.append(stringTable[21]);
                prompt.append(stringTable[35]);
                prompt.append(stringTable[30]);
                prompt.append(stringTable[33]);
                break;
            default:
                prompt.append(stringTable[8]);
                break;
        }
        return prompt.toString();
    }

    /**
     * Stores the range under entry 4 and delegates with RFM_ANALYSIS.
     */
    public static Map<String, Object> createRFMAnalysisRequest(String timeRange) {
        Map<String, Object> params = new HashMap<>();
        params.put(stringTable[4], timeRange);
        return createTaskRequest(TaskType.RFM_ANALYSIS, params);
    }

    // Decodes the packed string table: each chunk is prefixed by its length and
    // XOR-masked with a per-part key combined with a 7-value rolling mask.
    static {
        String[] decoded = new String[51];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is set here (9, later 17 for the second part), and each later
        // length is the character just before its chunk.
        char chunkLength = '\t';
        // Starting at -1 lets the loop-top increment step past each length character: the first
        // pass reads 0 to 9, pos becomes 9, the next length is read at 9, and the next chunk
        // starts at 10.
        int pos = -1;
        int key = 116;
        boolean secondPart = false;

        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask repeats every seven characters and combines with the key, e.g. index 0
                // with key 116 and mask 121 gives 13, and with key 24 gives 97.
                switch (i % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 119;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // intern() makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();

            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Stops after the second part; otherwise it resets position, length and key for the
            // second packed string.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0011';
            pos = -1;
            key = 24;
            secondPart = true;
        }

        // Assigned only after both parts are decoded, so the fields below read completed entries.
        stringTable = decoded;
        AGENT_NAME = stringTable[24];
        sourceLabel = stringTable[3];
    }

    /**
     * Kinds of tasks of this agent, one for each case of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        RFM_ANALYSIS, BEHAVIORAL_SEGMENTATION, VALUE_SEGMENTATION, CHURN_RISK
    }
}
