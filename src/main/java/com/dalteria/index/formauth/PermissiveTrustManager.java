/*
 * Accepts every certificate chain: both check methods only write a debug line through the owning
 * client's logger and never throw, and getAcceptedIssuers returns null. The three debug messages
 * come from a static table built once when the class loads, by cutting a string into chunks and
 * transforming each chunk character by character.
 */
package com.dalteria.index.formauth;

import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

// custom trust manager that accepts all certificates
class PermissiveTrustManager implements X509TrustManager {

	/**
	 * Held only to reach the client's logger; the constructor rejects null.
	 */
	final HttpUrlConnectionClient client;

	PermissiveTrustManager(HttpUrlConnectionClient client) {
		this.client = Objects.requireNonNull(client);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		client.logger.debug(strings[0]);
		// not required
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		client.logger.debug(strings[1]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		client.logger.debug(strings[2]);
	}

	/**
	 * Built in the static block below; entries 0, 1 and 2 are used by the three trust methods.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		int count = 0;
		// encoded entries; every entry after the first is prefixed by its length
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = 32;
		int position = -1;
		do {
			position++;
			// The first chunk is 32 characters long; after each chunk, the character at the
			// current position gives the next chunk's length, and the increment at the top of the
			// loop steps past it.
			decoded[count++] = decode(blob.substring(position, position + chunkLength));
			position += chunkLength;
			if (position < blobLength) {
				chunkLength = blob.charAt(position);
			}
		} while (position < blobLength);
		strings = decoded;
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 46;
					break;
				case 3:
					mask = 93;
					break;
				case 4:
					mask = 101;
					break;
				case 5:
					mask = 8;
					break;
				default:
					mask = 84;
					break;
			}
			// The effective key is 84 ^ mask, and the mask repeats every 7 characters; at i = 0 it
			// is 84 ^ 81 = 5, so that character is XORed with 5.
			chars[i] = (char) (chars[i] ^ (84 ^ mask));
		}
		return new String(chars).intern();
	}
}
