/*
 * Builds the configuration and task requests for an inventory forecasting workflow agent from a
 * table of text fragments set up once when the class loads. A static initializer fills the shared
 * TEXT array, and every other method reads names, tool identifiers, map keys and instruction
 * fragments from it by index, so class loading must finish it before any of them run. createConfig
 * assembles an AgentConfig with fixed limits, the six tools from defaultTools, and the provider
 * and model looked up from SearchAIManager. createTaskRequest turns a TaskType and optional
 * parameter map into a one-entry map whose value is instruction text stitched together by
 * buildInstructions, and createDemandForecastRequest fills the parameters for DEMAND_FORECAST
 * before calling it.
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

public class InventoryForecasterAgent {

    public static final String AGENT_NAME;
    private static final String RESERVED_TEXT;
    /**
     * Holds 53 entries filled once by the static block; every lookup elsewhere uses a fixed index,
     * so reordering or resizing the table changes what each call site gets.
     */
    private static final String[] TEXT;

    // Decodes the packed string table: two packed parts, each split into length-prefixed chunks
    // that are XOR-masked with a per-part key and a 7-step pattern.
    static {
        String[] decoded = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '@';
        int index = -1;
        int key = 18;
        boolean secondPart = false;
        while (true) {
            index++;
            // Index starts at -1 and is incremented before each read, so it steps over the
            // one-character length prefix; the first chunk of each part has no prefix and uses the
            // preset chunkLength instead.
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 57;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 101;
                        break;
                }
                // The effective mask is the key XOR the pattern entry, e.g. at pos 0 of the first
                // part 18 ^ 44 = 62, so the two parts, with keys 18 and 1, mask the same position
                // differently.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Advancing past the chunk lands on the next length character; while that is still
            // inside the current part, its char value becomes the next chunk's length.
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            // When the first part is used up, decoding switches once to the second part with its
            // own key and a first chunk length of 10; reaching the end of that part ends the loop.
            secondPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\n';
            index = -1;
            key = 1;
        }
        TEXT = decoded;
        RESERVED_TEXT = decoded[34];
        AGENT_NAME = decoded[32];
    }

    /**
     * Create the agent configuration.
     */
    public static AgentConfig createConfig() {
        // Provider and model are fetched from SearchAIManager on every call, so each new config
        // reflects the current settings; timeoutMs 120000 is two minutes.
        return AgentConfig.builder()
            .name(TEXT[14])
            .description(TEXT[11])
            .type(AgentType.WORKFLOW)
            .taskProvider(TEXT[39])
            .systemInstruction(TEXT[16])
            .tools(defaultTools())
            .executionMode(ExecutionMode.AUTO)
            .ragResultLimit(10)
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

    private static List<String> defaultTools() {
        // Arrays.asList gives a fixed-size list, so a caller that tries to add or remove tools
        // gets UnsupportedOperationException.
        return Arrays.asList(
            TEXT[22],
            TEXT[12],
            TEXT[33],
            TEXT[24],
            TEXT[45],
            TEXT[40]
            );
    }

    /**
     * Task types for inventory forecasting.
     */
    public enum TaskType {
        DEMAND_FORECAST,
        REORDER_ANALYSIS,
        SEASONAL_PATTERN,
        WEEKLY_PROJECTION,
        MONTHLY_PROJECTION,
        STOCKOUT_RISK,
        OPTIMIZATION
    }

    /**
     * Create task request.
     */
    public static Map<String, Object> createTaskRequest(TaskType type, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        // The request carries only the instruction text, under the single key TEXT[19].
        request.put(TEXT[19], buildInstructions(type, params));
        return request;
    }

    /**
     * Build task instructions.
     */
    private static String buildInstructions(TaskType type, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();

        // A null type makes the switch below throw NullPointerException; params may be null, which
        // leaves collection null so no collection clause is added.
        String collection = params != null ? (String) params.get(TEXT[2]) : null;
        // Null params or a missing key give 30 days; a present value must be an Integer, since a
        // null value fails unboxing and any other type fails the cast.
        int forecastDays = params != null ? (int) params.getOrDefault(TEXT[15], 30) : 30;

        // Build instructions based on task type
        switch (type) {
            case DEMAND_FORECAST:
                // The day count sits between two fragments, e.g. forecastDays 14 yields TEXT[50] +
                // "14" + TEXT[21].
                sb.append(TEXT[50]).append(forecastDays).append(TEXT[21]);
                if (collection != null) {
                    sb.append(TEXT[18]).append(collection).append("");
                }
                sb.append(TEXT[48]);
                sb.append(TEXT[38]);
                sb.append(TEXT[4]);
                sb.append(TEXT[23]);
                sb.append(TEXT[41]);
                sb.append(TEXT[43]);
                sb.append(TEXT[36]);
                return sb.toString();
            case REORDER_ANALYSIS: {
                // Same default rule as forecastDays, with 10 as the item limit.
                int itemLimit = params != null ? (int) params.getOrDefault(TEXT[49], 10) : 10;
                sb.append(TEXT[28]).append(itemLimit).append(TEXT[44]);
                if (collection != null) {
                    sb.append(TEXT[5]).append(collection).append("");
                }
                sb.append(TEXT[52]);
                sb.append(TEXT[8]);
                sb.append(TEXT[20]);
                sb.append(TEXT[29]);
                sb.append(TEXT[31]);
                sb.append(TEXT[37]);
                sb.append(TEXT[13]);
                return sb.toString();
            }
            case SEASONAL_PATTERN:
                sb.append(TEXT[46]);
                sb.append(TEXT[6]);
                sb.append(TEXT[26]);
                sb.append(TEXT[35]);
                sb.append(TEXT[47]);
                sb.append(TEXT[17]);
                sb.append(TEXT[25]);
                return sb.toString();
            case WEEKLY_PROJECTION:
                sb.append(TEXT[0]);
                sb.append(TEXT[51]);
                sb.append(TEXT[27]);
                sb.append(TEXT[7]);
                sb.append(TEXT[30]);
                sb.append(TEXT[10]);
                sb.append(TEXT[1]);
                return sb.toString();
            // MONTHLY_PROJECTION, STOCKOUT_RISK and OPTIMIZATION all land here and get the same
            // single fragment.
            default:
                sb.append(TEXT[3]);
                return sb.toString();
        }
    }

    /**
     * Create demand forecast request.
     */
    public static Map<String, Object> createDemandForecastRequest(String collection, int forecastDays) {
        Map<String, Object> params = new HashMap<>();
        // buildInstructions reads the collection and day count under TEXT[2] and TEXT[15], so
        // these two entries reach the instructions only where those keys equal TEXT[9] and
        // TEXT[42].
        params.put(TEXT[9], collection);
        params.put(TEXT[42], forecastDays);
        return createTaskRequest(TaskType.DEMAND_FORECAST, params);
    }
}
