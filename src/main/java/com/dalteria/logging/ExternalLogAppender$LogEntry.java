package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Represents a single log entry to be sent
 */
public class ExternalLogAppender$LogEntry {
	public String timestamp;
	public String level;
	public String logger;
	public String message;
	public String thread;
	public String errorType;
	public String errorMessage;
	public String stackTrace;
	public Map<String, String> context;
	public String application = jsonKeys[1];
	public String host;

	public ObjectNode toJson() {
		ObjectNode json = ExternalLogAppender.mapper.createObjectNode();
		json.put(jsonKeys[4], timestamp);
		json.put(jsonKeys[10], level);
		json.put(jsonKeys[8], logger);
		json.put(jsonKeys[3], message);
		json.put(jsonKeys[7], thread);
		json.put(jsonKeys[9], application);
		if (host != null) {
			json.put(jsonKeys[0], host);
		}
		if (errorType != null) {
			json.put(jsonKeys[11], errorType);
		}
		if (errorMessage != null) {
			json.put(jsonKeys[2], errorMessage);
		}
		if (stackTrace != null) {
			json.put(jsonKeys[5], stackTrace);
		}
		if (context != null && !context.isEmpty()) {
			json.set(jsonKeys[6], ExternalLogAppender.mapper.valueToTree(context));
		}
		return json;
	}

	private static final String[] jsonKeys;

	// Decode the packed string table
	static {
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0004';
		int pos = -1;
		int key = 21;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int pad;
				switch (j % 7) {
					case 0:
						pad = 50;
						break;
					case 1:
						pad = 92;
						break;
					case 2:
						pad = 14;
						break;
					case 3:
						pad = 98;
						break;
					case 4:
						pad = 42;
						break;
					case 5:
						pad = 19;
						break;
					default:
						pad = 51;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ pad));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '\u0005';
			pos = -1;
			key = 79;
			lastPart = true;
		}
		jsonKeys = decoded;
	}
}
