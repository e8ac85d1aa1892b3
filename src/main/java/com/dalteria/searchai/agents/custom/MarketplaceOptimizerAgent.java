/*
 * Builds the configuration and request maps for a workflow agent, taking every name, instruction,
 * tool name, map key and prompt fragment from a string table that the static initializer fills
 * once at class load. createConfig combines table entries with fixed limits and with the provider
 * and model from SearchAIManager, and getTools supplies its tool list. createTaskRequest wraps the
 * prompt from buildTaskPrompt in a one-entry map, and the two convenience methods fill a params
 * map and delegate to it. Every method indexes stringTable, so the static block must finish first.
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
 * Marketplace Optimizer Agent - builds the agent configuration and task requests
 * for optimizing product listings.
 */
public class MarketplaceOptimizerAgent {

    /**
     * Assigned only in the static block, from table entry 36.
     */
    public static final String AGENT_NAME;
    private static final String labelText;
    /**
     * Holds 61 entries, indices 0 to 60, and is shared by every method below.
     */
    private static final String[] stringTable;

    static {
        // The size must cover every entry that both blocks produce, because tmpIndex only ever
        // moves forward through this array.
        String[] tmpStringArray = new String[61];
        int tmpIndex = 0;
        String tmpStringObject = "";
        int tmpStringLength = tmpStringObject.length();
        char tmpByteObject = '.';
        // Starting at -1 lets the pre-increment in the substring call begin each block at position
        // 0.
        int tmpLoopIndex = -1;
        // The first block uses base key 72, and the reset below switches to 103 for the second
        // block.
        int tmpKey = 72;
        // -1 marks the first block and 0 the second, so the loop stops only after the second block
        // runs out of input.
        int tmpState = -1;
        // Each chunk is prefixed by its length; the two blocks use different base keys
        while (true) {
            // tmpByteObject holds the current chunk length as a char, '.' (46) for the first chunk
            // of the first block, and the substring starts just past the length character.
            String tmpEncodedData = tmpStringObject.substring(++tmpLoopIndex, tmpLoopIndex + tmpByteObject);
            char[] tmpDecryptedData = tmpEncodedData.toCharArray();
            for (int tmpIndex2 = 0; tmpIndex2 < tmpDecryptedData.length; tmpIndex2++) {
                int tmpMask;
                // The mask cycles through seven values by position in the chunk and is combined
                // with the block key, so position 0 of the first block uses 72 ^ 111 = 39 and
                // position 1 uses 72 ^ 72 = 0.
                switch (tmpIndex2 % 7) {
                    case 0:
                        tmpMask = 111;
                        break;
                    case 1:
                        tmpMask = 72;
                        break;
                    case 2:
                        tmpMask = 67;
                        break;
                    case 3:
                        tmpMask = 62;
                        break;
                    case 4:
                        tmpMask = 8;
                        break;
                    case 5:
                        tmpMask = 110;
                        break;
                    default:
                        tmpMask = 108;
                        break;
                }
                // XOR with the same value is its own inverse, so each character is restored by a
                // single pass.
                tmpDecryptedData[tmpIndex2] = (char) (tmpDecryptedData[tmpIndex2] ^ (tmpKey ^ tmpMask));
            }
            // Interning makes equal entries share one String instance.
            tmpStringArray[tmpIndex++] = new String(tmpDecryptedData).intern();
            // Jumping past the chunk lands on the next length character, and the loop continues
            // while that position is still inside the data.
            if ((tmpLoopIndex += tmpByteObject) < tmpStringLength) {
                tmpByteObject = tmpStringObject.charAt(tmpLoopIndex);
                continue;
            }
            if (tmpState == 0) {
                break;
            }
            // Resets the cursor, the first length (30) and the key for the second block, which
            // appends to the same array after the first block's entries.
            tmpStringObject = "";
            tmpStringLength = tmpStringObject.length();
            tmpByteObject = '\u001e';
            tmpLoopIndex = -1;
            tmpKey = 103;
            tmpState = 0;
        }

        // The table must be assigned before the two constants below can read from it.
        stringTable = tmpStringArray;
        AGENT_NAME = stringTable[36];
        labelText = stringTable[25];
    }

    /**
     * Task types for marketplace optimization.
     */
    public enum TaskType {
        LISTING_AUDIT,
        TITLE_OPTIMIZATION,
        BULLET_DRAFT,
        ATTRIBUTE_COMPLETION,
        COMPETITIVE_ANALYSIS
    }

    /**
     * Create the agent configuration.
     *
     * @return AgentConfig
     */
    public static AgentConfig createConfig() {
        // Fixed settings: 10 retrieval results, temperature 0.5, 4096 tokens, 30 iterations and a
        // 120000 ms (two-minute) timeout; provider and model are read from SearchAIManager on each
        // call.
        return AgentConfig.builder()
            .name(stringTable[54])
            .description(stringTable[38])
            .type(AgentType.WORKFLOW)
            .taskProvider(stringTable[22])
            .systemInstruction(stringTable[37])
            .tools(getTools())
            .executionMode(ExecutionMode.AUTO)
            .ragResultLimit(10)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.5)
            .maxTokens(4096)
            .maxIterations(30)
            .timeoutMs(120000L)
            .enabled(true)
            .build();
    }

    /**
     * Get tools for marketplace optimization.
     *
     * @return list of tool names
     */
    private static List<String> getTools() {
        // Arrays.asList returns a fixed-size list, so adding or removing tools at runtime would
        // throw.
        return Arrays.asList(
            stringTable[35],
            stringTable[16],
            stringTable[24],
            stringTable[11],
            stringTable[52],
            stringTable[47],
            stringTable[27]
        );
    }

    /**
     * Create a task request for marketplace optimization.
     *
     * @param taskType type of optimization task
     * @param params   task parameters
     * @return request object
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        // The request carries only the built prompt, stored under the key at table index 9.
        request.put(stringTable[9], buildTaskPrompt(taskType, params));
        return request;
    }

    /**
     * Build task-specific prompt.
     */
    private static String buildTaskPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder prompt = new StringBuilder();

        // A null params map leaves both values null, and a non-String value under either key
        // throws ClassCastException at the cast.
        String collection = params == null ? null : (String) params.get(stringTable[13]);
        String productId = params == null ? null : (String) params.get(stringTable[44]);

        // A null taskType throws NullPointerException here, and each of the five enum constants
        // has its own case, so the default branch is reached by none of them.
        switch (taskType) {
            case LISTING_AUDIT:
                prompt.append(stringTable[20]);
                // The audit and title prompts add the collection clause only when it is present,
                // while the three product tasks use productId instead.
                if (collection != null) {
                    prompt.append(stringTable[29]).append(collection);
                }
                prompt.append(stringTable[8]);
                prompt.append(stringTable[14]);
                prompt.append(stringTable[45]);
                prompt.append(stringTable[5]);
                prompt.append(stringTable[21]);
                prompt.append(stringTable[23]);
                prompt.append(stringTable[46]);
                break;

            case TITLE_OPTIMIZATION:
                prompt.append(stringTable[50]);
                if (collection != null) {
                    prompt.append(stringTable[60]).append(collection);
                }
                prompt.append(stringTable[12]);
                prompt.append(stringTable[26]);
                prompt.append(stringTable[6]);
                prompt.append(stringTable[51]);
                prompt.append(stringTable[39]);
                prompt.append(stringTable[17]);
                prompt.append(stringTable[56]);
                break;

            case BULLET_DRAFT:
                prompt.append(stringTable[31]);
                if (productId != null) {
                    prompt.append(stringTable[1]).append(productId).append("");
                }
                prompt.append(stringTable[12]);
                prompt.append(stringTable[2]);
                prompt.append(stringTable[59]);
                prompt.append(stringTable[0]);
                prompt.append(stringTable[18]);
                prompt.append(stringTable[40]);
                prompt.append(stringTable[48]);
                break;

            case ATTRIBUTE_COMPLETION:
                prompt.append(stringTable[32]);
                if (productId != null) {
                    prompt.append(stringTable[4]).append(productId).append("");
                }
                prompt.append(stringTable[12]);
                prompt.append(stringTable[53]);
                prompt.append(stringTable[3]);
                prompt.append(stringTable[41]);
                prompt.append(stringTable[58]);
                prompt.append(stringTable[19]);
                prompt.append(stringTable[49]);
                prompt.append(stringTable[34]);
                break;

            case COMPETITIVE_ANALYSIS:
                prompt.append(stringTable[30]);
                if (productId != null) {
                    prompt.append(stringTable[7]).append(productId).append("");
                }
                prompt.append(stringTable[12]);
                prompt.append(stringTable[43]);
                prompt.append(stringTable[57]);
                prompt.append(stringTable[42]);
                prompt.append(stringTable[33]);
                prompt.append(stringTable[15]);
                break;

            default:
                prompt.append(stringTable[28]);
                break;
        }

        // Each task's prompt is its fixed fragments in order, with an optional clause after the
        // first fragment.
        return prompt.toString();
    }

    /**
     * Create a request for listing audit.
     *
     * @param collection collection to audit
     * @return request object
     */
    public static Map<String, Object> createListingAuditRequest(String collection) {
        // A fresh map is built per call, and a null collection is stored as a null value.
        Map<String, Object> params = new HashMap<>();
        params.put(stringTable[55], collection);
        // Delegates so the prompt is built by the shared LISTING_AUDIT case.
        return createTaskRequest(TaskType.LISTING_AUDIT, params);
    }

    /**
     * Create a request for title optimization.
     *
     * @param productId product document ID
     * @return request object
     */
    public static Map<String, Object> createTitleOptimizationRequest(String productId) {
        Map<String, Object> params = new HashMap<>();
        // The product id goes under the key at table index 10 before the shared path builds the
        // TITLE_OPTIMIZATION prompt.
        params.put(stringTable[10], productId);
        return createTaskRequest(TaskType.TITLE_OPTIMIZATION, params);
    }
}
