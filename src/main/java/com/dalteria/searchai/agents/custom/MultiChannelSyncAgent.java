package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Workflow agent that syncs data across channels.
 */
public class MultiChannelSyncAgent {

    public static final String AGENT_NAME;

    private static final String agentTag;

    /**
     * Returns the agent configuration for registration.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name((stringTable)[39])
                .description((stringTable)[47])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider((stringTable)[30])
                .systemInstruction((stringTable)[41])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(false)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.1)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(300000L)
                .enabled(true)
                .build();
    }

    private static List<String> defaultTools() {
        return Arrays.asList(
                (stringTable)[33],
                (stringTable)[0],
                (stringTable)[17],
                (stringTable)[18],
                (stringTable)[25],
                (stringTable)[2],
                (stringTable)[10]
        );
    }

    /**
     * Builds a task request whose single entry holds the prompt for the given task type.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> metadata) {
        Map<String, Object> request = new HashMap<>();
        request.put((stringTable)[32], buildTaskPrompt(taskType, metadata));
        return request;
    }

    private static String buildTaskPrompt(TaskType taskType, Map<String, Object> metadata) {
        StringBuilder sb = new StringBuilder();
        String sourceChannel = metadata != null ? (String) metadata.get((stringTable)[3]) : null;
        String targetChannel = metadata != null ? (String) metadata.get((stringTable)[43]) : null;

        // Dispatches on the ordinal position of the task type
        switch (taskType.ordinal()) {
            case 0:
                sb.append((stringTable)[23]);
                sb.append((stringTable)[4]);
                sb.append((stringTable)[15]);
                sb.append((stringTable)[9]);
                sb.append((stringTable)[26]);
                sb.append((stringTable)[11]);
                sb.append((stringTable)[40]);
                sb.append((stringTable)[21]);
                break;
            case 1:
                sb.append((stringTable)[38]);
                if (sourceChannel != null) sb.append((stringTable)[16]).append(sourceChannel);
                if (targetChannel != null) sb.append((stringTable)[35]).append(targetChannel);
                sb.append((stringTable)[48]);
                sb.append((stringTable)[49]);
                sb.append((stringTable)[45]);
                sb.append((stringTable)[13]);
                sb.append((stringTable)[42]);
                sb.append((stringTable)[36]);
                sb.append((stringTable)[31]);
                break;
            case 4:
                sb.append((stringTable)[50]);
                sb.append((stringTable)[37]);
                sb.append((stringTable)[28]);
                sb.append((stringTable)[8]);
                sb.append((stringTable)[46]);
                sb.append((stringTable)[34]);
                sb.append((stringTable)[24]);
                break;
            case 5:
                sb.append((stringTable)[12]);
                sb.append((stringTable)[27]);
                sb.append((stringTable)[7]);
                sb.append((stringTable)[14]);
                sb.append((stringTable)[6]);
                sb.append((stringTable)[19]);
                sb.append((stringTable)[22]);
                break;
            default:
                sb.append((stringTable)[1]);
        }

        return sb.toString();
    }

    public static Map<String, Object> createFullSyncRequest() {
        return createTaskRequest(TaskType.FULL_SYNC, null);
    }

    public static Map<String, Object> createInventorySyncRequest(String sourceChannel, String targetChannel) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put((stringTable)[44], sourceChannel);
        metadata.put((stringTable)[29], targetChannel);
        return createTaskRequest(TaskType.INVENTORY_SYNC, metadata);
    }

    /**
     * String table decoded at class-load time by XOR with a key and a 7-entry mask.
     */
    private static final String[] stringTable;

    static {
        String[] decoded = new String[51];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u001a';
        int position = -1;
        decode:
        while (true) {
            int key = 63;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 121;
                            break;
                        case 1:
                            mask = 59;
                            break;
                        case 2:
                            mask = 126;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 110;
                            break;
                        case 5:
                            mask = 17;
                            break;
                        default:
                            mask = 24;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                    } else {
                        break decode;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue decode;
                    }
                    // Switch to the second encoded segment
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0007';
                    position = -1;
                }
                key = 116;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        stringTable = decoded;
        AGENT_NAME = stringTable[20];
        agentTag = stringTable[5];
    }

    /**
     * Kinds of tasks of this agent, one for each case of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        FULL_SYNC, INVENTORY_SYNC, PRICE_SYNC, ORDER_SYNC, CATALOG_SYNC, SYNC_STATUS
    }
}
