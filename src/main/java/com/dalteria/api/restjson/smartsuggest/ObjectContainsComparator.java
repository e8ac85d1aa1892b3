/*
 * Compares any two objects by their trimmed lower-case string form. Containment counts as a match.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders suggestions by their text (case ignored) and takes two as the same when one contains the other, so that a
 * sorted set keeps one of them.
 */
public class ObjectContainsComparator implements Comparator<Object> {

	@Override
	public int compare(Object first, Object second) {
		String a = String.valueOf(first).trim().toLowerCase(Locale.ROOT);
		String b = String.valueOf(second).trim().toLowerCase(Locale.ROOT);
		// Example: " Shoe" and "Red Shoes" become "shoe" and "red shoes". The second contains the
		// first, so the result is 0. An empty text is contained in every other text, so it
		// compares equal to everything.
		if (a.contains(b) || b.contains(a)) {
			return 0;
		}
		return a.compareTo(b);
	}
}
