package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

public class ABTestScheduler$TestSettings {
	public int trafficSplit = 50;
	public int minSampleSize = 1000;
	public int maxDurationHours = 168;
	public ProductABTestManager.SuccessMetric successMetric = ProductABTestManager.SuccessMetric.CONVERSION_RATE;
	public double confidenceThreshold = 0.95;
	public boolean autoPromote = false;
	private static final String[] keys;

	static {
		String[] table = new String[6];
		int count = unpack("", '\u000b', 84, table, 0);
		unpack("", '\r', 42, table, count);
		keys = table;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(keys[1], trafficSplit);
		map.put(keys[2], minSampleSize);
		map.put(keys[5], maxDurationHours);
		map.put(keys[4], successMetric.name());
		map.put(keys[3], confidenceThreshold);
		map.put(keys[0], autoPromote);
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
		int[] masks = { 26, 8, 57, 110, 126, 72, 86 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
		}
		return new String(chars).intern();
	}
}
