/*
 * Reads string metadata from a GGUF model by key and normalizes it; the key constants and message
 * fragments are built once in the static initializer. getRequiredString delegates to
 * getOptionalString and turns its null result into an IllegalArgumentException, so callers choose
 * whether an absent value is an error.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;

import java.util.Locale;

final class GGUFStrings {
	static final String keyPrimary;
	static final String keySecondary;
	static final String keyTertiary;
	static final String keyQuaternary ;
	static final String keyQuinary;
	static final String keySenary;
	
	private static final String[] strings;

	// Decodes the string table in two passes over two encoded strings
	static {
		// Eight slots filled across both passes; each chunk after the first takes its length from
		// the char just before it.
		String[] decoded = new String[8];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0012';
		int base = 77;
		int[] mask = {127, 52, 127, 15, 69, 2, 29};
		boolean secondPass = false;
		int offset = -1;
		while (true) {
			char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
			for (int x = 0; x < chars.length; x++) {
				chars[x] ^= base ^ mask[x % 7];
			}
			
			decoded[index++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondPass) {
				break;
			}
			secondPass = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0015';
			base = 122;
			offset = -1;
		}
		
		strings = decoded;
		// Key constants are assigned only after the whole table exists, so they never see a null
		// slot.
		keyTertiary = strings[7];
		keyQuaternary = strings[6];
		keySecondary = strings[0];
		keyPrimary = strings[4];
		keyQuinary = strings[2];
		keySenary = strings[5];
	}

	static String getRequiredString(GGUF gguf, String key) {
		String value = getOptionalString(gguf, key);
		if (value == null) {
			throw new IllegalArgumentException(strings[3] + key);
		}
		
		return value;
	}

	static String getOptionalString(GGUF gguf, String key) {
		String value = gguf.getValueOrDefault(String.class, key, null);
		if (value == null) {
			return null;
		}
		
		// Trimming first lets whitespace-only values count as absent instead of reaching
		// normalizeKey, which would throw.
		value = value.trim();
		if (value.isEmpty()) {
			return null;
		}
		
		return normalizeKey(value, key);
	}

	/**
	 * Trims and lower-cases with Locale.ROOT, so " BPE " becomes "bpe" whatever the default
	 * locale; null or blank input throws, naming the field.
	 */
	static String normalizeKey(String value, String name) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(name + strings[1]);
		}
		
		return value.trim().toLowerCase(Locale.ROOT);
	}
}
