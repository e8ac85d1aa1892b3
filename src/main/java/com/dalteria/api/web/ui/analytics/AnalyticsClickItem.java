/*
 * Records one click on a search result for analytics: the query, the clicked result's title and
 * url, where it sat in the results, and any A/B test it belonged to. Jackson fills it through the
 * setters and ignores unknown keys.
 */
package com.dalteria.api.web.ui.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsClickItem {

	/**
	 * The collection is a numeric id here, not a name.
	 */
	private int collection;
	private String cname;
	private String query;
	private String title;
	private String url;
	private String pcode;
	/**
	 * pos, page and pageSize are plain ints, so any of them missing from the JSON reads as 0. No
	 * range checks are made.
	 */
	private int pos;
	private int page;
	private int pageSize;
	/**
	 * The three A/B test fields stay null when absent from the JSON, and nothing here requires
	 * them to be set together.
	 */
	private String abTestId;
	private String abTestVariant;
	private String abTestType;

	public int getCollection() {
		return collection;
	}

	public void setCollection(int collection) {
		this.collection = collection;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getAbTestId() {
		return abTestId;
	}

	public void setAbTestId(String abTestId) {
		this.abTestId = abTestId;
	}

	public String getAbTestVariant() {
		return abTestVariant;
	}

	public void setAbTestVariant(String abTestVariant) {
		this.abTestVariant = abTestVariant;
	}

	public String getAbTestType() {
		return abTestType;
	}

	public void setAbTestType(String abTestType) {
		this.abTestType = abTestType;
	}




}
