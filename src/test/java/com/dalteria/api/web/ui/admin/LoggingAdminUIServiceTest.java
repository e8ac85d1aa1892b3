package com.dalteria.api.web.ui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingAdminUIServiceTest {

	@Test
	void handsOutOnlyFilesDirectlyInTheLogDirectory(@TempDir Path dir) throws Exception {
		File logs = Files.createDirectory(dir.resolve("logs")).toFile();
		Files.writeString(logs.toPath().resolve("app.log"), "x");
		Files.writeString(dir.resolve("secret.txt"), "x");
		Files.createDirectory(logs.toPath().resolve("sub"));
		assertEquals(new File(logs, "app.log"), LoggingAdminUIService.logFile(logs, "app.log"));
		assertNull(LoggingAdminUIService.logFile(logs, "../secret.txt"));
		assertNull(LoggingAdminUIService.logFile(logs, ".."));
		assertNull(LoggingAdminUIService.logFile(logs, "sub"));
		assertNull(LoggingAdminUIService.logFile(logs, "missing.log"));
	}
}
