/*
 * JSON-bound body for the mrank doc lookup, naming a single URL within a collection and query tag;
 * MRankService passes it to MRankServiceImpl.getMrankedDoc.
 */
package com.dalteria.api.restjson.mrank;

public class MRankDocRequest {
	private String apikey; 
	private String colname;
	private String queryTag;
	private String url;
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
	public String getQueryTag() {
		return queryTag;
	}
	public void setQueryTag(String queryTag) {
		this.queryTag = queryTag;
	}
	public String getUrl() {
		return url;
	} 
	public void setUrl(String url) {
		this.url = url;
	}
	
	

}
