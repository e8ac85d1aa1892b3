/*
 * Builds the configuration and task prompts for a tool-using workflow agent. All of its text comes
 * from a string table that the static initializer fills once from two encoded blobs, and every
 * later method reads that table by fixed index. createConfig assembles the agent settings.
 * createTaskRequest picks a prompt template by the ordinal of a TaskType, fills in optional values
 * from an inputs map, and wraps the result in a one-entry request map. The two convenience
 * factories build that inputs map for fixed task types.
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
 * Agent configuration and task prompts for product analysis.
 */
public class ProductAnalyzerAgent {

    /**
     * Set only at the end of the static block, after the whole table is decoded, so it is never
     * read before being assigned.
     */
    public static final String AGENT_NAME;
    private static final String SECONDARY_NAME;
    private static final String[] STRINGS;

    // Decodes the string table from two encoded blobs, each split into length-prefixed chunks.
    static {
        // Sized for every entry across both passes, since count keeps rising from one blob to the
        // next and the later code reads indexes 0 through 74.
        String[] decoded = new String[75];
        int count = 0;
        String[] blobs = {"", ""};
        int[] keys = {41, 26};
        int[] masks = {92, 4, 74, 5, 12, 70, 72};
        for (int pass = 0; pass < blobs.length; pass++) {
            String blob = blobs[pass];
            int length = blob.length();
            // The first chunk's length is fixed at 13 ('\r'); each later chunk's length is the
            // char stored just after the previous chunk.
            int chunkLength = '\r';
            int index = -1;
            while (true) {
                // Skips the length char, so after a 13-char first chunk at 0..12, the char at 13
                // gives the next length n and the next chunk starts at 14.
                index++;
                char[] chars = blob.substring(index, index + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // The XOR key is the pass key combined with a mask that cycles every 7 chars
                    // and restarts with each chunk, so for pass 0 and j = 8 the key is 41 ^
                    // masks[1] = 45.
                    chars[j] = (char) (chars[j] ^ (keys[pass] ^ masks[j % 7]));
                }
                // Interning makes equal entries share one instance.
                decoded[count++] = new String(chars).intern();
                // Stops once the next length position would fall at or past the blob's end.
                if ((index += chunkLength) < length) {
                    chunkLength = blob.charAt(index);
                } else {
                    break;
                }
            }
        }
        STRINGS = decoded;
        AGENT_NAME = STRINGS[38];
        SECONDARY_NAME = STRINGS[8];
    }

    /**
     * Creates the agent configuration.
     */
    public static AgentConfig createConfig() {
        // A new config is built on each call, and the provider and model are read from
        // SearchAIManager at that moment. The timeout of 240000 ms is four minutes.
        return AgentConfig.builder()
                .name(STRINGS[74])
                .description(STRINGS[30])
                .type(AgentType.WORKFLOW)
                .taskProvider(STRINGS[22])
                .systemInstruction(STRINGS[7])
                .tools(buildTools())
                .executionMode(ExecutionMode.TOOLS)
                .ragResultLimit(10)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.2)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(240000L)
                .enabled(true)
                .build();
    }

    private static List<String> buildTools() {
        // The six tool names go into a fixed-size list, which rejects add and remove calls.
        return Arrays.asList(
                STRINGS[63],
                STRINGS[48],
                STRINGS[34],
                STRINGS[58],
                STRINGS[26],
                STRINGS[28]
        );
    }

    /**
     * Creates a task request with a prompt built for the given task type.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> inputs) {
        // Each call returns a new mutable map whose only entry holds the generated prompt.
        Map<String, Object> request = new HashMap<>();
        String query = buildTaskPrompt(taskType, inputs);
        request.put(STRINGS[47], query);
        return request;
    }

    private static String buildTaskPrompt(TaskType taskType, Map<String, Object> inputs) {
        StringBuilder sb = new StringBuilder();
        // A null inputs map is allowed and leaves collection null. A non-String value under this
        // key would fail the cast with a ClassCastException.
        String collection = inputs != null ? (String) inputs.get(STRINGS[17]) : null;

        // Cases follow the declaration order of TaskType, so reordering or inserting constants
        // changes which prompt each type gets. taskType must not be null.
        switch (taskType.ordinal()) {
            case 0 -> {
                sb.append(STRINGS[57]);
                // The collection clause is added only when a collection was supplied. Without one,
                // the prompt runs straight on to the fixed text.
                if (collection != null) {
                    sb.append(STRINGS[64]).append(collection).append("");
                }
                sb.append(STRINGS[55]);
                sb.append(STRINGS[43]);
                sb.append(STRINGS[62]);
                sb.append(STRINGS[40]);
                sb.append(STRINGS[13]);
                sb.append(STRINGS[60]);
                sb.append(STRINGS[29]);
                sb.append(STRINGS[66]);
            }
            case 1 -> {
                // When inputs is null, a fixed default from the table is used as the subject.
                String subject = inputs != null ? (String) inputs.get(STRINGS[33]) : STRINGS[67];
                sb.append(STRINGS[73]).append(subject).append(STRINGS[68]);
                if (collection != null) {
                    sb.append(STRINGS[69]).append(collection).append("");
                }
                // Cases 1 to 4 and 6 each append this same table entry right after their optional
                // collection clause.
                sb.append(STRINGS[44]);
                sb.append(STRINGS[41]);
                sb.append(STRINGS[3]);
                sb.append(STRINGS[24]);
                sb.append(STRINGS[49]);
                sb.append(STRINGS[65]);
            }
            case 2 -> {
                sb.append(STRINGS[53]);
                if (collection != null) {
                    sb.append(STRINGS[10]).append(collection).append("");
                }
                sb.append(STRINGS[44]);
                sb.append(STRINGS[61]);
                sb.append(STRINGS[56]);
                sb.append(STRINGS[37]);
                sb.append(STRINGS[39]);
                sb.append(STRINGS[46]);
            }
            case 3 -> {
                sb.append(STRINGS[72]);
                if (collection != null) {
                    sb.append(STRINGS[51]).append(collection).append("");
                }
                sb.append(STRINGS[44]);
                sb.append(STRINGS[36]);
                sb.append(STRINGS[50]);
                sb.append(STRINGS[11]);
                sb.append(STRINGS[21]);
                sb.append(STRINGS[5]);
            }
            case 4 -> {
                sb.append(STRINGS[27]);
                if (collection != null) {
                    sb.append(STRINGS[25]).append(collection).append("");
                }
                sb.append(STRINGS[44]);
                sb.append(STRINGS[19]);
                sb.append(STRINGS[14]);
                sb.append(STRINGS[71]);
                sb.append(STRINGS[12]);
                sb.append(STRINGS[23]);
            }
            case 5 -> {
                // The comparison reads two separate inputs rather than the collection, and each
                // value is written on its own line only when present.
                String first = inputs != null ? (String) inputs.get(STRINGS[9]) : null;
                String second = inputs != null ? (String) inputs.get(STRINGS[20]) : null;
                sb.append(STRINGS[54]);
                if (first != null) {
                    sb.append(STRINGS[0]).append(first).append("\n");
                }
                if (second != null) {
                    sb.append(STRINGS[42]).append(second).append("\n");
                }
                sb.append(STRINGS[52]);
                sb.append(STRINGS[2]);
                sb.append(STRINGS[1]);
                sb.append(STRINGS[6]);
                sb.append(STRINGS[15]);
            }
            case 6 -> {
                sb.append(STRINGS[45]);
                if (collection != null) {
                    sb.append(STRINGS[25]).append(collection).append("");
                }
                sb.append(STRINGS[44]);
                sb.append(STRINGS[18]);
                sb.append(STRINGS[4]);
                sb.append(STRINGS[35]);
                sb.append(STRINGS[70]);
                sb.append(STRINGS[16]);
                sb.append(STRINGS[32]);
            }
            // Used for any ordinal outside 0 to 6.
            default -> sb.append(STRINGS[59]);
        }

        return sb.toString();
    }

    /**
     * Creates a request for quality audit.
     */
    public static Map<String, Object> createQualityAuditRequest(String collection) {
        // A fresh map is built for each request. A null collection is stored as a null value,
        // which HashMap accepts.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(STRINGS[31], collection);
        return createTaskRequest(TaskType.QUALITY_AUDIT, inputs);
    }

    /**
     * Creates a request for KG health check.
     */
    public static Map<String, Object> createKGHealthCheckRequest(String collection) {
        // This follows the same path as the quality audit request and differs only in the task
        // type passed on.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(STRINGS[31], collection);
        return createTaskRequest(TaskType.KG_HEALTH_CHECK, inputs);
    }

    /**
     * Kinds of tasks of this agent, one for each case of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        /**
         * Each ordinal, from 0 for QUALITY_AUDIT to 6 for DUPLICATE_DETECTION, selects the
         * matching case in the prompt builder.
         */
        QUALITY_AUDIT, KG_HEALTH_CHECK, ATTRIBUTE_ANALYSIS, CATEGORY_ANALYSIS, PRICING_ANALYSIS,
        PRODUCT_COMPARISON, DUPLICATE_DETECTION
    }
}
