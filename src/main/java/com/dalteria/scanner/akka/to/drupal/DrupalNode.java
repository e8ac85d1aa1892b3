/*
 * Holds one Drupal node read for indexing: a numeric nid and a string id, its URL, body, title and
 * content type, created and updated timestamps kept as strings, and a next link. It is a mutable
 * bean whose setters store values as given.
 */
package com.dalteria.scanner.akka.to.drupal;

public class DrupalNode {

	/**
	 * Primitive long, so an unset nid reads as 0, while the string id stays null until set.
	 */
	private long nid;

	private String id;

	private String url;

	private String body;

	private String title;

	private String contentType;

	private String createdAt;

	private String updatedAt;

	/**
	 * Next link kept as a plain string with no parsing; null when not set.
	 */
	private String next;

	public DrupalNode() {
		super();

	}

	public long getNid() {
		return this.nid;
	}

	public void setNid(final long nid) {
		this.nid = nid;
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(final String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return this.updatedAt;
	}

	public void setUpdatedAt(final String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getNext() {
		return this.next;
	}

	public void setNext(final String next) {
		this.next = next;
	}

}
