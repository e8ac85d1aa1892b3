package com.dalteria.searchai.chatbot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The LLM platforms a provider can be configured with (the "platform" of its configuration, see
 * {@link LLMService}), with what their configuration needs.
 */
public enum ProviderPlatform {
	/**
	 * Each key is already in the normalized form that LLMService.createPlatform accepts, and the
	 * two flags match what that method enforces. For example, OpenAI needs a url while Anthropic
	 * is built without one.
	 */
	OPENAI("openai", "OpenAI", true, true), AZURE_OPENAI("azureopenai", "Azure OpenAI", true, true),
	ANTHROPIC("anthropic", "Anthropic Claude", false, true), GEMINI("gemini", "Google Gemini", false, true),
	BEDROCK("bedrock", "AWS Bedrock", false, false), OLLAMA("ollama", "Ollama", true, false),
	LLAMACPP("llamacpp", "llama.cpp server", true, false), VLLM("vllm", "vLLM", true, false),
	SGLANG("sglang", "SGLang", true, false);

	private final String key;
	private final String label;
	private final boolean urlRequired;
	private final boolean apiKeyRequired;

	ProviderPlatform(String key, String label, boolean urlRequired, boolean apiKeyRequired) {
		this.key = key;
		this.label = label;
		this.urlRequired = urlRequired;
		this.apiKeyRequired = apiKeyRequired;
	}

	public String getKey() {
		return key;
	}

	/** The platforms as maps (key, label, whether a URL and an API key are required), for the UI. */
	public static List<Map<String, Object>> catalog() {
		// The entries follow declaration order, and each LinkedHashMap keeps its fields in the
		// order they are put.
		List<Map<String, Object>> platforms = new ArrayList<>();
		for (ProviderPlatform platform : values()) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("key", platform.key);
			entry.put("label", platform.label);
			entry.put("urlRequired", platform.urlRequired);
			entry.put("apiKeyRequired", platform.apiKeyRequired);
			platforms.add(entry);
		}
		return platforms;
	}
}
