package com.dalteria.mcp.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * HTTP client that sends JSON-RPC requests to an external MCP server
 * and caches the tools it discovers there.
 */
public class ExternalMcpClient {

    private static final SBLogger logger;
    private static final ObjectMapper mapper;
    private static final AtomicLong nextRequestId;

    private final ExternalMcpServer server;
    private final HttpClient httpClient;
    private List<McpTool> cachedTools = new ArrayList<>();
    private long cacheTimestamp = 0;
    private static final long CACHE_TTL_MS = 5 * 60 * 1000;
    private static final String[] strings;

    static {
        // Decodes the string table: each part is prefixed by its length and XOR-masked
        String[] decoded = new String[62];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char partLength = '\u0005';
        int pos = -1;
        int key = 58;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 91;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0004';
            pos = -1;
            key = 31;
            secondBlock = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[15]);
        mapper = new ObjectMapper();
        nextRequestId = new AtomicLong(1);
    }

    public ExternalMcpClient(ExternalMcpServer server) {
        this.server = server;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(server.getConnectTimeoutMs()))
            .build();
    }

    /**
     * Test connectivity to the external MCP server.
     */
    public boolean testConnection() {
        try {
            JsonNode result = sendRequest(strings[16], null);
            if (result != null) {
                server.setStatus(ExternalMcpServer.ConnectionStatus.CONNECTED);
                server.setLastConnectedAt(System.currentTimeMillis());
                server.setLastError(null);
                return true;
            }
            return false;
        } catch (Exception e) {
            // Fall back to a second request with empty params
            try {
                JsonNode result = sendRequest(strings[27], mapper.createObjectNode());
                if (result != null) {
                    server.setStatus(ExternalMcpServer.ConnectionStatus.CONNECTED);
                    server.setLastConnectedAt(System.currentTimeMillis());
                    server.setLastError(null);
                    return true;
                }
                return false;
            } catch (Exception e2) {
                server.setStatus(ExternalMcpServer.ConnectionStatus.ERROR);
                server.setLastError(e2.getMessage());
                logger.error(strings[24] + server.getName() + strings[39] + server.getUrl() + strings[55] + e2.getMessage());
                return false;
            }
        }
    }

    /**
     * Initialize the MCP session with the external server.
     */
    public JsonNode initialize() throws Exception {
        ObjectNode params = mapper.createObjectNode();
        ObjectNode capabilities = mapper.createObjectNode();
        capabilities.put(strings[51], strings[19]);
        capabilities.put(strings[3], strings[52]);
        params.set(strings[9], capabilities);
        params.put(strings[1], strings[42]);
        return sendRequest(strings[17], params);
    }

    /**
     * Discover tools from the external MCP server.
     */
    public List<McpTool> discoverTools(boolean forceRefresh) throws Exception {
        if (!forceRefresh && !cachedTools.isEmpty() && (System.currentTimeMillis() - cacheTimestamp) < CACHE_TTL_MS) {
            return cachedTools;
        }

        JsonNode result = sendRequest(strings[46], null);
        if (result == null || !result.has(strings[4])) {
            throw new Exception(strings[13] + server.getName());
        }

        List<McpTool> tools = new ArrayList<>();
        JsonNode toolsArray = result.get(strings[30]);
        if (toolsArray.isArray()) {
            for (JsonNode toolNode : toolsArray) {
                String rawName = toolNode.has(strings[51]) ? toolNode.get(strings[51]).asText() : null;
                String rawDesc = toolNode.has(strings[5]) ? toolNode.get(strings[26]).asText() : "";

                if (rawName == null || rawName.isBlank()) continue;
                if (!server.isToolAllowed(rawName)) {
                    logger.debug(strings[43] + server.getName() + strings[58] + rawName);
                    continue;
                }

                ObjectNode schema = mapper.createObjectNode();
                if (toolNode.has(strings[61])) {
                    schema = (ObjectNode) toolNode.get(strings[49]).deepCopy();
                }

                String prefixedName = server.getPrefixedToolName(rawName);
                String description = rawDesc + strings[10] + server.getName() + "";

                McpTool tool = new McpTool(prefixedName, description, schema);
                tool.setMetadata(strings[47], rawName);
                tool.setMetadata(strings[31], server.getId());
                tool.setMetadata(strings[6], server.getName());
                tools.add(tool);
            }
        }

        this.cachedTools = tools;
        this.cacheTimestamp = System.currentTimeMillis();
        server.setToolCount(tools.size());
        logger.info(strings[28] + server.getName() + strings[23] + tools.size());
        return tools;
    }

    /**
     * Execute a tool on the external MCP server.
     * @param toolName Full prefixed tool name; the server's tool prefix is stripped before the call
     * @param arguments The tool arguments
     */
    public JsonNode executeTool(String toolName, JsonNode arguments) throws Exception {
        String actualToolName = toolName;
        String prefix = server.getToolPrefix();
        if (prefix != null && !prefix.isBlank() && toolName.startsWith(prefix)) {
            actualToolName = toolName.substring(prefix.length());
        }

        ObjectNode params = mapper.createObjectNode();
        params.put(strings[60], actualToolName);
        params.set(strings[20], arguments != null ? arguments : mapper.createObjectNode());

        logger.info(strings[8] + server.getName() + strings[29] + actualToolName);
        JsonNode result = sendRequest(strings[41], params);

        boolean isError = result != null && result.has(strings[12]) && result.get(strings[59]).asBoolean();
        logger.info(strings[18] + server.getName() + strings[58] + actualToolName + strings[54] + isError);

        return result;
    }

    /**
     * List resources from the external MCP server.
     */
    public JsonNode listResources() throws Exception {
        return sendRequest(strings[56], null);
    }

    /**
     * Read a resource from the external MCP server.
     */
    public JsonNode readResource(String uri) throws Exception {
        ObjectNode params = mapper.createObjectNode();
        params.put(strings[48], uri);
        return sendRequest(strings[35], params);
    }

    // ---- Core JSON-RPC transport ----

    private JsonNode sendRequest(String method, JsonNode params) throws Exception {
        ObjectNode requestBody = mapper.createObjectNode();
        requestBody.put(strings[33], strings[40]);
        requestBody.put(strings[34], nextRequestId.getAndIncrement());
        requestBody.put(strings[21], method);
        if (params != null) {
            requestBody.set(strings[45], params);
        }

        String jsonBody = mapper.writeValueAsString(requestBody);

        HttpRequest.Builder httpReqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(server.getUrl()))
            .header(strings[50], strings[7])
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .timeout(Duration.ofMillis(server.getRequestTimeoutMs()));

        // Add the server's configured headers
        Map<String, String> allHeaders = server.getResolvedHeaders();

        for (Map.Entry<String, String> header : allHeaders.entrySet()) {
            if (header.getValue() != null) {
                httpReqBuilder.header(header.getKey(), header.getValue());
            }
        }

        HttpRequest httpRequest = httpReqBuilder.build();
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            throw new Exception(strings[11] + response.statusCode() + strings[32] + response.body());
        }

        JsonNode responseJson = mapper.readTree(response.body());

        if (responseJson.has(strings[53])) {
            JsonNode error = responseJson.get(strings[0]);
            String errorMsg = error.has(strings[25]) ? error.get(strings[36]).asText() : strings[37];
            int errorCode = error.has(strings[2]) ? error.get(strings[38]).asInt() : -1;
            throw new Exception(strings[44] + errorCode + strings[22] + errorMsg);
        }

        if (responseJson.has(strings[14])) {
            return responseJson.get(strings[57]);
        }
        return null;
    }

    public ExternalMcpServer getServerConfig() { return server; }
    public List<McpTool> getCachedTools() { return cachedTools; }
    public void clearCache() { cachedTools.clear(); cacheTimestamp = 0; }
    public boolean isConnected() { return server.getStatus() == ExternalMcpServer.ConnectionStatus.CONNECTED; }

}
