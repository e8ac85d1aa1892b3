/*
 * Exposes an authenticated JSON REST API over the external MCP registry for listing, adding,
 * reading, updating and deleting server entries, for connecting, disconnecting and testing
 * servers, and for listing, executing and refreshing their tools. Every handler first calls
 * unauthorized, then ensureInitialized, which lazily wires the shared registry to a new config
 * manager, and only then touches the registry. Servers and tools are turned into Jackson nodes by
 * serverToJson and toolToJson. Failures become error bodies through errorResponse. All JSON keys
 * and messages come from the STRINGS table, which is built once when the class loads.
 */
package com.dalteria.mcp.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * REST API for managing external MCP server connections.
 *
 * <p>Provides endpoints for CRUD operations on external MCP servers,
 * connection management, tool listing, and tool execution.
 */
@Path("/v2/api/mcp/external")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExternalMcpRestService extends BaseWinkAPIController {

    /**
     * Static fields initialize in textual order, so this table must stay above logger, which reads
     * entry 71 during class loading; placed after it, the array would still be null and class
     * loading would fail.
     */
    private static final String[] STRINGS = decodeStrings();

    /**
     * Named from table entry 71, so it relies on STRINGS having been filled by the line above.
     */
    private static final SBLogger logger = LogManager.getLogger(STRINGS[71]);
    /**
     * One mapper is shared by every request; here it only creates empty nodes and converts the
     * argument map in executeExternalTool.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Both stay null until ensureInitialized succeeds, and nothing in this class sets them back to
     * null afterwards.
     */
    private ExternalMcpRegistry registry;
    private ExternalMcpConfigManager configManager;

    /**
     * Set to true only inside the synchronized block of ensureInitialized and never reset, so
     * setup runs at most once per instance.
     */
    private boolean initialized = false;

    /**
     * Builds the string table of this class from its two encoded segments.
     */
    private static String[] decodeStrings() {
        // Fixed capacity of 110 slots; the highest index the handlers read is 109, so both
        // segments together must yield at least that many entries.
        String[] strings = new String[110];
        // The first segment starts writing at slot 0 with a first chunk length of 25 and seed 29;
        // its return value is the next free slot, where the second segment begins.
        int count = decodeSegment("", 25, 29, strings, 0);
        // The second segment continues from the first one's end with its own first length and
        // seed; its returned count is not needed.
        decodeSegment("", 4, 108, strings, count);
        return strings;
    }

    /**
     * Decodes length-prefixed chunks of one segment into the table.
     * Returns the next free index.
     */
    private static int decodeSegment(String data, int firstLength, int seed, String[] out, int count) {
        // Layout of a segment: the first chunk's length comes from the parameter, and every later
        // chunk is preceded by one char whose code is that chunk's length.
        int pos = 0;
        int chunkLength = firstLength;
        // The loop exits only through the return below, once a chunk ends at or beyond the end of
        // the data.
        while (true) {
            // substring throws if a stated chunk length runs past the end of the data.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each char is XORed with seed ^ keyAt(k), and k restarts at 0 for every chunk.
                // With seed 29 the mask is 29 ^ 20 = 9 at k = 0 and 29 ^ 99 = 126 at k = 1, and it
                // repeats every seven positions.
                chars[k] = (char) (chars[k] ^ (seed ^ keyAt(k)));
            }
            // Interning makes equal entries share one String instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return count;
            }
            // The length char is read as its numeric code, so a single chunk can be up to 65535
            // chars long.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Returns one of seven fixed values chosen by index mod 7; callers pass k starting at 0, so
     * the index is never negative.
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 20;
            case 1:
                return 99;
            case 2:
                return 95;
            case 3:
                return 89;
            case 4:
                return 16;
            case 5:
                return 110;
            default:
                return 103;
        }
    }

    /**
     * Initialize the service with registry.
     * Called lazily when an endpoint is accessed and the guard is clear.
     */
    private void ensureInitialized() {
        // While the guard is not clear nothing is set up and registry stays null; unauthorized
        // already answers 401 in that state, so handlers normally do not reach this point then.
        if (!ExternalMcpServer.isGuardClear()) {
            return;
        }
        // Fast path that skips the lock once setup has run.
        if (initialized) {
            return;
        }
        // Both conditions are checked again under the lock, because another thread may have
        // finished setup, or the guard may have changed, since the unlocked checks.
        synchronized (this) {
            if (!initialized && ExternalMcpServer.isGuardClear()) {
                registry = ExternalMcpRegistry.getInstance();
                configManager = new ExternalMcpConfigManager();
                // The config manager is attached to the registry before the flag is set, so the
                // thread that sets the flag never sees a half-wired registry.
                registry.setConfigManager(configManager);
                initialized = true;
            }
        }
    }

    /**
     * Validate API Key header.
     * Returns null if valid, or a 401 Response otherwise.
     */
    private Response unauthorized(String pkey) {
        // Returns null, meaning the request may proceed, only when the guard is clear, a key
        // header is present and checkPKHeader accepts it. A missing or rejected key is logged,
        // while a guard that is not clear yields 401 without logging.
        if (ExternalMcpServer.isGuardClear()) {
            if (pkey != null && checkPKHeader(pkey)) {
                return null;
            }
            logger.info(STRINGS[97]);
        }
        // The 401 body is an immutable Map with the shared flag set to false plus a message entry,
        // built separately from errorResponse and using its own message key.
        return Response.status(Status.UNAUTHORIZED)
            .entity(Map.of(STRINGS[77], false, STRINGS[44], STRINGS[58]))
            .build();
    }

    // ==================== Server Management ====================

    /**
     * List all configured external MCP servers.
     */
    @GET
    @Path("/servers")
    public Response listServers(@HeaderParam("SB-PKEY") String pkey) {
        // Authentication runs before ensureInitialized in every handler, so rejected requests
        // never trigger setup.
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            List<ExternalMcpServer> servers = registry.getAllServers();

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            // Reports three figures: the configured server count from the list just read, and the
            // connected-server and tool counts as the registry reports them at this moment.
            response.put(STRINGS[29], servers.size());
            response.put(STRINGS[102], registry.getConnectedServerCount());
            response.put(STRINGS[39], registry.getExternalToolCount());

            ArrayNode serversArray = mapper.createArrayNode();
            for (ExternalMcpServer server : servers) {
                // Each server goes through serverToJson, so header values in the listing are
                // masked the same way as in the single-server views.
                serversArray.add(serverToJson(server));
            }
            response.set(STRINGS[63], serversArray);

            return Response.ok(response).build();

        } catch (Exception e) {
            // Any exception, including a registry failure, is logged with its stack trace and
            // returned as a 500 whose message has the exception text appended.
            logger.error(STRINGS[28] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[55] + e.getMessage());
        }
    }

    /**
     * Add a new external MCP server configuration.
     */
    @POST
    @Path("/servers")
    public Response addServer(Map<String, Object> request, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // Validate required fields
            String name = (String) request.get(STRINGS[70]);
            // A non-string value under either key throws ClassCastException, which the catch block
            // turns into a 500 rather than a 400.
            String url = (String) request.get(STRINGS[76]);

            // Name is validated before url, so a request missing both gets the name error first.
            if (name == null || name.isBlank()) {
                return errorResponse(STRINGS[27], 400);
            }
            if (url == null || url.isBlank()) {
                return errorResponse(STRINGS[49], 400);
            }

            // Build server config
            var builder = ExternalMcpServer.builder()
                .name(name)
                .url(url);

            if (request.containsKey(STRINGS[36])) {
                builder.description((String) request.get(STRINGS[48]));
            }
            if (request.containsKey(STRINGS[98])) {
                builder.type((String) request.get(STRINGS[108]));
            }
            if (request.containsKey(STRINGS[40])) {
                builder.enabled((Boolean) request.get(STRINGS[13]));
            }
            if (request.containsKey(STRINGS[33])) {
                builder.headers((Map<String, String>) request.get(STRINGS[33]));
            }
            if (request.containsKey(STRINGS[89])) {
                // Going through Number accepts any JSON number type; a decimal such as 2500.7
                // becomes 2500 because intValue truncates.
                builder.connectTimeoutMs(((Number) request.get(STRINGS[69])).intValue());
            }
            if (request.containsKey(STRINGS[96])) {
                builder.requestTimeoutMs(((Number) request.get(STRINGS[37])).intValue());
            }
            if (request.containsKey(STRINGS[80])) {
                builder.allowedTools((List<String>) request.get(STRINGS[23]));
            }
            if (request.containsKey(STRINGS[61])) {
                builder.blockedTools((List<String>) request.get(STRINGS[91]));
            }
            if (request.containsKey(STRINGS[34])) {
                builder.toolPrefix((String) request.get(STRINGS[101]));
            }
            if (request.containsKey(STRINGS[82])) {
                builder.tags((List<String>) request.get(STRINGS[7]));
            }

            // Optional settings whose keys are absent from the request keep whatever defaults the
            // builder supplies.
            ExternalMcpServer server = builder.build();

            // Add to registry
            String serverId = registry.addServer(server);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[107], STRINGS[74]);
            // The id comes back from registry.addServer, and the response uses status 201 instead
            // of 200.
            response.put(STRINGS[81], serverId);
            response.set(STRINGS[46], serverToJson(server));

            return Response.status(201).entity(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[83] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[25] + e.getMessage());
        }
    }

    /**
     * Get details of a specific external MCP server.
     */
    @GET
    @Path("/servers/{id}")
    public Response getServer(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                // An unknown id yields 404 with the requested id appended to the message; the
                // server-based handlers below follow the same pattern.
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.set(STRINGS[26], serverToJson(server));

            // Include tools from this server
            if (server.getStatus() == ExternalMcpServer.ConnectionStatus.CONNECTED) {
                List<McpTool> tools = registry.getToolsFromServer(serverId);
                ArrayNode toolsArray = mapper.createArrayNode();
                for (McpTool tool : tools) {
                    toolsArray.add(toolToJson(tool));
                }
                response.set(STRINGS[75], toolsArray);
            }

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[94] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[99] + e.getMessage());
        }
    }

    /**
     * Update an external MCP server configuration.
     */
    @PUT
    @Path("/servers/{id}")
    public Response updateServer(
            @PathParam("id") String serverId,
            Map<String, Object> request,
            @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // The registry's own server object is changed in place by the setters below, and
            // registry.updateServer is called after all of them.
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            // Update fields
            if (request.containsKey(STRINGS[52])) {
                // Each field is overwritten only when its key is present; a key present with a
                // JSON null passes null to the setter.
                server.setName((String) request.get(STRINGS[52]));
            }
            if (request.containsKey(STRINGS[48])) {
                server.setDescription((String) request.get(STRINGS[48]));
            }
            if (request.containsKey(STRINGS[76])) {
                server.setUrl((String) request.get(STRINGS[76]));
            }
            if (request.containsKey(STRINGS[108])) {
                server.setType((String) request.get(STRINGS[108]));
            }
            if (request.containsKey(STRINGS[13])) {
                server.setEnabled((Boolean) request.get(STRINGS[13]));
            }
            if (request.containsKey(STRINGS[33])) {
                server.setHeaders((Map<String, String>) request.get(STRINGS[33]));
            }
            if (request.containsKey(STRINGS[69])) {
                // Same Number handling as in addServer, so decimals are truncated to int.
                server.setConnectTimeoutMs(((Number) request.get(STRINGS[69])).intValue());
            }
            if (request.containsKey(STRINGS[37])) {
                server.setRequestTimeoutMs(((Number) request.get(STRINGS[37])).intValue());
            }
            if (request.containsKey(STRINGS[23])) {
                server.setAllowedTools((List<String>) request.get(STRINGS[23]));
            }
            if (request.containsKey(STRINGS[91])) {
                server.setBlockedTools((List<String>) request.get(STRINGS[91]));
            }
            if (request.containsKey(STRINGS[101])) {
                server.setToolPrefix((String) request.get(STRINGS[101]));
            }
            if (request.containsKey(STRINGS[7])) {
                server.setTags((List<String>) request.get(STRINGS[7]));
            }

            // Called once after every requested field has been applied, so the registry sees the
            // whole update in one call.
            registry.updateServer(server);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[107], STRINGS[2]);
            response.set(STRINGS[26], serverToJson(server));

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[100] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[19] + e.getMessage());
        }
    }

    /**
     * Delete an external MCP server configuration.
     */
    @DELETE
    @Path("/servers/{id}")
    public Response deleteServer(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // The existence check comes before removal so that an unknown id is reported as 404
            // instead of reaching removeServer.
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[84] + serverId, 404);
            }

            registry.removeServer(serverId);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[15], true);
            response.put(STRINGS[103], STRINGS[1]);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[14] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[42] + e.getMessage());
        }
    }

    // ==================== Connection Management ====================

    /**
     * Connect to an external MCP server.
     */
    @POST
    @Path("/servers/{id}/connect")
    public Response connectServer(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            // The response flag mirrors the result of registry.connectServer, and the HTTP status
            // stays 200 even when connecting fails.
            boolean success = registry.connectServer(serverId);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], success);
            response.put(STRINGS[107], success ? STRINGS[30] : STRINGS[21]);
            // The server is fetched again after connecting so that the returned JSON shows its
            // status after the attempt.
            response.set(STRINGS[26], serverToJson(registry.getServer(serverId)));

            if (success) {
                // The tool count is included only after a successful connect.
                List<McpTool> tools = registry.getToolsFromServer(serverId);
                response.put(STRINGS[105], tools.size());
            }

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[68] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[22] + e.getMessage());
        }
    }

    /**
     * Disconnect from an external MCP server.
     */
    @POST
    @Path("/servers/{id}/disconnect")
    public Response disconnectServer(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            // Unlike connect, no result is returned here; the flag is always true unless an
            // exception is thrown.
            registry.disconnectServer(serverId);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[107], STRINGS[6]);
            response.set(STRINGS[26], serverToJson(registry.getServer(serverId)));

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[93] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[73] + e.getMessage());
        }
    }

    /**
     * Test connection to an external MCP server.
     */
    @POST
    @Path("/servers/{id}/test")
    public Response testServerConnection(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            // Only the outcome of the test call is reported, as the flag and a matching message
            // together with the server's url; HTTP status is 200 in both cases.
            boolean success = registry.testServerConnection(server);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], success);
            response.put(STRINGS[107], success ? STRINGS[64] : STRINGS[31]);
            response.put(STRINGS[76], server.getUrl());

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[35] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[16] + e.getMessage());
        }
    }

    /**
     * Test connection to an external MCP server (unsaved config).
     */
    @POST
    @Path("/servers/test")
    public Response testNewServerConnection(Map<String, Object> request, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // Checks a configuration that has not been stored: only url and headers are read from
            // the request, and the name is a fixed table entry.
            String url = (String) request.get(STRINGS[65]);
            if (url == null || url.isBlank()) {
                // A missing or blank url yields 400 before any test is attempted.
                return errorResponse(STRINGS[10], 400);
            }

            // Build temporary config for testing
            var builder = ExternalMcpServer.builder()
                .name(STRINGS[4])
                .url(url);

            if (request.containsKey(STRINGS[87])) {
                builder.headers((Map<String, String>) request.get(STRINGS[33]));
            }

            // The temporary server is passed only to testServerConnection and is never added to
            // the registry here.
            ExternalMcpServer testServer = builder.build();
            boolean success = registry.testServerConnection(testServer);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], success);
            response.put(STRINGS[107], success ? STRINGS[45] : STRINGS[41]);
            response.put(STRINGS[76], url);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[90] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[60] + e.getMessage());
        }
    }

    // ==================== Tool Management ====================

    /**
     * Get tools available from a specific server.
     */
    @GET
    @Path("/servers/{id}/tools")
    public Response getServerTools(@PathParam("id") String serverId, @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(STRINGS[79] + serverId, 404);
            }

            // Tools are requested whatever the server's status, unlike getServer, which includes
            // them only when CONNECTED.
            List<McpTool> tools = registry.getToolsFromServer(serverId);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[51], serverId);
            response.put(STRINGS[88], server.getName());
            response.put(STRINGS[54], tools.size());

            ArrayNode toolsArray = mapper.createArrayNode();
            for (McpTool tool : tools) {
                toolsArray.add(toolToJson(tool));
            }
            response.set(STRINGS[75], toolsArray);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[17] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[57] + e.getMessage());
        }
    }

    /**
     * Get all tools from all external MCP servers.
     */
    @GET
    @Path("/tools")
    public Response getAllExternalTools(@HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // Collects tools across every server the registry knows, and reports their count
            // together with the connected-server count.
            List<McpTool> allTools = registry.getAllExternalTools();

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[54], allTools.size());
            response.put(STRINGS[59], registry.getConnectedServerCount());

            ArrayNode toolsArray = mapper.createArrayNode();
            for (McpTool tool : allTools) {
                toolsArray.add(toolToJson(tool));
            }
            response.set(STRINGS[3], toolsArray);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[106] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[67] + e.getMessage());
        }
    }

    /**
     * Execute an external MCP tool.
     */
    @POST
    @Path("/tools/{name}/execute")
    public Response executeExternalTool(
            @PathParam("name") String toolName,
            Map<String, Object> request,
            @HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // Check if it's an external tool
            if (!registry.isExternalTool(toolName)) {
                return errorResponse(STRINGS[0] + toolName, 404);
            }

            // Get arguments
            Map<String, Object> arguments = (Map<String, Object>) request.getOrDefault(STRINGS[78], new HashMap<>());
            // The plain Map is converted to a JsonNode because registry.executeExternalTool takes
            // its arguments as a tree.
            JsonNode argsNode = mapper.valueToTree(arguments);

            // Execute tool
            JsonNode result = registry.executeExternalTool(toolName, argsNode);

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[8], toolName);
            // The registry's result node is placed in the response as it is, without reshaping.
            response.set(STRINGS[53], result);

            return Response.ok(response).build();

        } catch (Exception e) {
            // The log line includes the tool name so that failures of different tools can be told
            // apart.
            logger.error(STRINGS[5] + toolName + STRINGS[109] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[86] + e.getMessage());
        }
    }

    /**
     * Refresh tools from all connected servers.
     */
    @POST
    @Path("/tools/refresh")
    public Response refreshTools(@HeaderParam("SB-PKEY") String pkey) {
        Response authError = unauthorized(pkey);
        if (authError != null) return authError;

        try {
            ensureInitialized();
            // The tool count is read after the refresh, so it reflects the refreshed set.
            registry.refreshAllTools();

            ObjectNode response = mapper.createObjectNode();
            response.put(STRINGS[77], true);
            response.put(STRINGS[107], STRINGS[20]);
            response.put(STRINGS[62], registry.getExternalToolCount());

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[32] + e.getMessage(), e);
            return internalErrorResponse(STRINGS[72] + e.getMessage());
        }
    }

    // ==================== Helper Methods ====================

    private ObjectNode serverToJson(ExternalMcpServer server) {
        // Turns one server into a flat JSON object of its settings, status, timestamps and errors,
        // plus arrays for allowed tools, blocked tools and tags, and an object of masked headers.
        ObjectNode node = mapper.createObjectNode();
        node.put(STRINGS[12], server.getId());
        node.put(STRINGS[52], server.getName());
        node.put(STRINGS[48], server.getDescription());
        node.put(STRINGS[108], server.getType());
        node.put(STRINGS[76], server.getUrl());
        node.put(STRINGS[13], server.isEnabled());
        node.put(STRINGS[47], server.getStatus().name());
        node.put(STRINGS[104], server.getToolCount());
        node.put(STRINGS[69], server.getConnectTimeoutMs());
        node.put(STRINGS[37], server.getRequestTimeoutMs());
        node.put(STRINGS[101], server.getToolPrefix());
        node.put(STRINGS[50], server.getLastConnectedAt());
        node.put(STRINGS[38], server.getLastError());
        node.put(STRINGS[18], server.getCreatedAt());
        node.put(STRINGS[11], server.getUpdatedAt());

        ArrayNode allowedTools = mapper.createArrayNode();
        // The three list getters are iterated directly, so each must return a collection for
        // serialization to succeed.
        for (String tool : server.getAllowedTools()) {
            allowedTools.add(tool);
        }
        node.set(STRINGS[23], allowedTools);

        ArrayNode blockedTools = mapper.createArrayNode();
        for (String tool : server.getBlockedTools()) {
            blockedTools.add(tool);
        }
        node.set(STRINGS[91], blockedTools);

        ArrayNode tags = mapper.createArrayNode();
        for (String tag : server.getTags()) {
            tags.add(tag);
        }
        node.set(STRINGS[7], tags);

        // Include masked headers
        ObjectNode headers = mapper.createObjectNode();
        // When the guard is clear, each non-null header value that does not already contain the
        // STRINGS[9] marker is replaced by STRINGS[92]. Values that do contain the marker and null
        // values pass through unchanged; for example, of two headers only the one lacking the
        // marker is replaced.
        for (Map.Entry<String, String> entry : server.getHeaders().entrySet()) {
            String value = entry.getValue();
            if (ExternalMcpServer.isGuardClear()) {
                // Replace values that do not already contain the mask marker
                if (value != null && !value.contains(STRINGS[9])) {
                    value = STRINGS[92];
                }
            }
            headers.put(entry.getKey(), value);
        }
        node.set(STRINGS[33], headers);

        return node;
    }

    /**
     * Writes a tool's name, description, external flag, source server id and name, and original
     * name, and attaches its input schema node as it is.
     */
    private ObjectNode toolToJson(McpTool tool) {
        ObjectNode node = mapper.createObjectNode();
        node.put(STRINGS[52], tool.getName());
        node.put(STRINGS[48], tool.getDescription());
        node.put(STRINGS[56], tool.isExternal());
        node.put(STRINGS[43], tool.getExternalServerId());
        node.put(STRINGS[85], tool.getExternalServerName());
        node.put(STRINGS[66], tool.getOriginalName());
        node.set(STRINGS[24], tool.getInputSchema());
        return node;
    }

    /**
     * Shorthand used by every catch block for a 500 built through errorResponse.
     */
    private Response internalErrorResponse(String message) {
        return errorResponse(message, 500);
    }

    /**
     * Error bodies share the flag key used by success responses, set to false here, plus a message
     * under STRINGS[95]; the HTTP status is taken from the caller.
     */
    private Response errorResponse(String message, int status) {
        ObjectNode errorNode = mapper.createObjectNode();
        errorNode.put(STRINGS[77], false);
        errorNode.put(STRINGS[95], message);
        return Response.status(status).entity(errorNode).build();
    }

}
