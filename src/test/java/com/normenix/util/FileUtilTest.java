/*
 * Checks that FileUtil.read fills a list with the keys in file order and a Properties object with
 * their values.
 */
package com.normenix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@Test
	void readsNamesInFileOrderSkippingComments(@TempDir Path dir) throws Exception {
		// Lines starting with # or ! are comments, both = and : separate key from value, and
		// spaces around the separator are dropped.
		Path file = Files.writeString(dir.resolve("fields.properties"), "# fields\nzeta=1\n\nalpha = two words\n!skip\nmid:3\n");
		List<String> names = new ArrayList<>();
		Properties values = new Properties();
		new FileUtil(file.toString()).read(names, values);
		assertEquals(List.of("zeta", "alpha", "mid"), names);
		assertEquals("two words", values.getProperty("alpha"));
	}
}
