/*
 * Holds the values recorded for one logged query as a plain mutable object. The constructor sets
 * all seven fields at once, and each field has a getter and a setter, with no checks, so any of
 * the string fields may be null.
 */
package com.dalteria.analytics;

/**
 * QueryLogs contains the data of a logged query.
 */

public class QueryLogs {

	private long hits;
	private long timeTaken;
	private String ip;
	private String query;
	private String collectionName;

	/**
	 * The date is kept exactly as the string it was given; nothing here parses or formats it.
	 */
	private String createdDate;
	private String correlation;

	/**
	 * The arguments come in a different order from the fields: hits is second and timeTaken sixth.
	 * Both are long, so swapping them still compiles.
	 */
	public QueryLogs(String collectionName, long hits, String ip, String query, String createdDate, long timeTaken,
			String correlation) {
		this.collectionName = collectionName;
		this.hits = hits;
		this.ip = ip;
		this.query = query;
		this.correlation = correlation;
		this.createdDate = createdDate;
		this.timeTaken = timeTaken;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public long getHits() {
		return hits;
	}

	public void setHits(long hits) {
		this.hits = hits;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getCorrelation() {
		return correlation;
	}

	public void setCorrelation(String correlation) {
		this.correlation = correlation;
	}

}
