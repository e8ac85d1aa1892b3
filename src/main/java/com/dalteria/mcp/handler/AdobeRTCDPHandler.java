/*
 * Exposes customer-profile personalization as one registered tool. The constructor builds the
 * input schema and registers it. execute then checks the tool name, reads the required operation
 * and collection arguments, and routes to one of three response builders. The signals and search
 * paths both collect optional context fields into a map and ask the profile provider singleton for
 * boost fields; search then passes those fields to the query executor singleton, while status
 * reads only the config store. All property names, tool names and error texts come from a static
 * string table, which the class initializer fills before any instance runs.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPConfigStore;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPProfileProvider;
import com.dalteria.ecommerce.customer.cdp.PersonalizationSignals;
import com.dalteria.ecommerce.query.EnhancedQueryExecutor;
import com.dalteria.ecommerce.query.EnhancedSearchResult;
import com.dalteria.ecommerce.query.SmartSearchParams;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool handler for Adobe Real-Time Customer Data Platform (RTCDP) personalization.
 *
 * <p>Backed by {@link AdobeRTCDPProfileProvider} for profile lookup and
 * {@link EnhancedQueryExecutor#search} for boosted query execution.
 */
public class AdobeRTCDPHandler extends BaseToolHandler {
    /**
     * Indexed lookup table shared by all instances; code throughout refers to its slots by
     * position, so changing the order of the decoded segments would shift every name and message.
     */
    private static final String[] strings;

    static {
        // Sized for 48 entries; the second decodeSegments call starts at the index the first call
        // returns, so together they fill consecutive slots.
        String[] decoded = new String[48];
        int idx = 0;
        idx = decodeSegments(decoded, idx, "", 22, 68);
        decodeSegments(decoded, idx, "", 6, 92);
        strings = decoded;
    }

    /**
     * Decodes a packed run of strings: the first segment has the given length,
     * each later segment's length is stored in the character that precedes it.
     */
    private static int decodeSegments(String[] out, int idx, String packed, int segmentLength, int key) {
        // pos starts at -1 because the loop increments it first; after each segment the cursor
        // sits on the length character of the next segment, and the next increment skips that
        // character.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Each character is XORed with key XOR a mask chosen by its position modulo 7, so
                // the mask cycle restarts every seven characters within a segment.
                switch (i % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interning lets table entries share storage with equal string literals; the returned
            // idx tells the caller where the next run should begin.
            out[idx++] = new String(chars).intern();
            pos += segmentLength;
            // Decoding stops once the cursor reaches or passes the end of the packed text.
            if (pos >= packed.length()) {
                return idx;
            }
            // The character's numeric value is the length of the following segment.
            segmentLength = packed.charAt(pos);
        }
    }

    public AdobeRTCDPHandler() {
        super(strings[2]);
        // The schema is built in the constructor, so the tool is registered as soon as the handler
        // exists.
        buildSchema();
    }

    private void buildSchema() {
        // createSchema receives two property names; the properties added below define the tool's
        // inputs, which are strings plus one number and one integer.
        ObjectNode schema = McpTool.createSchema(new String[] { strings[21],
                strings[17] });
        McpTool.addStringProperty(schema,
                strings[34],
                strings[11]);
        McpTool.addStringProperty(schema,
                strings[10],
                strings[44]);
        McpTool.addStringProperty(schema,
                strings[40],
                strings[18]);
        McpTool.addStringProperty(schema,
                strings[35],
                strings[26]);
        McpTool.addStringProperty(schema,
                strings[7],
                strings[30]);
        McpTool.addStringProperty(schema,
                strings[39],
                strings[31]);
        McpTool.addStringProperty(schema,
                strings[43],
                strings[8]);
        McpTool.addNumberProperty(schema,
                strings[46],
                strings[3]);
        McpTool.addIntegerProperty(schema,
                strings[6],
                strings[9]);
        registerTool(strings[45],
                strings[5], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws McpToolRegistry.McpException {
        // -32601 is the JSON-RPC code for an unknown method; it is used here when a call names a
        // tool this handler does not serve.
        if (!strings[24].equals(toolName))
            throw new McpToolRegistry.McpException(
                    -32601,
                    strings[16]
                            + toolName);
        // Operation and collection are both read before any branch runs, so every operation
        // receives an already resolved numeric collection id.
        String op = getRequiredString(arguments, strings[34]);
        int collectionId = resolveCollectionId(
                getRequiredString(arguments, strings[10]));
        JsonNode rv;
        if (op.equals(strings[32])) {
            rv = buildSignalsResponse(collectionId, arguments);
        } else if (op.equals(strings[19])) {
            rv = buildSearchResponse(collectionId, arguments);
        } else if (op.equals(strings[38])) {
            rv = buildStatusResponse(collectionId);
        } else {
            // -32602 is the JSON-RPC code for invalid params; it is used for any operation string
            // not matched above.
            throw new McpToolRegistry.McpException(-32602,
                    strings[27]
                            + op);
        }
        return rv;
    }

    // ----- sub-operations -----

    private JsonNode buildSignalsResponse(int collectionId, JsonNode arguments) {
        Map<String, String> ctx = extractContext(arguments);
        // A missing boost argument yields 0.0, and asDouble(0) also returns 0 when the value
        // cannot be read as a number.
        double boost = arguments.has(strings[46])
                ? arguments.get(strings[46]).asDouble(0)
                : 0.0;
        // Signals and boost fields are computed separately from the same collection and context.
        // The response carries the signals as a map and the fields as an array in the order the
        // provider returned them.
        AdobeRTCDPProfileProvider provider = AdobeRTCDPProfileProvider.getInstance();
        PersonalizationSignals signals = provider.resolveSignals(collectionId, ctx);
        List<String> boostFields = provider.computeBoostFields(collectionId, ctx, boost);

        ObjectNode rv = createResult();
        rv.put(strings[47], collectionId);
        rv.set(strings[12], mapper.valueToTree(signals.toMap()));
        ArrayNode boostArr = createArray();
        boostFields.forEach(boostArr::add);
        rv.set(strings[22], boostArr);
        return rv;
    }

    private JsonNode buildSearchResponse(int collectionId, JsonNode arguments)
            throws McpToolRegistry.McpException {
        // The query defaults to the empty string and the page size to 20 when the arguments omit
        // them.
        String query = getString(arguments, strings[29], "");
        Map<String, String> ctx = extractContext(arguments);
        double boost = arguments.has(strings[33])
                ? arguments.get(strings[46]).asDouble(0)
                : 0.0;
        int resultsPerPage = getInt(arguments, strings[25], 20);

        List<String> boostFields = AdobeRTCDPProfileProvider.getInstance()
                .computeBoostFields(collectionId, ctx, boost);

        SmartSearchParams smartParams = new SmartSearchParams();
        // Boost fields and email are set only when present, so SmartSearchParams keeps its
        // defaults otherwise.
        if (!boostFields.isEmpty()) {
            smartParams.setBoostFields(boostFields);
        }
        // Email reaches the search only if the context map holds a value under this key.
        String email = ctx.get(strings[4]);
        if (email != null) {
            smartParams.setEmail(email);
        }

        // Filters start empty, and the collection id is passed to the executor as a string.
        Map<String, String> filters = new HashMap<>();
        EnhancedSearchResult result = EnhancedQueryExecutor.getInstance().search(
                query, String.valueOf(collectionId), resultsPerPage, filters,
                false, null, 0.5, 0.4, smartParams);

        ObjectNode rv = createResult();
        rv.put(strings[47], collectionId);
        // The flag reports whether any boost field was applied; it is derived from the same list
        // that is echoed below.
        rv.put(strings[0],
                !boostFields.isEmpty());
        ArrayNode boostArr = createArray();
        boostFields.forEach(boostArr::add);
        rv.set(strings[13], boostArr);
        rv.set(strings[36],
                mapper.valueToTree(result.toResponseMap()));
        return rv;
    }

    private JsonNode buildStatusResponse(int collectionId) {
        // Status calls no provider or search code; the message field chooses between two fixed
        // texts based on the enabled flag.
        boolean enabled = AdobeRTCDPConfigStore.getInstance().isEnabled(collectionId);
        ObjectNode rv = createResult();
        rv.put(strings[1], collectionId);
        rv.put(strings[20], enabled);
        rv.put(strings[14],
                enabled ? strings[28]
                        : strings[23]);
        return rv;
    }

    // ----- helpers -----

    private Map<String, String> extractContext(JsonNode arguments) {
        // Collects up to four optional context values; putIfPresent drops null or blank ones, so
        // the map holds only non-blank values.
        Map<String, String> ctx = new HashMap<>();
        putIfPresent(ctx, strings[40], getString(arguments, strings[40], null));
        putIfPresent(ctx, strings[41], getString(arguments, strings[41], null));
        putIfPresent(ctx, strings[15], getString(arguments, strings[15], null));
        putIfPresent(ctx, strings[37], getString(arguments, strings[37], null));
        return ctx;
    }

    private void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    private int resolveCollectionId(String name) throws McpToolRegistry.McpException {
        CollectionManager cm = CollectionManager.getInstance();
        try {
            // The name is first tried as a numeric id. For example, "42" returns 42 if collection
            // 42 exists, but "42" with no such collection, or a name like "Shoes" that does not
            // parse, falls through to the name match below.
            int id = Integer.parseInt(name);
            if (cm.isCollectionExist(id)) {
                return id;
            }
        } catch (NumberFormatException ignored) {
        }
        // Names are compared case-insensitively, and the first match in list order wins.
        for (com.dalteria.index.Collection col : cm.getCollectionListOnly()) {
            if (col.getName().equalsIgnoreCase(name)) {
                return col.getCollectionID();
            }
        }
        // Neither an id nor a name matched, so the call fails with invalid params and echoes the
        // unresolved name.
        throw new McpToolRegistry.McpException(-32602,
                strings[42] + name);
    }
}
