/*
 * Builds the configuration and the request maps of an agent for featured results from one table of
 * strings that is decoded when the class loads. The static initializer fills the table before any
 * method can run, and every method reads the table only by fixed index, so the order of its
 * entries is part of each method's behaviour. createConfig joins table text with fixed limits and
 * with the provider and model taken from SearchAIManager. createTaskRequest picks a prompt through
 * buildPrompt by the ordinal of a TaskType, and the other two factories each put one prompt under
 * one key.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.AgentType;
import com.dalteria.searchai.agents.core.AgentConfig.Builder;
import com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Featured Result Agent - builds the agent configuration and the task requests
 * for featured result operations.
 */
public class FeaturedResultAgent {

    /** Agent identifier name. */
    public static final String AGENT_NAME;

    /**
     * Assigned once, from table entry 2, when the class is initialized.
     */
    private static final String defaultKey;

    /**
     * Holds 57 decoded entries that are shared by every method; it is assigned only after both
     * passes of the static initializer finish.
     */
    private static final String[] stringTable;

    // Decodes the string table in chunks; each character is XOR-ed with a seed and a rotating mask.
    static {
        // stringIndex runs on across both passes, so the two texts together must yield no more
        // chunks than the 57 slots.
        String[] strings = new String[57];
        int stringIndex = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // The first chunk length is the character '$' read as the number 36; each later length is
        // the character right after the previous chunk, so lengths and chunks alternate in the
        // text.
        char chunkLength = '$';
        int position = -1;
        outer: while (true) {
            // The first text uses seed 48, and the second uses seed 43, which is set further down.
            int seed = 48;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            // Phase -1 marks the first text and is handled by the default branch; phase 0 marks
            // the second text.
            int phase = -1;
            while (true) {
                char[] data = chunk.toCharArray();
                int charCount = data.length;
                int i = 0;
                while (true) {
                    if (charCount <= i) {
                        // Interning makes equal decoded entries share one instance.
                        String decoded = new String(data).intern();
                        switch (phase) {
                            case 0:
                                {
                                    strings[stringIndex++] = decoded;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    // The table and the final fields are set only after the second
                                    // text is used up, which ends the loop.
                                    stringTable = strings;
                                    AGENT_NAME = stringTable[40];
                                    defaultKey = stringTable[2];
                                    break outer;
                                }
                            // Once the first text is exhausted, decoding moves to the second text
                            // with an initial length of ',' (44), and position is reset to -1 so
                            // that the increment below starts it at 0.
                            default:
                                strings[stringIndex++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = ',';
                                position = -1;
                                break;
                        }
                        seed = 43;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles with period 7 on the index within the chunk and restarts at
                    // 0 for each chunk; for example, at i = 0 a character is XOR-ed with 48 ^ 60 =
                    // 12 in the first pass and with 43 ^ 60 = 23 in the second.
                    switch (i % 7) {
                        case 0:
                            mask = 60;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 2;
                            break;
                        case 3:
                            mask = 117;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 98;
                            break;
                        default:
                            mask = 28;
                            break;
                    }
                    data[i] = (char) (data[i] ^ (seed ^ mask));
                    i++;
                }
            }
        }
    }

    /**
     * Creates the default configuration for the Featured Result Agent.
     *
     * @return configured AgentConfig
     */
    public static AgentConfig createConfig() {
        Builder builder = AgentConfig.builder();
        String[] strings = stringTable;

        // Builds a new config on each call, with a timeout of 120000 ms (two minutes), at most 30
        // iterations and 4096 tokens, and 10 RAG results.
        return builder.name(strings[42]).description(strings[7]).type(AgentType.WORKFLOW).taskProvider(strings[16]).systemInstruction(strings[10]).tools(defaultTools()).executionMode(ExecutionMode.AUTO).ragResultLimit(10).includeKgFacts(false).provider(SearchAIManager.getLLMProvider()).model(SearchAIManager.getAgentModel()).temperature(0.2).maxTokens(4096).maxIterations(30).timeoutMs(120000L).enabled(true).build();
    }

    private static List<String> defaultTools() {
        String[] strings = stringTable;
        // Arrays.asList gives a fixed-size list of six tool names, so callers cannot add to it or
        // remove from it.
        return Arrays.asList(strings[31], strings[21], strings[56], strings[15], strings[5], strings[6]);
    }

    /**
     * Returns a new mutable map with one entry; taskType must not be null, because buildPrompt
     * calls ordinal() on it.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap();
        request.put(stringTable[3], buildPrompt(taskType, params));
        return request;
    }

    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder prompt = new StringBuilder();

        // Cases 0 to 4 follow the declaration order of TaskType, so reordering the constants
        // changes the prompt each one gets.
        switch (taskType.ordinal()) {
            case 0:
                prompt.append(stringTable[38]).append(stringTable[48]).append(stringTable[13]);
                prompt.append(stringTable[35]).append(stringTable[39]).append(stringTable[50]);
                prompt.append(stringTable[55]);
                // The extra clause is appended only when params is non-null and holds the checked
                // key; otherwise the prompt is the fixed text alone.
                if (params != null && params.containsKey(stringTable[9])) {
                    prompt.append(stringTable[53]).append(params.get(stringTable[33])).append(stringTable[36]);
                }
                break;
            case 1:
                prompt.append(stringTable[27]);
                if (params != null && params.containsKey(stringTable[28])) {
                    // The value must be a List whose elements are Strings, or the casts fail; each
                    // element is appended on its own line between a prefix and "\n".
                    Iterator iterator = ((List) params.get(stringTable[51])).iterator();
                    while (iterator.hasNext()) {
                        String syn = (String) iterator.next();
                        prompt.append(stringTable[17]).append(syn).append("\n");
                    }
                }
                prompt.append(stringTable[29]).append(stringTable[11]).append(stringTable[26]);
                prompt.append(stringTable[34]);
                break;
            case 2:
                prompt.append(stringTable[47]).append(stringTable[54]).append(stringTable[52]);
                prompt.append(stringTable[24]).append(stringTable[30]).append(stringTable[18]);
                break;
            case 3:
                prompt.append(stringTable[49]).append(stringTable[22]).append(stringTable[4]);
                prompt.append(stringTable[45]).append(stringTable[41]).append(stringTable[1]);
                prompt.append(stringTable[44]);
                break;
            case 4:
                prompt.append(stringTable[12]).append(stringTable[25]).append(stringTable[14]);
                prompt.append(stringTable[43]).append(stringTable[0]).append(stringTable[23]);
                prompt.append(stringTable[37]).append(stringTable[8]);
                break;
            // None of the five current constants reaches this branch; only a sixth constant would.
            default:
                prompt.append(stringTable[20]);
                break;
        }

        return prompt.toString();
    }

    /**
     * Creates auto-generate task request.
     *
     * @param topN count substituted into the prompt template
     * @return task request map
     */
    public static Map<String, Object> createAutoGenerateRequest(int topN) {
        Map<String, Object> request = new HashMap();
        String[] strings = stringTable;
        // topN is passed twice, so the format string receives it as two arguments; for example,
        // topN = 5 supplies 5 and 5.
        request.put(strings[32], String.format(strings[19], topN, topN));
        return request;
    }

    /**
     * Creates zero-result fix task request.
     *
     * @return task request map
     */
    public static Map<String, Object> createZeroResultFixRequest() {
        Map<String, Object> request = new HashMap();
        String[] strings = stringTable;
        // Uses the same key index, 32, as createAutoGenerateRequest, while createTaskRequest uses
        // index 3.
        request.put(strings[32], strings[46]);
        return request;
    }

    /** Kinds of tasks of this agent. One constant for each case, in the order of the cases (the code switches on the ordinals). */
    public enum TaskType {
        /**
         * A constant added after CLEANUP would get ordinal 5 and fall to buildPrompt's default
         * prompt.
         */
        SUGGEST, REVIEW, CREATE, UPDATE, CLEANUP
    }
}
