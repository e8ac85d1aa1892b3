package com.dalteria.searchai.chatbot;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalteria.searchai.utils.SearchAIManager;
import com.dalteria.searchai.utils.SearchAIManagerAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LLMServiceTest {

	@TempDir
	Path dir;

	@Test
	void serviceIsReusedUntilItsProviderConfigurationChanges() throws Exception {
		Path file = dir.resolve("searchai.yml");
		Files.writeString(file, "llm_providers:\n  p1: {platform: none-such}\n");
		SearchAIManagerAccess.use(file);
		LLMService first = LLMService.getInstance();
		assertNull(first.getProvider());
		assertSame(first, LLMService.getInstance());
		SearchAIManager.updateLLMProvider("p1", Map.of("platform", "other"));
		assertNotSame(first, LLMService.getInstance());
	}
}
