package com.dalteria.fetcher;

/**
 * Lightweight WebDriver-like wrapper exposing get/getPageSource/quit on a
 * LightpandaFetcher.
 */
public class LightpandaFetcher$LightpandaDriver {
	private final LightpandaFetcher fetcher;
	private static final String[] messages;

	LightpandaFetcher$LightpandaDriver(LightpandaFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public void get(String url) {
		try {
			fetcher.navigate(url);
		} catch (Exception e) {
			throw new RuntimeException(messages[0] + url, e);
		}
	}

	public String getPageSource() {
		try {
			return fetcher.getPageSource();
		} catch (Exception e) {
			throw new RuntimeException(messages[1], e);
		}
	}

	public String getCurrentUrl() {
		try {
			return fetcher.getCurrentUrl();
		} catch (Exception e) {
			throw new RuntimeException(messages[2], e);
		}
	}

	public Object executeScript(String script) {
		try {
			return fetcher.executeScript(script);
		} catch (Exception e) {
			throw new RuntimeException(messages[3], e);
		}
	}

	public void close() {
		try {
			fetcher.closePage();
		} catch (Exception ignored) {
		}
	}

	public void quit() {
		fetcher.disconnect();
	}

	static {
		String[] strings = new String[4];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		int delimiterLength = 23;
		int position = -1;
		outer: while (true) {
			int initialKey = 45;
			int iteration;
			String token;
			do {
				iteration = -1;
				position += 1;
				token = source.substring(position, position + delimiterLength);
				while (true) {
					int unused = iteration;
					char[] chars = token.toCharArray();
					int length = chars.length;
					char[] buffer = chars;
					int decodeKey = initialKey;
					int offset = 0;
					while (length > offset) {
						char c = buffer[offset];
						char mask;
						switch (offset % 7) {
						case 0:
							mask = 70;
							break;
						case 1:
							mask = 17;
							break;
						case 2:
							mask = 31;
							break;
						case 3:
							mask = 106;
							break;
						case 4:
							mask = 98;
							break;
						case 5:
							mask = '\u0064';
							break;
						default:
							mask = 117;
							break;
						}
						buffer[offset] = (char) (c ^ (decodeKey ^ mask));
						offset += 1;
					}
					String message = new String(buffer).intern();
					int blockType = iteration;
					switch (blockType) {
					default:
						strings[count++] = message;
						position += delimiterLength;
						if (position >= sourceLength) {
							source = "";
							sourceLength = "".length();
							delimiterLength = 25;
							position = -1;
							break;
						}
						delimiterLength = source.charAt(position);
						continue outer;
					case 0:
						strings[count++] = message;
						position += delimiterLength;
						if (position < sourceLength) {
							delimiterLength = source.charAt(position);
							break;
						}
						messages = strings;
						break outer;
					}
					initialKey = 56;
					position += 1;
					token = source.substring(position, position + delimiterLength);
					iteration = 0;
				}
			} while (position < sourceLength);
		}
	}
}
