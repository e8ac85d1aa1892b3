/*
 * Holds the body of a keyphrase change: the smart suggest index name and a map from each phrase to
 * its integer weight. Both stay null until set, and nothing here checks them.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.Map;

/** Keyphrases (phrase -> weight) to add to or remove from a smart suggest index. */
public class KeyphrasesRequest {

	private String smartSuggestIndexName;
	private Map<String, Integer> keyphrases;

	public String getSmartSuggestIndexName() {
		return smartSuggestIndexName;
	}

	public void setSmartSuggestIndexName(String smartSuggestIndexName) {
		this.smartSuggestIndexName = smartSuggestIndexName;
	}

	public Map<String, Integer> getKeyphrases() {
		return keyphrases;
	}

	public void setKeyphrases(Map<String, Integer> keyphrases) {
		this.keyphrases = keyphrases;
	}
}
