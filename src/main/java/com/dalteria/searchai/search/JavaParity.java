package com.dalteria.searchai.search;

/**
 * Stand-in for the decoder of the hidden strings of this package: the strings are not part of the sources,
 * so every call throws.
 */
final class JavaParity {

	private JavaParity() {
	}

	static String b(String[] parts, String key) {
		throw new UnsupportedOperationException("hidden string");
	}
}
