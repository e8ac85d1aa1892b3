/*
 * Checks ByteHex.convert both ways: bytes give lowercase hex, hex of either case gives bytes back,
 * and odd length or non-hex digits throw IllegalArgumentException.
 */
package com.normenix.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteHexTest {

	@Test
	void hexRoundTripAndMalformedInput() {
		byte[] bytes = { 0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xff };
		assertEquals("00017f80ff", ByteHex.convert(bytes));
		assertArrayEquals(bytes, ByteHex.convert("00017F80FF"));
		assertThrows(IllegalArgumentException.class, () -> ByteHex.convert("abc"));
		assertThrows(IllegalArgumentException.class, () -> ByteHex.convert("zz"));
	}
}
