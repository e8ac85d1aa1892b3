/*
 * Mutable holder for one index's metadata: the keyphrase add and delete services fill in the index
 * name, keyphrase count and timestamp, then pass it to SmartSuggestImpl.indexMetadataIntoIdx9996.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.List;

public class MetaDataRecord {

	private String smartSuggestIndexName;
	/**
	 * Callers set this to the size of the keyphrase-to-count map reloaded after the change, so it
	 * counts distinct keyphrases.
	 */
	private int numberOfRecords;
	/**
	 * Milliseconds since the epoch, from System.currentTimeMillis().
	 */
	private long lastUpdated;
	/**
	 * Stays null unless setCollection_ids is called.
	 */
	private List<String> collectionIds;

	public List<String> getCollection_ids() {
		return collectionIds;
	}

	public void setCollection_ids(List<String> collection_ids) {
		this.collectionIds = collection_ids;
	}

	public String getSmartsuggestindexname() {
		return smartSuggestIndexName;
	}

	public void setSmartsuggestindexname(String smartsuggestindexname) {
		this.smartSuggestIndexName = smartsuggestindexname;
	}

	public int getNumber_of_records() {
		return numberOfRecords;
	}

	public void setNumber_of_records(int number_of_records) {
		this.numberOfRecords = number_of_records;
	}

	public long getLast_updated() {
		return lastUpdated;
	}

	public void setLast_updated(long last_updated) {
		this.lastUpdated = last_updated;
	}
}
