package com.dalteria.mcp.external;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

// Type reference for deserializing a server list
class ServerListTypeReference extends TypeReference<List<ExternalMcpServer>> {
    ServerListTypeReference(ExternalMcpConfigManager manager) {
        super();
    }
}
