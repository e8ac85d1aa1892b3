package com.dalteria.api.web.ui.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpJsonRpcRequest;
import com.dalteria.mcp.McpJsonRpcResponse;
import com.dalteria.mcp.McpJsonRpcResponse.McpError;
import com.dalteria.mcp.McpService;
import com.dalteria.mcp.McpToolRegistry;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.mcp.security.McpAuditLogger;
import com.dalteria.mcp.security.McpRateLimiter;
import com.dalteria.mcp.security.McpRateLimiter.RateLimitResult;
import com.dalteria.mcp.security.McpSecurityContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * MCP (Model Context Protocol) REST API endpoint.
 * 
 * Accepts JSON-RPC requests for MCP tool execution and exposes the runtime
 * configuration of the MCP API, its rate limiting and its request size limits.
 */
@Path("v1/mcp")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class McpUIService {

    private static final String[] strings = decodeStrings();

    private static final SBLogger logger = LogManager.getLogger(strings[80]);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final McpAuditLogger auditLogger = McpAuditLogger.getInstance();

    @Context
    private HttpServletRequest request;

    /**
     * Getters for tool registry and rate limiter.
     * The instances are looked up on each use rather than held in fields.
     */
    private McpToolRegistry getToolRegistry() {
        return McpToolRegistry.getInstance();
    }

    private McpRateLimiter getRateLimiter() {
        return McpRateLimiter.getInstance();
    }

    /**
     * Creates a security context from the current HTTP request,
     * with the user, role and group that the security filter found in its token.
     * 
     * @return McpSecurityContext for tool execution
     */
    private McpSecurityContext createSecurityContext() {
        String clientIp = resolveClientIp();
        String userAgent = request == null ? strings[84] : request.getHeader(strings[89]);
        
        String username = request == null ? null : (String) request.getAttribute(UISecurityFilter.getUserProperty());
        String role = request == null ? null : (String) request.getAttribute(UISecurityFilter.getRoleProperty());
        String group = request == null ? null : (String) request.getAttribute(UISecurityFilter.getGroupProperty());
        return McpSecurityContext.builder()
                .username(username)
                .role(DalteRiaUserRoles.fromString(role))
                .group(group)
                .ipAddress(clientIp)
                .userAgent(userAgent)
                .build();
    }

    /**
     * Main MCP JSON-RPC handler.
     * All MCP requests are sent as POST with JSON-RPC payload.
     * 
     * Security:
     * - Rate limiting per client IP
     * - Audit logging for tool executions
     * - Security context for permission validation
     */
    @POST
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})  // Require authentication for MCP access
    public Response handleJsonRpc(String requestBody) {
        // Check if MCP is enabled
        if (!McpService.isMcpEnabled()) {
            return Response.status(503)
                    .entity(strings[24])
                    .build();
        }
        
        // Check request size limit
        if (McpService.isRequestSizeLimitEnabled() && requestBody != null) {
            long bodySize = requestBody.length();
            if (bodySize > McpService.getMaxRequestSize()) {
                logger.info(strings[42] + bodySize + strings[83] + McpService.getMaxRequestSize());
                return Response.status(413) // Payload Too Large
                        .header(strings[60], McpService.getMaxRequestSize())
                        .entity(strings[67])
                        .build();
            }
        }
        
        // Resolve client IP for rate limiting
        String clientIp = resolveClientIp();
        
        // Check rate limit
        RateLimitResult rateLimitResult = getRateLimiter().checkLimit(clientIp, null);
        if (!rateLimitResult.isAllowed()) {
            return Response.status(429) // Too Many Requests
                    .header(strings[11], rateLimitResult.getRetryAfterSeconds())
                    .entity(strings[45] + rateLimitResult.getMessage() + strings[12])
                    .build();
        }
        
        // Record the request
        getRateLimiter().recordRequest(clientIp, strings[39]);
        
        // Create security context for tool execution
        McpSecurityContext securityContext = createSecurityContext();
        String executedToolName = null;
        JsonNode executionArguments = null;

        try {
            // Parse JSON-RPC request
            McpJsonRpcRequest rpcRequest = objectMapper.readValue(requestBody, McpJsonRpcRequest.class);
            
            if (rpcRequest.getMethod() == null) {
                return createErrorResponse(null, -32600, strings[31]);
            }
            
            String method = rpcRequest.getMethod();
            JsonNode params = rpcRequest.getParams();
            
            // Id-less requests with a matching method prefix get an empty reply
            if (rpcRequest.getId() == null && method.startsWith(strings[56])) {
                return Response.ok().build();
            }
            
            // Named tool invocation: capture name and arguments for auditing,
            // check the argument size and set the security context
            if (strings[46].equals(method) && params != null && params.has(strings[69])) {
                executedToolName = params.get(strings[57]).asText();
                executionArguments = params.has(strings[0]) 
                        ? params.get(strings[41]) 
                        : objectMapper.createObjectNode();
                
                // Validate tool argument size
                if (McpService.isRequestSizeLimitEnabled() && executionArguments != null) {
                    String argsString = executionArguments.toString();
                    if (argsString.length() > McpService.getMaxToolArgumentSize()) {
                        return createErrorResponse(rpcRequest.getId(), -32600, strings[20]);
                    }
                }
                
                // Set security context for permission validation
                getToolRegistry().setSecurityContext(securityContext);
            }
            
            // Execute the method
            JsonNode result = getToolRegistry().executeMethod(method, params);
            
            // Log success for tool invocations
            if (executedToolName != null) {
                auditLogger.logSuccess(securityContext, executedToolName, executionArguments, result);
            }
            
            // Build JSON-RPC response
            McpJsonRpcResponse rpcResponse = new McpJsonRpcResponse(rpcRequest.getId(), result);
            return Response.ok(objectMapper.writeValueAsString(rpcResponse)).build();
            
        } catch (McpException e) {
            logger.error(strings[16] + e.getMessage());
            if (executedToolName != null) {
                auditLogger.logFailure(securityContext, executedToolName, executionArguments, e.getMessage());
            }
            return createErrorResponse(null, e.getCode(), e.getMessage());
        } catch (Exception e) {
            logger.error(strings[74] + e.getMessage(), e);
            if (executedToolName != null) {
                auditLogger.logFailure(securityContext, executedToolName, executionArguments, e.getMessage());
            }
            return createErrorResponse(null, -32603, strings[50]);
        } finally {
            // Always clear security context after execution
            getToolRegistry().clearSecurityContext();
        }
    }

    /**
     * Server information endpoint.
     * Returns the server capabilities.
     */
    @GET
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getServerCapabilities() {
        // Check if MCP is enabled
        if (!McpService.isMcpEnabled()) {
            return Response.status(503)
                    .entity(strings[64])
                    .build();
        }
        
        try {
            JsonNode result = getToolRegistry().executeMethod(strings[37], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[22] + e.getMessage(), e);
            return Response.serverError().entity(strings[23]).build();
        }
    }

    /**
     * GET endpoint for MCP status check.
     * Returns whether MCP is currently enabled.
     */
    @GET
    @Path("/status")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getMcpStatus() {
        boolean enabled = McpService.isMcpEnabled();
        return Response.ok(strings[71] + enabled + "").build();
    }
    
    /**
     * PUT endpoint to enable/disable MCP.
     * Accepts a JSON body with a boolean flag.
     */
    @PUT
    @Path("/status")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response setMcpStatus(String requestBody) {
        try {
            JsonNode root = objectMapper.readTree(requestBody);
            
            if (!root.has(strings[94])) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(strings[2])
                        .build();
            }
            
            boolean enabled = root.get(strings[94]).asBoolean();
            boolean previousState = McpService.isMcpEnabled();
            
            McpService.setMcpEnabled(enabled);
            
            logger.info(strings[61] + previousState + strings[93] + enabled);
            
            return Response.ok(strings[81] + McpService.isMcpEnabled() + strings[53] + 
                    (McpService.isMcpEnabled() ? strings[94] : strings[59]) +
                    strings[79])
                    .build();
        } catch (Exception e) {
            logger.error(strings[19] + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(strings[35])
                    .build();
        }
    }

    /**
     * Health check endpoint.
     */
    @GET
    @Path("/health")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response healthCheck() {
        try {
            JsonNode result = getToolRegistry().executeMethod(strings[36], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[90] + e.getMessage(), e);
            return Response.serverError().entity(strings[26]).build();
        }
    }

    /**
     * Server info endpoint.
     */
    @GET
    @Path("/info")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getInfo() {
        try {
            JsonNode result = getToolRegistry().executeMethod(strings[92], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[87] + e.getMessage(), e);
            return Response.serverError().entity(strings[44]).build();
        }
    }

    /**
     * List available MCP tools.
     */
    @GET
    @Path("/tools")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response listTools() {
        try {
            // Set security context for permission-based filtering
            McpSecurityContext securityContext = createSecurityContext();
            getToolRegistry().setSecurityContext(securityContext);
            
            JsonNode result = getToolRegistry().executeMethod(strings[3], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[18] + e.getMessage(), e);
            return Response.serverError().entity(strings[5]).build();
        } finally {
            getToolRegistry().clearSecurityContext();
        }
    }

    /**
     * List available MCP resources.
     */
    @GET
    @Path("/resources")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response listResources() {
        try {
            // Set security context for permission-based filtering
            McpSecurityContext securityContext = createSecurityContext();
            getToolRegistry().setSecurityContext(securityContext);
            
            JsonNode result = getToolRegistry().executeMethod(strings[28], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[1] + e.getMessage(), e);
            return Response.serverError().entity(strings[51]).build();
        } finally {
            getToolRegistry().clearSecurityContext();
        }
    }

    /**
     * Get current rate limiting configuration and status.
     */
    @GET
    @Path("/ratelimit")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getRateLimitStatus() {
        try {
            java.util.Map<String, Object> stats = getRateLimiter().getStats();
            return Response.ok(objectMapper.writeValueAsString(stats)).build();
        } catch (Exception e) {
            logger.error(strings[25] + e.getMessage(), e);
            return Response.serverError().entity(strings[55]).build();
        }
    }

    /**
     * Update rate limiting configuration.
     * Every setting in the JSON body is optional; only the present ones are applied.
     */
    @PUT
    @Path("/ratelimit")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response configureRateLimit(String requestBody) {
        try {
            JsonNode root = objectMapper.readTree(requestBody);
            McpRateLimiter limiter = getRateLimiter();

            // Update global enabled state
            if (root.has(strings[33])) {
                limiter.setEnabled(root.get(strings[94]).asBoolean());
            }

            // Update rate limits
            if (root.has(strings[65])) {
                limiter.setIpRateLimit(root.get(strings[10]).asInt());
            }
            if (root.has(strings[76])) {
                limiter.setUserRateLimit(root.get(strings[73]).asInt());
            }
            if (root.has(strings[85])) {
                limiter.setGlobalRateLimit(root.get(strings[48]).asInt());
            }
            if (root.has(strings[62])) {
                limiter.setWindowSizeMs(root.get(strings[38]).asLong());
            }

            // Update limiting enabled flags
            if (root.has(strings[68])) {
                limiter.setIpLimitEnabled(root.get(strings[9]).asBoolean());
            }
            if (root.has(strings[86])) {
                limiter.setUserLimitEnabled(root.get(strings[4]).asBoolean());
            }
            if (root.has(strings[6])) {
                limiter.setGlobalLimitEnabled(root.get(strings[72]).asBoolean());
            }

            // Update whitelists
            if (root.has(strings[49])) {
                limiter.addWhitelistedIp(root.get(strings[58]).asText());
            }
            if (root.has(strings[52])) {
                limiter.addWhitelistedUser(root.get(strings[40]).asText());
            }
            if (root.has(strings[75])) {
                limiter.removeWhitelistedIp(root.get(strings[91]).asText());
            }
            if (root.has(strings[15])) {
                limiter.removeWhitelistedUser(root.get(strings[66]).asText());
            }

            logger.info(strings[34]);

            // Return updated configuration
            java.util.Map<String, Object> stats = limiter.getStats();
            return Response.ok(objectMapper.writeValueAsString(stats)).build();
        } catch (Exception e) {
            logger.error(strings[88] + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(strings[17])
                    .build();
        }
    }

    /**
     * Reset rate limiting counters (for admin use).
     */
    @POST
    @Path("/ratelimit/reset")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response resetRateLimits() {
        McpRateLimiter limiter = getRateLimiter();
        limiter.reset();
        logger.info(strings[54]);
        return Response.ok(strings[29]).build();
    }

    /**
     * Configure request size limits.
     * Accepts a flag for size limiting and sizes given in bytes, kilobytes or megabytes;
     * sizes that are not positive are ignored.
     */
    @PUT
    @Path("/sizelimit")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response configureSizeLimit(String requestBody) {
        try {
            JsonNode root = objectMapper.readTree(requestBody);
            
            if (root.has(strings[94])) {
                boolean enabled = root.get(strings[94]).asBoolean();
                McpService.setRequestSizeLimitEnabled(enabled);
            }
            
            if (root.has(strings[21])) {
                long maxSize = root.get(strings[95]).asLong();
                if (maxSize > 0) {
                    McpService.setMaxRequestSize(maxSize);
                }
            }
            
            if (root.has(strings[7])) {
                long maxSize = root.get(strings[43]).asLong();
                if (maxSize > 0) {
                    McpService.setMaxToolArgumentSize(maxSize);
                }
            }
            
            if (root.has(strings[82])) {
                int maxSizeKB = root.get(strings[70]).asInt();
                if (maxSizeKB > 0) {
                    McpService.setMaxRequestSize(maxSizeKB * 1024L);
                }
            }
            
            if (root.has(strings[47])) {
                int maxSizeKB = root.get(strings[32]).asInt();
                if (maxSizeKB > 0) {
                    McpService.setMaxToolArgumentSize(maxSizeKB * 1024L);
                }
            }
            
            if (root.has(strings[30])) {
                int maxSizeMB = root.get(strings[63]).asInt();
                if (maxSizeMB > 0) {
                    McpService.setMaxRequestSize(maxSizeMB * 1024L * 1024L);
                }
            }
            
            // Return current configuration
            java.util.Map<String, Object> config = java.util.Map.of(
                    strings[94], McpService.isRequestSizeLimitEnabled(),
                    strings[95], McpService.getMaxRequestSize(),
                    strings[43], McpService.getMaxToolArgumentSize()
            );
            return Response.ok(objectMapper.writeValueAsString(config)).build();
        } catch (Exception e) {
            logger.error(strings[13] + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(strings[35])
                    .build();
        }
    }

    /**
     * Resolve the client IP address from the request.
     * Forwarding headers are preferred over the remote address; of a forwarding list
     * the rightmost entry, the one the nearest proxy added, is used.
     */
    private String resolveClientIp() {
        if(request == null) {
        	return strings[77];
        }
        String forwardedFor = request.getHeader(strings[8]);
        if (forwardedFor != null && !forwardedFor.isEmpty()
                && !strings[77].equalsIgnoreCase(forwardedFor)) {
            int commaIndex = forwardedFor.lastIndexOf(',');
            return commaIndex >= 0 ? forwardedFor.substring(commaIndex + 1).trim() : forwardedFor;
        }
        String realIp = request.getHeader(strings[14]);
        if (realIp != null && !realIp.isEmpty()
                && !strings[77].equalsIgnoreCase(realIp)) {
            return realIp;
        }
        return request.getRemoteAddr();
    }
    
    /**
     * Creates a JSON-RPC error response.
     * 
     * @param id Request ID
     * @param code Error code
     * @param message Error message
     * @return Response with error
     */
    private Response createErrorResponse(JsonNode id, int code, String message) {
        try {
            McpError error = new McpError(code, message);
            McpJsonRpcResponse rpcResponse = new McpJsonRpcResponse(id, error);
            return Response.ok(objectMapper.writeValueAsString(rpcResponse)).build();
        } catch (Exception e) {
            return Response.serverError().entity(strings[78]).build();
        }
    }

    /**
     * Decodes the string table. Entries are stored in two segments; within a segment
     * every entry after the first is preceded by a character holding its length, and
     * each character is XOR-ed with the segment key and a position-dependent mask.
     */
    private static String[] decodeStrings() {
        String[] table = new String[96];
        int count = decodeSegment("", 9, 28, table, 0);
        decodeSegment("", 7, 29, table, count);
        return table;
    }

    private static int decodeSegment(String data, int firstLength, int key, String[] table, int count) {
        int length = data.length();
        int entryLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + entryLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            table[count++] = new String(chars).intern();
            position += entryLength;
            if (position >= length) {
                return count;
            }
            entryLength = data.charAt(position);
        }
    }

    private static int mask(int index) {
        switch (index) {
            case 0:
                return 78;
            case 1:
                return 22;
            case 2:
                return 126;
            case 3:
                return 74;
            case 4:
                return 120;
            case 5:
                return 23;
            default:
                return 118;
        }
    }
}
