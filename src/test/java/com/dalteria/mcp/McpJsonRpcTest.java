package com.dalteria.mcp;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class McpJsonRpcTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void requestAnsweredWithItsIdAndResultOnly() throws Exception {
		McpJsonRpcRequest request = mapper.readValue(
				"{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":{\"name\":\"search\"},\"extra\":1}",
				McpJsonRpcRequest.class);
		assertEquals("tools/call", request.getMethod());
		assertEquals("search", request.getParams().get("name").asText());

		JsonNode response = mapper.readTree(mapper.writeValueAsString(
				new McpJsonRpcResponse(request.getId(), mapper.createObjectNode().put("ok", true))));
		assertEquals("2.0", response.get("jsonrpc").asText());
		assertEquals(7, response.get("id").asInt());
		assertTrue(response.get("result").get("ok").asBoolean());
		assertFalse(response.has("error"));
	}

	@Test
	void notificationHasNoIdAndErrorKeepsANullId() throws Exception {
		McpJsonRpcRequest notification = mapper.readValue(
				"{\"jsonrpc\":\"2.0\",\"id\":null,\"method\":\"notifications/initialized\"}", McpJsonRpcRequest.class);
		assertNull(notification.getId());

		JsonNode error = mapper.readTree(mapper.writeValueAsString(
				new McpJsonRpcResponse(null, new McpJsonRpcResponse.McpError(-32601, "Method not found"))));
		assertTrue(error.has("id"));
		assertTrue(error.get("id").isNull());
		assertFalse(error.has("result"));
		assertEquals(-32601, error.get("error").get("code").asInt());
		assertEquals("Method not found", error.get("error").get("message").asText());
	}
}
