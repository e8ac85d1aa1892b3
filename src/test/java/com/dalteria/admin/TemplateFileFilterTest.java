/*
 * Checks that the template filter, used with File.list, keeps only template directories.
 */
package com.dalteria.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateFileFilterTest {

	@Test
	void listsTemplateDirectoriesOnly(@TempDir Path dir) throws Exception {
		// One ordinary directory, one hidden .svn directory and one plain file; only the first may
		// pass.
		Files.createDirectory(dir.resolve("classic"));
		Files.createDirectory(dir.resolve(".svn"));
		Files.writeString(dir.resolve("readme.txt"), "x");
		String[] templates = new File(dir.toString()).list(new TemplateFileFilter());
		// list returns names in no set order, so the result is sorted before comparing.
		Arrays.sort(templates);
		assertArrayEquals(new String[] { "classic" }, templates);
	}
}
