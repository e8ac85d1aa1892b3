/*
 * Supplies the configuration and task maps for a knowledge graph builder agent. A static
 * initializer fills the STRINGS table when the class loads, and every method and both named
 * constants read from it, with table positions picking names, tool ids, instructions and prompt
 * prefixes. createConfig assembles a tools-mode workflow config, and createBuildRequest turns
 * text, a task type, a collection and extra options into a parameter map whose prompt is a
 * type-specific prefix followed by the text.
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
 * Configuration and request helpers for the knowledge graph builder agent.
 */
public class KGBuilderAgent {

    public static final String AGENT_NAME;
    private static final String UNUSED_TEXT;
    /**
     * Filled once on class load; every method reads it by fixed index, so the entry order must
     * match the indexes used below.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        // Has eighteen slots, and each decoded chunk takes the next index in the order the chunks
        // appear across the two data strings.
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // This char is used as a number: the first chunk is 72 characters long, and after each
        // chunk the character at the new position gives the next chunk's length.
        char chunkLength = 'H';
        int pos = -1;
        outer: while (true) {
            // Chunks of the first data string use key 6, and chunks of the second use key 75,
            // which is set further down.
            int key = 6;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        // stage is -1 while the first data string is read and 0 for the second,
                        // and it decides what happens once a data string runs out.
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                // Steps past the chunk; if data remains, the char found there
                                // becomes the next length, and the pos++ that follows steps over
                                // it.
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                // The final fields are assigned only after the second data string
                                // is exhausted, so each is set exactly once.
                                STRINGS = decoded;
                                UNUSED_TEXT = STRINGS[16];
                                AGENT_NAME = STRINGS[15];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                // The first data string is finished, so reading switches to the
                                // second, starting with a chunk length of 1386, and falls through
                                // to use key 75.
                                data = "";
                                dataLength = ""
                                        .length();
                                chunkLength = '\u056a';
                                pos = -1;
                                break;
                        }
                        key = 75;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 97;
                            break;
                        case 1:
                            mask = 106;
                            break;
                        case 2:
                            mask = 14;
                            break;
                        case 3:
                            mask = 92;
                            break;
                        case 4:
                            mask = 19;
                            break;
                        case 5:
                            mask = 96;
                            break;
                        default:
                            mask = 95;
                            break;
                    }
                    // Each char is XORed with key ^ mask, and the mask cycles through seven values
                    // by position; for the first character of a chunk that operand is 6 ^ 97 = 103
                    // with key 6, and 75 ^ 97 = 42 with key 75.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Kind of build task; selects the prompt prefix.
     */
    public enum BuildTaskType {
        INGEST_DOCUMENT,

        ADD_FACTS,

        UPDATE_FACTS,

        MERGE_ENTITIES,

        LINK_COLLECTION
    }

    /**
     * Creates a new KG Builder agent configuration.
     * 
     * @return AgentConfig for KG Builder
     */
    public static AgentConfig createConfig() {
        // Provider and model are read from SearchAIManager on each call rather than stored here,
        // while the temperature of 0.2, 4096 tokens and a RAG limit of 5 are fixed.
        return AgentConfig.builder()
                .name(STRINGS[9])
                .description(STRINGS[3])
                .type(AgentType.WORKFLOW)
                .taskProvider(STRINGS[11])
                .systemInstruction(STRINGS[12])
                .tools(defaultTools())
                .executionMode(ExecutionMode.TOOLS)
                .ragResultLimit(5)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.2)
                .maxTokens(4096)
                .enabled(true)
                .build();
    }

    /**
     * Returns the default tools for KG Builder agent.
     * 
     * @return list of tool names
     */
    private static List<String> defaultTools() {
        // Arrays.asList returns a fixed-size list, so callers can replace entries but cannot add
        // or remove tools.
        return Arrays.asList(
                STRINGS[14],
                STRINGS[4],
                STRINGS[7],
                STRINGS[1]
        );
    }

    /**
     * Creates a task for building/updating the knowledge graph.
     * 
     * @param text the content to build the prompt from
     * @param taskType the type of build operation
     * @param collection optional collection, added as a single-element list when non-empty
     * @param options additional options
     * @return task map for the agent
     */
    public static Map<String, Object> createBuildRequest(
            String text,
            BuildTaskType taskType,
            String collection,
            Map<String, Object> options) {

        Map<String, Object> params = new HashMap<>();

        // Build prompt based on type
        String prompt = buildPrompt(text, taskType);
        // The prompt is stored before options are merged, so an option with the same key replaces
        // it.
        params.put(STRINGS[5], prompt);

        // Add collection if specified
        if (collection != null && !collection.isEmpty()) {
            // The collection is wrapped in a one-element list, and a null or empty collection
            // leaves this key out.
            params.put(STRINGS[2], Arrays.asList(collection));
        }

        // Apply options
        if (options != null) {
            // Options are applied last, so every option entry overrides any earlier key of the
            // same name.
            params.putAll(options);
        }

        return params;
    }

    /**
     * Builds the prompt based on task type.
     */
    private static String buildPrompt(String content, BuildTaskType buildType) {
        StringBuilder prompt = new StringBuilder();

        // A null buildType throws NullPointerException here, before anything is appended.
        switch (buildType) {
            case INGEST_DOCUMENT:
                prompt.append(STRINGS[10]);
                break;
            case ADD_FACTS:
                prompt.append(STRINGS[17]);
                break;
            case UPDATE_FACTS:
                prompt.append(STRINGS[13]);
                break;
            case MERGE_ENTITIES:
                prompt.append(STRINGS[0]);
                break;
            case LINK_COLLECTION:
                prompt.append(STRINGS[8]);
                break;
            // Every current constant has its own case, so this branch runs for none of them.
            default:
                prompt.append(STRINGS[6]);
                break;
        }

        // The content follows the prefix with no separator added here, and a null content is
        // appended as the text null.
        prompt.append(content);
        return prompt.toString();
    }

}
