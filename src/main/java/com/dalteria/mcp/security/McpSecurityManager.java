/*
 * Authenticates MCP requests and authorizes their tool calls. authenticate accepts only the system
 * private key and gives its holder a context with the user pkey and the SUPER_ADMIN role.
 * authorize looks up the role's permission for a tool in McpRolePermissions and adds a group check
 * for group-restricted tools. Callers authenticate once per request and pass the resulting context
 * to authorize for each tool call.
 */
package com.dalteria.mcp.security;

import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.index.ConfigFile;
import com.dalteria.mcp.security.McpRolePermissions.Permission;

/**
 * Authenticates MCP requests by their private key and authorizes tool calls by the caller's role
 * (see {@link McpRolePermissions}).
 */
public class McpSecurityManager {

    /** User name of the contexts of requests authenticated by the system private key. */
    static final String PRIVATE_KEY_USER = "pkey";

    /**
     * A single instance is created eagerly and shared through getInstance.
     */
    private static final McpSecurityManager instance = new McpSecurityManager();

    private McpSecurityManager() {
    }

    public static McpSecurityManager getInstance() {
        return instance;
    }

    /**
     * The security context of a request, or null when the key is missing or wrong.
     * The holder of the system private key acts as super administrator.
     */
    public McpSecurityContext authenticate(String pkey, String clientIp, String userAgent) {
        // The key is trimmed before the check and stored trimmed in the context. A null or blank
        // key is rejected without consulting ConfigFile.
        if (pkey == null || pkey.isBlank() || !ConfigFile.checkPrivateKey(pkey.trim())) {
            return null;
        }
        return McpSecurityContext.builder()
                .username(PRIVATE_KEY_USER)
                .role(DalteRiaUserRoles.SUPER_ADMIN)
                .ipAddress(clientIp)
                .userAgent(userAgent)
                .apiKey(pkey.trim())
                .build();
    }

    /**
     * Whether the context's role may call the tool. Group restricted tools also need the caller
     * to belong to a group; the collection level checks are the handlers'.
     */
    public AuthorizationResult authorize(McpSecurityContext context, String toolName) {
        if (context == null || context.getRole() == null) {
            // An unauthenticated caller is reported with the DENIED permission, whatever the tool.
            return AuthorizationResult.denied(Permission.DENIED, "not authenticated");
        }
        if (toolName == null || toolName.isBlank()) {
            return AuthorizationResult.denied(Permission.DENIED, "no tool name");
        }
        DalteRiaUserRoles role = context.getRole();
        Permission permission = McpRolePermissions.getPermission(toolName, role);
        return switch (permission) {
            // READ_ONLY is allowed just like FULL. The permission travels in the result, so
            // callers can still tell the two apart.
            case FULL, READ_ONLY -> AuthorizationResult.allowed(permission);
            // GROUP_ONLY is denied only when the tool needs a group check and the context has no
            // group. A GROUP_ONLY tool without that check is allowed.
            case GROUP_ONLY -> McpRolePermissions.requiresGroupCheck(toolName) && !context.hasGroup()
                    ? AuthorizationResult.denied(permission, "tool " + toolName + " needs a group for role " + role)
                    : AuthorizationResult.allowed(permission);
            case DENIED -> AuthorizationResult.denied(permission, "role " + role + " may not use tool " + toolName);
        };
    }

    /** Outcome of an authorization check. */
    public static class AuthorizationResult {
        private final boolean allowed;
        private final Permission permission;
        private final String reason;

        /**
         * The reason stays null for allowed results and describes the refusal for denied ones.
         */
        private AuthorizationResult(boolean allowed, Permission permission, String reason) {
            this.allowed = allowed;
            this.permission = permission;
            this.reason = reason;
        }

        static AuthorizationResult allowed(Permission permission) {
            return new AuthorizationResult(true, permission, null);
        }

        static AuthorizationResult denied(Permission permission, String reason) {
            return new AuthorizationResult(false, permission, reason);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public Permission getPermission() {
            return permission;
        }

        public String getReason() {
            return reason;
        }
    }
}
