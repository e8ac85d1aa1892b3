package com.dalteria.mcp.security;

import com.dalteria.api.web.ui.DalteRiaUserRoles;

public class McpSecurityContext$Builder {
    String username;
    DalteRiaUserRoles role;
    String group;
    String ipAddress;
    String userAgent;
    String apiKey;

    public McpSecurityContext$Builder username(final String username) {
        this.username = username;
        return this;
    }

    public McpSecurityContext$Builder role(final DalteRiaUserRoles role) {
        this.role = role;
        return this;
    }

    public McpSecurityContext$Builder group(final String group) {
        this.group = group;
        return this;
    }

    public McpSecurityContext$Builder ipAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public McpSecurityContext$Builder userAgent(final String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public McpSecurityContext$Builder apiKey(final String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public McpSecurityContext build() {
        return new McpSecurityContext(this);
    }
}
