package com.dalteria.mcp.external;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

class ServerListTypeReferenceAlt extends TypeReference<List<ExternalMcpServer>> {
    ServerListTypeReferenceAlt(ExternalMcpConfigManager manager) {
        super();
    }
}
