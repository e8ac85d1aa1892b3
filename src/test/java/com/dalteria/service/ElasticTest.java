package com.dalteria.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElasticTest {

	@TempDir
	Path home;

	@Test
	void startsTheServerOnceAndStopsIt() throws Exception {
		assumeFalse(System.getProperty("os.name").toLowerCase().startsWith("windows"));
		Path script = Files.createDirectories(home.resolve("bin")).resolve("opensearch");
		Files.writeString(script, "#!/bin/sh\necho $$ >> \"" + home.resolve("pids") + "\"\nexec sleep 300\n");
		script.toFile().setExecutable(true);
		Elastic elastic = new Elastic(home.toString());
		elastic.start();
		elastic.start();
		Path pids = home.resolve("pids");
		for (int i = 0; i < 100 && !Files.exists(pids); i++) {
			Thread.sleep(50);
		}
		List<String> lines = Files.readAllLines(pids);
		assertEquals(1, lines.size());
		ProcessHandle server = ProcessHandle.of(Long.parseLong(lines.get(0).trim())).orElseThrow();
		assertTrue(server.isAlive());
		elastic.stop();
		assertFalse(server.isAlive());
		assertTrue(Files.exists(home.resolve("logs")));
	}

	@Test
	void refusesAHomeWithoutStartScript() {
		assertThrows(IllegalStateException.class, () -> new Elastic(home.toString()).start());
	}
}
