/*
 * Defines a checked exception whose default message comes from a two-entry table decoded once at
 * class load, and holds a static SBLogger array that the license classes read via getLoggers to
 * choose between code paths.
 */
package com.normenix.license;

import com.dalteria.index.SBLogger;

public class LicenseNotFoundException extends Exception {
	
	private final static String errorTag;
	
	public LicenseNotFoundException(String description) {
		super(description);
	}

	public LicenseNotFoundException() {
		super(messages[1]);
	}

	private static final String[] messages;
	
	private static SBLogger[] loggers = null;
	
	public static void setLoggers(SBLogger[] loggers) {
		LicenseNotFoundException.loggers = loggers;
	}
	
	public static SBLogger[] getLoggers() {
		return loggers;
	}
	
	// decodes the message table
	static {
		String[] table = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Later chunk lengths come from the character after each chunk, which pos++ steps over on
		// the next pass.
		char chunkLength = '\u0011';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 5;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 24;
						break;
					case 4:
						mask = 49;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 104;
						break;
				}
				// The XOR key is 82 ^ mask, with the mask cycling every seven chars; at j 0 that
				// is 41.
				chars[j] = (char) (chars[j] ^ (82 ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		messages = table;
		errorTag = messages[0];
	}
	

}
