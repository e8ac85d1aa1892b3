/*
 * Bound from the documents list of an assist request. content() needs the collection, then uses
 * uid when it is set and otherwise looks the uid up by url, which also labels the document in the
 * prompt.
 */
package com.dalteria.searchai.assist;

/** A document an assist request is about: its collection, uid and URL. */
public class DocumentReference {

	private String collection;
	private String uid;
	private String url;

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
