/*
 * Compares products only by a normalized title key, which SuggestionComparator also uses.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.Comparator;
import java.util.Locale;

/** Orders products by title (case and surrounding blanks ignored); products of the same title are the same. */
public class ProductTitleComparator implements Comparator<Product> {

	@Override
	public int compare(Product first, Product second) {
		return key(first.getTitle()).compareTo(key(second.getTitle()));
	}

	/**
	 * A null title maps to "", so it sorts first and equals other null titles. "  Shoe " and
	 * "shoe" give the same key.
	 */
	static String key(String text) {
		return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
	}
}
