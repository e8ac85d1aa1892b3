/*
 * Tells field-only records from full-text documents among search hits by looking for non-blank
 * content in the hit's source map.
 */
package com.dalteria.searchai.utils;

import java.util.Map;

import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.FieldsEnum;

/** Rules about the indexed documents shared by the search services. */
public final class SearchIndexUtils {

	private SearchIndexUtils() {
	}

	/**
	 * Whether the hit is a structured record (a row of a database, CSV or JSON source, indexed as fields) rather than
	 * a document: it has no full text content.
	 */
	public static boolean isStructuredHit(SearchResultDocument doc) {
		Map<String, Object> source = doc == null ? null : doc.getSource();
		// A null hit, a null source or an empty source is never treated as structured.
		if (source == null || source.isEmpty()) {
			return false;
		}
		Object content = source.get(FieldsEnum.CONTENT.toString());
		return content == null || content.toString().isBlank();
	}
}
