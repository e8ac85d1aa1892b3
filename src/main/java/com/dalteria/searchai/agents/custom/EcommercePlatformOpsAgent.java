/*
 * Builds an AgentConfig for a workflow agent and produces request maps whose single entry is a
 * prompt assembled from fixed text fragments. All text, including config names, tool names, map
 * keys and prompt pieces, comes from the STRINGS table, which the static initializer fills when
 * the class loads, before any method can run. The public request builders put optional values in a
 * parameter map and hand it to createTaskRequest. createTaskRequest calls buildPrompt, which
 * chooses fragments by the TaskType ordinal and splices in the supplied values.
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

public class EcommercePlatformOpsAgent {

    /**
     * Set once from slot 83 of the decoded table; it is the only value of the table exposed
     * publicly.
     */
    public static final String AGENT_NAME;
    private static final String AGENT_LABEL;
    /**
     * Holds every decoded entry, with 95 slots, indexed directly by the methods below.
     */
    private static final String[] STRINGS;

    // The string table is decoded once when the class is loaded.
    static {
        String[] table = new String[95];
        // The returned count becomes the start slot of the second call, so the two segments fill
        // consecutive slots of one table, each segment with its own key.
        int count = decodeSegment("", '\u001c', 24, table, 0);
        decodeSegment("", '\u0019', 69, table, count);
        STRINGS = table;
        AGENT_NAME = table[83];
        AGENT_LABEL = table[25];
    }

    // Each chunk is preceded by a char holding its length, except the first, whose length is given.
    private static int decodeSegment(String data, int firstLength, int key, String[] table, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            table[count++] = decodeChunk(chunk, key);
            // The loop ends only when pos reaches or passes the data length, so a length char that
            // claims more chars than remain makes substring throw.
            if ((pos += chunkLength) >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    /**
     * XORs each char with key ^ mask, where mask repeats with period 7 by position. For key 24 at
     * positions 0 and 7 that is 24 ^ 20 = 12. XOR is its own inverse, so the same key and position
     * restore the input. Interning makes equal entries share one instance.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 53;
                    break;
                case 4:
                    mask = 85;
                    break;
                case 5:
                    mask = 69;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Every call builds a new config. Provider and model are read from SearchAIManager at call
     * time, so they follow its current settings. The timeout of 300000 ms is five minutes.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
            .name(STRINGS[53])
            .description(STRINGS[69])
            .type(AgentType.WORKFLOW)
            .taskProvider(STRINGS[66])
            .systemInstruction(STRINGS[79])
            .tools(defaultTools())
            .executionMode(ExecutionMode.AUTO)
            .ragResultLimit(10)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.2)
            .maxTokens(4096)
            .maxIterations(30)
            .timeoutMs(300000L)
            .enabled(true)
            .build();
    }

    private static List<String> defaultTools() {
        // Arrays.asList gives a fixed-size list, so callers of the config cannot add or remove
        // tools through it.
        return Arrays.asList(STRINGS[47], STRINGS[43], STRINGS[58],
                             STRINGS[17], STRINGS[0], STRINGS[1],
                             STRINGS[92], STRINGS[22], STRINGS[45]);
    }

    /**
     * The returned HashMap is new and mutable and holds only the prompt entry.
     */
    public static Map<String, Object> createTaskRequest(TaskType taskType, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put(STRINGS[19], buildPrompt(taskType, params));
        return request;
    }

    /**
     * A null params map is treated as having no values. A null taskType throws on ordinal().
     * Values read from params are cast, so a non-String under a String key throws
     * ClassCastException.
     */
    private static String buildPrompt(TaskType taskType, Map<String, Object> params) {
        StringBuilder p = new StringBuilder();
        String platform = params == null ? null : (String) params.get(STRINGS[63]);
        String collection = params == null ? null : (String) params.get(STRINGS[21]);

        // The cases match TaskType by position, so reordering or inserting constants silently
        // pairs types with other prompts.
        switch (taskType.ordinal()) {
            case 0 -> {
                p.append(STRINGS[80]);
                if (platform != null) p.append(STRINGS[9]).append(platform);
                if (collection != null) p.append(STRINGS[84]).append(collection).append("");
                p.append(STRINGS[54]);
                p.append(STRINGS[36]);
                p.append(STRINGS[33]);
                p.append(STRINGS[12]);
                p.append(STRINGS[68]);
                p.append(STRINGS[59]);
                p.append(STRINGS[26]);
            }
            case 1 -> {
                // The fallback applies only when params is null. If params exists but lacks the
                // key, detail is null and StringBuilder appends the text "null".
                String detail = params == null ? STRINGS[14] : (String) params.get(STRINGS[34]);
                p.append(STRINGS[8]);
                if (platform != null) p.append(STRINGS[86]).append(platform);
                p.append(STRINGS[39]).append(detail).append(STRINGS[75]);
                p.append(STRINGS[29]);
                p.append(STRINGS[82]);
                p.append(STRINGS[64]);
                p.append(STRINGS[31]);
                p.append(STRINGS[4]);
                p.append(STRINGS[20]);
            }
            case 2 -> {
                p.append(STRINGS[87]);
                if (platform != null) p.append(STRINGS[5]).append(platform);
                p.append(STRINGS[75]);
                p.append(STRINGS[27]);
                p.append(STRINGS[62]);
                p.append(STRINGS[30]);
                p.append(STRINGS[40]);
                p.append(STRINGS[2]);
                p.append(STRINGS[56]);
            }
            case 3 -> {
                // The threshold defaults to 10 when params is null or the key is absent. A present
                // value must be an Integer.
                int threshold = params == null ? 10 : (Integer) params.getOrDefault(STRINGS[35], 10);
                p.append(STRINGS[6]).append(threshold).append(STRINGS[16]);
                if (platform != null) p.append(STRINGS[42]).append(platform);
                p.append(STRINGS[75]);
                p.append(STRINGS[13]);
                p.append(STRINGS[38]);
                p.append(STRINGS[77]);
                p.append(STRINGS[37]);
                p.append(STRINGS[71]);
                p.append(STRINGS[48]);
            }
            case 4 -> {
                String target = params == null ? null : (String) params.get(STRINGS[7]);
                // Without a target, a different opening fragment replaces the one that names the
                // target.
                if (target == null) {
                    p.append(STRINGS[93]);
                } else {
                    p.append(STRINGS[23]).append(target);
                }
                if (platform != null) p.append(STRINGS[90]).append(platform);
                p.append(STRINGS[75]);
                p.append(STRINGS[65]);
                p.append(STRINGS[76]);
                p.append(STRINGS[24]);
                p.append(STRINGS[89]);
                p.append(STRINGS[51]);
                p.append(STRINGS[60]);
            }
            case 5 -> {
                p.append(STRINGS[49]);
                // The PLATFORM_HEALTH request from createHealthCheckRequest with a null platform
                // omits the key, so it reaches the else branch here.
                if (platform != null) {
                    p.append(STRINGS[78]).append(platform);
                } else {
                    p.append(STRINGS[41]);
                }
                p.append(STRINGS[75]);
                p.append(STRINGS[57]);
                p.append(STRINGS[55]);
                p.append(STRINGS[15]);
                p.append(STRINGS[28]);
                p.append(STRINGS[72]);
                p.append(STRINGS[50]);
            }
            case 6 -> {
                // This case reads nothing from params, so its prompt is the same for every call.
                p.append(STRINGS[70]);
                p.append(STRINGS[29]);
                p.append(STRINGS[81]);
                p.append(STRINGS[32]);
                p.append(STRINGS[61]);
                p.append(STRINGS[52]);
                p.append(STRINGS[46]);
            }
            case 7 -> {
                p.append(STRINGS[3]);
                if (collection != null) p.append(STRINGS[91]).append(collection).append("");
                p.append(STRINGS[75]);
                p.append(STRINGS[44]);
                p.append(STRINGS[85]);
                p.append(STRINGS[18]);
                p.append(STRINGS[67]);
                p.append(STRINGS[94]);
                p.append(STRINGS[88]);
            }
            // Reached only by an ordinal above 7, such as a constant added after CATALOG_AUDIT
            // without a matching case.
            default -> p.append(STRINGS[11]);
        }

        return p.toString();
    }

    /**
     * The platform must be non-null, because its display name is read unconditionally. A null
     * collection is stored as a null value.
     */
    public static Map<String, Object> createFullSyncRequest(Platform platform, String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[73], platform.getDisplayName());
        params.put(STRINGS[10], collection);
        return createTaskRequest(TaskType.FULL_SYNC, params);
    }

    /**
     * This is the only builder that accepts a null platform; in that case it simply leaves the key
     * out.
     */
    public static Map<String, Object> createHealthCheckRequest(Platform platform) {
        Map<String, Object> params = new HashMap<>();
        if (platform != null) params.put(STRINGS[63], platform.getDisplayName());
        return createTaskRequest(TaskType.PLATFORM_HEALTH, params);
    }

    /**
     * The threshold is autoboxed into the map. A null platform throws before any request is built.
     */
    public static Map<String, Object> createLowStockAlertRequest(Platform platform, int threshold) {
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[63], platform.getDisplayName());
        params.put(STRINGS[74], threshold);
        return createTaskRequest(TaskType.LOW_STOCK_ALERT, params);
    }

    /**
     * The collection is stored under the same key that buildPrompt reads. With CATALOG_AUDIT at
     * ordinal 7, a non-null collection is spliced in by case 7, and a null one makes that case
     * skip it.
     */
    public static Map<String, Object> createCatalogAuditRequest(String collection) {
        Map<String, Object> params = new HashMap<>();
        params.put(STRINGS[21], collection);
        return createTaskRequest(TaskType.CATALOG_AUDIT, params);
    }

    /**
     * Kinds of tasks of this agent, in the order of the cases of buildPrompt (which switches on the ordinals).
     */
    public enum TaskType {
        /**
         * The ordinals run from FULL_SYNC = 0 to CATALOG_AUDIT = 7.
         */
        FULL_SYNC, INCREMENTAL_SYNC, ORDER_SYNC, LOW_STOCK_ALERT, PRICE_UPDATE, PLATFORM_HEALTH, SYNC_REPORT,
        CATALOG_AUDIT
    }

    /** E-commerce platforms the agent works with. */
    public enum Platform {
        SHOPIFY("Shopify"), MAGENTO("Magento"), BIGCOMMERCE("BigCommerce"), WOOCOMMERCE("WooCommerce"),
        SALESFORCE_COMMERCE("Salesforce Commerce Cloud");

        /**
         * The request builders store this display text, not the constant name, in the parameter
         * map.
         */
        private final String displayName;

        Platform(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
