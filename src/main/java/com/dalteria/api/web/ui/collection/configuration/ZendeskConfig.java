/*
 * Carries a Zendesk subdomain, login email and API token, plus two indexing switches, through
 * plain getters and setters for JSON binding.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra keys in the incoming JSON are skipped during binding instead of causing an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ZendeskConfig {
	private String subdomain;
	private String email;
	private String apiToken;
	/**
	 * Articles are indexed and tickets are not unless the JSON sets these keys, since an absent
	 * key leaves the initial value.
	 */
	private boolean indexArticles = true;
	private boolean indexTickets = false;
	
	public String getSubdomain() { return subdomain; }
	public void setSubdomain(String subdomain) { this.subdomain = subdomain; }
	
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	
	public String getApiToken() { return apiToken; }
	public void setApiToken(String apiToken) { this.apiToken = apiToken; }
	
	public boolean isIndexArticles() { return indexArticles; }
	public void setIndexArticles(boolean indexArticles) { this.indexArticles = indexArticles; }
	
	public boolean isIndexTickets() { return indexTickets; }
	public void setIndexTickets(boolean indexTickets) { this.indexTickets = indexTickets; }
}
