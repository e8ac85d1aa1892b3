package com.dalteria.ecommerce.abtest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of comparing two configuration versions.
 */
public record VersionComparison(String versionId1, String versionId2,
		List<ConfigDiff> configDiffs, Map<String, Double> benchmarkDiffs) {

	/** Packed string table, decoded once at class load. */
	private static final String[] STRINGS;

	static {
		String[] table = new String[5];
		int count = decodeChunks("", 10, 85, table, 0);
		decodeChunks("", 14, 116, table, count);
		STRINGS = table;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(STRINGS[2], versionId1);
		map.put(STRINGS[0], versionId2);

		List<Map<String, Object>> diffMaps = new ArrayList<>();
		for (ConfigDiff diff : configDiffs) {
			diffMaps.add(diff.toMap());
		}
		map.put(STRINGS[1], diffMaps);
		map.put(STRINGS[3], benchmarkDiffs);
		map.put(STRINGS[4], configDiffs.size());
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
			case 0: return 16;
			case 1: return 121;
			case 2: return 84;
			case 3: return 117;
			case 4: return 48;
			case 5: return 86;
			default: return 7;
		}
	}
}
