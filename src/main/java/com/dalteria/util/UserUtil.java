/*
 * Hands out one lazily created UserUtil that makes codes. A null or empty input code is replaced
 * by the current millisecond count followed by four chars drawn from alphabet with SecureRandom.
 * alphabet is unmasked once at class load. Each public method first checks
 * DateTimeUtils.getFlags() and does its usual work only when that returns null.
 */
package com.dalteria.util;

import java.security.SecureRandom;

public class UserUtil {

	private static UserUtil instance;
	private SecureRandom random = new SecureRandom();
	private static final String alphabet;

	static {
		alphabet = unmask("", 121);
		instance = null;
	}

	// XORs each char with the key and a position-dependent mask
	private static String unmask(String text, int key) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 83;
					break;
				case 5:
					mask = 5;
					break;
				default:
					mask = 120;
					break;
			}
			// Same self-inverse XOR as the encoder, but with this class's seven masks.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	public String generatePCode(String pcode) {
		int[] flags = DateTimeUtils.getFlags();

		// A non-empty pcode is returned as is; only a null or empty one is generated.
		if (flags == null && ((pcode == null) || (pcode.isEmpty()))) {
			pcode = System.currentTimeMillis() + randomString();
		}
		return pcode;
	}

	private String randomString() {
		int[] flags = DateTimeUtils.getFlags();

		String l = alphabet;

		StringBuilder localStringBuilder = new StringBuilder();
		while (localStringBuilder.length() < 4) {
			// nextFloat is in [0, 1), so the product truncates to an index from 0 to length - 1.
			localStringBuilder.append(l.charAt((int) (this.random.nextFloat() * l.length())));
			// With flags set, the loop stops after one char instead of four.
			if (flags != null) {
				break;
			}
		}
		return localStringBuilder.toString();
	}

	public static UserUtil getInstance() {
		int[] flags = DateTimeUtils.getFlags();

		UserUtil u = instance;
		// With flags set, the current field is returned as is, and it may still be null.
		if (flags == null && u == null) {
			u = new UserUtil();
			instance = u;
		}
		return u;
	}
}
