/*
 * Records one suggestion shown for a query in a numeric collection, as a Jackson-bound bean that
 * ignores unknown keys.
 */
package com.dalteria.api.web.ui.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsSuggestItem {

	/**
	 * A missing collection reads as 0, because the field is a primitive int.
	 */
	private int collection;
	private String query;
	private String suggestion;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public int getCollection() {
		return collection;
	}

	public void setCollection(int collection) {
		this.collection = collection;
	}

}
