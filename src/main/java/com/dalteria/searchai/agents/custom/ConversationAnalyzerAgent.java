/*
 * Builds the configuration and prompt requests for a workflow agent that analyzes chatbot
 * conversations. Every literal text it uses (agent name, description, tool names, map keys and
 * prompt fragments) is taken by index from a static string table that is filled once when the
 * class loads. createConfig assembles an AgentConfig from those entries, a fixed set of numeric
 * limits, and the provider and model reported by SearchAIManager. The create...Request helpers put
 * a chatbot name and, optionally, a day count into a context map. buildTaskPrompt then joins table
 * entries, chosen by the task type's ordinal, into one prompt stored under a single key of the
 * returned map.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom agent for chatbot conversation analysis.
 */
public class ConversationAnalyzerAgent {

    private static final String agentId;
    public static final String AGENT_NAME;
    /**
     * Holds the table in the order the static block fills it, and every index used below refers to
     * that order, so inserting or removing an entry would shift all of them.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        // Sized for 70 entries, and count is the next free slot.
        String[] decoded = new String[70];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 15;
        int position = -1;
        // The key differs between the two passes, so the same input character maps to a different
        // output in each part.
        int key = 31;
        boolean lastPart = false;
        while (true) {
            // position starts at -1, so this increment makes the first segment begin at index 0.
            // On later rounds the increment skips the character that held the segment length.
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven characters, so character 8 of a segment uses the
                // same mask as character 1. Each character is XORed with key ^ mask.
                switch (index % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Entries are stored in the order their segments appear, first pass then second, and
            // are interned so equal texts share one instance.
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            // The character right after a segment gives the length of the next segment. When the
            // data runs out, the block either switches to the second part or stops.
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // lastPart is set only after the second part is loaded, so the loop ends after exactly
            // two passes.
            if (lastPart) {
                break;
            }
            // The second part has its own first segment length and key, and position is reset to
            // -1 for the same skip-on-increment reason.
            data = "";
            dataLength = data.length();
            segmentLength = 29;
            position = -1;
            key = 116;
            lastPart = true;
        }
        STRINGS = decoded;
        // Both names are assigned only after the whole table is filled, since they read from it.
        agentId = STRINGS[54];
        AGENT_NAME = STRINGS[24];
    }

    /**
     * Create the agent configuration.
     *
     * @return AgentConfig for conversation analysis
     */
    public static AgentConfig createConfig() {
        // Uses temperature 0.3, up to 4096 tokens, 30 iterations and a 120000 ms (two minute)
        // timeout. RAG results are capped at 10 and knowledge graph facts are left out. Provider
        // and model are read from SearchAIManager on each call, so later changes there show up in
        // newly built configs.
        return AgentConfig.builder().name(STRINGS[3]).description(STRINGS[26]).type(AgentConfig.AgentType.WORKFLOW).taskProvider(STRINGS[47]).systemInstruction(STRINGS[56]).tools(defaultTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(10).includeKgFacts(false).provider(SearchAIManager.getLLMProvider()).model(SearchAIManager.getAgentModel()).temperature(0.3)
                .maxTokens(4096).maxIterations(30).timeoutMs(120000L).enabled(true).build();
    }

    /**
     * Get default tools for conversation analysis.
     */
    private static List<String> defaultTools() {
        // Arrays.asList gives a fixed-size list, so callers cannot add tools to or remove tools
        // from the returned list.
        return Arrays.asList(STRINGS[30],
                STRINGS[4],
                STRINGS[59],
                STRINGS[5],
                STRINGS[27],
                STRINGS[6]);
    }

    /**
     * Create a task request for the conversation analyzer agent.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType,
            Map<String, Object> context) {
        // The request holds only the prompt under one table key, and the context map itself is not
        // placed in it.
        Map<String, Object> request = new HashMap<>();
        request.put(STRINGS[66], buildTaskPrompt(taskType, context));
        return request;
    }

    /**
     * Build the task prompt based on task type.
     */
    private static String buildTaskPrompt(TaskType taskType, Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();

        // Extract common context
        String chatbotName = context != null ? (String) context.get(STRINGS[44]) : null;
        // A null context falls back to 30 days. A present key mapped to null yields null rather
        // than 30, and a non-Integer value throws ClassCastException here, as a non-String name
        // does on the line above.
        Integer days = context != null ? (Integer) context.getOrDefault(STRINGS[45], 30) : 30;

        // Cases follow the declaration order of TaskType
        switch (taskType.ordinal()) {
            // Each case appends a heading entry, adds a name fragment only when a chatbot name is
            // present, then appends fixed fragments. Only this case and case 4 insert the day
            // count.
            case 0:
                prompt.append(STRINGS[13]);
                if (chatbotName != null) {
                    prompt.append(STRINGS[15]).append(chatbotName).append("");
                }
                prompt.append(STRINGS[69]).append(days).append(STRINGS[42]);
                prompt.append(STRINGS[18]);
                prompt.append(STRINGS[14]);
                prompt.append(STRINGS[46]);
                prompt.append(STRINGS[20]);
                prompt.append(STRINGS[11]);
                break;
            case 1:
                prompt.append(STRINGS[49]);
                if (chatbotName != null) {
                    prompt.append(STRINGS[35]).append(chatbotName).append("");
                }
                prompt.append(STRINGS[16]);
                prompt.append(STRINGS[28]);
                prompt.append(STRINGS[48]);
                prompt.append(STRINGS[17]);
                prompt.append(STRINGS[25]);
                prompt.append(STRINGS[40]);
                prompt.append(STRINGS[10]);
                break;
            case 2:
                prompt.append(STRINGS[63]);
                if (chatbotName != null) {
                    prompt.append(STRINGS[67]).append(chatbotName).append("");
                }
                prompt.append(STRINGS[19]);
                prompt.append(STRINGS[36]);
                prompt.append(STRINGS[7]);
                prompt.append(STRINGS[51]);
                prompt.append(STRINGS[65]);
                prompt.append(STRINGS[31]);
                prompt.append(STRINGS[33]);
                break;
            case 3:
                prompt.append(STRINGS[12]);
                if (chatbotName != null) {
                    // Unlike the other cases, this one closes the chatbot name with a table entry
                    // rather than an empty string.
                    prompt.append(STRINGS[55]).append(chatbotName).append(STRINGS[53]);
                }
                prompt.append(STRINGS[19]);
                prompt.append(STRINGS[52]);
                prompt.append(STRINGS[64]);
                prompt.append(STRINGS[38]);
                prompt.append(STRINGS[57]);
                prompt.append(STRINGS[61]);
                prompt.append(STRINGS[32]);
                break;
            case 4:
                prompt.append(STRINGS[1]);
                if (chatbotName != null) {
                    prompt.append(STRINGS[62]).append(chatbotName).append("");
                }
                // Places the day count between two entries. For example, with no days key in a
                // non-null context, 30 is appended.
                prompt.append(STRINGS[0]).append(days).append(STRINGS[41]);
                prompt.append(STRINGS[2]);
                prompt.append(STRINGS[58]);
                prompt.append(STRINGS[50]);
                prompt.append(STRINGS[39]);
                prompt.append(STRINGS[34]);
                break;
            case 5:
                prompt.append(STRINGS[8]);
                if (chatbotName != null) {
                    // Reuses the same name prefix entry as case 4.
                    prompt.append(STRINGS[62]).append(chatbotName).append("");
                }
                prompt.append(STRINGS[19]);
                prompt.append(STRINGS[68]);
                prompt.append(STRINGS[21]);
                prompt.append(STRINGS[9]);
                prompt.append(STRINGS[22]);
                prompt.append(STRINGS[43]);
                prompt.append(STRINGS[60]);
                break;
            // With six constants, ordinals run from 0 to 5, so this fallback is reached only if a
            // constant is added without a matching case.
            default:
                prompt.append(STRINGS[29]);
                break;
        }

        // No separator is added between fragments here, so any spacing must come from the entries
        // themselves.
        return prompt.toString();
    }

    /**
     * Create a chatbot analysis request.
     */
    public static Map<String, Object> createChatbotAnalysisRequest(String chatbotName,
            int days) {
        // Packs the name and the day count, autoboxed to Integer, into a fresh context map.
        Map<String, Object> context = new HashMap<>();
        context.put(STRINGS[44], chatbotName);
        context.put(STRINGS[23], days);
        return createTaskRequest(TaskType.ANALYZE_CONVERSATIONS, context);
    }

    /**
     * Create a custom action suggestion request.
     */
    public static Map<String, Object> createCustomActionRequest(String chatbotName) {
        // Only a name is supplied, and the SUGGEST_ACTIONS prompt does not use a day count.
        Map<String, Object> context = new HashMap<>();
        context.put(STRINGS[37], chatbotName);
        return createTaskRequest(TaskType.SUGGEST_ACTIONS, context);
    }

    /**
     * Create a problem detection request.
     */
    public static Map<String, Object> createProblemDetectionRequest(String chatbotName) {
        // No day count is supplied, because the PROBLEM_DETECTION prompt does not read one. A null
        // name simply drops the name fragment.
        Map<String, Object> context = new HashMap<>();
        context.put(STRINGS[44], chatbotName);
        return createTaskRequest(TaskType.PROBLEM_DETECTION, context);
    }

    /**
     * Kinds of tasks of this agent, one for each case of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        /**
         * Declaration order matters here: buildTaskPrompt switches on the ordinal, so reordering
         * or inserting constants changes which prompt each type gets.
         */
        ANALYZE_CONVERSATIONS, SUGGEST_ACTIONS, PROBLEM_DETECTION, SENTIMENT_ANALYSIS, TOPIC_ANALYSIS,
        QUALITY_REPORT
    }
}
