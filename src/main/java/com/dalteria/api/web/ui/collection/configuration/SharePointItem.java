/*
 * Request bean for a SharePoint site search: the collection id, the search text, the page and the
 * page size, with the ints left at 0 when not set.
 */
package com.dalteria.api.web.ui.collection.configuration;

/** A search of the SharePoint sites of a collection: the text, page and page size. */
public class SharePointItem {

	private int collectionId;
	private String query;
	private int page;
	private int size;

	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
