package com.dalteria.api.web.ui;

import com.dalteria.index.SBLogger;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.List;

/**
 * A pre-matching filter that fills in or adjusts the Accept header of incoming requests
 */
@Provider
@PreMatching
@Priority(0) // Lowest priority value, so it runs early
public class AcceptHeaderFilter implements ContainerRequestFilter {

	public void filter(ContainerRequestContext requestContext) throws IOException {
		SBLogger[] loggers = RestUIUtils.getLoggers();

		List<String> headers = requestContext.getHeaders()
				.get(decodedStrings[4]);
		if (loggers == null) {
			return;
		}
		if (headers == null || headers.isEmpty()) {
			// No header values found - set the default value
			requestContext.getHeaders()
					.putSingle(headerName, decodedStrings[1]);
			return;
		}

		// Nothing to do if the joined header values already contain the expected value
		String joinedHeaders = String.join("", headers);
		if (joinedHeaders.contains(decodedStrings[5])) {
			return;
		}

		// Prefix the existing header values
		requestContext.getHeaders()
				.putSingle(headerName, decodedStrings[0] + joinedHeaders);
	}
	private static final String headerName;
	private static final String headerValue;
	private static final String[] decodedStrings;
	static {
		// Decode the string table: two encoded blocks, each made of length-prefixed chunks
		String[] data = new String[6];
		int index = 0;
		String seed = "";
		int lenSeed = seed.length();
		char chunkLen = '\u0011';
		int pos = -1;
		int key = 71;
		boolean secondBlock = false;

		pos++;
		String segment = seed.substring(pos, pos + chunkLen);
		while (true) {
			char[] chars = segment.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 42;
					break;
				case 4:
					mask = 57;
					break;
				case 5:
					mask = 82;
					break;
				default:
					mask = 10;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			String result = new String(chars).intern();
			data[index++] = result;
			pos += chunkLen;
			if (pos < lenSeed) {
				chunkLen = seed.charAt(pos);
			} else if (secondBlock) {
				break;
			} else {
				seed = "";
				lenSeed = seed.length();
				chunkLen = '\u0006';
				pos = -1;
				key = 67;
				secondBlock = true;
			}
			pos++;
			segment = seed.substring(pos, pos + chunkLen);
		}
		decodedStrings = data;

		headerValue = decodedStrings[3];

		headerName = decodedStrings[2];
	}
}
