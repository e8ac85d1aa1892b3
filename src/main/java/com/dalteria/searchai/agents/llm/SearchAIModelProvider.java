/*
 * Sends text-generation requests to the LLM service chosen by a task type and turns the results
 * into simple response objects. A GenerateRequest is flattened by buildPayload into a map holding
 * an ordered message list and optional sampling settings, passed to LLMService, and the returned
 * LLMResponse is mapped to a GenerateResponse with token counts and, on the tool path, parsed
 * ToolCall objects. Exceptions in generate and generateWithTools come back as error responses,
 * while generateStream reports them through its callback. Every map key and log fragment is read
 * from the STRINGS table, which is unpacked once when the class loads.
 */
package com.dalteria.searchai.agents.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade that runs text generation through the LLM service configured for a task type.
 */
public class SearchAIModelProvider {

	/**
	 * Must stay above STRINGS: static initializers run in textual order and unpackStrings reads
	 * MASK, so moving it below would leave it null during unpacking.
	 */
	private static final int[] MASK = {18, 17, 22, 6, 3, 70, 8};

	private static final String[] STRINGS = unpackStrings();

    /**
     * Reads STRINGS[10], so it depends on STRINGS having been initialized on the line above.
     */
    static final SBLogger logger = LogManager.getLogger(STRINGS[10]);

    /**
     * One shared mapper serves the token-usage parsing, the tool-call parsing and the argument
     * conversion.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

	/** Flags shared by the provider's helpers; null while none are set. */
	private static String[] flags;

	/**
	 * Not used to cache a service: service() looks up LLMService for this task type on every call.
	 */
	final String taskType;

	static String[] getFlags() {
		return flags;
	}

	/**
	 * Only stores and logs the task type; no service lookup happens until the first request.
	 */
	public SearchAIModelProvider(final String taskType) {
		this.taskType = taskType;
		logger.info(STRINGS[22] + taskType);
	}

	private LLMService service() {
		return LLMService.getInstanceForTask(taskType);
	}

	/**
	 * Generate a response using the configured provider.
	 */
	public SearchAIModelProvider.GenerateResponse generate(final SearchAIModelProvider.GenerateRequest request) {
		// The clock starts before the payload is built, so the logged elapsed time covers payload
		// building as well as the service call, on both the success and the error path.
		final long startTime = System.currentTimeMillis();
		try {
			final Map<String, Object> payload = buildPayload(request);
			// Counts the list in the built payload rather than the request, so it includes the
			// added system and prompt messages: a system instruction, two history messages and a
			// prompt give 4.
			final int messageCount = payload.containsKey(STRINGS[45])
					? ((List<?>) payload.get(STRINGS[45])).size() : 0;
			logger.info(STRINGS[28]
                    + taskType
                    + STRINGS[70]
                    + messageCount
                    + STRINGS[68]
                    + request.getModel());

			final LLMResponse llmResponse = service().chatWithUsage(payload, false);
			final long elapsed = System.currentTimeMillis() - startTime;

			// toResponse marks the result successful; a missing content value is logged as length
			// 0.
			final SearchAIModelProvider.GenerateResponse response = toResponse(llmResponse);
			logger.info(STRINGS[37]
                    + taskType
                    + STRINGS[18]
                    + elapsed
                    + STRINGS[6]
                    + (response.getContent() != null ? response.getContent().length() : 0)
                    + STRINGS[64]
                    + response.getTotalTokens());

			return response;
		} catch (final Exception ex) {
			final long elapsed = System.currentTimeMillis() - startTime;
			logger.error(STRINGS[57]
                    + taskType
                    + STRINGS[20]
                    + elapsed
                    + STRINGS[53]
                    + ex.getMessage()
                    + "", ex);
			// The error response has success false, null content and zero tokens, and its message
			// is null when the exception carried none.
			return SearchAIModelProvider.GenerateResponse.error(ex.getMessage());
		}
	}

	/**
	 * Generate a response with tool calling support.
	 */
	public SearchAIModelProvider.GenerateResponse generateWithTools(final SearchAIModelProvider.GenerateRequest request,
			final List<ToolDefinition> tools) {
		final long startTime = System.currentTimeMillis();
		// Worked out before the try so that a null tool list is logged as 0 instead of failing.
		final int toolCount = (tools == null) ? 0 : tools.size();
		try {
			final Map<String, Object> payload = buildPayload(request);
			final int messageCount = payload.containsKey(STRINGS[65])
					? ((List<?>) payload.get(STRINGS[45])).size() : 0;

				// With a null or empty list no tool entries are added, and the payload matches the
				// one generate would send.
				if (tools != null && !tools.isEmpty()) {
					payload.put(STRINGS[15], toToolSpecs(tools));
					payload.put(STRINGS[3], STRINGS[36]);
				}

			logger.info(STRINGS[29]
                    + taskType
                    + STRINGS[35]
                    + messageCount
                    + STRINGS[71]
                    + toolCount
                    + STRINGS[30]
                    + request.getModel());

			final LLMResponse llmResponse = service().chatWithUsage(payload, false);
			final long elapsed = System.currentTimeMillis() - startTime;

			// Runs toResponse first and then overlays any tool calls and content found in the raw
			// response.
			final SearchAIModelProvider.GenerateResponse response = toResponseWithTools(llmResponse);
			logger.info(STRINGS[21]
                    + taskType
                    + STRINGS[40]
                    + elapsed
                    + STRINGS[11]
                    + (response.getContent() != null ? response.getContent().length() : 0)
                    + STRINGS[9]
                    + response.hasToolCalls()
                    + STRINGS[67]
                    + (response.getToolCalls() != null ? response.getToolCalls().size() : 0)
                    + STRINGS[59]
                    + response.getTotalTokens());

			return response;
		} catch (final Exception ex) {
			final long elapsed = System.currentTimeMillis() - startTime;
			logger.error(STRINGS[42]
                    + taskType
                    + STRINGS[16]
                    + elapsed
                    + STRINGS[12]
                    + ex.getMessage()
                    + "", ex);
			return SearchAIModelProvider.GenerateResponse.error(ex.getMessage());
		}
	}

	/**
	 * Build the request payload for the LLM service.
	 */
	private Map<String, Object> buildPayload(final SearchAIModelProvider.GenerateRequest request) {
		// The message order is fixed: system instruction, then the caller's history, then the new
		// prompt. History maps are added as the same objects, so the request's own list is left
		// unchanged but its elements are shared.
		final Map<String, Object> payload = new HashMap<>();

        // Build messages list
        List<Map<String, Object>> messages = new ArrayList<>();

        // Add system instructions first
        if (request.getSystemInstruction() != null && !request.getSystemInstruction().isEmpty()) {
            Map<String, Object> systemMsg = new HashMap<>();
            systemMsg.put(STRINGS[52], STRINGS[51]);
            systemMsg.put(STRINGS[60], request.getSystemInstruction());
            messages.add(systemMsg);
        }

        if (request.getMessages() != null) {
            // Add all history messages
            messages.addAll(request.getMessages());
        }

        // If there's a new prompt, add it
        if (request.getPrompt() != null && !request.getPrompt().isEmpty()) {
            Map<String, Object> promptMsg = new HashMap<>();
            promptMsg.put(STRINGS[43], STRINGS[13]);
            promptMsg.put(STRINGS[56], request.getPrompt());
            messages.add(promptMsg);

            // The prompt goes into the payload twice, as the last message and as a separate
            // top-level entry.
            payload.put(STRINGS[24],
			request.getPrompt());
        }

        // Without a prompt, copy content from the history into the payload
        if ((request.getPrompt() == null || request.getPrompt().isEmpty())
            && !messages.isEmpty()) {
            // Search from the newest message backwards for a matching one with content
            boolean found = false;
            for (int i = messages.size() - 1; i >= 0; i--) {
                Map<String, Object> msg = messages.get(i);
                // A message matches when it has the same entry key that prompt messages use,
                // holding STRINGS[38]; a match whose content is null is skipped and the search
                // goes on.
                if (STRINGS[38].equals(msg.get(STRINGS[43]))) {
                    if (msg.get(STRINGS[56]) != null) {
                        payload.put(STRINGS[73],
					msg.get(STRINGS[56]).toString());
                        found = true;
                        break;
                    }
                }
            }

            // If nothing matched, use the last message in the list
            if (!found && !messages.isEmpty()) {
                // Example: with no prompt and messages [system, h1, h2], none of which match, the
                // content of h2 is used; if h2 has null content, no entry is added.
                Map<String, Object> lastMsg = messages.get(messages.size() - 1);
                if (lastMsg.get(STRINGS[56]) != null) {
                    payload.put(STRINGS[73],
					lastMsg.get(STRINGS[56]).toString());
                }
            }
        }

		// Always present, even as an empty list when the request had nothing to add.
		payload.put(STRINGS[45], messages);

		// Each optional setting is added only when it is non-null, so unset values leave their
		// keys out of the payload entirely.
		if (request.getTemperature() != null) {
			payload.put(STRINGS[14], request.getTemperature());
		}
        if (request.getMaxTokens() != null) {
            payload.put(STRINGS[48],
			request.getMaxTokens());
        }
		if (request.getModel() != null) {
            payload.put(STRINGS[61],
			request.getModel());
        }

		return payload;
	}

	/**
	 * Convert tool definitions to the request format.
	 */
	private List<Map<String, Object>> toToolSpecs(final List<ToolDefinition> tools) {
		// Each tool becomes an outer map holding a fixed type entry plus an inner map with the
		// name, description and schema; a null name or description is stored as a null value.
		final List<Map<String, Object>> toolSpecs = new ArrayList<>();
		for (final ToolDefinition tool : tools) {
			final Map<String, Object> toolSpec = new HashMap<>();
			toolSpec.put(STRINGS[27], STRINGS[7]);

			final Map<String, Object> toolBody = new HashMap<>();
			toolBody.put(STRINGS[33], tool.getName());
			toolBody.put(STRINGS[62], tool.getDescription());

			if (tool.getInputSchema() != null) {
				toolBody.put(STRINGS[34], tool.getInputSchema());
			} else {
				// Without a schema the tool gets a default map made of one fixed entry and an
				// empty map.
				final Map<String, Object> defaultSchema = new HashMap<>();
				defaultSchema.put(STRINGS[50], STRINGS[72]);
				defaultSchema.put(STRINGS[5], new HashMap<>());
				toolBody.put(STRINGS[46], defaultSchema);
			}

			toolSpec.put(STRINGS[23], toolBody);
			toolSpecs.add(toolSpec);
		}
		return toolSpecs;
	}

	/**
	 * Parse LLM response to GenerateResponse.
	 */
	private SearchAIModelProvider.GenerateResponse toResponse(final LLMResponse llmResponse) {
		final SearchAIModelProvider.GenerateResponse response = new SearchAIModelProvider.GenerateResponse();
		// Success is set before the parsing below, so a failure there still yields a successful
		// response with zero token counts.
		response.setSuccess(true);
		response.setContent(llmResponse.getContent());

		// Try to extract token usage from raw response
		try {
			if (llmResponse.getRawResponse() != null) {
				final JsonNode root = mapper.readTree(llmResponse.getRawResponse());
				if (root.has(STRINGS[32])) {
					final JsonNode tokenNode = root.get(STRINGS[54]);
					// path(...).asInt(0) gives 0 when a count is missing or not numeric, instead
					// of throwing.
					response.setInputTokens(tokenNode.path(STRINGS[31])
							.asInt(0));
                    response.setOutputTokens(tokenNode.path(STRINGS[1])
							.asInt(0));
				}
			}
		} catch (final Exception ex) {
			// Usage parsing is best effort and logged only at debug level.
			logger.debug(STRINGS[49]
					, ex);
		}

		return response;
	}

	/**
	 * Parse LLM response with tool calls.
	 */
	private SearchAIModelProvider.GenerateResponse toResponseWithTools(final LLMResponse llmResponse) {
		final SearchAIModelProvider.GenerateResponse response = toResponse(llmResponse);

		try {
			if (llmResponse.getRawResponse() != null) {
				// Two layouts are recognized: an array whose first item holds an inner object, or
				// a single top-level section object; the tool calls and content are read from
				// whichever is found.
				final JsonNode root = mapper.readTree(llmResponse.getRawResponse());

				if (root.has(STRINGS[44])) {
					final JsonNode items = root.get(STRINGS[69]);
					// An empty array makes get(0) return null and the next line throws; the catch
					// below then keeps what toResponse produced.
					final JsonNode firstItem = items.get(0);
					final JsonNode inner = firstItem.get(STRINGS[8]);
					if (inner != null) {
						if (inner.has(STRINGS[39])) {
							response.setToolCalls(parseToolCalls(inner.get(STRINGS[55])));
						}
                        if (inner.has(STRINGS[56]) && !inner.get(STRINGS[56]).isNull()) {
							response.setContent(inner.get(STRINGS[56])
									.asText());
						}
                    }
                } else if (root.has(STRINGS[2])) {
                    final JsonNode section = root.get(STRINGS[2]);
                    if (section.has(STRINGS[55]) && section.get(STRINGS[55]).isArray()
                        && section.get(STRINGS[55])
                                .size() > 0) {
						response.setToolCalls(parseToolCalls(section.get(STRINGS[55])));
						logger.info(STRINGS[74]
                                + response.getToolCalls().size());
                    }
                    // In the section layout a missing or null content becomes an empty string,
                    // whereas the array layout keeps the content already set by toResponse.
                    if (section.has(STRINGS[56]) && !section.get(STRINGS[56]).isNull()) {
                        response.setContent(section.get(STRINGS[56])
								.asText());
                    } else {
                        response.setContent("");
                    }
				}
			}
		} catch (final Exception ex) {
			// Any failure leaves the response as it stood at that moment, which may already
			// include tool calls set before the error.
			logger.debug(STRINGS[63] + ex.getMessage() + "");
		}

		return response;
	}

	/**
	 * Parse tool calls from LLM response.
	 */
	private List<ToolCall> parseToolCalls(final JsonNode toolCallsNode) {
		final List<ToolCall> toolCalls = new ArrayList<>();

        // Iterates the elements of the node; each element yields exactly one ToolCall.
        for (final JsonNode tcNode : toolCallsNode) {
			final ToolCall toolCall = new ToolCall();

            String id;
            if (tcNode.has(STRINGS[66]))
			id = tcNode.get(STRINGS[58])
                    .asText();
        else
			id = STRINGS[4] + System.nanoTime();
			toolCall.setId(id);

            // path never returns null; a missing name comes back as an empty string from asText.
            toolCall.setName(tcNode.path(STRINGS[23]).path(STRINGS[0])
					.asText());

            // Arguments can be a JSON string or an already-parsed object
			final JsonNode argumentsNode = tcNode.path(STRINGS[23])
					.path(STRINGS[19]);
			// The arguments are never left null: text is parsed as JSON, an object is converted,
			// anything else gives an empty map, and a parse error also gives an empty map after an
			// info log.
			try {
				Map<String, Object> arguments;
                if (argumentsNode.isTextual()) {
					arguments = mapper.readValue(argumentsNode.asText(), Map.class);
                } else if (argumentsNode.isObject()) {
					arguments = mapper.convertValue(argumentsNode, Map.class);
				} else {
					arguments = new HashMap<>();
				}
				toolCall.setArguments(arguments);
            } catch (final Exception ex) {
                logger.info(STRINGS[47]
                        + toolCall.getName()
                        + STRINGS[41]
                        + ex.getMessage() + "");
                toolCall.setArguments(new HashMap<>());
            }

			toolCalls.add(toolCall);
		}

		return toolCalls;
	}

	/**
	 * Get the task type this provider is configured for.
	 */
	public String getTaskType() {
		return taskType;
	}

	/**
	 * Check if this provider supports streaming.
	 */
	public boolean supportsStreaming() {
		// Resolves the service again on each call, just like the generation methods.
		return service().getProvider().supportsStreaming();
	}

	/**
	 * Generate a streaming response.
	 */
	public void generateStream(final SearchAIModelProvider.GenerateRequest request,
			final StreamCallback callback) {
		try {
			final Map<String, Object> payload = buildPayload(request);
			logger.info(STRINGS[26]
                    + taskType
                    + STRINGS[68]
                    + request.getModel());

			// The forwarder gets both this provider and the caller's callback; chunks arriving
			// from chatStream are passed to it.
			final ProviderStreamForwarder forwarder = new ProviderStreamForwarder(this, callback);
			service().chatStream(payload, forwarder, false);
		} catch (final Exception ex) {
			logger.error(STRINGS[17] + taskType + STRINGS[25] + ex.getMessage() + "",
					ex);
			// Failures while building the payload or starting the stream reach the caller only
			// through onError; this method never throws them.
			callback.onError(ex);
		}
	}

	// Decodes the string table from two length-prefixed, XOR-masked blocks
	private static String[] unpackStrings() {
		// The second block is written right after the first, starting at the index the first call
		// returns.
		final String[] strings = new String[75];
		final int count = unpackBlock("", 4, 77, strings, 0);
		unpackBlock("", 6, 50, strings, count);
		return strings;
	}

	/**
	 * Each entry is XORed char by char with seed ^ MASK[i % 7], so the key repeats every seven
	 * chars. The first entry is firstLength chars long, and after each entry one char gives the
	 * length of the next. Example: with firstLength 4, chars 0–3 form the first entry, char 4
	 * holds the next length L, and chars 5 to 4+L form the second entry. The method returns the
	 * next free index in target.
	 */
	private static int unpackBlock(final String block, final int firstLength, final int seed,
			final String[] target, final int offset) {
		int index = offset;
		int length = firstLength;
		int position = 0;
		while (true) {
			final char[] chars = block.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (seed ^ MASK[i % 7]));
			}
			target[index++] = new String(chars).intern();
			position += length;
			// Ends when an entry reaches the end of the block; the lengths must fit inside the
			// block and target must have room, or substring or the array store throws.
			if (position >= block.length()) {
				return index;
			}
			length = block.charAt(position);
			position++;
		}
	}

	/**
	 * Plain data class representing a tool definition.
	 */
	public static class ToolDefinition {

	    private String name;

	    private String description;

	    private Map<String, Object> inputSchema;

	    public String getName() {
	        return name;
	    }

	    public void setName(final String name) {
	        this.name = name;
	    }

	    public String getDescription() {
	        return description;
	    }

	    public void setDescription(final String description) {
	        this.description = description;
	    }

	    public Map<String, Object> getInputSchema() {
	        return inputSchema;
	    }

	    public void setInputSchema(final Map<String, Object> inputSchema) {
	        this.inputSchema = inputSchema;
	    }

	    /**
	     * Convenience factory that fills all three fields; it keeps the schema map reference
	     * exactly as passed.
	     */
	    public static ToolDefinition of(final String name, final String description, final Map<String, Object> inputSchema) {
	        final ToolDefinition td = new ToolDefinition();
	        td.setName(name);
	        td.setDescription(description);
	        td.setInputSchema(inputSchema);
	        return td;
	    }
	}

    /**
     * Request object for text generation.
     */
    public static class GenerateRequest {

        /**
         * The fields are package-private so that Builder can assign them directly without going
         * through the setters.
         */
        String prompt;

        String systemInstruction;

        List<Map<String, Object>> messages;

        Double temperature;

        Integer maxTokens;

        String model;

        public String getPrompt() {
            return prompt;
        }

        public void setPrompt(final String prompt) {
            this.prompt = prompt;
        }

        public String getSystemInstruction() {
            return systemInstruction;
        }

        public void setSystemInstruction(final String systemInstruction) {
            this.systemInstruction = systemInstruction;
        }

        public List<Map<String, Object>> getMessages() {
            return messages;
        }

        public void setMessages(final List<Map<String, Object>> messages) {
            this.messages = messages;
        }

        public Double getTemperature() {
            return temperature;
        }

        public void setTemperature(final Double temperature) {
            this.temperature = temperature;
        }

        public Integer getMaxTokens() {
            return maxTokens;
        }

        public void setMaxTokens(final Integer maxTokens) {
            this.maxTokens = maxTokens;
        }

        public String getModel() {
            return model;
        }

        public void setModel(final String model) {
            this.model = model;
        }

        public static GenerateRequest.Builder builder() {
            return new GenerateRequest.Builder();
        }

        public static class Builder {

            /**
             * build() returns this same instance, so calling a builder method after build still
             * changes the request that was already returned.
             */
            private final GenerateRequest request = new GenerateRequest();

            public Builder prompt(final String prompt) {
                request.prompt = prompt;
                return this;
            }

            public Builder systemInstruction(final String systemInstruction) {
                request.systemInstruction = systemInstruction;
                return this;
            }

            public Builder messages(final List<Map<String, Object>> messages) {
                request.messages = messages;
                return this;
            }

            public Builder temperature(final Double temperature) {
                request.temperature = temperature;
                return this;
            }

            public Builder maxTokens(final Integer maxTokens) {
                request.maxTokens = maxTokens;
                return this;
            }

            public Builder model(final String model) {
                request.model = model;
                return this;
            }

            public GenerateRequest build() {
                return request;
            }
        }
    }

    /**
     * Response object from generation.
     */
    public static class GenerateResponse {

        private boolean success;

        private String content;

        private int inputTokens;

        private int outputTokens;

        private String errorMessage;

        private List<ToolCall> toolCalls;

        /**
         * Only this factory sets success to false; tool calls stay null, so hasToolCalls reports
         * false.
         */
        public static GenerateResponse error(final String message) {
            final GenerateResponse response = new GenerateResponse();
            response.setSuccess(false);
            response.setErrorMessage(message);
            return response;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(final boolean success) {
            this.success = success;
        }

        public String getContent() {
            return content;
        }

        public void setContent(final String content) {
            this.content = content;
        }

        public int getInputTokens() {
            return inputTokens;
        }

        public void setInputTokens(final int inputTokens) {
            this.inputTokens = inputTokens;
        }

        public int getOutputTokens() {
            return outputTokens;
        }

        public void setOutputTokens(final int outputTokens) {
            this.outputTokens = outputTokens;
        }

        /**
         * The sum of the two counts, which are 0 when usage was never parsed.
         */
        public int getTotalTokens() {
            return inputTokens + outputTokens;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public List<ToolCall> getToolCalls() {
            return toolCalls;
        }

        public void setToolCalls(final List<ToolCall> toolCalls) {
            this.toolCalls = toolCalls;
        }

        /**
         * False both when no tool calls were set and when the list is empty.
         */
        public boolean hasToolCalls() {
            return toolCalls != null
    							&& !toolCalls.isEmpty();
        }

    }

    /**
     * Callback interface for streaming responses.
     */
    public interface StreamCallback {

        /**
         * Called when a token is received.
         */
        void onToken(String token);

        /**
         * Called when streaming is complete.
         */
        void onComplete(String fullContent, int inputTokens, int outputTokens);

        /**
         * Called when an error occurs.
         */
        void onError(Exception error);

    }

    /**
     * Represents a tool call returned by the model.
     */
    public static class ToolCall {

        /**
         * This table belongs to ToolCall alone and must precede STRINGS for the same
         * initialization-order reason as in the outer class.
         */
        private static final int[] MASK = {54, 70, 77, 2, 49, 91, 80};

        private static final String[] STRINGS = unpackStrings();

        private String id;

        private String name;

        private Map<String, Object> arguments;

        public String getId() {
            return id;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public Map<String, Object> getArguments() {
            return arguments;
        }

        public void setArguments(final Map<String, Object> arguments) {
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            // Joins the name and id with three entries from this class's own table.
            return STRINGS[1] + name
    				+ STRINGS[0]
    				+ id
    				+ STRINGS[2];
        }

        // Decodes the string table from a length-prefixed, XOR-masked block
        private static String[] unpackStrings() {
            // Uses the same entry layout as the outer unpackBlock, with seed 29, a first entry of
            // 7 chars, and a result table of three entries.
            final String block = "";
            final String[] strings = new String[3];
            int index = 0;
            int length = 7;
            int position = 0;
            while (true) {
                final char[] chars = block.substring(position, position + length).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (chars[i] ^ (29 ^ MASK[i % 7]));
                }
                strings[index++] = new String(chars).intern();
                position += length;
                if (position >= block.length()) {
                    return strings;
                }
                length = block.charAt(position);
                position++;
            }
        }

    }
}
