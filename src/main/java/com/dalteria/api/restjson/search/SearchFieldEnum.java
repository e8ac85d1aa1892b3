/*
 * Gives each constant its lower-case name as the index field, so TITLE maps to "title" in every
 * locale.
 */
package com.dalteria.api.restjson.search;

import java.util.Locale;

/**
 * Fields of an indexed document read by the search services; {@link #getName()} gives the field name in the index.
 */
public enum SearchFieldEnum {
	TITLE, DESCRIPTION, URL, CONTEXT, CONTENT;

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
