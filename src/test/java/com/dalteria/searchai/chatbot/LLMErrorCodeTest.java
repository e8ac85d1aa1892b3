/*
 * Checks that LLMErrorCode maps raw provider error text to a code, trying narrower matches such as
 * read timeouts before broader ones. Null text gives UNKNOWN_ERROR. The error response leaves out
 * empty details and carries the code's HTTP status.
 */
package com.dalteria.searchai.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LLMErrorCodeTest {

	@Test
	void providerMessagesAreClassifiedMostSpecificFirst() {
		// The provider argument may be null; here the message alone decides the code.
		assertEquals(LLMErrorCode.READ_TIMEOUT, LLMErrorCode.fromErrorMessage("java.net.SocketTimeoutException: Read timed out", null));
		assertEquals(LLMErrorCode.CONNECTION_TIMEOUT, LLMErrorCode.fromErrorMessage("connect timed out", "ollama"));
		assertEquals(LLMErrorCode.MODEL_NOT_FOUND, LLMErrorCode.fromErrorMessage("model 'llama3' not found, try pulling it first", "ollama"));
		assertEquals(LLMErrorCode.INSUFFICIENT_CREDITS, LLMErrorCode.fromErrorMessage("Insufficient credit balance", null));
		assertEquals(LLMErrorCode.UNKNOWN_ERROR, LLMErrorCode.fromErrorMessage(null, null));
	}

	@Test
	void errorResponseLeavesOutEmptyDetails() {
		// An empty details string counts as absent, so the key is not added.
		assertFalse(LLMErrorCode.QUOTA_EXCEEDED.toErrorResponse("").containsKey("details"));
		assertEquals(429, LLMErrorCode.QUOTA_EXCEEDED.toErrorResponse("x").get("status"));
	}
}
