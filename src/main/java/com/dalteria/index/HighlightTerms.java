/*
 * Escapes text for XML using a table of seven replacement strings and offers three highlight entry
 * points. escapeXml works character by character. highlight and highlightEmail run it on the
 * contents and return null, while highlightEmail2 returns an empty string. The table is built once
 * by the static block before any method can run.
 */
package com.dalteria.index;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.dom4j.Element;

@SuppressWarnings("unused")
public class HighlightTerms {

	public HighlightTerms() {
	}

	/**
	 * The escaped text is only assigned to a local and the result is always null; a null contents
	 * makes escapeXml return null, so trim throws NullPointerException.
	 */
	public static final Element highlight(String fieldname, String contents,
			Query query, Analyzer analyzer) throws IOException {
		Element highlight = null;
		String preTag = "";
		preTag = escapeXml(contents).trim();
		return highlight;

	}

	/**
	 * Ignores all its arguments and returns an empty string.
	 */
	public static final String highlightEmail2(String fieldname,
			String contents, Query query, Analyzer analyzer) throws IOException {
		String preTag = null;

		preTag = "";

		return preTag;

	}

	public static final Element highlightEmail(String fieldname,
			String contents, Query query, Analyzer analyzer) throws IOException {
		Element highlight = null;

		String preTag = "";

		preTag = escapeXml(contents).trim();

		return highlight;

	}

	/**
	 * Returns null for null input. Otherwise it builds a new string one character at a time,
	 * mapping newline, carriage return, <, >, single quote and double quote to fixed table entries
	 * and copying every other character except & unchanged.
	 */
	public static String escapeXml(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n')
				sb.append(strings[1]);
			else if (c == '\r')
				sb.append(strings[6]);
			else if (c == '<')
				sb.append(strings[3]);
			else if (c == '>')
				sb.append(strings[5]);
			else if (c == '\'')
				sb.append(strings[2]);
			else if (c == '"')
				sb.append(strings[0]);
			else if (c == '&') {
				// An ampersand is kept as is when the text from it onward begins with strings[4],
				// [0], [2], [3] or [5], and is replaced by strings[4] otherwise; strings[1] and
				// strings[6] are not checked. Each ampersand copies the rest of the text, so cost
				// grows with length times the number of ampersands.
				String s = text.substring(i);
				if (s.startsWith(strings[4])
						|| s.startsWith(strings[0])
						|| s.startsWith(strings[2])
						|| s.startsWith(strings[3])
						|| s.startsWith(strings[5]))
					sb.append(c);
				else
					sb.append(strings[4]);
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}
	private static final String[] strings;
	// Decodes the string table used by this class.
	static {
		// Each encoded value is XORed with a key repeating every five positions, interned and
		// stored; states -1 to 5 fill slots 0 to 6 in order before strings is assigned.
		String[] table = new String[7];
		String encoded = "";
		int state = -1;
		do {
			String decoded = encoded;
			char chars[] = decoded.toCharArray();
			int length;
			int limit = length = chars.length;
			for (int pos = 0; limit > pos; pos++) {
				char ch = chars[pos];
				char key;
				switch (pos % 5) {
				case 0:
					key = 'I';
					break;

				case 1:
					key = 'W';
					break;

				case 2:
					key = '+';
					break;

				case 3:
					key = 'g';
					break;

				default:
					key = '\f';
					break;
				}
				chars[pos] = (char) (key ^ ch);
				limit = length;
			}

			decoded = (new String(chars)).intern();
			switch (state) {
			default:
				table[0] = decoded;
				encoded = "";
				state = 0;
				continue;

			case 0: // '\0'
				table[1] = decoded;
				encoded = "";
				state = 1;
				continue;

			case 1: // '\001'
				table[2] = decoded;
				encoded = "";
				state = 2;
				continue;

			case 2: // '\002'
				table[3] = decoded;
				encoded = "";
				state = 3;
				continue;

			case 3: // '\003'
				table[4] = decoded;
				encoded = "";
				state = 4;
				continue;

			case 4: // '\004'
				table[5] = decoded;
				encoded = "";
				state = 5;
				continue;

			case 5: // '\005'
				table[6] = decoded;
				strings = table;
				break;
			}
			break;
		} while (true);
	}
}
