package com.dalteria.ecommerce.abtest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

// ========== Data Classes ==========

public record ABTestScheduler$RegressionAlert(String testId, String testName, String collectionId, String metricName,
		double controlValue, double variantValue, double regressionPercent, Instant detectedAt) {
	private static final String[] keys;

	static {
		String[] table = new String[8];
		int count = unpack("", '\n', 37, table, 0);
		unpack("", '\b', 82, table, count);
		keys = table;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(keys[4], testId);
		map.put(keys[6], testName);
		map.put(keys[5], collectionId);
		map.put(keys[0], metricName);
		map.put(keys[3], controlValue);
		map.put(keys[7], variantValue);
		map.put(keys[1], regressionPercent);
		map.put(keys[2], detectedAt.toString());
		return map;
	}

	private static int unpack(String packed, char firstLength, int key, String[] out, int count) {
		int length = packed.length();
		char chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			out[count++] = unmask(packed.substring(pos, pos + chunkLength), key);
			if ((pos += chunkLength) >= length) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}

	private static String unmask(String chunk, int key) {
		int[] masks = { 24, 111, 75, 81, 95, 97, 46 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
		}
		return new String(chars).intern();
	}
}
