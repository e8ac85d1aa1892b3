/*
 * Holds one user record as plain string fields that Jackson fills and reads through the getters
 * and setters, skipping unknown JSON properties instead of failing. The timestamp accessors are
 * named getCreated_at and getUpdated_at. Under Jackson's bean naming, those properties therefore
 * appear as created_at and updated_at, while the fields themselves are camel case.
 */
package com.dalteria.api.web.ui.accounts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUser {
	private String spid;
	private String username;
	private String role;
	private String group;
	private String version;
	private String createdAt;
	private String updatedAt;
	/**
	 * createFileUser does not copy this field into the index document.
	 */
	private String comments;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getSpid() {
		return spid;
	}
	public void setSpid(String spid) {
		this.spid = spid;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getCreated_at() {
		return createdAt;
	}
	public void setCreated_at(String created_at) {
		this.createdAt = created_at;
	}
	public String getUpdated_at() {
		return updatedAt;
	}
	public void setUpdated_at(String updated_at) {
		this.updatedAt = updated_at;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}

}
