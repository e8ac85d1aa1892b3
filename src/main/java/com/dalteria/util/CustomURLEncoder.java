/*
 * Percent-encodes strings in UTF-8. encode treats its input as a whole URL and keeps its
 * delimiters and existing escapes. encodeSpecialCharAlone escapes everything except ASCII letters,
 * digits and "-._~". Both hand each character to append, which writes it raw or as %XX bytes and
 * returns where the loop continues.
 */
package com.dalteria.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes URLs and file names so they can be opened as URLs (UTF-8, spaces as %20).
 */
public final class CustomURLEncoder {

	private static final String UNRESERVED = "-._~";
	private static final String URL_DELIMITERS = ":/?#[]@!$&'()*+,;=";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private CustomURLEncoder() {
	}

	/**
	 * Encodes a whole URL: its delimiters and existing percent escapes stay, every other character
	 * outside the unreserved set is escaped.
	 */
	public static String encode(String url) {
		StringBuilder out = new StringBuilder(url.length() + 16);
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// A % followed by two hex digits is kept as an existing escape, and its digits pass
			// through append unchanged on the next iterations. A lone %, as in "50%", falls
			// through to append and becomes %25.
			if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
				out.append(c);
			} else if (URL_DELIMITERS.indexOf(c) >= 0) {
				out.append(c);
			} else {
				// append may consume a surrogate pair, so the loop index is taken from its return
				// value.
				i = append(out, url, i);
			}
		}
		return out.toString();
	}

	/** Encodes a single path segment such as a file name: every character but letters, digits and "-._~". */
	public static String encodeSpecialCharAlone(String segment) {
		StringBuilder out = new StringBuilder(segment.length() + 16);
		for (int i = 0; i < segment.length(); i++) {
			i = append(out, segment, i);
		}
		return out.toString();
	}

	/** Appends the character at i, escaped unless unreserved, and returns the index of its last char. */
	private static int append(StringBuilder out, String s, int i) {
		char c = s.charAt(i);
		// Only ASCII letters and digits stay raw; Character.isLetterOrDigit alone would also
		// accept non-ASCII letters such as é.
		if (c < 0x80 && (Character.isLetterOrDigit(c) || UNRESERVED.indexOf(c) >= 0)) {
			out.append(c);
			return i;
		}
		// A high surrogate is encoded together with its partner as one code point, so a character
		// outside the basic plane becomes four bytes.
		int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
		for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
			// Each UTF-8 byte becomes % and two uppercase hex digits. The & 0xF mask strips the
			// sign that >> spreads from negative bytes, so a space gives %20 and é gives %C3%A9.
			out.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return end - 1;
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
