/*
 * encode escapes a full URL but keeps its delimiters and any existing %XX escapes.
 * encodeSpecialCharAlone escapes every reserved character, as for a single file name.
 */
package com.dalteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomURLEncoderTest {

	@Test
	void encodeKeepsUrlStructureAndExistingEscapes() {
		assertEquals("http://host:8080/my%20docs/r%C3%A9sum%C3%A9.pdf?a=1&b=%2F#top",
				CustomURLEncoder.encode("http://host:8080/my docs/résumé.pdf?a=1&b=%2F#top"));
		// A bare trailing % is escaped to %25.
		assertEquals("http://h/100%25", CustomURLEncoder.encode("http://h/100%"));
	}

	@Test
	void fileNameEncodingEscapesDelimitersToo() {
		assertEquals("a%20b%26c%2Fd%25.pdf", CustomURLEncoder.encodeSpecialCharAlone("a b&c/d%.pdf"));
		assertEquals("%F0%9F%98%80", CustomURLEncoder.encodeSpecialCharAlone("\uD83D\uDE00"));
	}
}
