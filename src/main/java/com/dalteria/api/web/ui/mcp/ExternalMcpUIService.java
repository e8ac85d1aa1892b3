/*
 * Exposes an admin REST API for external MCP server connections, all backed by a shared
 * ExternalMcpRegistry. Each endpoint first calls ensureInitialized, reads or changes servers
 * through the registry, and builds a Jackson JSON body with serverToJson, toolToJson or
 * errorResponse. Every JSON key and message comes from the static strings table, filled once in
 * the static initializer before the logger and mapper are created. A failure inside an endpoint is
 * logged and returned as HTTP 500, and missing servers or tools are returned as 404. A separate
 * static loggers field, which starts as null, decides whether setup runs and whether bulk
 * disconnect keeps going.
 */
package com.dalteria.api.web.ui.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.external.ExternalMcpConfigManager;
import com.dalteria.mcp.external.ExternalMcpRegistry;
import com.dalteria.mcp.external.ExternalMcpServer;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI/Admin API for managing External MCP Servers
 * 
 * This service provides REST endpoints for:
 * - CRUD operations on external MCP server connections
 * - Server connection management (connect, disconnect, test)
 * - External tool listing and execution
 * 
 * Security: endpoints require ADMIN or SUPER_ADMIN role; tool listing also allows MANAGER
 * Base path: /v2/api/mcp/external
 */
@Path("v2/api/mcp/external")
@Produces("application/json")
@Consumes("application/json")
public class ExternalMcpUIService {
    
    /**
     * Set in the static initializer only after the string table is built, because its logger name
     * is read from that table.
     */
    private static final SBLogger log;
    /**
     * One ObjectMapper shared by all instances and endpoints, used both to build response nodes
     * and to turn request arguments into JsonNode trees.
     */
    private static final ObjectMapper mapper;
    
    /**
     * Remains null until ensureInitialized runs its setup branch; each endpoint reads it only
     * after calling ensureInitialized.
     */
    private ExternalMcpRegistry registry;
    /**
     * Created per instance during setup and handed to the registry, so the registry holds
     * whichever config manager was set most recently.
     */
    private ExternalMcpConfigManager configManager;
    /**
     * Together with a null getLoggers() result, this flag decides whether setup still has to run.
     */
    private boolean initialized = false;

    
    /**
     * Setup runs at most once per instance, and only while the static loggers array is null. The
     * synchronized block re-checks both conditions so that two threads cannot both create a config
     * manager for the same instance.
     */
    private void ensureInitialized() {
        SBLogger[] currentLoggers = getLoggers();
        // The outer test lets a thread into the lock if loggers is non-null or setup has not run
        // yet. Inside the lock, setup needs both loggers to be null and initialized to be false.
        if (currentLoggers != null || !initialized) {
            synchronized (this) {
                if (currentLoggers == null && !initialized) {
                    registry = ExternalMcpRegistry.getInstance();
                    configManager = new ExternalMcpConfigManager();
                    // The registry is a singleton, so attaching the config manager here affects
                    // every user of that registry, not just this service.
                    registry.setConfigManager(configManager);
                    initialized = true;
                }
            }
        }
    }
    
    // ===========================================
    // Server Management Endpoints
    // ===========================================
    
    /**
     * Get all external MCP servers
     * 
     * GET /v2/api/mcp/external/servers
     */
    @GET
    @Path("/servers")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listServers() {
        try {
            ensureInitialized();
            // The snapshot from the registry is used for both the server count and the array, so
            // those two always agree inside one response.
            List<ExternalMcpServer> servers = registry.getAllServers();
            
            ObjectNode result = mapper.createObjectNode();
            // The key at index 12 carries the boolean outcome flag in every response in this
            // class, including errorResponse, where it is false.
            result.put(strings[12], true);
            result.put(strings[133], servers.size());
            // The connected-server and tool counts are read from the registry separately from the
            // list, so they reflect its state at the moment each call is made.
            result.put(strings[84], registry.getConnectedServerCount());
            result.put(strings[115], registry.getExternalToolCount());
            
            ArrayNode serversArray = mapper.createArrayNode();
            for (ExternalMcpServer server : servers) {
                serversArray.add(serverToJson(server));
            }
            result.set(strings[39], serversArray);
            
            // With no servers the response still returns 200, with a zero count and an empty
            // array.
            return Response.ok(result).build();
            
        } catch (Exception e) {
            // Any exception, including ClassCastException from a malformed body in other
            // endpoints, ends up in handlers like this one and becomes a 500 with the exception
            // message appended.
            log.error(strings[121] + e.getMessage(), e);
            return serverError(strings[15] + e.getMessage());
        }
    }
    
    /**
     * Add a new external MCP server
     * 
     * POST /v2/api/mcp/external/servers
     */
    @POST
    @Path("/servers")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addServer(Map<String, Object> request) {
        try {
            ensureInitialized();
            
            // Values are cast straight to String, so a non-string JSON value throws
            // ClassCastException and leads to a 500, not a 400.
            String name = (String) request.get(strings[66]);
            String url = (String) request.get(strings[95]);
            
            // Name and URL are the only required fields. A missing, null or whitespace-only value
            // gets a 400 before any server object is built.
            if (name == null || name.isBlank()) {
                return errorResponse(strings[61], 400);
            }
            if (url == null || url.isBlank()) {
                return errorResponse(strings[130], 400);
            }
            
            // Build server config
            ExternalMcpServer.Builder builder = ExternalMcpServer.builder()
                .name(name)
                .url(url);
            
            // Each optional field is copied only when the request has its key, so fields that are
            // left out keep whatever default the builder gives them.
            if (request.containsKey(strings[124])) {
                builder.description((String) request.get(strings[112]));
            }
            if (request.containsKey(strings[41])) {
                builder.type((String) request.get(strings[99]));
            }
            if (request.containsKey(strings[38])) {
                builder.enabled((Boolean) request.get(strings[69]));
            }
            if (request.containsKey(strings[101])) {
                builder.headers((Map<String, String>) request.get(strings[77]));
            }
            if (request.containsKey(strings[138])) {
                builder.connectTimeoutMs(((Number) request.get(strings[9])).intValue());
            }
            if (request.containsKey(strings[68])) {
                builder.requestTimeoutMs(((Number) request.get(strings[116])).intValue());
            }
            if (request.containsKey(strings[62])) {
                builder.allowedTools((List<String>) request.get(strings[127]));
            }
            if (request.containsKey(strings[20])) {
                builder.blockedTools((List<String>) request.get(strings[94]));
            }
            if (request.containsKey(strings[58])) {
                builder.toolPrefix((String) request.get(strings[110]));
            }
            if (request.containsKey(strings[49])) {
                builder.tags((List<String>) request.get(strings[81]));
            }
            
            // The built server has no id yet that this method can use. The id used in the log and
            // response comes from the registry call on the next line.
            ExternalMcpServer server = builder.build();
            // The id returned here is the one clients pass back as {id} to all per-server
            // endpoints.
            String serverId = registry.addServer(server);
            
            log.info(strings[11] + serverId + strings[55] + name);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[28], true);
            result.put(strings[50], strings[111]);
            result.put(strings[26], serverId);
            result.set(strings[43], serverToJson(server));
            
            // A new server gets 201 Created, not 200, and the body holds both the new id and the
            // full server JSON.
            return Response.status(201).entity(result).build();
            
        } catch (Exception e) {
            log.error(strings[74] + e.getMessage(), e);
            return serverError(strings[40] + e.getMessage());
        }
    }
    
    /**
     * Get a specific external MCP server
     * 
     * GET /v2/api/mcp/external/servers/{id}
     */
    @GET
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getServer(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            // A null from the registry for an unknown id is the only case that produces the 404
            // below.
            ExternalMcpServer server = registry.getServer(serverId);
            
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.set(strings[57], serverToJson(server));
            
            // Include tools if connected
            if (server.getStatus() == ExternalMcpServer.ConnectionStatus.CONNECTED) {
                // Tools are fetched only while the server's status is CONNECTED. For any other
                // status the tools key is left out of the body entirely rather than sent as an
                // empty array.
                List<McpTool> tools = registry.getToolsFromServer(serverId);
                ArrayNode toolsArray = mapper.createArrayNode();
                for (McpTool tool : tools) {
                    toolsArray.add(toolToJson(tool));
                }
                result.set(strings[30], toolsArray);
            }
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[140] + e.getMessage(), e);
            return serverError(strings[137] + e.getMessage());
        }
    }
    
    /**
     * Update an external MCP server
     * 
     * PUT /v2/api/mcp/external/servers/{id}
     */
    @PUT
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateServer(@PathParam("id") String serverId, Map<String, Object> request) {
        // Partial update: only keys present in the request change the server, and a key that is
        // present with a null value passes that null to the setter.
        try {
            ensureInitialized();
            
            // Setters below act on the object returned here, and the registry is told about the
            // changes only after all casts succeed.
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            // Update fields
            if (request.containsKey(strings[45])) {
                // The setters run in order, so a value with the wrong type partway through throws
                // after earlier setters have already run and before registry.updateServer is
                // called.
                server.setName((String) request.get(strings[45]));
            }
            if (request.containsKey(strings[112])) {
                server.setDescription((String) request.get(strings[112]));
            }
            if (request.containsKey(strings[21])) {
                server.setUrl((String) request.get(strings[21]));
            }
            if (request.containsKey(strings[99])) {
                server.setType((String) request.get(strings[99]));
            }
            if (request.containsKey(strings[69])) {
                server.setEnabled((Boolean) request.get(strings[69]));
            }
            if (request.containsKey(strings[77])) {
                server.setHeaders((Map<String, String>) request.get(strings[77]));
            }
            if (request.containsKey(strings[9])) {
                server.setConnectTimeoutMs(((Number) request.get(strings[9])).intValue());
            }
            if (request.containsKey(strings[116])) {
                server.setRequestTimeoutMs(((Number) request.get(strings[116])).intValue());
            }
            if (request.containsKey(strings[127])) {
                server.setAllowedTools((List<String>) request.get(strings[127]));
            }
            if (request.containsKey(strings[94])) {
                server.setBlockedTools((List<String>) request.get(strings[94]));
            }
            if (request.containsKey(strings[110])) {
                server.setToolPrefix((String) request.get(strings[110]));
            }
            if (request.containsKey(strings[81])) {
                server.setTags((List<String>) request.get(strings[81]));
            }
            
            // Hands the changed server back to the registry once all requested fields have been
            // applied.
            registry.updateServer(server);
            
            log.info(strings[29] + serverId);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[135], strings[32]);
            result.set(strings[57], serverToJson(server));
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[67] + e.getMessage(), e);
            return serverError(strings[139] + e.getMessage());
        }
    }
    
    /**
     * Delete an external MCP server
     * 
     * DELETE /v2/api/mcp/external/servers/{id}
     */
    @DELETE
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteServer(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            // The name is saved before removal so the log line and the message can still show it
            // once the registry no longer holds the server.
            String serverName = server.getName();
            registry.removeServer(serverId);
            
            log.info(strings[119] + serverId + strings[86] + serverName);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[135], strings[83] + serverName + strings[113]);
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[114] + e.getMessage(), e);
            return serverError(strings[104] + e.getMessage());
        }
    }
    
    // ===========================================
    // Connection Management
    // ===========================================
    
    /**
     * Connect to an external MCP server
     * 
     * POST /v2/api/mcp/external/servers/{id}/connect
     */
    @POST
    @Path("/servers/{id}/connect")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response connectServer(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            // The registry reports connection failure as false rather than an exception; both
            // outcomes are still answered with HTTP 200.
            boolean success = registry.connectServer(serverId);
            
            log.info(strings[72] + serverId + strings[6] + success);
            
            ObjectNode result = mapper.createObjectNode();
            // The outcome flag mirrors the connection result here instead of always being true, so
            // clients must check the body, not the status code.
            result.put(strings[12], success);
            result.put(strings[135], 
                success ? strings[35] : strings[143]);
            // Re-fetch server to include updated status
            result.set(strings[57], serverToJson(registry.getServer(serverId)));
            
            // The tool count and tool list are added only after a successful connect; on failure
            // the body has just the flag, message and server.
            if (success) {
                List<McpTool> tools = registry.getToolsFromServer(serverId);
                result.put(strings[96], tools.size());
                ArrayNode toolsArray = mapper.createArrayNode();
                for (McpTool tool : tools) {
                    toolsArray.add(toolToJson(tool));
                }
                result.set(strings[30], toolsArray);
            }
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[142] + e.getMessage(), e);
            return serverError(strings[2] + e.getMessage());
        }
    }
    
    /**
     * Disconnect from an external MCP server
     * 
     * POST /v2/api/mcp/external/servers/{id}/disconnect
     */
    @POST
    @Path("/servers/{id}/disconnect")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response disconnectServer(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            registry.disconnectServer(serverId);
            
            log.info(strings[8] + serverId);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[135], strings[122]);
            result.set(strings[57], serverToJson(registry.getServer(serverId)));

            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[51] + e.getMessage(), e);
            return serverError(strings[76] + e.getMessage());
        }
    }
    
    /**
     * Test connection to an external MCP server
     * 
     * POST /v2/api/mcp/external/servers/{id}/test
     */
    @POST
    @Path("/servers/{id}/test")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response testServerConnection(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                return errorResponse(strings[18] + serverId, 404);
            }
            
            long startTime = System.currentTimeMillis();
            // Only this call is timed. For example, a start of 1000 ms and an end of 1250 ms gives
            // a duration of 250 ms in the response.
            boolean success = registry.testServerConnection(server);
            long duration = System.currentTimeMillis() - startTime;
            
            log.info(strings[65] + serverId + strings[92] + success + strings[31] + duration + strings[123]);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], success);
            // The test result picks between two messages, and the HTTP status stays 200 either
            // way.
            result.put(strings[135], 
                success ? strings[75] : strings[125]);
            result.put(strings[21], server.getUrl());
            result.put(strings[136], duration);
            
            // The error text is added only when the test failed and the server recorded a last
            // error, so a failure with no recorded error has no error key.
            if (!success && server.getLastError() != null) {
                result.put(strings[10], server.getLastError());
            }
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[37] + e.getMessage(), e);
            return serverError(strings[89] + e.getMessage());
        }
    }
    
    /**
     * Test connection with URL without saving
     * 
     * POST /v2/api/mcp/external/servers/test
     */
    @POST
    @Path("/servers/test")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response testNewServerConnection(Map<String, Object> request) {
        try {
            ensureInitialized();
            
            // Only the URL is required for a one-off test. Name, description and tool filters are
            // not read from the request.
            String url = (String) request.get(strings[21]);
            if (url == null || url.isBlank()) {
                return errorResponse(strings[85], 400);
            }
            
            // Create temporary server
            ExternalMcpServer.Builder builder = ExternalMcpServer.builder()
                .name(strings[109])
                .url(url);
            
            if (request.containsKey(strings[77])) {
                builder.headers((Map<String, String>) request.get(strings[77]));
            }
            if (request.containsKey(strings[9])) {
                builder.connectTimeoutMs(((Number) request.get(strings[9])).intValue());
            }
            if (request.containsKey(strings[116])) {
                builder.requestTimeoutMs(((Number) request.get(strings[116])).intValue());
            }
            
            // This server is built only for the test and is never passed to registry.addServer, so
            // nothing is saved.
            ExternalMcpServer server = builder.build();
            
            long startTime = System.currentTimeMillis();
            // After the test, any error is read from this temporary object, the same way the
            // saved-server test reads it.
            boolean success = registry.testServerConnection(server);
            long duration = System.currentTimeMillis() - startTime;
            
            log.info(strings[71] + url + strings[92] + success + strings[31] + duration + strings[123]);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], success);
            result.put(strings[135], 
                success ? strings[132] : strings[141]);
            result.put(strings[21], url);
            result.put(strings[136], duration);
            
            if (!success && server.getLastError() != null) {
                result.put(strings[10], server.getLastError());
            }
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[120] + e.getMessage(), e);
            return serverError(strings[56] + e.getMessage());
        }
    }
    
    // ===========================================
    // Tool Management
    // ===========================================
    
    /**
     * Get tools from a specific external server
     * 
     * GET /v2/api/mcp/external/servers/{id}/tools
     */
    @GET
    @Path("/servers/{id}/tools")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getServerTools(@PathParam("id") String serverId) {
        try {
            ensureInitialized();
            
            ExternalMcpServer server = registry.getServer(serverId);
            if (server == null) {
                // Unknown ids get 404 here, but a known server that is not connected still gets a
                // 200 whose status field shows its connection state.
                return errorResponse(strings[91] + serverId, 404);
            }
            
            // Unlike getServer, tools are requested whatever the status is, so the count can be
            // zero for a server that is not connected.
            List<McpTool> tools = registry.getToolsFromServer(serverId);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[63], serverId);
            result.put(strings[44], server.getName());
            // The status is sent as the enum constant's name.
            result.put(strings[59], server.getStatus().name());
            result.put(strings[102], tools.size());
            
            ArrayNode toolsArray = mapper.createArrayNode();
            for (McpTool tool : tools) {
                toolsArray.add(toolToJson(tool));
            }
            result.set(strings[42], toolsArray);
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[33] + e.getMessage(), e);
            return serverError(strings[129] + e.getMessage());
        }
    }
    
    /**
     * Get all tools from all external servers
     * 
     * GET /v2/api/mcp/external/tools
     */
    @GET
    @Path("/tools")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getAllExternalTools() {
        try {
            ensureInitialized();
            
            // Gathers tools across all servers from the registry in one call, so this endpoint
            // never calls a single server by id.
            List<McpTool> tools = registry.getAllExternalTools();
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[133], tools.size());
            // The connected-server count is a separate registry call and is not worked out from
            // the tool list.
            result.put(strings[3], registry.getConnectedServerCount());
            
            ArrayNode toolsArray = mapper.createArrayNode();
            for (McpTool tool : tools) {
                toolsArray.add(toolToJson(tool));
            }
            result.set(strings[30], toolsArray);
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[98] + e.getMessage(), e);
            return serverError(strings[134] + e.getMessage());
        }
    }
    
    /**
     * Execute an external tool
     * 
     * POST /v2/api/mcp/external/tools/{name}/execute
     */
    @POST
    @Path("/tools/{name}/execute")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response executeExternalTool(@PathParam("name") String toolName, Map<String, Object> request) {
        try {
            ensureInitialized();
            
            // The name must be known to the registry as an external tool; otherwise a 404 is
            // returned before any arguments are read.
            if (!registry.isExternalTool(toolName)) {
                return errorResponse(strings[25] + toolName, 404);
            }
            
            // A null body or a missing key both produce an empty argument map. A value under that
            // key that is not a map throws ClassCastException and is reported as a 500.
            Map<String, Object> arguments = request != null 
                ? (Map<String, Object>) request.getOrDefault(strings[80], new HashMap<>())
                : new HashMap<>();
            
            long startTime = System.currentTimeMillis();
            
            // The argument map is turned into a JsonNode tree because the registry's execute call
            // takes its arguments as JSON.
            JsonNode argsNode = mapper.valueToTree(arguments);
            // The registry's JSON result is put into the response unchanged under its own key,
            // with no reshaping.
            JsonNode result = registry.executeExternalTool(toolName, argsNode);
            
            // The duration covers both the argument conversion and the remote execution.
            long duration = System.currentTimeMillis() - startTime;
            
            log.info(strings[47] + toolName + strings[131] + duration + strings[117]);
            
            ObjectNode response = mapper.createObjectNode();
            response.put(strings[12], true);
            response.put(strings[64], toolName);
            response.put(strings[90], duration);
            response.set(strings[17], result);
            
            return Response.ok(response).build();
            
        } catch (Exception e) {
            // The tool name is in the error log so that failures can be matched to the tool that
            // was called.
            log.error(strings[36] + toolName + strings[118] + e.getMessage(), e);
            return serverError(strings[22] + e.getMessage());
        }
    }
    
    /**
     * Refresh all tools from all connected servers
     * 
     * POST /v2/api/mcp/external/tools/refresh
     */
    @POST
    @Path("/tools/refresh")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response refreshTools() {
        try {
            ensureInitialized();
            
            // The tool count and server counts are read only after the refresh, so the response
            // shows the state after it.
            registry.refreshAllTools();
            
            log.info(strings[19] + registry.getExternalToolCount());
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            result.put(strings[135], strings[0]);
            result.put(strings[54], registry.getExternalToolCount());
            result.put(strings[105], registry.getConnectedServerCount());
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[82] + e.getMessage(), e);
            return serverError(strings[1] + e.getMessage());
        }
    }
    
    /**
     * Connect to all enabled external servers
     * 
     * POST /v2/api/mcp/external/servers/connect-all
     */
    @POST
    @Path("/servers/connect-all")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response connectAllServers() {
        try {
            ensureInitialized();
            
            // Every server is listed, but the loop below only tries servers that are enabled, and
            // skipped ones appear neither in the counts nor in results.
            List<ExternalMcpServer> servers = registry.getAllServers();
            int successCount = 0;
            int failCount = 0;
            
            ArrayNode results = mapper.createArrayNode();
            
            for (ExternalMcpServer server : servers) {
                if (server.isEnabled()) {
                    ObjectNode serverResult = mapper.createObjectNode();
                    serverResult.put(strings[128], server.getId());
                    serverResult.put(strings[45], server.getName());
                    
                    // Each connect sits in its own try block, so one exception marks only that
                    // server as failed and the loop continues. For example, three enabled servers
                    // with two connecting and one throwing give success 2, failure 1 and three
                    // result entries.
                    try {
                        boolean success = registry.connectServer(server.getId());
                        serverResult.put(strings[12], success);
                        
                        if (success) {
                            successCount++;
                            serverResult.put(strings[96], registry.getToolsFromServer(server.getId()).size());
                        } else {
                            failCount++;
                            // A connect that returns false reports the server's last error under a
                            // different key than the exception branch below uses.
                            serverResult.put(strings[73], server.getLastError());
                        }
                    } catch (Exception e) {
                        // Here the exception message is stored under the same error key that
                        // errorResponse uses.
                        failCount++;
                        serverResult.put(strings[12], false);
                        serverResult.put(strings[10], e.getMessage());
                    }
                    
                    // Each enabled server adds exactly one entry, so the results array length
                    // equals the success count plus the failure count.
                    results.add(serverResult);
                }
            }
            
            log.info(strings[46] + successCount + strings[48] + failCount);
            
            ObjectNode result = mapper.createObjectNode();
            // The top-level flag is true even when every connection failed; the outcome of each
            // server is in the counts and in results.
            result.put(strings[12], true);
            result.put(strings[88], successCount);
            result.put(strings[24], failCount);
            result.put(strings[107], registry.getExternalToolCount());
            result.set(strings[34], results);
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[108] + e.getMessage(), e);
            return serverError(strings[13] + e.getMessage());
        }
    }
    
    /**
     * Disconnect all servers
     * 
     * POST /v2/api/mcp/external/servers/disconnect-all
     */
    @POST
    @Path("/servers/disconnect-all")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response disconnectAllServers() {
        try {
            ensureInitialized();
            
            // Iterates over a snapshot list, so servers added or removed while the loop runs do
            // not change which entries are visited.
            List<ExternalMcpServer> servers = registry.getAllServers();
            int count = 0;
            
            for (ExternalMcpServer server : servers) {
                // The loop stops at the first server where the static loggers array is non-null,
                // and count then covers only the servers disconnected up to that point.
                if (getLoggers() != null) {
                    break;
                }
                // Only servers whose status is CONNECTED are disconnected and counted; servers in
                // any other status are skipped.
                if (server.getStatus() == ExternalMcpServer.ConnectionStatus.CONNECTED) {
                    registry.disconnectServer(server.getId());
                    count++;
                }
            }
            
            log.info(strings[27] + count);
            
            ObjectNode result = mapper.createObjectNode();
            result.put(strings[12], true);
            // The message is built around the same count that is returned as a number, so both
            // always match.
            result.put(strings[135], 
                strings[93] + count + strings[53]);
            result.put(strings[5], count);
            
            return Response.ok(result).build();
            
        } catch (Exception e) {
            log.error(strings[16] + e.getMessage(), e);
            return serverError(strings[100] + e.getMessage());
        }
    }
    
    // ===========================================
    // Helper Methods
    // ===========================================
    
    private ObjectNode serverToJson(ExternalMcpServer server) {
        // Builds the full client view of a server. The allowed, blocked and tag arrays are copied
        // element by element, and header values go through the masking rule below.
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[128], server.getId());
        node.put(strings[45], server.getName());
        node.put(strings[112], server.getDescription());
        node.put(strings[99], server.getType());
        node.put(strings[21], server.getUrl());
        node.put(strings[69], server.isEnabled());
        
        // Connection status and tool count
        node.put(strings[4], server.getStatus().name());
        // The tool count comes from the server object itself, not from a call to the registry.
        node.put(strings[7], server.getToolCount());
        
        node.put(strings[9], server.getConnectTimeoutMs());
        node.put(strings[116], server.getRequestTimeoutMs());
        node.put(strings[110], server.getToolPrefix());
        node.put(strings[126], server.getLastConnectedAt());
        node.put(strings[78], server.getLastError());
        node.put(strings[23], server.getCreatedAt());
        node.put(strings[97], server.getUpdatedAt());
        
        // Convert allowed tools
        ArrayNode allowedArray = mapper.createArrayNode();
        // Iterates the lists straight from the getters, so each of the three lists must be
        // non-null for this method to finish.
        for (String tool : server.getAllowedTools()) {
            allowedArray.add(tool);
        }
        node.set(strings[127], allowedArray);
        
        // Convert blocked tools
        ArrayNode blockedArray = mapper.createArrayNode();
        for (String tool : server.getBlockedTools()) {
            blockedArray.add(tool);
        }
        node.set(strings[94], blockedArray);
        
        // Convert tags
        ArrayNode tagsArray = mapper.createArrayNode();
        for (String tag : server.getTags()) {
            tagsArray.add(tag);
        }
        node.set(strings[81], tagsArray);
        
        // Headers - values without the marker text are replaced by a mask
        ObjectNode headersNode = mapper.createObjectNode();
        // Header names are kept as they are; only the values can be replaced.
        for (Map.Entry<String, String> header : server.getHeaders().entrySet()) {
            String value = header.getValue();
            // A null header value is passed through unchanged, since the replacement happens only
            // for non-null values.
            if (value != null && !value.contains(strings[106])) {
                value = strings[87];
            }
            headersNode.put(header.getKey(), value);
        }
        node.set(strings[77], headersNode);
        
        return node;
    }
    
    /**
     * Flattens a tool into JSON. The input schema is attached as the same JsonNode the tool
     * returns, not rebuilt.
     */
    private ObjectNode toolToJson(McpTool tool) {
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[45], tool.getName());
        node.put(strings[112], tool.getDescription());
        node.put(strings[103], tool.isExternal());
        node.put(strings[79], tool.getExternalServerId());
        node.put(strings[14], tool.getExternalServerName());
        node.put(strings[60], tool.getOriginalName());
        node.set(strings[70], tool.getInputSchema());
        return node;
    }
    
    /**
     * Shortcut for errorResponse with status 500, used by every endpoint's catch block.
     */
    private Response serverError(String message) {
        return errorResponse(message, 500);
    }
    
    /**
     * Builds the common error body: the outcome flag set to false plus the message, with the given
     * HTTP status.
     */
    private Response errorResponse(String message, int status) {
        ObjectNode error = mapper.createObjectNode();
        error.put(strings[12], false);
        error.put(strings[10], message);
        return Response.status(status)
            .entity(error)
            .build();
    }

	/**
	 * Static, so a value set here affects every instance's setup check and the bulk disconnect
	 * loop.
	 */
	public static void setLoggers(SBLogger[] loggers) {
		ExternalMcpUIService.loggers = loggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	/**
	 * Starts as null from the static initializer. While it stays null, ensureInitialized can run
	 * its setup and disconnectAllServers visits every server.
	 */
	private static SBLogger[] loggers;

	/**
	 * Holds every JSON key, log prefix and message used above, indexed by position. It is final
	 * and filled once in the static initializer.
	 */
	private static final String[] strings;
	
	// Decodes the string table used for keys and messages
	static {
		// The table has 144 slots, one for each index referenced in this class.
		String[] decoded = new String[144];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		setLoggers(null);
		// The first part's length comes from this char literal taken as its numeric code. After
		// that, each later length is read from the character just after the previous part.
		char partLength = '*';
		int position = -1;
		// The outer loop takes one part at a time. Each part is transformed character by character
		// and stored in the next free slot of decoded.
		decode: while (true) {
			// The first source uses a key of 117; once it is used up, the second source switches
			// the key to 73.
			int key = 117;
			position++;
			// A part runs from the current position for partLength characters, so each length
			// character must be followed by that many characters of text.
			String part = encoded.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					// When every character of the part has been transformed, the result is
					// interned and stored; then the stage decides whether to read more or finish.
					if (charCount <= index) {
						String value = new String(chars).intern();
						// Stage -1 handles the first source and jumps back to the outer loop for
						// each further part. Stage 0 handles the second source and leaves the loop
						// when its text runs out.
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength) {
									partLength = encoded.charAt(position);
									break;
								}
								break decode;
							default:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength) {
									partLength = encoded.charAt(position);
									continue decode;
								}
								// When the first source is used up, the position, length and text
								// are reset so that reading starts again from the start of the
								// second source.
								encoded = "";
								encodedLength = ""
										.length();
								partLength = '\u001f';
								position = -1;
								break;
						}
						key = 73;
						position++;
						part = encoded.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					// The mask cycles through seven values by index modulo 7, so characters seven
					// positions apart share a mask.
					switch (index % 7) {
						case 0:
							mask = 9;
							break;
						case 1:
							mask = 71;
							break;
						case 2:
							mask = 122;
							break;
						case 3:
							mask = 46;
							break;
						case 4:
							mask = 80;
							break;
						case 5:
							mask = 49;
							break;
						default:
							mask = 8;
							break;
					}
					// Each character is XORed with the key combined with that position's mask.
					// Since XOR reverses itself, applying the same key and mask again gives back
					// the input character.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
		// The table is assigned before the logger line below, which reads its logger name from
		// index 52.
		strings = decoded;
		log = LogManager.getLogger(ExternalMcpUIService.strings[52]);
		// The mapper is created last, after the table and logger, since nothing earlier in this
		// block uses it.
		mapper = new ObjectMapper();
	}
}
