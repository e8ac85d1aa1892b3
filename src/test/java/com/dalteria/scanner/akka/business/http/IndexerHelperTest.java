package com.dalteria.scanner.akka.business.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.to.http.BotExclusion;

import crawlercommons.robots.SimpleRobotRulesParser;

class IndexerHelperTest {

	private static Collection collection(List<String> allow, List<String> disallow) {
		Collection collection = new Collection();
		collection.getAllowRootFilters().addAll(allow);
		collection.getDisallowRootFilters().addAll(disallow);
		return collection;
	}

	@Test
	void urlIsIndexedWhenAnAllowFilterMatchesAndNoDisallowFilterDoes() {
		Collection collection = collection(List.of("", "https://example\\.com/docs/.*"), List.of("\\.pdf$"));
		assertTrue(IndexerHelper.isURLIndexable("https://example.com/docs/a.html", collection));
		assertFalse(IndexerHelper.isURLIndexable("https://example.com/docs/a.pdf", collection));
		assertFalse(IndexerHelper.isURLIndexable("https://other.org/docs/a.html", collection));
	}

	@Test
	void robotsRulesApplyOnlyWithBotExclusion() {
		Collection collection = collection(List.of("https://example\\.com/"), List.of());
		var rules = new SimpleRobotRulesParser().parseContent("https://example.com/robots.txt",
				"User-agent: *\nDisallow: /private/\n".getBytes(StandardCharsets.UTF_8), "text/plain", List.of("*"));
		assertFalse(IndexerHelper.isURLIndexable("https://example.com/private/x", collection, true, rules));
		assertTrue(IndexerHelper.isURLIndexable("https://example.com/private/x", collection, false, rules));
	}

	@Test
	void excludedElementsOfRobotsTxtDisallowThePathOfTheirUrl() {
		BotExclusion exclusion = new BotExclusion();
		exclusion.addExcludeElement("https://example.com/search?q=1");
		assertTrue(IndexerHelper.isExcluded("https://example.com/search?q=1", exclusion.getAllExcludedElements()));
		assertFalse(IndexerHelper.isExcluded("https://example.com/about", exclusion.getAllExcludedElements()));
	}

	@Test
	void charsetOfContentTypeHeader() {
		assertEquals("ISO-8859-1", IndexerHelper.getCharset("text/html; charset=\"ISO-8859-1\""));
		assertEquals("", IndexerHelper.getCharset("text/html"));
	}

	@Test
	void sessionIdsAreRemovedFromUrls() throws Exception {
		assertEquals("https://example.com/a.jsp?x=1",
				IndexerHelper.removeSessionID(new URL("https://example.com/a.jsp;jsessionid=AB12?x=1")).toString());
		assertEquals("https://example.com/a.php?x=1", IndexerHelper.removeSessionID("https://example.com/a.php?PHPSESSID=9&x=1"));
	}

	@Test
	void html5IsRecognisedByItsDoctype() {
		assertTrue(IndexerHelper.isHTML5("  <!doctype html>\n<html>"));
		assertFalse(IndexerHelper.isHTML5("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\">"));
	}
}
