/*
 * Assembles configuration and prompt requests for a clickstream-analysis agent from a table of
 * strings that the static initializer rebuilds once at class load. Every method reads its names,
 * tool ids, map keys and text fragments from that table by fixed index, so the table must be
 * filled before any of them runs, and class initialization guarantees this. createConfig combines
 * table entries with fixed tuning values and the provider and model from SearchAIManager. The
 * request builders put parameters in a map, buildAnalysisText turns a type plus those parameters
 * into text, and createAnalysisRequest wraps that text as the single entry of a new map.
 */
package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clickstream Analyzer Agent - builds the agent configuration and the analysis
 * requests for clickstream data.
 */
public class ClickstreamAnalyzerAgent {

    /**
     * Assigned only at the end of the static initializer, from slot 77 of the rebuilt table.
     */
    public static final String AGENT_NAME;

    static {
        // Holds the 83 strings produced across both data blocks, in the order they are rebuilt;
        // the fixed indexes used everywhere else depend on that order.
        String[] decoded = new String[83];
        int decodedIdx = 0;
        String data = "";
        // Length of the first segment only; each later segment's length is read from the character
        // just before it.
        char fieldSize = 9;
        // Starts at -1 so the pre-increment in substring yields 0; with a length of 9, the first
        // segment spans positions 0 to 8, position 9 holds the next length, and the next segment
        // starts at 10.
        int offset = -1;
        segmentLoop:
        while (true) {
            // Mask for the first block; the second block uses 115, set at the bottom of the inner
            // loop.
            int currentMask = 95;
            String segment = data.substring(++offset, offset + fieldSize);
            // A value of -1 routes segments to the default branch, which handles the first block;
            // 0 selects the case for the second block.
            int algorithm = -1;
            while (true) {
                int segmentCopy = algorithm;
                char[] charArray = segment.toCharArray();
                int charCount = charArray.length;
                int keyCopy = currentMask;
                for (int ci = 0; charCount > ci; ci++) {
                    // Each character is XORed with the block mask combined with a key that cycles
                    // every 7 positions, so positions 0 and 7 both use 45 and position 8 uses 92.
                    charArray[ci] = (char) (charArray[ci] ^ (keyCopy ^ (ci % 7 == 0 ? 45 : (ci % 7 == 1 ? 92 : (ci % 7 == 2 ? 47 : (ci % 7 == 3 ? 96 : (ci % 7 == 4 ? 30 : (ci % 7 == 5 ? 18 : 94))))))));
                }
                // Interning makes each rebuilt string the shared canonical instance.
                segment = new String(charArray).intern();
                switch (segmentCopy) {
                    case 0:
                        decoded[decodedIdx++] = segment;
                        offset += fieldSize;
                        // End of the second block: the table is published and the outer loop
                        // exits, which also ends the initializer.
                        if (offset >= data.length()) {
                            lookupStrings = decoded;
                            agentKey = decoded[38];
                            AGENT_NAME = decoded[77];
                            break segmentLoop;
                        }
                        fieldSize = data.charAt(offset);
                        break;
                    default:
                        decoded[decodedIdx++] = segment;
                        offset += fieldSize;
                        // More segments remain in the first block, so the outer loop restarts,
                        // which resets the mask to 95 and keeps algorithm at -1.
                        if (offset < data.length()) {
                            fieldSize = data.charAt(offset);
                            continue segmentLoop;
                        }
                        // First block done: continue with the second block and mask
                        data = "";
                        // Resetting offset to -1 and giving a first length of 23 makes the second
                        // block parse like the first, with its own leading segment length.
                        fieldSize = 23;
                        offset = -1;
                        break;
                }
                // Reached after switching blocks or after each second-block segment; decoded
                // entries keep filling the same array after the first block's entries.
                currentMask = 115;
                segment = data.substring(++offset, offset + fieldSize);
                algorithm = 0;
            }
        }
    }


    /**
     * Analysis types supported by the agent.
     */
    public enum AnalysisType {
        CTR_ANALYSIS,
        PERFORMANCE_REPORT,
        TREND_ANALYSIS,
        USER_BEHAVIOR,
        DEVICE_ANALYTICS,
        QUERY_JOURNEY,
        CONTENT_PERFORMANCE,
        FACET_USAGE,
        /**
         * Has no case of its own in buildAnalysisText, so it gets the default text.
         */
        ZERO_RESULT_ANALYSIS
    }

    /**
     * Creates the default configuration for the Clickstream Analyzer Agent.
     */
    public static AgentConfig createConfig() {
        // Provider and model are read from SearchAIManager on every call; the other settings are
        // fixed: temperature 0.2, up to 4096 tokens, 30 iterations, a 120000 ms (two-minute)
        // timeout and 10 RAG results with knowledge-graph facts off.
        return AgentConfig.builder()
                .name(lookupStrings[46])
                .description(lookupStrings[48])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider(lookupStrings[67])
                .systemInstruction(lookupStrings[14])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(false)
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
     * Default tools for clickstream analysis.
     */
    private static List<String> defaultTools() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove tools from it.
        return Arrays.asList(
                lookupStrings[65],
                lookupStrings[12],
                lookupStrings[26],
                lookupStrings[28]
        );
    }

    /**
     * Creates an analysis request for the agent.
     */
    public static Map<String, Object> createAnalysisRequest(AnalysisType type, Map<String, Object> params) {
        // The request holds one entry, keyed by table slot 66, whose value is the text from
        // buildAnalysisText.
        Map<String, Object> request = new HashMap<>();
        request.put(lookupStrings[66], buildAnalysisText(type, params));
        return request;
    }

    /**
     * Builds the analysis text based on type and parameters.
     */
    private static String buildAnalysisText(AnalysisType type, Map<String, Object> params) {
        StringBuilder text = new StringBuilder();

        // A null params map is allowed and treated as empty; present values must be a String and
        // an Integer, or the casts throw ClassCastException.
        String collection = params == null ? null : (String) params.get(lookupStrings[32]);
        Integer requestedDays = params == null ? null : (Integer) params.get(lookupStrings[61]);
        // Defaults to 30 when no day count is given, so a null params map yields 30 days; only the
        // CTR and device texts use it.
        int days = requestedDays != null ? requestedDays : 30;

        // A null type throws NullPointerException here.
        switch (type) {
            case CTR_ANALYSIS:
                text.append(lookupStrings[18]);
                // The collection clause is added only when a collection name was given; otherwise
                // the text goes straight to the time range.
                if (collection != null) text.append(lookupStrings[9]).append(collection).append("");
                text.append(lookupStrings[30]).append(days).append(lookupStrings[15]);
                text.append(lookupStrings[0]);
                text.append(lookupStrings[74]);
                text.append(lookupStrings[72]);
                text.append(lookupStrings[22]);
                text.append(lookupStrings[42]);
                text.append(lookupStrings[35]);
                break;

            case PERFORMANCE_REPORT:
                text.append(lookupStrings[43]);
                if (collection != null) text.append(lookupStrings[33]).append(collection).append("");
                text.append(lookupStrings[54]);
                text.append(lookupStrings[36]);
                text.append(lookupStrings[64]);
                text.append(lookupStrings[19]);
                text.append(lookupStrings[59]);
                text.append(lookupStrings[17]);
                text.append(lookupStrings[6]);
                break;

            case TREND_ANALYSIS:
                text.append(lookupStrings[49]);
                if (collection != null) text.append(lookupStrings[20]).append(collection).append("");
                text.append(lookupStrings[63]);
                text.append(lookupStrings[47]);
                text.append(lookupStrings[69]);
                text.append(lookupStrings[13]);
                text.append(lookupStrings[52]);
                text.append(lookupStrings[45]);
                text.append(lookupStrings[75]);
                break;

            case USER_BEHAVIOR:
                text.append(lookupStrings[82]);
                if (collection != null) text.append(lookupStrings[53]).append(collection).append("");
                text.append(lookupStrings[63]);
                text.append(lookupStrings[71]);
                text.append(lookupStrings[4]);
                text.append(lookupStrings[11]);
                text.append(lookupStrings[5]);
                text.append(lookupStrings[70]);
                text.append(lookupStrings[76]);
                break;

            case QUERY_JOURNEY:
                // This case reads the query instead of the collection; with no entry,
                // StringBuilder appends the text null.
                String query = params == null ? null : (String) params.get(lookupStrings[66]);
                text.append(lookupStrings[34]).append(query).append(lookupStrings[55]);
                text.append(lookupStrings[50]);
                text.append(lookupStrings[29]);
                text.append(lookupStrings[8]);
                text.append(lookupStrings[1]);
                text.append(lookupStrings[25]);
                text.append(lookupStrings[10]);
                break;

            case CONTENT_PERFORMANCE:
                text.append(lookupStrings[73]);
                if (collection != null) text.append(lookupStrings[21]).append(collection).append("");
                text.append(lookupStrings[63]);
                text.append(lookupStrings[44]);
                text.append(lookupStrings[41]);
                text.append(lookupStrings[37]);
                text.append(lookupStrings[81]);
                text.append(lookupStrings[58]);
                text.append(lookupStrings[60]);
                break;

            case FACET_USAGE:
                text.append(lookupStrings[51]);
                if (collection != null) text.append(lookupStrings[21]).append(collection).append("");
                text.append(lookupStrings[63]);
                text.append(lookupStrings[71]);
                text.append(lookupStrings[62]);
                text.append(lookupStrings[80]);
                text.append(lookupStrings[2]);
                text.append(lookupStrings[16]);
                text.append(lookupStrings[56]);
                break;

            case DEVICE_ANALYTICS:
                // Unlike the other cases, this text puts the day count in its opening part, before
                // the optional collection clause.
                text.append(lookupStrings[23]).append(days).append(lookupStrings[39]);
                if (collection != null) text.append(lookupStrings[21]).append(collection).append("");
                text.append(lookupStrings[63]);
                text.append(lookupStrings[31]);
                text.append(lookupStrings[40]);
                text.append(lookupStrings[24]);
                text.append(lookupStrings[57]);
                text.append(lookupStrings[79]);
                text.append(lookupStrings[27]);
                break;

            // Reached by ZERO_RESULT_ANALYSIS, the only enum constant without its own case.
            default:
                text.append(lookupStrings[3]);
                break;
        }

        return text.toString();
    }

    /**
     * Creates a request for CTR analysis.
     */
    public static Map<String, Object> createCTRAnalysisRequest(String collection, int days) {
        // A fresh parameter map carries the caller's values through createAnalysisRequest to
        // buildAnalysisText.
        Map<String, Object> params = new HashMap<>();
        params.put(lookupStrings[32], collection);
        params.put(lookupStrings[78], days);
        return createAnalysisRequest(AnalysisType.CTR_ANALYSIS, params);
    }

    /**
     * Creates a request for performance report.
     */
    public static Map<String, Object> createPerformanceReportRequest(String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(lookupStrings[32], collection);
        return createAnalysisRequest(AnalysisType.PERFORMANCE_REPORT, params);
    }

    /**
     * Creates a request for query journey analysis.
     */
    public static Map<String, Object> createQueryJourneyRequest(String queryTerm) {
        // The query term goes into its own fresh map, keyed by table slot 7.
        Map<String, Object> params = new HashMap<>();
        params.put(lookupStrings[7], queryTerm);
        return createAnalysisRequest(AnalysisType.QUERY_JOURNEY, params);
    }

    /**
     * Creates a request for zero-result analysis.
     */
    public static Map<String, Object> createZeroResultRequest(String collection) {
        // The collection goes under table slot 68 before the map is passed on with
        // ZERO_RESULT_ANALYSIS.
        Map<String, Object> params = new HashMap<>();
        params.put(lookupStrings[68], collection);
        return createAnalysisRequest(AnalysisType.ZERO_RESULT_ANALYSIS, params);
    }

    /**
     * Set from slot 38 of the rebuilt table.
     */
    private static final String agentKey;
    /**
     * Filled once by the static initializer and read by index in every method; its 83 entries come
     * from both blocks.
     */
    private static final String[] lookupStrings;
}
