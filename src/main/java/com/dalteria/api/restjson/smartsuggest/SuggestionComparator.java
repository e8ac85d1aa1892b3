/*
 * Compares suggestions only by their normalized display text.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.Comparator;

/** Orders suggestions by their text (case and surrounding blanks ignored); equal texts are the same suggestion. */
public class SuggestionComparator implements Comparator<Suggestion> {

	@Override
	public int compare(Suggestion first, Suggestion second) {
		// Reuses ProductTitleComparator.key, so a null text counts as "" and suggestions normalize
		// exactly like product titles.
		return ProductTitleComparator.key(first.getDisplay()).compareTo(ProductTitleComparator.key(second.getDisplay()));
	}
}
