/*
 * Carries the identifier, link, title, collection code, collection name and description of one
 * matched document. All fields start null and are plain get/set pairs with no checks.
 * PercolatorMailProcessor reads only url, title and description.
 */
package com.dalteria.index.percolate;

/**
 * A document matched by a percolator alert, as listed in the alert's email.
 */
public class EmailMessage {
	private String uid;
	private String url;
	private String title;
	private String col;
	private String colname;
	private String description;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
