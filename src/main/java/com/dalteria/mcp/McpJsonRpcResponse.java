/*
 * Builds an immutable JSON-RPC response that Jackson writes in the fixed order jsonrpc, id,
 * result, error. The class-level NON_NULL rule leaves out whichever of result and error is null,
 * so each constructor puts at most one of them on the wire. The id is always written.
 */
package com.dalteria.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 response of the MCP protocol: the id of the request and either a result or an error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"jsonrpc", "id", "result", "error"})
public class McpJsonRpcResponse {

    // Fixed; Jackson writes it through getJsonrpc.
    private final String jsonrpc = "2.0";
    private final JsonNode id;
    private final JsonNode result;
    private final McpError error;

    /** A successful response. */
    public McpJsonRpcResponse(JsonNode id, JsonNode result) {
        this.id = id;
        this.result = result;
        // A null result is left out as well, so a success with a null result carries neither
        // result nor error.
        this.error = null;
    }

    /** An error response. */
    public McpJsonRpcResponse(JsonNode id, McpError error) {
        this.id = id;
        this.result = null;
        this.error = error;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    /** The id of the request answered; written as null when the request's id is unknown. */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public JsonNode getId() {
        return id;
    }

    public JsonNode getResult() {
        return result;
    }

    public McpError getError() {
        return error;
    }

    /** The error object of a JSON-RPC error response. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class McpError {
        /**
         * The message is left out when null, while the code is a primitive and is always written.
         */
        private final int code;
        private final String message;

        public McpError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
