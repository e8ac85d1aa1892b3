/*
 * getDomainMapping reads "directory|url" entries and returns the url of the longest directory that
 * contains the path.
 */
package com.dalteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RootURLTest {

	@Test
	void longestMappedDirectoryContainingThePathWins() {
		List<String> mapped = List.of("/data|http://files.example.com", "/data/docs|https://docs.example.com/d",
				"C:\\share|http://share.example.com", "/unmapped");
		assertEquals("https://docs.example.com/d", RootURL.getDomainMapping(mapped, "/data/docs/a.txt"));
		// /data/docs2 is not under /data/docs, so the shorter /data entry applies.
		assertEquals("http://files.example.com", RootURL.getDomainMapping(mapped, "/data/docs2/a.txt"));
		assertEquals("http://share.example.com", RootURL.getDomainMapping(mapped, "C:\\share\\x\\y.doc"));
		// An entry without a url, or no matching entry at all, gives the empty string.
		assertEquals("", RootURL.getDomainMapping(mapped, "/unmapped/a.txt"));
		assertEquals("", RootURL.getDomainMapping(mapped, "/other/a.txt"));
	}
}
