package com.dalteria.searchai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchAIManagerTest {

	@TempDir
	Path dir;
	Path file;

	@BeforeEach
	void load() throws Exception {
		file = dir.resolve("searchai.yml");
		Files.writeString(file, """
				active_llm_provider: local
				llm_providers:
				  local: {platform: ollama, url: 'http://localhost:11434', model: llama3}
				  cloud: {platform: openai, url: 'https://api.example.com/v1', model: gpt-x}
				tasks:
				  chat: {provider: local}
				  enrichment: {provider: cloud, model: gpt-mini}
				models: {default: fallback-model}
				""");
		SearchAIManager.instance = new SearchAIManager(file);
	}

	@Test
	void taskResolvesToItsProviderAndModel() {
		SearchAIManager.TaskProviderConfig chat = SearchAIManager.getTaskProviderConfig("chat");
		assertEquals("ollama", chat.getPlatform());
		assertEquals("llama3", chat.getModel());
		assertEquals("gpt-mini", SearchAIManager.getTaskProviderConfig("enrichment").getModel());
		SearchAIManager.TaskProviderConfig unmapped = SearchAIManager.getTaskProviderConfig("unknown");
		assertEquals("local", unmapped.getProviderKey());
		assertEquals("fallback-model", unmapped.getModel());
	}

	@Test
	void onlyAddedTasksCanBeRemovedAndStayCustomAfterReload() {
		assertFalse(SearchAIManager.addTask("faq", "missing"));
		assertTrue(SearchAIManager.addTask("faq", "cloud"));
		assertFalse(SearchAIManager.removeTask("chat"));
		SearchAIManager.instance = new SearchAIManager(file);
		assertFalse(SearchAIManager.isBuiltInTask("faq"));
		assertEquals("cloud", SearchAIManager.getTaskProviderKey("faq"));
		assertTrue(SearchAIManager.removeTask("faq"));
	}

	@Test
	void activeProviderCannotBeRemovedAndTaskUseCounts() {
		assertFalse(SearchAIManager.removeLLMProvider("local"));
		assertTrue(SearchAIManager.isLLMProviderInUse("cloud"));
		assertTrue(SearchAIManager.updateTaskWithModel("enrichment", "local", ""));
		assertFalse(SearchAIManager.isLLMProviderInUse("cloud"));
		assertEquals("llama3", SearchAIManager.getTaskModel("enrichment"));
		assertTrue(SearchAIManager.removeLLMProvider("cloud"));
	}
}
