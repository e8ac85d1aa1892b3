/*
 * Exposes web search as two registered tools that send a query to one of three HTTP search
 * backends and reshape each backend's JSON reply into a common result object. Backend keys come
 * from environment variables read once at class load, and a null key marks that backend as
 * unavailable. execute routes by tool name to one of two handlers. Each handler validates its
 * arguments, picks a backend from the configured keys and calls the matching search method. That
 * method sends the request through the shared HttpClient and hands the parsed body to its own
 * formatter. Exceptions inside the handlers are caught and returned as error results.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.mcp.McpTool;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class WebSearchHandler extends BaseToolHandler {

    /**
     * Filled once by the static initializer below; the property names, URLs, headers and messages
     * used in this class are read from it by index, so indices must stay in step with the table.
     */
    private static final String[] STRINGS;

    // Decodes the string table: two length-prefixed blocks, each char XORed with a block key and a 7-entry mask
    static {
        // Fixed capacity of 104 slots; count advances once per decoded chunk, and the highest
        // index read elsewhere is 103.
        String[] decoded = new String[104];
        int count = 0;
        String data = "";
        int length = data.length();
        // Only the first chunk's length is set here; each later chunk's length is read from the
        // character that follows the previous chunk.
        int chunkLength = 4;
        int key = 119;
        boolean secondBlock = false;
        // Starts at -1 because the loop increments pos before each read, so the first chunk begins
        // at 0 and each length character is stepped over.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                // The effective mask is key ^ mask, so it changes with the character's position
                // modulo 7 and with the block being decoded.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // intern() makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // If characters remain, the one at pos gives the next chunk's length; otherwise the
            // current block is finished.
            if (pos < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // After the first block, state is reset for the second block with its own first chunk
            // length of 18 and key 37; after the second block, the loop breaks.
            secondBlock = true;
            data = "";
            length = data.length();
            chunkLength = 18;
            key = 37;
            pos = -1;
        }
        STRINGS = decoded;
    }

    /**
     * One client is shared by all instances and requests; its 10-second limit covers only
     * connection setup, while each request sets its own 30-second overall timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Read once when the class loads, so later changes to the environment are not seen; a null
     * value disables the backend that needs it.
     */
    private static final String apiKey = System.getenv(STRINGS[42]);
    private static final String googleApiKey = System.getenv(STRINGS[46]);
    /**
     * searchGoogle needs both this value and googleApiKey to be non-null.
     */
    private static final String googleEngineId = System.getenv(STRINGS[76]);
    private static final String braveApiKey = System.getenv(STRINGS[40]);

    /**
     * Passes a name to the base class, then builds and registers two schemas. The first takes a
     * string, an integer, a string and a boolean; the second takes a string and two integers.
     */
    public WebSearchHandler() {
        super(STRINGS[43]);

        ObjectNode schema1 = McpTool.createSchema(STRINGS[78]);
        McpTool.addStringProperty(schema1, STRINGS[78], STRINGS[62]);
        McpTool.addIntegerProperty(schema1, STRINGS[20], STRINGS[92]);
        McpTool.addStringProperty(schema1, STRINGS[61], STRINGS[32]);
        McpTool.addBooleanProperty(schema1, STRINGS[74], STRINGS[14]);
        registerTool(STRINGS[10],
                STRINGS[96],
                schema1);

        ObjectNode schema2 = McpTool.createSchema(STRINGS[78]);
        McpTool.addStringProperty(schema2, STRINGS[78], STRINGS[80]);
        McpTool.addIntegerProperty(schema2, STRINGS[20], STRINGS[68]);
        McpTool.addIntegerProperty(schema2, STRINGS[56], STRINGS[91]);
        registerTool(STRINGS[9],
                STRINGS[54],
                schema2);

        // A fragment is appended only for each key that is present, so the log line shows which
        // backends are usable.
        this.logger.info(STRINGS[31] + (apiKey != null ? STRINGS[7] : "") +
                (googleApiKey != null ? STRINGS[44] : "") + (braveApiKey != null ? STRINGS[2] : ""));
    }

    /**
     * Dispatches on an exact, case-sensitive tool-name match; an unknown name yields an error
     * result naming the tool instead of throwing.
     */
    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        if (toolName.equals(STRINGS[33])) {
            return handleSearch(args);
        }
        if (toolName.equals(STRINGS[11])) {
            return handleAlternateSearch(args);
        }
        return toErrorResult(STRINGS[60] + toolName);
    }

    /**
     * Validates the query, applies defaults (5 results, answer included), resolves the provider
     * and delegates; any exception from the request or from parsing is logged and returned as an
     * error result.
     */
    private JsonNode handleSearch(JsonNode args) {
        try {
            String query = getString(args, STRINGS[78], null);
            // A null query or one made only of whitespace is rejected before any request is made.
            if (query == null || query.isBlank()) {
                return toErrorResult(STRINGS[21]);
            }
            int count = getInt(args, STRINGS[20], 5);
            String provider = getString(args, STRINGS[61], STRINGS[0]);
            boolean includeAnswer = getBoolean(args, STRINGS[53], true);

            // Pick the first provider that has a key configured
            if (STRINGS[47].equals(provider)) {
                // Substitution happens only when the provider argument equals the table entry
                // compared above, and any other value is used as given. The order is fixed:
                // searchRemote's key wins, then the Google key, then the Brave key. With none set,
                // the call fails here before any request.
                if (apiKey != null) provider = STRINGS[63];
                else if (googleApiKey != null) provider = STRINGS[66];
                else if (braveApiKey != null) provider = STRINGS[52];
                else return toErrorResult(STRINGS[4]);
            }

            this.logger.info(STRINGS[17] + query + STRINGS[18] + provider + STRINGS[97] + count);

            // Lowercasing makes the backend choice case-insensitive; a provider matching none of
            // the three branches gives an error that echoes the original value.
            String providerKey = provider.toLowerCase();
            if (providerKey.equals(STRINGS[23])) {
                return searchRemote(query, count, includeAnswer, STRINGS[13]);
            }
            if (providerKey.equals(STRINGS[66])) {
                return searchGoogle(query, count);
            }
            if (providerKey.equals(STRINGS[52])) {
                return searchBrave(query, count);
            }
            return toErrorResult(STRINGS[102] + provider);
        } catch (Exception e) {
            this.logger.error(STRINGS[55] + e.getMessage(), e);
            return toErrorResult(STRINGS[69] + e.getMessage());
        }
    }

    /**
     * No provider argument is read here; the backend depends only on which keys are set, checked
     * in the same order as handleSearch. Defaults are 5 results and page 7, but the page value is
     * only logged.
     */
    private JsonNode handleAlternateSearch(JsonNode args) {
        try {
            String query = getString(args, STRINGS[30], null);
            if (query == null || query.isBlank()) {
                return toErrorResult(STRINGS[101]);
            }
            int count = getInt(args, STRINGS[95], 5);
            int page = getInt(args, STRINGS[39], 7);
            this.logger.info(STRINGS[85] + query + STRINGS[81] + count + STRINGS[73] + page);
            if (apiKey != null) {
                // The remote backend receives the unmodified query and never requests an answer.
                return searchRemote(query, count, false, STRINGS[51]);
            }
            // Fallback providers get the query with a fixed suffix appended
            String extendedQuery = query + STRINGS[50];
            if (googleApiKey != null) {
                return searchGoogle(extendedQuery, count);
            }
            if (braveApiKey != null) {
                return searchBrave(extendedQuery, count);
            }

            return toErrorResult(STRINGS[19]);
        } catch (Exception e) {
            this.logger.error(STRINGS[38] + e.getMessage(), e);
            return toErrorResult(STRINGS[77] + e.getMessage());
        }
    }

    /** POSTs the query as JSON with the API key and formats the response. */
    private JsonNode searchRemote(String query, int count, boolean includeAnswer, String searchType) throws Exception {
        // Checked again here so that a null key returns an error before any payload is built.
        if (apiKey == null) {
            return toErrorResult(STRINGS[34]);
        }

        // The key travels inside the JSON body rather than in a header. The field added under the
        // condition below appears only for one search type; other types send the base payload.
        ObjectNode payload = mapper.createObjectNode();
        payload.put(STRINGS[83], apiKey);
        payload.put(STRINGS[78], query);
        payload.put(STRINGS[20], count);
        payload.put(STRINGS[74], includeAnswer);
        payload.put(STRINGS[6], STRINGS[15]);
        if (STRINGS[35].equals(searchType)) {
            payload.put(STRINGS[94], STRINGS[35]);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(STRINGS[25]))
                .header(STRINGS[84], STRINGS[37])
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .timeout(Duration.ofSeconds(30))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 counts as success; any other code, including other 2xx codes, returns an
        // error that includes the status and the raw body.
        if (response.statusCode() != 200) {
            return toErrorResult(STRINGS[89] + response.statusCode() + STRINGS[100] + response.body());
        }

        JsonNode searchResponse = mapper.readTree(response.body());
        return formatSearchResults(searchResponse, includeAnswer);
    }

    /**
     * Sets a success flag and a provider label, copies an answer only when one is requested and
     * present, then maps each item to a fixed set of fields. Missing text fields become empty
     * strings and a missing score becomes 0.0. If the items field is absent or not an array, the
     * result still succeeds with an empty list.
     */
    private JsonNode formatSearchResults(JsonNode searchResponse, boolean includeAnswer) {
        ObjectNode result = mapper.createObjectNode();
        result.put(STRINGS[29], true);
        result.put(STRINGS[61], STRINGS[23]);

        if (includeAnswer && searchResponse.has(STRINGS[87])) {
            result.put(STRINGS[71], searchResponse.get(STRINGS[71]).asText());
        }

        ArrayNode results = mapper.createArrayNode();
        JsonNode items = searchResponse.get(STRINGS[24]);
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                ObjectNode formatted = mapper.createObjectNode();
                formatted.put(STRINGS[65], item.has(STRINGS[65]) ? item.get(STRINGS[65]).asText() : "");
                formatted.put(STRINGS[75], item.has(STRINGS[75]) ? item.get(STRINGS[75]).asText() : "");
                formatted.put(STRINGS[59], item.has(STRINGS[67]) ? item.get(STRINGS[58]).asText() : "");
                formatted.put(STRINGS[90], item.has(STRINGS[1]) ? item.get(STRINGS[1]).asDouble() : 0.0);
                results.add(formatted);
            }
        }
        result.set(STRINGS[24], results);
        // The count comes from the built array, so it is the number of items actually returned,
        // not the number requested.
        result.put(STRINGS[57], results.size());

        return result;
    }

    /** GETs a query URL built from the API key and engine id (at most 10 results). */
    private JsonNode searchGoogle(String query, int count) throws Exception {
        if (googleApiKey == null || googleEngineId == null) {
            return toErrorResult(STRINGS[8]);
        }

        // URLEncoder applies form encoding, so a space in the query becomes '+'.
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // The format string receives the key, engine id, encoded query and capped count, in that
        // order. For example, count 25 sends 10 and count 3 sends 3; zero or negative counts pass
        // through unchanged.
        String url = String.format(
                STRINGS[64],
                googleApiKey, googleEngineId, encoded, Math.min(count, 10));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            return toErrorResult(STRINGS[88] + response.statusCode() + STRINGS[100] + response.body());
        }

        return formatGoogleResults(mapper.readTree(response.body()));
    }

    /**
     * Uses its own set of output field names. A missing items field or a non-array value yields an
     * empty list with a count of 0.
     */
    private JsonNode formatGoogleResults(JsonNode searchResponse) {
        ObjectNode result = mapper.createObjectNode();
        result.put(STRINGS[86], true);
        result.put(STRINGS[41], STRINGS[72]);

        ArrayNode results = mapper.createArrayNode();
        JsonNode items = searchResponse.get(STRINGS[36]);
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                ObjectNode formatted = mapper.createObjectNode();
                formatted.put(STRINGS[26], item.has(STRINGS[65]) ? item.get(STRINGS[65]).asText() : "");
                formatted.put(STRINGS[28], item.has(STRINGS[93]) ? item.get(STRINGS[5]).asText() : "");
                formatted.put(STRINGS[49], item.has(STRINGS[59]) ? item.get(STRINGS[59]).asText() : "");
                results.add(formatted);
            }
        }
        result.set(STRINGS[70], results);
        result.put(STRINGS[82], results.size());

        return result;
    }

    /** GETs a query URL with the API key sent as a header (at most 20 results). */
    private JsonNode searchBrave(String query, int count) throws Exception {
        if (braveApiKey == null) {
            return toErrorResult(STRINGS[3]);
        }

        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // Only the encoded query and the count go into the URL, since the key is sent as a header.
        // The count is capped at 20, so a request for 50 sends 20.
        String url = String.format(
                STRINGS[16],
                encoded, Math.min(count, 20));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header(STRINGS[27], braveApiKey)
                .header(STRINGS[12], STRINGS[99])
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            return toErrorResult(STRINGS[22] + response.statusCode() + STRINGS[79] + response.body());
        }

        return formatBraveResults(mapper.readTree(response.body()));
    }

    private JsonNode formatBraveResults(JsonNode searchResponse) {
        ObjectNode result = mapper.createObjectNode();
        result.put(STRINGS[29], true);
        result.put(STRINGS[61], STRINGS[45]);

        ArrayNode results = mapper.createArrayNode();
        // path() returns a missing node instead of null when a level is absent, so the nested
        // lookup needs no null checks and isArray() alone rejects missing data.
        JsonNode items = searchResponse.path(STRINGS[103]).path(STRINGS[24]);
        if (items.isArray()) {
            for (JsonNode item : items) {
                ObjectNode formatted = mapper.createObjectNode();
                formatted.put(STRINGS[65], item.has(STRINGS[65]) ? item.get(STRINGS[65]).asText() : "");
                formatted.put(STRINGS[75], item.has(STRINGS[75]) ? item.get(STRINGS[75]).asText() : "");
                formatted.put(STRINGS[59], item.has(STRINGS[98]) ? item.get(STRINGS[48]).asText() : "");
                results.add(formatted);
            }
        }
        result.set(STRINGS[24], results);
        result.put(STRINGS[57], results.size());

        return result;
    }

    /**
     * Thin wrapper over the inherited errorResult, used by every error path in this class.
     */
    private ObjectNode toErrorResult(String message) {
        return errorResult(message);
    }
}
