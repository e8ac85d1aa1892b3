/*
 * Holds SharePoint connection settings bound from JSON, with unknown properties ignored. The
 * fields are private and unannotated, so Jackson reads and writes them through the accessors. The
 * arrays and the list are stored and returned by reference, so changing them outside this object
 * changes its state.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
class SharepointSettings {

	private String[] sharepointUrls;
	private String[] folderNames;
	private String username;
	private String password;
	private String domain;
	private int size;
	private List<String> siteUrls;

	/**
	 * The JSON property name comes from the accessor's name, site_urls, not from the field name
	 * siteUrls.
	 */
	public List<String> getSite_urls() {
		return siteUrls;
	}

	public void setSite_urls(List<String> site_urls) {
		this.siteUrls = site_urls;
	}

	public int getSize() {
		return size;
	}

	/**
	 * size is a primitive, so it stays 0 when the JSON omits it.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public String[] getSharepoint_url() {
		return sharepointUrls;
	}

	public void setSharepoint_url(String[] sharepoint_url) {
		this.sharepointUrls = sharepoint_url;
	}

	public String[] getFolder_names() {
		return folderNames;
	}

	public void setFolder_names(String[] folder_names) {
		this.folderNames = folder_names;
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

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
