/*
 * A bean holding an Alfresco URL, the login pair and a list of sites, where each site is an
 * untyped map of values. It has no Jackson annotations, unlike most of its neighbours.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.util.List;
import java.util.Map;

class AlfrescoCredentials {

	private String username;
	private String password;
	private String alfrescoUrl;
	private List<Map<String, Object>> sites;

	public List<Map<String, Object>> getSites() {
		return sites;
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to that list also show
	 * through getSites.
	 */
	public void setSites(List<Map<String, Object>> sites) {
		this.sites = sites;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAlfrescoUrl() {
		return alfrescoUrl;
	}
	public void setAlfrescoUrl(String alfrescoUrl) {
		this.alfrescoUrl = alfrescoUrl;
	}
}
