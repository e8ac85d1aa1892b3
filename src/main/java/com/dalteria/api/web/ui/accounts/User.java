/*
 * Plain Jackson bean with five string fields, each reached only through its getter and setter.
 * Unknown JSON properties are ignored rather than rejected.
 */
package com.dalteria.api.web.ui.accounts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
	/**
	 * Every field starts null and stays null unless the incoming JSON names it.
	 */
	private String username;
	private String password;
	private String sysPassword;
	private String newPassword;
	private String confirmPassword;
	
	public String getSysPassword() {
		return sysPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public void setSysPassword(String sysPassword) {
		this.sysPassword = sysPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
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
	
	

}
