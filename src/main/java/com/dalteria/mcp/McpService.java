/*
 * Serves an HTTP endpoint that takes JSON-RPC requests and runs them through the tool registry,
 * plus authenticated GET endpoints and admin endpoints that read and change runtime limits. A POST
 * request takes this path: the enabled flag, the body size limit, client address resolution, an IP
 * rate limit, key-header authentication, a per-user rate limit, JSON parsing, and, for tool calls,
 * an argument size check and per-tool authorization. The method then runs on a bounded thread pool
 * with a timeout, and the result is audited and serialized. Shared state is the static volatile
 * flags and size limits, plus the registry's security context, which each path sets before running
 * a method and clears afterwards. Admin endpoints compare the caller's role against an entry from
 * the string table.
 */
package com.dalteria.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.security.McpAuditLogger;
import com.dalteria.mcp.security.McpRateLimiter;
import com.dalteria.mcp.security.McpSecurityContext;
import com.dalteria.mcp.security.McpSecurityManager;
import com.dalteria.mcp.security.McpSecurityManager.AuthorizationResult;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * MCP (Model Context Protocol) REST API Service.
 * Provides HTTP endpoints for MCP access with RBAC-based authentication.
 */
@Path("/v2/api/mcp")
public class McpService extends BaseWinkAPIController {

    /**
     * Filled once by the static initializer below and read only by index; the logger name, header
     * names, property names, method names, JSON keys and messages in this class all come from it.
     */
    private static final String[] strings;

    // Decodes the string table used throughout this class
    static {
        // Sized for 172 entries; each chunk decoded below fills the next slot in order.
        String[] decoded = new String[172];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Gives the length of the first chunk only; every later length is read from the character
        // just after the previous chunk.
        char chunkLength = '\u001d';
        // Starts at -1 because the loop increments before reading, so the first chunk starts at
        // offset 0 and each later chunk starts one past its length character.
        int position = -1;
        int key = 125;
        boolean lastPart = false;
        while (true) {
            position++;
            // With a length of 29, the first chunk spans offsets 0 to 28, offset 29 holds the next
            // length, and the next chunk starts at 30.
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven characters, so index 7 uses the same mask as index
                // 0; the per-pass key is combined with it.
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes equal decoded entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // While characters remain, the next length is read and the loop continues; the
            // pre-increment at the top then skips that length character.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // The lastPart flag limits decoding to exactly two passes: the first packed text, then
            // a second one with its own start length and key.
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001b';
            position = -1;
            key = 105;
        }
        // Published only after both passes complete, so every static field initialized below can
        // index into it.
        strings = decoded;
    }

    /**
     * The logger name is a table entry, so the table must be initialized before this line runs,
     * which the textual order of static initializers guarantees.
     */
    private static final SBLogger logger = LogManager.getLogger(strings[13]);
    /**
     * Shared by all requests; Jackson's ObjectMapper is usable from many threads once it is
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // Security components (cached singleton instances)
    private static final McpSecurityManager securityManager = McpSecurityManager.getInstance();
    private static final McpAuditLogger auditLogger = McpAuditLogger.getInstance();
    private static final McpRateLimiter rateLimiter = McpRateLimiter.getInstance();

    // Provides access to the MCP tool registry
    private static McpToolRegistry toolRegistry() {
        // Looked up on every call rather than cached in a field, so each use goes through the
        // registry's own getInstance.
        return McpToolRegistry.getInstance();
    }

    // Thread pool for tool execution with timeout support
    // Uses a cached thread pool pattern with daemon threads
    private static final long executionTimeoutMs = Long.getLong(strings[129], 120000L); // 2 minutes default
    /**
     * The SynchronousQueue holds no tasks, so each submit either hands off to an idle thread or
     * starts a new one, up to max(4, CPU count); on an 8-core host that is 8. Threads above the
     * two core threads exit after 60 s idle. When all are busy, CallerRunsPolicy runs the task
     * inside submit on the request thread, and it has already finished before the timed get is
     * called.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
            2,                                          // Core threads
            Math.max(4, Runtime.getRuntime().availableProcessors()), // Max threads
            60L,                                        // Keep-alive time
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                // Every worker gets the same name from the table.
                Thread t = new Thread(r, strings[133]);
                // Daemon threads do not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()   // Fallback: run on caller thread
    );

    // MCP feature enabled/disabled flag
    // Default: enabled
    private static volatile boolean mcpEnabled = true;

    // Request size limits (in bytes)
    // Default max request body: 1MB (1048576 bytes)
    private static volatile long maxRequestSize = 1048576L;
    // Default max tool argument size: 512KB (524288 bytes)
    private static volatile long maxToolArgumentSize = 524288L;
    // Enable/disable request size limits
    private static volatile boolean requestSizeLimitEnabled = true;

    // Injected by the container to access HTTP request details
    @Context
    private HttpServletRequest httpRequest;

    /**
     * Main MCP JSON-RPC endpoint (POST).
     * Handles JSON-RPC 2.0 requests for tool execution.
     * Includes rate limiting for general requests and specific tool calls.
     *
     * @param requestBody JSON-RPC request object
     * @param pkeyHeader  SB-PKEY header
     * @return JSON-RPC response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleJsonRpc(
            String requestBody,
            @HeaderParam("SB-PKEY") String pkeyHeader) {
        // Checked before anything else, so a disabled service rejects requests without parsing,
        // rate-limiting or authenticating them.
        if (!mcpEnabled) {
            logger.info(strings[82]);
            return Response.status(503)
                    .entity(strings[42])
                    .build();
        }

        // Check request size limit (if enabled)
        if (requestSizeLimitEnabled && requestBody != null) {
            // String.length counts UTF-16 characters, not encoded bytes, so the limit is compared
            // in characters.
            long requestSize = requestBody.length();
            // The comparison is strict, so a body of exactly maxRequestSize characters is
            // accepted.
            if (requestSize > maxRequestSize) {
                logger.info(strings[115] + requestSize + strings[26] + maxRequestSize);
                return Response.status(413)  // 413 Payload Too Large
                        .header(strings[136], maxRequestSize)
                        .entity(strings[68] + formatSize(requestSize) + strings[74] + formatSize(maxRequestSize) + strings[70])
                        .build();
            }
        }

        // Resolved once and reused for rate limiting, authentication and audit records.
        String clientIp = clientIp();
        // Without a servlet request, a fixed table value stands in for the header.
        String pkeyUsed = httpRequest != null ? httpRequest.getHeader(strings[3]) : strings[168];

        // ===== 1. Check general rate limit (by IP for unauthenticated requests) =====
        McpRateLimiter.RateLimitResult generalResult = rateLimiter.checkLimit(clientIp, null);
        // A null username makes this an IP-only check, so unauthenticated traffic is throttled
        // before the cost of authentication is paid.
        if (!generalResult.isAllowed()) {
            logger.info(strings[123] + clientIp + strings[51] + generalResult.getLimitType());
            // The 429 carries the retry delay, the applicable limit and a header fixed at 0.
            return Response.status(429) // Too Many Requests
                    .header(strings[148], generalResult.getRetryAfterSeconds())
                    .header(strings[66], generalResult.getLimit())
                    .header(strings[27], 0)
                    .entity(strings[19] + generalResult.getMessage() + strings[20])
                    .build();
        }

        // ===== 2. Authenticate request (per-request security context) =====
        McpSecurityContext securityContext = securityManager.authenticate(pkeyHeader, clientIp, pkeyUsed);
        // A null context means authentication failed; the failure is audited with the address and
        // header value before the 401 is returned.
        if (securityContext == null) {
            logger.info(strings[143] + clientIp);
            auditLogger.logAuthFailure(clientIp, pkeyUsed, strings[121]);
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // ===== 3. Check user-specific rate limit =====
        String username = securityContext.getUsername();
        // A second check, this time keyed by both address and user, catches a single user spread
        // across many addresses. The request is recorded only after both checks pass, so rejected
        // requests do not consume quota.
        McpRateLimiter.RateLimitResult userResult = rateLimiter.checkLimit(clientIp, username);
        if (!userResult.isAllowed()) {
            logger.info(strings[167] + username + strings[163] + clientIp + strings[36] + userResult.getLimitType());
            return Response.status(429) // Too Many Requests
                    .header(strings[85], userResult.getRetryAfterSeconds())
                    .header(strings[158], userResult.getLimit())
                    .header(strings[138], 0)
                    .entity(strings[86] + userResult.getMessage() + strings[20])
                    .build();
        }
        // Record this request for rate limiting
        rateLimiter.recordRequest(clientIp, username);

        // Declared outside the try so the catch blocks can audit failures. Both stay null for
        // non-tool methods, so only tool calls reach the audit calls.
        String toolName = null;
        JsonNode arguments = null;
        try {
            // The body is logged truncated to at most 500 characters plus a suffix.
            logger.info(strings[144] + securityContext.getUsername() +
                    strings[37] + securityContext.getRoleName() +
                    strings[154] + truncateForLog(requestBody));
            // Malformed JSON throws here and falls into the generic catch, giving -32603 with a
            // null id.
            McpJsonRpcRequest request = objectMapper.readValue(requestBody, McpJsonRpcRequest.class);
            String method = request.getMethod();

            // -32600 is the JSON-RPC 2.0 "invalid request" code.
            if (method == null) {
                return errorResponse(null, -32600, strings[47]);
            }

            JsonNode params = request.getParams();

            // Requests without an id whose method carries the given prefix get an empty reply
            if (request.getId() == null && method.startsWith(strings[65])) {
                logger.info(strings[170] + method);
                // Answers with HTTP 200 and no body; these id-less requests get no JSON-RPC reply,
                // and no thread-pool task is submitted for them.
                return Response.ok().build();
            }

            // Only this branch sets toolName, so the argument size check, authorization and audit
            // apply only to this method name.
            if (strings[155].equals(method) && params != null && params.has(strings[99])) {
                toolName = params.get(strings[53]).asText();
                // Missing arguments become an empty object, so the size check and the audit always
                // receive a non-null node.
                arguments = params.has(strings[23]) ? params.get(strings[147]) : objectMapper.createObjectNode();

                // Check request size for tool arguments (if enabled)
                if (requestSizeLimitEnabled && arguments != null) {
                    // Re-serializes the parsed arguments, so the length is measured on Jackson's
                    // compact output, not on the raw request text.
                    String argsJson = arguments.toString();
                    if (argsJson.length() > maxToolArgumentSize) {
                        logger.info(strings[5] + toolName + strings[32] +
                                argsJson.length() + strings[75] + maxToolArgumentSize);
                        // Unlike the 413 body check, this rejection goes out as a JSON-RPC error
                        // inside an HTTP 200, via errorResponse.
                        return errorResponse(request.getId(),
                                -32600,
                                strings[2] + formatSize(argsJson.length()) +
                                strings[106] + formatSize(maxToolArgumentSize));
                    }
                }

                // ===== 4. Check tool-specific authorization =====
                AuthorizationResult authzResult = securityManager.authorize(securityContext, toolName);
                // On denial the reason is logged, sent to the audit log, and returned to the
                // client in the error message.
                if (!authzResult.isAllowed()) {
                    logger.info(strings[21] + securityContext.getUsername() +
                            strings[37] + securityContext.getRoleName() + strings[150] + toolName);
                    auditLogger.logAuthzFailure(securityContext, toolName, authzResult.getReason());
                    return errorResponse(request.getId(), -32600,
                            strings[17] + authzResult.getReason());
                }
                // Set security context for this request
                toolRegistry().setSecurityContext(securityContext);
            }

            // Execute with timeout for tool calls to prevent indefinite hangs
            final String finalMethod = method;
            // Captured by the task lambda, along with securityContext.
            final JsonNode finalParams = params;
            // The worker sets the context itself before running and clears it in finally, so a
            // reused pool thread never keeps this request's context for the next task.
            Future<JsonNode> resultFuture = executor.submit(() -> {
                // Set security context for this thread (needed for ThreadPoolExecutor pooled threads)
                toolRegistry().setSecurityContext(securityContext);
                try {
                    // Non-tool methods also go through the pool and the timeout, with their raw
                    // params.
                    return toolRegistry().executeMethod(finalMethod, finalParams);
                } finally {
                    // Always clear the security context after execution
                    toolRegistry().clearSecurityContext();
                }
            });

            JsonNode result;
            try {
                // Waits up to executionTimeoutMs, which is 120000 ms unless the system property
                // named in the table overrides it.
                result = resultFuture.get(executionTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancel the task if it times out
                resultFuture.cancel(true);
                // For non-tool methods toolName is null, and that null appears in this log line.
                logger.error(strings[137] + toolName + strings[12] + executionTimeoutMs + strings[28]);
                // -32603 is the JSON-RPC 2.0 internal-error code; the message includes the timeout
                // in milliseconds.
                return errorResponse(request.getId(),
                        -32603,
                        strings[171] + executionTimeoutMs + strings[119]);
            } catch (ExecutionException e) {
                // Unwrap the actual exception
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // Unwrapping the cause lets a registry exception reach its own catch below and
                // keep its error code, rather than being reported as a generic failure.
                if (cause instanceof McpToolRegistry.McpException) {
                    throw (McpToolRegistry.McpException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                // Checked causes are wrapped so they reach the generic Exception catch.
                throw new RuntimeException(cause);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by get before the error is returned.
                Thread.currentThread().interrupt();
                resultFuture.cancel(true);
                return errorResponse(request.getId(),
                        -32603,
                        strings[30]);
            }

            // Success is audited only for tool calls, together with the arguments and the result.
            if (toolName != null) {
                auditLogger.logSuccess(securityContext, toolName, arguments, result);
            }

            // The reply echoes the request id, as JSON-RPC requires.
            McpJsonRpcResponse response = new McpJsonRpcResponse(request.getId(), result);
            String responseJson = objectMapper.writeValueAsString(response);
            logger.info(strings[8] + truncateForLog(responseJson));

            return Response.ok(responseJson).build();

        } catch (McpToolRegistry.McpException e) {
            // The reply id is null because request is declared inside the try and is out of scope
            // here.
            logger.error(strings[89] + e.getMessage());
            if (toolName != null) {
                auditLogger.logFailure(securityContext, toolName, arguments, e.getMessage());
            }
            // The error code and message come from the registry exception unchanged.
            return errorResponse(null, e.getCode(), e.getMessage());
        } catch (Exception e) {
            logger.error(strings[46] + e.getMessage(), e);
            if (toolName != null) {
                auditLogger.logFailure(securityContext, toolName, arguments, e.getMessage());
            }
            // The client gets only a fixed message; details and the stack trace go to the log.
            return errorResponse(null, -32603, strings[126]);
        } finally {
            // Clear security context after request completion
            toolRegistry().clearSecurityContext();
        }
    }

    /**
     * Extract client IP address from request.
     * Forwarding headers are only honoured when the direct connection
     * (remoteAddr) comes from a trusted proxy; otherwise the remote address is used.
     */
    private String clientIp() {
        // Without a servlet request, a fixed table value is used as the address.
        if (httpRequest == null) return strings[61];
        String remoteAddr = httpRequest.getRemoteAddr();
        // If remoteAddr is not a trusted proxy, use it as-is
        if (!isTrustedAddress(remoteAddr)) {
            // Forwarding headers are ignored unless the direct peer is in the configured proxy
            // list, so a direct client cannot choose its own address.
            return remoteAddr;
        }
        // The first header tried is named in the table; an empty value, or one equal to a table
        // entry (ignoring case), falls through to the second header.
        String ip = httpRequest.getHeader(strings[11]);
        if (ip != null && !ip.isEmpty() && !strings[168].equalsIgnoreCase(ip)) {
            // The rightmost entry of the comma-separated list that is not a trusted proxy is used
            String[] hops = ip.split(",", -1);
            // The limit of -1 in split keeps empty trailing entries. Walking left from the
            // rightmost entry skips trusted hops but stops at index 0; for "A, P1, P2" with P1 and
            // P2 trusted, it returns "A", and when every entry is trusted the first one is
            // returned.
            int hop = hops.length - 1;
            while (hop > 0 && isTrustedAddress(hops[hop].trim())) hop--;
            return hops[hop].trim();
        }
        // The second header is trimmed and returned without any hop walk; when it is absent, empty
        // or equal to the table value, remoteAddr is used.
        ip = httpRequest.getHeader(strings[160]);
        if (ip == null || ip.isEmpty() || strings[168].equalsIgnoreCase(ip)) return remoteAddr;
        return ip.trim();
    }

    private static boolean isTrustedAddress(String addr) {
        // The proxy list comes from a system property; when the property is unset or blank nothing
        // is trusted, so forwarding headers are never honoured.
        String trusted = System.getProperty(strings[134], "");
        if (trusted.isBlank()) {
            return false;
        }
        // A null address is never trusted.
        if (addr == null) {
            return false;
        }
        for (String proxy : trusted.split("")) {
            if (addr.equals(proxy.trim())) return true;
        }
        return false;
    }

    /**
     * Ping endpoint (GET).
     *
     * @param pkeyHeader SB-PKEY header
     * @return JSON response with API status
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleGet(@HeaderParam("SB-PKEY") String pkeyHeader) {
        // Along with the POST endpoint, this is one of only two handlers that check the enabled
        // flag; the other GET endpoints respond even when the service is disabled.
        if (!mcpEnabled) {
            return Response.status(503)
                    .entity(strings[96])
                    .build();
        }

        // Authenticate the request
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        try {
            // Runs a fixed method with null params and sets no security context, unlike listTools
            // and listResources.
            JsonNode result = toolRegistry().executeMethod(strings[166], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[105] + e.getMessage(), e);
            return Response.serverError()
                    .entity(strings[141])
                    .build();
        }
    }

    // ========== MCP REST API Endpoints ==========

    /**
     * Health check endpoint.
     */
    @GET
    @Path("/health")
    @Produces(MediaType.APPLICATION_JSON)
    public Response healthCheck(@HeaderParam("SB-PKEY") String pkeyHeader) {
        // Authenticate the request
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        // Same authentication and 401 body as the other read endpoints.
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        try {
            // The method name comes from the table; any failure becomes a 500 with a fixed
            // message.
            JsonNode result = toolRegistry().executeMethod(strings[62], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[43] + e.getMessage(), e);
            return Response.serverError()
                    .entity(strings[71])
                    .build();
        }
    }

    /**
     * Get index information.
     */
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInfo(@HeaderParam("SB-PKEY") String pkeyHeader) {
        // Authenticate the request
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        // Authentication comes first; nothing runs without a context.
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        try {
            // Runs a fixed registry method with null params on the request thread, with no
            // timeout.
            JsonNode result = toolRegistry().executeMethod(strings[164], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[122] + e.getMessage(), e);
            return Response.serverError()
                    .entity(strings[87])
                    .build();
        }
    }

    /**
     * List available tools.
     * The security context is set so that the registry can filter by the user's
     * permissions.
     */
    @GET
    @Path("/tools")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTools(@HeaderParam("SB-PKEY") String pkeyHeader) {
        // Authenticate the request
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        try {
            // Set security context for the tool registry
            toolRegistry().setSecurityContext(securityContext);
            JsonNode result = toolRegistry().executeMethod(strings[125], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[50] + e.getMessage(), e);
            return Response.serverError()
                    .entity(strings[78])
                    .build();
        } finally {
            // Clearing in finally keeps this request's context off the next request served by the
            // same container thread.
            toolRegistry().clearSecurityContext();
        }
    }

    /**
     * List available resources.
     */
    @GET
    @Path("/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listResources(@HeaderParam("SB-PKEY") String pkeyHeader) {
        // Authenticate the request
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[29]))
                    .build();
        }

        try {
            // Set security context for the resource registry
            toolRegistry().setSecurityContext(securityContext);
            // Runs on the request thread with the context set above and no execution timeout.
            JsonNode result = toolRegistry().executeMethod(strings[131], null);
            return Response.ok(objectMapper.writeValueAsString(result)).build();
        } catch (Exception e) {
            logger.error(strings[132] + e.getMessage(), e);
            return Response.serverError()
                    .entity(strings[156])
                    .build();
        } finally {
            toolRegistry().clearSecurityContext();
        }
    }

    // ========== Helper methods ==========

    /**
     * Authenticate the request and return the security context.
     * Used by REST API endpoints for per-request authentication.
     */
    private McpSecurityContext authenticateRequest(String pkeyHeader) {
        // Shares address resolution and the key-header lookup with the POST path, but reads the
        // header name from a different table index.
        String clientIp = clientIp();
        String pkeyUsed = httpRequest != null ? httpRequest.getHeader(strings[79]) : strings[168];

        McpSecurityContext securityContext = securityManager.authenticate(pkeyHeader, clientIp, pkeyUsed);
        if (securityContext == null) {
            // Every failed authentication on these endpoints is audited with the address, header
            // value and a fixed reason.
            auditLogger.logAuthFailure(clientIp, pkeyUsed, strings[111]);
        }
        return securityContext;
    }

    /**
     * Errors go out as HTTP 200 with a JSON-RPC error body; only a serialization failure here
     * produces a 500 with a plain table message.
     */
    private Response errorResponse(JsonNode id, int code, String message) {
        try {
            McpJsonRpcResponse errorResponse = new McpJsonRpcResponse(id,
                    new McpJsonRpcResponse.McpError(code, message));
            return Response.ok(objectMapper.writeValueAsString(errorResponse)).build();
        } catch (Exception e) {
            return Response.serverError().entity(strings[58]).build();
        }
    }

    private String truncateForLog(String str) {
        if (str == null) return strings[90];
        // A string of 800 characters becomes its first 500 plus the table suffix; null becomes a
        // fixed table value.
        if (str.length() <= 500) return str;
        return str.substring(0, 500) + strings[110];
    }

    // ========== MCP Admin Endpoints ==========

    /**
     * Get MCP enabled status.
     */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMcpStatus(@HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }
        // The body is built by string concatenation around the current flag value.
        return Response.ok(strings[59] + mcpEnabled + "").build();
    }

    /**
     * Set MCP enabled status.
     * When disabled, MCP requests will be rejected.
     */
    @PUT
    @Path("/status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setMcpStatus(
            String requestBody,
            @HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // The role is compared case-insensitively with a table entry; any other role gets 403 with
        // code 1403, and the attempt is logged.
        if (!strings[76].equalsIgnoreCase(securityContext.getRoleName())) {
            logger.info(strings[118] + securityContext.getUsername() +
                    strings[37] + securityContext.getRoleName() + strings[116]);
            return Response.status(403)
                .entity(new CommonResponse(1403, strings[151]))
                .build();
        }

        try {
            JsonNode json = objectMapper.readTree(requestBody);
            // A body without the key is rejected with 400 and code 1400, leaving the flag
            // unchanged.
            if (!json.has(strings[73])) {
                return Response.status(400)
                        .entity(new CommonResponse(1400, strings[169]))
                        .build();
            }

            // Jackson's asBoolean coerces non-boolean nodes and returns false for values it cannot
            // read as true.
            boolean newStatus = json.get(strings[73]).asBoolean();
            boolean previousStatus = mcpEnabled;
            // Written to a static volatile field, so the change is immediately visible to every
            // instance and thread.
            mcpEnabled = newStatus;

            logger.info(strings[34] + securityContext.getUsername() +
                       strings[94] + previousStatus + strings[97] + newStatus);

            // The reply echoes the new value and picks one of two table words depending on it.
            return Response.ok(strings[64] + mcpEnabled + strings[161] +
                             (mcpEnabled ? strings[73] : strings[100]) + strings[49]).build();
        } catch (Exception e) {
            // Parse errors, including an unreadable body, become 400 responses.
            logger.error(strings[35] + e.getMessage());
            return Response.status(400)
                    .entity(new CommonResponse(1400, strings[104]))
                    .build();
        }
    }

    /**
     * Check if MCP is enabled.
     */
    public static boolean isMcpEnabled() {
        // Static, so it reports the same flag that the endpoints above read.
        return mcpEnabled;
    }

    /**
     * Set MCP enabled status from code.
     */
    public static void setMcpEnabled(boolean enabled) {
        // Takes effect for all requests without any role check; only the HTTP setter enforces one.
        mcpEnabled = enabled;
    }

    // ========== Rate Limit Admin Endpoints ==========

    /**
     * Get rate limit statistics.
     */
    @GET
    @Path("/ratelimit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRateLimitStatus(@HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // Role check
        if (!strings[76].equalsIgnoreCase(securityContext.getRoleName())) {
            // Checked after authentication, so an unauthenticated caller gets 401 rather than 403.
            return Response.status(403)
                    .entity(new CommonResponse(1403, strings[127]))
                    .build();
        }

        try {
            // The statistics map comes from the limiter and is serialized as-is.
            Map<String, Object> stats = rateLimiter.getStats();
            return Response.ok(objectMapper.writeValueAsString(stats)).build();
        } catch (Exception e) {
            logger.error(strings[128] + e.getMessage(), e);
            return Response.serverError().entity(strings[41]).build();
        }
    }

    /**
     * Configure rate limits.
     */
    @PUT
    @Path("/ratelimit")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configureRateLimit(
            String requestBody,
            @HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // Role check
        if (!strings[76].equalsIgnoreCase(securityContext.getRoleName())) {
            logger.info(strings[14] + securityContext.getUsername() +
                    strings[40] + securityContext.getRoleName() + strings[16]);
            return Response.status(403)
                    .entity(new CommonResponse(1403, strings[88]))
                    .build();
        }

        try {
            // Every key is optional and applied independently in this order. If a later step
            // throws, the earlier changes stay applied and the caller gets 400.
            JsonNode json = objectMapper.readTree(requestBody);

            if (json.has(strings[73])) {
                // Uses the same table key as the status and size-limit endpoints.
                rateLimiter.setEnabled(json.get(strings[73]).asBoolean());
            }
            if (json.has(strings[103])) {
                // asInt returns 0 for a missing or non-numeric value, and that 0 is passed to the
                // limiter as-is.
                rateLimiter.setIpRateLimit(json.get(strings[112]).asInt());
            }
            if (json.has(strings[139])) {
                rateLimiter.setUserRateLimit(json.get(strings[22]).asInt());
            }
            if (json.has(strings[31])) {
                rateLimiter.setGlobalRateLimit(json.get(strings[18]).asInt());
            }
            if (json.has(strings[56])) {
                // The window is read as a long, so values above the int range are kept.
                rateLimiter.setWindowSizeMs(json.get(strings[15]).asLong());
            }

            if (json.has(strings[60])) {
                rateLimiter.setIpLimitEnabled(json.get(strings[91]).asBoolean());
            }
            if (json.has(strings[153])) {
                rateLimiter.setUserLimitEnabled(json.get(strings[39]).asBoolean());
            }
            if (json.has(strings[48])) {
                rateLimiter.setGlobalLimitEnabled(json.get(strings[165]).asBoolean());
            }
            if (json.has(strings[108])) {
                // Each request adds or removes at most one address or user per list.
                rateLimiter.addWhitelistedIp(json.get(strings[140]).asText());
            }
            if (json.has(strings[98])) {
                rateLimiter.addWhitelistedUser(json.get(strings[109]).asText());
            }
            if (json.has(strings[1])) {
                rateLimiter.removeWhitelistedIp(json.get(strings[157]).asText());
            }
            if (json.has(strings[55])) {
                rateLimiter.removeWhitelistedUser(json.get(strings[107]).asText());
            }

            // Logged only after every present key has been applied.
            logger.info(strings[0] + securityContext.getUsername());

            // Returns the limiter's statistics after the changes, so the caller sees the effective
            // configuration.
            Map<String, Object> currentStats = rateLimiter.getStats();
            return Response.ok(objectMapper.writeValueAsString(currentStats)).build();
        } catch (Exception e) {
            logger.error(strings[10] + e.getMessage(), e);
            // Any failure, including malformed JSON, is reported as 400 with code 1400.
            return Response.status(400)
                    .entity(new CommonResponse(1400, strings[9]))
                    .build();
        }
    }

    /**
     * Reset all rate limit counters.
     */
    @POST
    @Path("/ratelimit/reset")
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetRateLimits(@HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // Same role gate as the other admin endpoints: a case-insensitive match with a table
        // entry.
        String roleName = securityContext.getRoleName();
        if (!strings[76].equalsIgnoreCase(roleName)) {
            return Response.status(403)
                    .entity(new CommonResponse(1403, strings[67]))
                    .build();
        }

        // Clears all counters at once; there is no per-address or per-user reset here.
        rateLimiter.reset();
        logger.info(strings[24] + securityContext.getUsername());
        // The reply is a fixed table string.
        return Response.ok(strings[101]).build();
    }

    /**
     * Get rate limiter instance.
     */
    public static McpRateLimiter getRateLimiter() {
        // Exposes the same singleton that the request path uses, so changes made through it affect
        // live limiting.
        return rateLimiter;
    }

    // ========== Request Size Limit Admin Endpoints ==========

    /**
     * Get current request size limit configuration.
     */
    @GET
    @Path("/sizelimit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSizeLimitConfig(@HeaderParam("SB-PKEY") String pkeyHeader) {

        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }

        // The role is compared against a different table entry from the other admin endpoints.
        if (!strings[95].equalsIgnoreCase(securityContext.getRoleName())) {
            return Response.status(403)
                    .entity(new CommonResponse(1403, strings[159]))
                    .build();
        }

        try {
            // Map.of gives an immutable map and rejects null values; every value here is a boxed
            // primitive or a formatted string.
            Map<String, Object> config = Map.of(
                strings[149], requestSizeLimitEnabled,
                strings[93], maxRequestSize,
                strings[63], formatSize(maxRequestSize),
                strings[83], maxToolArgumentSize,
                strings[54], formatSize(maxToolArgumentSize)
            );
            // Key order in the JSON output follows Map.of's unspecified iteration order.
            return Response.ok(objectMapper.writeValueAsString(config)).build();
        } catch (Exception e) {
            logger.error(strings[145] + e.getMessage(), e);
            return Response.serverError().entity(strings[84]).build();
        }
    }

    /**
     * Configure request size limits.
     */
    @PUT
    @Path("/sizelimit")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configureSizeLimit(
            String requestBody,
            @HeaderParam("SB-PKEY") String pkeyHeader) {
        McpSecurityContext securityContext = authenticateRequest(pkeyHeader);
        if (securityContext == null) {
            return Response.status(401)
                    .entity(new CommonResponse(1110, strings[92]))
                    .build();
        }
        if (!strings[76].equalsIgnoreCase(securityContext.getRoleName())) {
            logger.info(strings[72] + securityContext.getUsername() +
                    strings[37] + securityContext.getRoleName() + strings[116]);
            return Response.status(403)
                    .entity(new CommonResponse(1403, strings[114]))
                    .build();
        }

        try {
            // Keys are applied in order, so a later key overrides an earlier one for the same
            // limit; when both the byte key and the megabyte key are present, the megabyte value
            // wins for the request size.
            JsonNode json = objectMapper.readTree(requestBody);

            if (json.has(strings[73])) {
                requestSizeLimitEnabled = json.get(strings[73]).asBoolean();
                logger.info(strings[102] + requestSizeLimitEnabled +
                           strings[33] + securityContext.getUsername());
            }
            if (json.has(strings[146])) {
                // Values of zero or below are ignored silently, leaving the current limit.
                long newMax = json.get(strings[146]).asLong();
                if (newMax > 0) {
                    maxRequestSize = newMax;
                    logger.info(strings[142] + newMax + strings[162] + securityContext.getUsername());
                }
            }
            if (json.has(strings[44])) {
                long newMax = json.get(strings[44]).asLong();
                if (newMax > 0) {
                    maxToolArgumentSize = newMax;
                    logger.info(strings[38] + newMax + strings[162] + securityContext.getUsername());
                }
            }
            if (json.has(strings[152])) {
                // Missing or non-numeric values read as 0 and are ignored by the positive check.
                int kb = json.get(strings[124]).asInt();
                if (kb > 0) {
                    // Multiplying by a long literal avoids int overflow: 2048 KB gives 2097152
                    // bytes.
                    maxRequestSize = kb * 1024L;
                    logger.info(strings[120] + maxRequestSize + strings[80] + securityContext.getUsername());
                }
            }
            if (json.has(strings[69])) {
                int kb = json.get(strings[57]).asInt();
                if (kb > 0) {
                    // Applied after the byte-valued tool key, so it overrides that key when both
                    // are sent.
                    maxToolArgumentSize = kb * 1024L;
                    logger.info(strings[77] + maxToolArgumentSize + strings[130] + securityContext.getUsername());
                }
            }
            if (json.has(strings[81])) {
                int mb = json.get(strings[117]).asInt();
                if (mb > 0) {
                    // Computed in long arithmetic: 3 MB gives 3145728 bytes.
                    maxRequestSize = mb * 1024L * 1024L;
                    logger.info(strings[120] + maxRequestSize + strings[52] + securityContext.getUsername());
                }
            }

            // Returns the effective configuration after all updates.
            Map<String, Object> config = Map.of(
                strings[73], requestSizeLimitEnabled,
                strings[146], maxRequestSize,
                strings[4], formatSize(maxRequestSize),
                strings[44], maxToolArgumentSize,
                strings[135], formatSize(maxToolArgumentSize)
            );
            return Response.ok(objectMapper.writeValueAsString(config)).build();
        } catch (Exception e) {
            logger.error(strings[113] + e.getMessage(), e);
            // Parse or apply errors return 400 and code 1400; updates made before the failure stay
            // applied.
            return Response.status(400)
                    .entity(new CommonResponse(1400, strings[104]))
                    .build();
        }
    }

    /**
     * Format bytes to human readable string.
     */
    private static String formatSize(long bytes) {
        // Values below 1024 are shown in whole bytes with a table suffix.
        if (bytes < 1024) return bytes + strings[6];
        // 524288 gives 512.0 before the table format pattern is applied.
        if (bytes < 1024 * 1024) return String.format(strings[7], bytes / 1024.0);
        // 1024*1024*1024 is 1073741824, which still fits in an int; 1048576 falls here as 1.0.
        if (bytes < 1024 * 1024 * 1024) return String.format(strings[25], bytes / (1024.0 * 1024));
        // Everything from 1 GiB up is scaled by 1024 cubed.
        return String.format(strings[45], bytes / (1024.0 * 1024 * 1024));
    }

    /** Get current max request size in bytes. */
    public static long getMaxRequestSize() {
        return maxRequestSize;
    }

    /** Set max request size in bytes. */
    public static void setMaxRequestSize(long bytes) {
        // Non-positive values are ignored, matching the HTTP endpoint.
        if (bytes > 0) maxRequestSize = bytes;
    }

    /** Get current max tool argument size in bytes. */
    public static long getMaxToolArgumentSize() {
        return maxToolArgumentSize;
    }

    /** Set max tool argument size in bytes. */
    public static void setMaxToolArgumentSize(long bytes) {
        // Non-positive values are ignored, so a limit can never reach zero through this setter.
        if (bytes > 0) maxToolArgumentSize = bytes;
    }

    /** Check if request size limit is enabled. */
    public static boolean isRequestSizeLimitEnabled() {
        // Read by the POST path on every request to decide whether to apply either size check.
        return requestSizeLimitEnabled;
    }

    /** Set request size limit enabled status. */
    public static void setRequestSizeLimitEnabled(boolean enabled) {
        // No role check and no validation; this turns both size checks on or off together.
        requestSizeLimitEnabled = enabled;
    }
}
