/*
 * Filled by ChatBotService for the chatbot list: one per configured collection that still
 * resolves, with its numeric id and name.
 */
package com.dalteria.searchai.chatbot;

/** A collection a chatbot answers from: its id and name. */
public class CollectionSourceInfo {

	private int collectionId;
	private String collectionName;

	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
