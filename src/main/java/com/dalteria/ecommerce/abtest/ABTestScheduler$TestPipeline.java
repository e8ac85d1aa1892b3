package com.dalteria.ecommerce.abtest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ABTestScheduler$TestPipeline {
	public final String id;
	public final String name;
	public final List<String> templateIds;
	public final String collectionId;
	public int currentStage = 0;
	public ABTestScheduler$PipelineStatus status = ABTestScheduler$PipelineStatus.CREATED;
	public long startTime;
	public long endTime;
	public List<String> stageTestIds = new ArrayList<>();
	private static final String[] keys;

	static {
		String[] table = new String[10];
		int count = unpack("", '\t', 123, table, 0);
		unpack("", '\u0004', 27, table, count);
		keys = table;
	}

	public ABTestScheduler$TestPipeline(String id, String name, List<String> templateIds, String collectionId) {
		this.id = id;
		this.name = name;
		this.templateIds = new ArrayList<>(templateIds);
		this.collectionId = collectionId;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(keys[5], id);
		map.put(keys[8], name);
		map.put(keys[1], templateIds);
		map.put(keys[7], collectionId);
		map.put(keys[6], currentStage);
		map.put(keys[3], templateIds.size());
		map.put(keys[4], status.name());
		map.put(keys[0], startTime);
		map.put(keys[9], endTime);
		map.put(keys[2], stageTestIds);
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
		int[] masks = { 115, 46, 76, 31, 45, 58, 66 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
		}
		return new String(chars).intern();
	}
}
