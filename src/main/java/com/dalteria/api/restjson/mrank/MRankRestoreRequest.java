/*
 * JSON-bound body for the mrank restore endpoint, identifying a collection by name together with
 * an API key.
 */
package com.dalteria.api.restjson.mrank;

public class MRankRestoreRequest {
	private String apikey; 
	private String colname; 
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

}
