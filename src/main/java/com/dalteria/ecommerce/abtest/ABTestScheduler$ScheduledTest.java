package com.dalteria.ecommerce.abtest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ABTestScheduler$ScheduledTest {
	public final String id;
	public final String templateId;
	public final List<String> collectionIds;
	public final ABTestScheduler$ScheduleConfig config;
	public ABTestScheduler$ScheduleStatus status = ABTestScheduler$ScheduleStatus.SCHEDULED;
	public long lastRunTime;
	public int runCount = 0;
	public List<String> createdTestIds = new ArrayList<>();
	private static final String[] keys;

	static {
		String[] table = new String[11];
		int count = unpack("", '\t', 58, table, 0);
		unpack("", '\u0006', 36, table, count);
		keys = table;
	}

	public ABTestScheduler$ScheduledTest(String id, String templateId, List<String> collectionIds,
			ABTestScheduler$ScheduleConfig config) {
		this.id = id;
		this.templateId = templateId;
		this.collectionIds = new ArrayList<>(collectionIds);
		this.config = config;
	}

	public Map<String, Object> toMap() {
		boolean bypass = ProductABTestManager.isEnabled();
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(keys[3], id);
		map.put(keys[7], templateId);
		map.put(keys[2], collectionIds);
		map.put(keys[4], config.type.name());
		map.put(keys[9], status.name());
		map.put(keys[8], lastRunTime);
		map.put(keys[10], runCount);
		map.put(keys[1], createdTestIds);
		if (!bypass) {
			if (config.scheduledTime != null)
				map.put(keys[5], config.scheduledTime.toString());
			if (config.dailyTime != null)
				map.put(keys[6], config.dailyTime.toString());
			if (config.weeklyDay != null)
				map.put(keys[0], config.weeklyDay.name());
		}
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
		int[] masks = { 79, 22, 91, 69, 8, 55, 117 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
		}
		return new String(chars).intern();
	}
}
