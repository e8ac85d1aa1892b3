/*
 * JSON-bound body for the mrank tag endpoint, assigning a rank to one URL under a query tag in a
 * collection; MRankService passes it to MRankServiceImpl.tagMRankQuery.
 */
package com.dalteria.api.restjson.mrank;

public class MRankTagRequest {
	private String apikey;
	private String colname;
	private String queryTag;
	private String url;  
	/**
	 * Because this is a primitive int, it stays 0 when it is never set, rather than being null.
	 */
	private int rank; 

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getQueryTag() {
		return queryTag;
	}
 
	public void setQueryTag(String queryTag) {
		this.queryTag = queryTag;
	}

 
	public int getRank() {
		return rank;
	}

 
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	
}
