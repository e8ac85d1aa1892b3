/*
 * Holds the body that asks for a smart suggest index to be built: its name and the ids of the
 * collections it draws from. Both fields are unchecked and stay null until set.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.List;

/** Request to build a smart suggest index named smartsuggest_name from the collections of collections_ids. */
public class SmartSuggestRequest {

	private String smartsuggest_name;
	private List<String> collections_ids;

	public String getSmartsuggest_name() {
		return smartsuggest_name;
	}

	public void setSmartsuggest_name(String smartsuggest_name) {
		this.smartsuggest_name = smartsuggest_name;
	}

	public List<String> getCollections_ids() {
		return collections_ids;
	}

	public void setCollections_ids(List<String> collections_ids) {
		this.collections_ids = collections_ids;
	}
}
