/*
 * Holds the five inputs of a smart suggest query. SmartSuggestSearchService fills it from GET
 * query parameters or from a JSON body, and it checks only q.
 */
package com.dalteria.api.restjson.smartsuggest;

/** A smart suggest query: the typed text q, language, maximum suggestions, index name and kind of suggestions. */
public class SmartSuggestQueryData {

	private String q;
	private String lang;
	/**
	 * Boxed, so a limit that was not given stays null instead of becoming 0.
	 */
	private Integer limit;
	private String cname;
	private String type;

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
