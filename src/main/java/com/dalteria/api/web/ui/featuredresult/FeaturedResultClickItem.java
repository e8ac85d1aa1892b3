/*
 * JSON bean of a featured-result click: the uid of the clicked result and the query it was shown
 * for.
 */
package com.dalteria.api.web.ui.featuredresult;

/** A click on a featured result, with the query it was shown for. */
public class FeaturedResultClickItem {

	private String uid;
	private String query;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
