/*
 * Holds a decoded JSON-RPC request. Jackson fills it through the setters and ignores unknown
 * fields, and jsonrpc stays "2.0" when the message leaves it out.
 */
package com.dalteria.mcp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 request of the MCP protocol: a method, its params and an id (absent for notifications).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class McpJsonRpcRequest {

    private String jsonrpc = "2.0";
    private JsonNode id;
    private String method;
    private JsonNode params;

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    /** The request id (number or string), null for a notification. */
    public JsonNode getId() {
        return id;
    }

    public void setId(JsonNode id) {
        // An explicit JSON null id is stored as null, so such a request cannot be told apart from
        // one that has no id.
        this.id = id == null || id.isNull() ? null : id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JsonNode getParams() {
        return params;
    }

    public void setParams(JsonNode params) {
        this.params = params;
    }
}
