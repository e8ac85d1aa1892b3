/*
 * Stores a username, a password and a confirmation entry for Jackson binding, and ignores unknown
 * JSON keys.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class UserPasswordCredentials {
	private String username = "";
	private String password = "";
	/**
	 * Held separately from password; nothing in this class compares the two.
	 */
	private String confirmPass = "";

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

	public String getConfirmPass() {
		return confirmPass;
	}

	public void setConfirmPass(String confirmPass) {
		this.confirmPass = confirmPass;
	}
}
