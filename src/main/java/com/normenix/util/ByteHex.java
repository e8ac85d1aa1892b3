/*
 * Static wrappers over java.util.HexFormat that turn bytes into hex text and back.
 */
package com.normenix.util;

import java.util.HexFormat;

/**
 * Converts between bytes and their hexadecimal text.
 */
public final class ByteHex {

	private ByteHex() {
	}

	/** Returns the bytes as lower-case hex, two digits a byte. */
	public static String convert(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Returns the bytes of a hex string (either case; surrounding whitespace ignored).
	 *
	 * @throws IllegalArgumentException if the text is not an even number of hex digits
	 */
	public static byte[] convert(String hex) {
		// Trimming first lets padded input parse. An odd length or a non-hex digit still throws.
		return HexFormat.of().parseHex(hex.trim());
	}
}
