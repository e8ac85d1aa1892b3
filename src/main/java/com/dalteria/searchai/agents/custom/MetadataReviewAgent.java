/*
 * Builds a fixed workflow agent configuration and task request maps that carry a prompt, taking
 * all their text from a string table filled once when the class loads. The static initializer runs
 * two encoded blocks through decode to fill STRINGS, then takes the agent key and name from fixed
 * slots. createConfig assembles an AgentConfig with five default tools, and reads the provider and
 * model from SearchAIManager. The request shortcuts put their arguments into a map and pass it
 * with a TaskType to createTaskRequest. createTaskRequest then has buildPrompt turn them into the
 * one prompt entry of the returned map.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pre-defined agent config for metadata quality and analysis,
 * with helper methods to create task requests.
 * <p>
 * Consumer usage:
 * <pre>
 *   AgentConfig config = MetadataReviewAgent.createConfig();
 * </pre>
 */
public class MetadataReviewAgent {

    /**
     * Set once in the static initializer from a fixed slot of STRINGS, so it is ready as soon as
     * the class loads.
     */
    public static final String AGENT_NAME;
    private static final String AGENT_KEY;
    /**
     * Every other member reads this table by index, so each slot number used below must match the
     * order in which the initializer writes entries.
     */
    private static final String[] STRINGS;

    static {
        // Sized to 56, one more than the highest index read anywhere in the class, which is 55.
        String[] decoded = new String[56];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk's length is fixed here; each later length is read from the data as
        // a char value.
        int chunkLength = 2;
        int offset = -1;
        int key = 122;
        boolean secondBlock = false;
        // Each block is a run of chunks, every chunk after the first prefixed by its length
        while (true) {
            // Moves past the length character so the substring starts at the chunk's first
            // character; at the start this turns -1 into 0.
            offset++;
            decoded[count++] = decode(data.substring(offset, offset + chunkLength), key);
            // Leaves offset on the character after the chunk; if one remains, it gives the length
            // of the next chunk.
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // Ending the second block stops the loop; ending the first block swaps in the second
            // block's data, key and first chunk length.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            // As a char value '/' is 47, so the second block's first chunk is 47 characters long.
            chunkLength = '/';
            offset = -1;
            key = 95;
            secondBlock = true;
        }
        STRINGS = decoded;
        AGENT_KEY = STRINGS[45];
        AGENT_NAME = STRINGS[27];
    }

    /**
     * XORs each character with the key XORed with a mask that cycles through seven values by
     * position, then interns the result so equal entries share one instance. XOR undoes itself, so
     * applying the same key at the same positions twice gives back the input. For example, at
     * index 0 with key 122 each character is XORed with 122 ^ 39 = 93.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every seven characters, so index 7 uses 39 again and index 8 uses
            // 61.
            switch (index % 7) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 90;
                    break;
                case 4:
                    mask = 25;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Create an AgentConfig pre-configured for metadata review.
     *
     * @return AgentConfig for the metadata review agent
     */
    public static AgentConfig createConfig() {
        // Sampling settings, token budget, iteration cap and the 120000 ms timeout are fixed,
        // while provider and model come from SearchAIManager each time this runs. This means each
        // config reflects that manager's settings at call time.
        return AgentConfig.builder()
                .name(STRINGS[39])
                .description(STRINGS[12])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider(STRINGS[49])
                .systemInstruction(STRINGS[50])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(false)
                .provider(com.dalteria.searchai.utils.SearchAIManager.getLLMProvider())
                .model(com.dalteria.searchai.utils.SearchAIManager.getAgentModel())
                .temperature(0.2)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(120000L)
                .enabled(true)
                .build();
    }

    /**
     * Default tools available to the metadata review agent.
     *
     * @return List of tool names
     */
    private static List<String> defaultTools() {
        // Builds a new fixed-size list on each call; callers can replace elements but cannot add
        // or remove tools.
        return Arrays.asList(
                STRINGS[6],
                STRINGS[44],
                STRINGS[4],
                STRINGS[51],
                STRINGS[37]
        );
    }

    /**
     * Create a task request for metadata analysis.
     *
     * @param taskType Type of task
     * @param params   Task-specific parameters
     * @return Task request map
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType,
                                                         Map<String, Object> params) {
        // The returned map holds a single entry, keyed by one table string, whose value is the
        // built prompt.
        Map<String, Object> request = new HashMap<>();
        request.put(STRINGS[7], buildPrompt(taskType, params));
        return request;
    }

    /**
     * Build a prompt based on task type.
     */
    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        // The array returned by KGAnalyzerAgent decides which of the two switch forms below builds
        // the prompt; any non-null array selects the first.
        int[] guard = KGAnalyzerAgent.getGuard();
        StringBuilder sb = new StringBuilder();

        if (guard != null) {
            // With the guard set, each section takes params itself as its value and runs on into the next
            switch (taskType) {
                case ANALYZE_DOCUMENT:
                    sb.append(STRINGS[42])
                            .append((String) (Object) params)
                            .append(STRINGS[0]);
                    sb.append(STRINGS[21]);
                    sb.append(STRINGS[9]);
                    sb.append(STRINGS[41]);
                    sb.append(STRINGS[22]);
                    sb.append(STRINGS[11]);
                    sb.append(STRINGS[13]);
                    // falls through
                case FIND_MISSING:
                    sb.append(STRINGS[55])
                            .append((String) (Object) params)
                            .append(STRINGS[34]);
                    sb.append(STRINGS[48]);
                    sb.append(STRINGS[31]);
                    sb.append(STRINGS[14]);
                    sb.append(STRINGS[38]);
                    sb.append(STRINGS[10]);
                    sb.append(STRINGS[16]);
                    // falls through
                case COMPARE:
                    sb.append(STRINGS[5])
                            .append((String) (Object) params)
                            .append(STRINGS[40]);
                    sb.append(STRINGS[48]);
                    sb.append(STRINGS[3]);
                    sb.append(STRINGS[54]);
                    sb.append(STRINGS[33]);
                    sb.append(STRINGS[25]);
                    // falls through
                case COVERAGE:
                    sb.append(STRINGS[28]);
                    // falls through
                case REVIEW:
                    sb.append(STRINGS[23]);
                    sb.append(STRINGS[15]);
                    sb.append(STRINGS[18]);
                    sb.append(STRINGS[1]);
                    sb.append(STRINGS[2]);
                    sb.append(STRINGS[52]);
                    sb.append(STRINGS[46]);
                    // falls through
                default:
                    sb.append(STRINGS[36]);
                    break;
            }

        }else{
            // Without the guard, each case reads only its own parameter, appends its fixed text
            // and breaks, so exactly one section is built. A null taskType throws
            // NullPointerException at this switch.
            switch (taskType) {
            case ANALYZE_DOCUMENT:
                // A null params map gives a null url, which StringBuilder appends as the text
                // "null".
                String url = params == null ? null : (String) params.get(STRINGS[53]);
                sb.append(STRINGS[42])
                        .append(url)
                        .append(STRINGS[0]);
                sb.append(STRINGS[21]);
                sb.append(STRINGS[9]);
                sb.append(STRINGS[41]);
                sb.append(STRINGS[22]);
                sb.append(STRINGS[11]);
                sb.append(STRINGS[13]);
                break;

            case FIND_MISSING:
                String collection = params == null ? null : (String) params.get(STRINGS[47]);
                sb.append(STRINGS[55])
                        .append(collection)
                        .append(STRINGS[34]);
                sb.append(STRINGS[48]);
                sb.append(STRINGS[31]);
                sb.append(STRINGS[14]);
                sb.append(STRINGS[38]);
                sb.append(STRINGS[10]);
                sb.append(STRINGS[16]);
                break;

            case COMPARE:
                // Unlike the other cases, a null map substitutes a table string here; a map that
                // lacks the key still yields null.
                String document = params == null
                        ? STRINGS[35]
                        : (String) params.get(STRINGS[29]);
                sb.append(STRINGS[5])
                        .append(document)
                        .append(STRINGS[40]);
                sb.append(STRINGS[48]);
                sb.append(STRINGS[3]);
                sb.append(STRINGS[54]);
                sb.append(STRINGS[33]);
                sb.append(STRINGS[25])
                ;
                break;

            case COVERAGE:
                sb.append(STRINGS[28]);
                if (params != null) {
                    // Presence is tested with slot 8, but the filters are read with slot 26, and
                    // that value is cast to a Map. Each filter entry becomes one line made of a
                    // prefix, the key, a separator and the value.
                    if (params.containsKey(STRINGS[8])) {
                        sb.append(STRINGS[24]);
                        Map<String, Object> filters = (Map<String, Object>) params.get(STRINGS[26]);
                        for (Map.Entry<String, Object> entry : filters.entrySet()) {
                            sb.append(STRINGS[17])
                                    .append(entry.getKey())
                                    .append(STRINGS[43])
                                    .append(entry.getValue())
                                    .append("\n");
                        }
                    }
                }
                // The closing text is appended whether or not params or filters were given.
                sb.append(STRINGS[32]);
                break;

            case REVIEW:
                sb.append(STRINGS[23]);
                sb.append(STRINGS[15]);
                sb.append(STRINGS[18]);
                sb.append(STRINGS[1]);
                sb.append(STRINGS[2]);
                sb.append(STRINGS[52]);
                sb.append(STRINGS[46]);
                break;

            // In this switch the default is never reached by the current constants, because all
            // five have their own case.
            default:
                sb.append(STRINGS[36]);
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Shortcut to create a request to analyze a specific document.
     *
     * @param url URL of the document to analyze
     * @return Task request map
     */
    public static Map<String, Object> createDocumentAnalysisRequest(String url) {
        // The URL is stored under slot 19, but the ANALYZE_DOCUMENT prompt reads slot 53. It
        // reaches the prompt only if those slots hold equal strings.
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[19], url);
        return createTaskRequest(TaskType.ANALYZE_DOCUMENT, params);
    }

    /**
     * Shortcut to create a request to find missing metadata fields.
     *
     * @param collection Collection to check
     * @param field      Field to check
     * @return Task request map
     */
    public static Map<String, Object> createMissingMetadataRequest(String collection,
                                                                    String field) {
        Map<String, Object> params = new HashMap<>();
        // The collection goes under slot 30, while the FIND_MISSING prompt reads slot 47, and
        // buildPrompt never reads the field stored under slot 20.
        params.put(STRINGS[30], collection);
        params.put(STRINGS[20], field);
        return createTaskRequest(TaskType.FIND_MISSING, params);
    }

    /**
     * Supported task types for metadata operations.
     */
    public enum TaskType {
        /**
         * A constant added to this enum has no case of its own in buildPrompt, so it gets only the
         * default text in either switch.
         */
        ANALYZE_DOCUMENT,
        FIND_MISSING,
        COMPARE,
        COVERAGE,
        REVIEW
    }
}
