package com.dalteria.scanner.akka.business.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalteria.index.Collection;
import com.dalteria.util.DateTimeUtils;

class FileSystemIndexerTest {

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void onlyFilesChangedSinceTheyWereIndexedAreIndexedAgain(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		file.setLastModified(1_000_000_000_000L);
		Hashtable current = new Hashtable();
		FileSystemIndexer indexer = new FileSystemIndexer(new Collection(), current);
		current.put(FileSystemIndexer.uid(file), DateTimeUtils.formatIso(2_000_000_000_000L));
		assertFalse(indexer.isChanged(file));
		assertTrue(current.isEmpty(), "a seen file is no longer stale");
		current.put(FileSystemIndexer.uid(file), DateTimeUtils.formatIso(500_000_000_000L));
		assertTrue(indexer.isChanged(file));
	}

	@Test
	void aclPrincipalsBecomeValidFieldNames() {
		assertEquals("BUILTIN_x005C_Users_x0020_ALLOW", FileSystemIndexer.escapeXml("BUILTIN\\Users ALLOW"));
	}
}
