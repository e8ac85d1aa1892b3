/*
 * Specifies how the search-input cleaner treats queries and lists. Markup is removed, even when
 * HTML-escaped once or many times, while query syntax stays as typed.
 */
package com.dalteria.api.restjson.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RestXSSFilterTest {

	@Test
	void keepsSearchSyntax() {
		// Field syntax, quotes, ranges, comparison signs and a lone < or & are not markup and must
		// come back unchanged.
		String query = "title:\"annual report\" AND (price:[10 TO 20] OR size:>5) -draft a < b & c";
		assertEquals(query, RestXSSFilter.cleanString(query));
	}

	@Test
	void removesMarkupAlsoWhenEscaped() {
		assertEquals("hello", RestXSSFilter.cleanString("<b onmouseover=\"alert(1)\">hello</b>"));
		// Once unescaped, the img tag is removed with its attributes, leaving only the text after
		// it.
		String escaped = RestXSSFilter.cleanString("&lt;img src=x onerror=alert(1)&gt;report");
		assertFalse(escaped.contains("<img"), escaped);
		assertEquals("report", escaped.trim());
	}

	@Test
	void removesMarkupEscapedManyTimes() {
		String value = "<b>bold</b> text";
		// Each round escapes the ampersands of the round before, so after five rounds the tags sit
		// under five layers of entities.
		for (int level = 0; level < 5; level++) {
			value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		assertEquals("bold text", RestXSSFilter.cleanString(value));
	}

	@Test
	void listsKeepOrderAndNull() {
		assertNull(RestXSSFilter.cleanList(null));
		// Elements keep their order, and a null element stays null.
		assertEquals(Arrays.asList("1", "news", null), RestXSSFilter.cleanList(Arrays.asList("1", "<i>news</i>", null)));
	}
}
