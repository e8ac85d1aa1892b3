/*
 * Strips markup from request values while keeping their text, by cleaning with Jsoup against an
 * empty safelist and unescaping the entities that the cleaner writes back. The cycle repeats until
 * a pass changes nothing, so markup that only appears after unescaping is removed as well.
 */
package com.dalteria.api.restjson.search;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Cleans the values of the REST requests of markup (tags, scripts, event handlers) and keeps their text,
 * so that search syntax such as quotes, ranges and operators passes unchanged.
 */
public final class RestXSSFilter {

	/**
	 * Pretty printing is off so the cleaner does not add line breaks or indentation to the text.
	 */
	private static final Document.OutputSettings OUTPUT = new Document.OutputSettings().prettyPrint(false);

	private RestXSSFilter() {
	}

	/** The text of the value without markup; markup hidden behind escaped entities is removed too. */
	public static String cleanString(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		String current = value;
		while (true) {
			// One pass removes every tag and then turns entities back into characters. Starting
			// from "a &lt;b&gt;x&lt;/b&gt;", the first pass gives "a <b>x</b>", the second gives
			// "a x", and the third changes nothing, which ends the loop.
			String cleaned = Parser.unescapeEntities(Jsoup.clean(current, "", Safelist.none(), OUTPUT), false);
			if (cleaned.equals(current)) {
				break;
			}
			current = cleaned;
		}
		return current;
	}

	/**
	 * Returns a new list in the same order; null elements stay null because cleanString returns
	 * them unchanged.
	 */
	public static List<String> cleanList(List<String> values) {
		if (values == null) {
			return null;
		}
		List<String> cleaned = new ArrayList<>(values.size());
		for (String value : values) {
			cleaned.add(cleanString(value));
		}
		return cleaned;
	}
}
