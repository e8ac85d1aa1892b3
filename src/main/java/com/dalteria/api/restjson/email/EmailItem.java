/*
 * Holds the fields of one e-mail request (key, URL list, recipients, copy, subject and body) as a
 * bean that EmailServiceImpl fills from the request JSON through Jackson. A static block builds a
 * seven-entry string table once at class load, and toString joins those entries with the field
 * values while also reading EmailServiceImpl's static session key.
 */
package com.dalteria.api.restjson.email;

import com.dalteria.index.SBLogger;

import java.util.List;

public class EmailItem {

	private String apikey;
	private List<String> urls;
	private String to;
	private String cc;
	private String subject;
	private String content;
	/**
	 * Filled once by the static block below; toString reads indexes 0 through 6, matching the
	 * seven slots the block allocates.
	 */
	private static final String[] strings;

	// Decodes the class's string table.
	static {
		String[] decoded = new String[7];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		// Each pass cuts a chunk of chunkLength characters after the current position, and the
		// character just after that chunk gives the next chunk's length.
		decode: while (true) {
			int seed = 34;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						// Mode -1 marks the first source, decoded with seed 34; when it runs out,
						// the loop switches to a second source with seed 109 and mode 0, whose end
						// stores the table and leaves the loop.
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								strings = decoded;
								break decode;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue decode;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						seed = 109;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char ch = chars[index];
					int key;
					switch (index % 7) {
						case 0:
							key = 119;
							break;
						case 1:
							key = 106;
							break;
						case 2:
							key = 15;
							break;
						case 3:
							key = 43;
							break;
						case 4:
							key = 110;
							break;
						case 5:
							key = 31;
							break;
						default:
							key = 27;
							break;
					}
					// Each character is XORed with the seed combined with a key picked by its
					// index modulo 7, so one character decodes differently in each of the seven
					// slots.
					chars[index] = (char) (ch ^ (seed ^ key));
					index++;
				}
			}
		}
	}

	public String getApikey() {
		return apikey;
	}
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public List<String> getUrls() {
		return urls;
	}
	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public String toString() {
		String sessionKey = EmailServiceImpl.getSessionKey();
		String text = strings[4] + apikey + strings[0] + urls + strings[2] + to + strings[1] + cc + strings[5] + subject + strings[3] + content + strings[6];
		if (sessionKey != null) {
			SBLogger.setStrings(new String[2]);
		}
		return text;
	}
}
