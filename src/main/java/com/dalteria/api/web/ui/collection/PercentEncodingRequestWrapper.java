package com.dalteria.api.web.ui.collection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * This class handles the percent encoding for the URL before processing.
 */
class PercentEncodingRequestWrapper extends HttpServletRequestWrapper {

	private static final String[] escapeSequences;

	static {
		String[] decoded = new String[7];
		int count = decodeStrings(decoded, 0, "", 93);
		decodeStrings(decoded, count, "", 70);
		escapeSequences = decoded;
	}

	public PercentEncodingRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Method to get the query string.
	 * 
	 * @return The query string we pass.
	 */
	@Override
	public String getQueryString() {
		String queryString = super.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			StringBuilder encodedQuery = new StringBuilder();
			String[] params = queryString.split("");
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					encodedQuery.append("");
				}
				String param = params[i];
				int equalsIndex = param.indexOf('=');
				if (equalsIndex > 0) {
					String key = param.substring(0, equalsIndex);
					String value = param.substring(equalsIndex + 1);

					String encodedValue = encodeValue(value);
					encodedQuery.append(key).append("").append(encodedValue);
				} else {
					encodedQuery.append(param);
				}
			}
			return encodedQuery.toString();
		}
		return queryString;
	}

	/**
	 * Method to encode the query value based on percent.
	 * 
	 * @param value Which value to encode.
	 * @return Encoded value
	 */
	private String encodeValue(String value) {
		if (value != null && !value.isEmpty()) {
			StringBuilder encodedValue = new StringBuilder(value.length() * 2);
			for (int j = 0; j < value.length(); j++) {
				char c = value.charAt(j);

				if (c == '%') {
					if (j + 2 < value.length() && isHexDigit((char) value.charAt(j + 1))
							&& isHexDigit((char) value.charAt(j + 2))) {
						encodedValue.append(c).append(value.charAt(j + 1)).append(value.charAt(j + 2));
						j += 2;
						continue;
					}
				}

				switch (c) {
				case '\\':
					encodedValue.append(escapeSequences[5]);
					break;
				case '`':
					encodedValue.append(escapeSequences[2]);
					break;
				case '^':
					encodedValue.append(escapeSequences[1]);
					break;
				case '{':
					encodedValue.append(escapeSequences[0]);
					break;
				case '|':
					encodedValue.append(escapeSequences[4]);
					break;
				case '}':
					encodedValue.append(escapeSequences[3]);
					break;
				case '%':
					encodedValue.append(escapeSequences[6]);
					break;
				default:
					encodedValue.append(c);
				}
			}

			return encodedValue.toString();
		}
		return value;
	}

	/**
	 * Method to check for a hexacdecimal digit.
	 * 
	 * @param c Which digit to check
	 * @return True if the character is a hexadecimal digit
	 */
	private boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

	/**
	 * Decodes a packed sequence of segments into the target array. The first
	 * segment is three characters long; each following segment is preceded by a
	 * character holding its length.
	 */
	private static int decodeStrings(String[] target, int index, String packed, int seed) {
		int segmentLength = 3;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = (char) (chars[k] ^ (seed ^ keyAt(k % 7)));
			}
			target[index++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packed.length()) {
				return index;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	private static int keyAt(int slot) {
		switch (slot) {
		case 0:
			return 109;
		case 1:
			return 98;
		case 2:
			return 52;
		case 3:
			return 109;
		case 4:
			return 32;
		case 5:
			return 29;
		default:
			return 2;
		}
	}
}
