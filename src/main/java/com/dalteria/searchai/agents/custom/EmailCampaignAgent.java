/*
 * Builds the configuration and task requests for a workflow agent that runs email campaigns,
 * drawing its names, instructions, tool names and prompt fragments from a string table decoded
 * once when the class loads. The static initializer fills that table, and createConfig,
 * defaultTools, createTaskRequest and buildPrompt only index into it, so they rely on class
 * initialization having run first. createTaskRequest wraps the prompt from buildPrompt in a
 * one-entry map. createCartAbandonmentRequest is a shortcut that builds the parameter map for a
 * single customer and passes it through createTaskRequest.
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
 * Email campaign agent.
 */
public class EmailCampaignAgent {

    /** Agent name constant */
    public static final String AGENT_NAME;

    private static final String LABEL;

    /** Decoded string table */
    private static final String[] STRINGS;

    static {
        // Holds up to 54 decoded entries, with count as the next free slot, so the encoded data
        // must yield no more chunks than that or the store throws ArrayIndexOutOfBoundsException.
        String[] table = new String[54];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 18;
        int key = 13;
        // Starts at -1 because each pass increments it before reading. With the first chunk length
        // of 18, the chunk covers indexes 0 to 17, index 18 holds the next length, and the
        // following pass starts reading at 19.
        int position = -1;
        boolean lastPart = false;
        // Each chunk is XOR-decoded; the char after a chunk holds the next chunk's length
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask depends on the character's index within the chunk and repeats every
                // seven characters. It is XORed with the current pass's key, so one mask table
                // serves both passes.
                switch (j % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes each decoded entry share the JVM's canonical instance for equal
            // text.
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The character right after the chunk is taken by its numeric value as the next
                // chunk's length.
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first block is used up, the loop switches to a second block with its own
            // starting chunk length and key. lastPart makes the next time the data runs out end
            // the loop.
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 14;
            key = 85;
            position = -1;
            lastPart = true;
        }
        STRINGS = table;
        // These reads assume the loop filled indexes 9 and 36; an unfilled slot would leave the
        // constant null.
        AGENT_NAME = table[36];
        LABEL = table[9];
    }

    /**
     * Campaign types.
     */
    public enum CampaignType {
        PRODUCT_RECOMMENDATIONS,
        WELCOME,
        FOLLOW_UP,
        RE_ENGAGEMENT,
        CART_ABANDONMENT
    }

    /**
     * Creates the agent configuration.
     *
     * @return agent configuration
     */
    public static AgentConfig createConfig() {
        // Provider and model are read from SearchAIManager on each call. Retrieval is limited to
        // 10 results with knowledge-graph facts included, and a run stops after 30 iterations or
        // 120000 ms, which is 2 minutes.
        return AgentConfig.builder()
                .name(STRINGS[52])
                .description(STRINGS[28])
                .type(AgentType.WORKFLOW)
                .taskProvider(STRINGS[17])
                .systemInstruction(STRINGS[53])
                .tools(defaultTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.7)
                .maxTokens(4096)
                .maxIterations(30)
                .timeoutMs(120000L)
                .enabled(true)
                .build();
    }

    /**
     * Returns default tools required for email campaigns.
     *
     * @return list of tool names
     */
    private static List<String> defaultTools() {
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove tools.
        return Arrays.asList(
                STRINGS[3],
                STRINGS[43],
                STRINGS[26],
                STRINGS[46],
                STRINGS[42],
                STRINGS[49],
                STRINGS[0]
        );
    }

    /**
     * Creates a task request for email campaign.
     *
     * @param campaignType type of campaign
     * @param params campaign parameters
     * @return task request map
     */
    public static Map<String, Object> createTaskRequest(CampaignType campaignType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put(STRINGS[41], buildPrompt(campaignType, params));
        return request;
    }

    private static String buildPrompt(CampaignType campaignType, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();

        // A null params map falls back to a default customer value and no segment. A map that
        // lacks the key yields null, and a non-String value makes the cast throw
        // ClassCastException.
        String customerId = params != null ?
                (String) params.get(STRINGS[45]) : STRINGS[12];
        String segment = params != null ? (String) params.get(STRINGS[27]) : null;

        // Prompt sections are chosen by the campaign type's ordinal
        switch (campaignType.ordinal()) {
            case 0:
                sb.append(STRINGS[48]);
                sb.append(STRINGS[16]);
                sb.append(STRINGS[37]);
                sb.append(STRINGS[18]);
                sb.append(STRINGS[51]);
                sb.append(STRINGS[38]);
                break;

            case 1:
                sb.append(STRINGS[34]);
                // The segment line is added only when a segment was given, and it ends with a
                // newline.
                if (segment != null) sb.append(STRINGS[39]).append(segment).append("\n");
                sb.append(STRINGS[6]);
                sb.append(STRINGS[21]);
                sb.append(STRINGS[32]);
                sb.append(STRINGS[13]);
                sb.append(STRINGS[5]);
                break;

            case 2:
                sb.append(STRINGS[44]);
                sb.append(STRINGS[15]);
                sb.append(STRINGS[20]);
                sb.append(STRINGS[31]);
                sb.append(STRINGS[14]);
                sb.append(STRINGS[23]);
                break;

            case 3:
                sb.append(STRINGS[19]);
                // Unlike the welcome case, the segment is appended without a trailing newline.
                if (segment != null) sb.append(STRINGS[25]).append(segment);
                sb.append(STRINGS[10]);
                sb.append(STRINGS[35]);
                sb.append(STRINGS[30]);
                sb.append(STRINGS[29]);
                sb.append(STRINGS[11]);
                sb.append(STRINGS[2]);
                break;

            case 5: {
                // The detail gets a default only when params is null, and it is placed between two
                // fixed fragments.
                String detail = params != null ? (String) params.get(STRINGS[1]) : STRINGS[33];
                sb.append(STRINGS[7]).append(detail).append(STRINGS[8]);
                sb.append(STRINGS[35]);
                sb.append(STRINGS[24]);
                sb.append(STRINGS[47]);
                sb.append(STRINGS[4]);
                sb.append(STRINGS[50]);
                break;
            }

            default:
                // Any ordinal without its own case gets this single fragment.
                sb.append(STRINGS[40]);
        }

        return sb.toString();
    }

    /**
     * Convenience method to create cart abandonment campaign request.
     *
     * @param customerId customer ID
     * @return task request map
     */
    public static Map<String, Object> createCartAbandonmentRequest(String customerId) {
        Map<String, Object> params = new HashMap<>();
        // Builds a fresh parameter map holding only the customer id and hands it to
        // createTaskRequest with the CART_ABANDONMENT type.
        params.put(STRINGS[22], customerId);
        return createTaskRequest(CampaignType.CART_ABANDONMENT, params);
    }

}
