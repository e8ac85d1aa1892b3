/*
 * Non-instantiable helper whose only method, b, always throws UnsupportedOperationException
 * whatever parts and key it is given.
 */
package com.dalteria.searchai.search;

/** Decoder of the hidden strings of this package. It holds no string data, so every call throws. */
final class JavaParity {

	private JavaParity() {
	}

	static String b(String[] parts, String key) {
		throw new UnsupportedOperationException("hidden string");
	}
}
