package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a single difference between two configuration versions.
 */
public record ConfigDiff(String path, DiffType type, Object oldValue, Object newValue) {

	/** Packed string table, decoded once at class load. */
	private static final String[] STRINGS;

	static {
		String[] table = new String[4];
		int count = decodeChunks("", 4, 7, table, 0);
		decodeChunks("", 4, 59, table, count);
		STRINGS = table;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(STRINGS[2], path);
		map.put(STRINGS[0], type.name());
		if (oldValue != null) map.put(STRINGS[1], oldValue);
		if (newValue != null) map.put(STRINGS[3], newValue);
		return map;
	}

	/**
	 * Decodes length-prefixed, XOR-masked chunks of {@code packed} into {@code out}
	 * starting at {@code index}; returns the index after the last decoded entry.
	 */
	private static int decodeChunks(String packed, int firstLength, int key, String[] out, int index) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ maskAt(i)));
			}
			out[index++] = new String(chars).intern();
			position += length;
			if (position >= packed.length()) {
				return index;
			}
			length = packed.charAt(position);
			position++;
		}
	}

	private static int maskAt(int position) {
		switch (position % 7) {
			case 0: return 56;
			case 1: return 81;
			case 2: return 82;
			case 3: return 86;
			case 4: return 86;
			case 5: return 98;
			default: return 45;
		}
	}
}
